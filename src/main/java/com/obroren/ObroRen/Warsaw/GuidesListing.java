/*
 * Shows the available city guides in a grid, filtered by a country spinner, and lets the user
 * open, download, update or delete a guide and log in to see a private set. onCreate builds the
 * screen with a spinner that holds only the default entries. onStart then loads the countries on a
 * timer thread, fills the spinner and calls listGuides(), which attaches the selection listener;
 * each selection fetches and merges manifests on a background thread and resets the grid adapter.
 * Picking a guide runs switchToGuide, then downloadContent, then GuideManifest.downloadContent,
 * which reports back through onProgress, onComplete, onFail and onAbort. onComplete records the
 * active guide and relaunches MainActivity. The static caches outlive this activity, and `list`
 * backs the spinner adapter and is locked whenever it is rebuilt or read.
 */
package com.obroren.ObroRen.Warsaw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Passes itself as the download listener to GuideManifest.downloadContent, so the listener
 * callbacks below drive the download dialogs and the switch to MainActivity.
 */
public class GuidesListing extends Activity implements GuideManifestDownloadListener
{
    /**
     * Preference keys for the stored credentials and for whether the last verification succeeded.
     * While LOGIN_STATE is true, refreshCountriesList appends PRIVATE_SET to the spinner.
     */
    protected static final String LOGIN_USERNAME = "login_username";
    protected static final String LOGIN_PASSWORD = "login_password";
    protected static final String LOGIN_STATE = "login_state";

    /**
     * Special spinner entries. ALL_COUNTRIES is always put at index 0 and becomes a null country,
     * meaning no filter. PRIVATE_SET, when present, is always the last entry.
     */
    protected static final String ALL_COUNTRIES = "All countries";
    protected static final String PRIVATE_SET = "Private guides";

    /**
     * The %s is filled with the guide ID in onComplete, and the result is saved as ratings.xml
     * inside that guide's directory.
     */
    protected static final String RATINGS_URL = "http://server.example/ContentServer.aspx?listRatings=%s";

    /**
     * Identifies the login dialog across showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int LOGIN_DIALOG_ID = 1111;


    /**
     * Key for the last chosen country. It is removed rather than stored when "All countries" is
     * selected.
     */
    private static final String LAST_COUNTRY = "last_country";

    /**
     * Static, so these survive a finish and relaunch until refresh() clears them. countriesCache
     * is copied into remoteCountries before sorting or appending, so the cache itself is not
     * altered. cachedManifests is only assigned from a non-empty listing made with a null country.
     */
    private static Vector<String> countriesCache = null;
    private static Vector<GuideManifest> cachedManifests = null;

    private GridView guidesList = null;
    /**
     * progressDialog tracks a guide download or load, and listProgress tracks the loading of the
     * guides list. Both are dismissed and nulled from several paths.
     */
    private ProgressDialog progressDialog = null;
    private ProgressDialog listProgress = null;
    private SharedPreferences prefs = null;

    /**
     * True when an already stored guide is opened without re-downloading. In that case the dialog
     * is a plain spinner, onProgress ignores updates, and onComplete dismisses it only at the end.
     */
    private boolean simpleProgress = false;
    /**
     * The manifest whose download the Abort button and the dismiss listener cancel. onComplete,
     * onFail and onAbort reset it to null.
     */
    private GuideManifest manifestInProgress = null;

    private Spinner countriesSpinner = null;

    /**
     * The backing list of the spinner adapter. Positions reported by the spinner are indices into
     * it, which is why rewrites and background reads lock on it.
     */
    private List<String> list = new ArrayList<String>();
    private Vector<String> remoteCountries = null;

    /**
     * Handed to every GuideManifestAdapter. A long click opens the context menu registered on the
     * grid, and a click opens the guide at that position.
     */
    OnTouchActionInterface actionListener = new OnTouchActionInterface()
    {
        @Override
        public void OnLongClick(View objectItemView, final int positionClicked)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    openContextMenu(objectItemView);
                }
            });
        }

        public void OnClick(View objectItemView, int positionClicked)
        {
            // The size check matters because the background listing can replace `guides` between
            // the moment the grid is drawn and the moment it is clicked.
            if ((guides != null) && (guides.size() > positionClicked))
            {
                GuideManifest manifest = guides.get(positionClicked);
                switchToGuide(manifest);
            }
        }
    };

    /**
     * The manifests currently shown, in the same order as the adapter's array, so grid and
     * context-menu positions index into it directly.
     */
    private Vector<GuideManifest> guides = null;

    /**
     * Shows one of two dialogs and then starts the work. A guide that is stored locally and not
     * being overwritten gets an indeterminate "Loading..." dialog. Anything else gets a horizontal
     * progress bar with an Abort button. Either way, manifest.downloadContent receives this
     * activity as both the context and the listener.
     */
    private void downloadContent(GuideManifest manifest, boolean overwrite)
    {
        if (manifest.isLocallyPresent() && (!overwrite))
        {
            simpleProgress = true;
            progressDialog = ProgressDialog.show(GuidesListing.this, manifest.getCity() + " guide", "Loading...");
        }
        else
        {
            simpleProgress = false;
            manifestInProgress = manifest;
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Downloading guide...");
            progressDialog.setCancelable(false);
            // The Abort button dismisses the dialog, and both the button and the dismiss listener
            // call abortDownload while manifestInProgress is still set. As a result, any dismissal
            // of this dialog reaches abortDownload in that state.
            progressDialog.setButton("Abort", new DialogInterface.OnClickListener()
            {


                @Override
                public void onClick(DialogInterface dialog, int which)
                {
					if(manifestInProgress!=null)
					manifestInProgress.abortDownload();
				}
            });
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dialog)
                {
                    if (manifestInProgress != null)
                        manifestInProgress.abortDownload();
                }
            });
            progressDialog.show();
        }
        // Callbacks from this call may arrive off the UI thread, which is why onProgress, onFail
        // and onAbort post their UI work.
        manifest.downloadContent(this, this, overwrite);
    }

    /**
     * Runs on the UI thread. It installs the spinner listener and then selects the initial entry,
     * and that selection is what triggers the first guide listing. It must follow
     * refreshCountriesList so the selection indices match `list`.
     */
    private void listGuides()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (countriesSpinner != null)
                    {
                        countriesSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
                        {

                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                                       View view, int position, long id)
                            {
                                ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);

                                // Reads under the lock and falls back to ALL_COUNTRIES when the
                                // list has been rebuilt shorter than the reported position.
                                String country = ALL_COUNTRIES;
                                synchronized(list)
                                {
                                    if (list.size() > position)
                                    {
                                        country = list.get(position);
                                    }
                                }

                                // Reads the previous choice before it is overwritten below, so the
                                // old and new selections can be compared.
                                String lastCountry = prefs.getString(LAST_COUNTRY, ALL_COUNTRIES);
                                if ((lastCountry == null) && (list.size() < 3))
                                {
                                    lastCountry = "";
                                }

                                Editor editor = prefs.edit();
                                // A concrete country is remembered. "All countries" clears the key
                                // and turns into null, which means an unfiltered listing.
                                if ((country != null) && (!country.equals(ALL_COUNTRIES)))
                                {
                                    editor.putString(LAST_COUNTRY, country);
                                }
                                else
                                {
                                    editor.remove(LAST_COUNTRY);
                                    country = null;
                                }

                                editor.commit();

                                // The private set is listed with a null country and the stored
                                // credentials. Non-empty credentials make listGuides drop
                                // cachedManifests and go to the server.
                                if (PRIVATE_SET.equalsIgnoreCase(country) && (prefs.getBoolean(LOGIN_STATE, false) == true))
                                {
                                    listGuides(null, prefs.getString(LOGIN_USERNAME, null), prefs.getString(LOGIN_PASSWORD, null));
                                }
                                else
                                {
                                    // When logged out, a PRIVATE_SET selection falls back to the
                                    // unfiltered list.
                                    if (PRIVATE_SET.equalsIgnoreCase(country))
                                    {
                                        country = null;
                                    }
                                    // The outer test compares references, so equal text coming
                                    // from preferences and from the list still enters this block.
                                    // The inner equals check then skips the reload when that
                                    // country is already shown. For example, a saved "Poland" with
                                    // "Poland" selected and a non-empty grid only dismisses the
                                    // progress dialog.
                                    if ((lastCountry != country) || (guides == null) || (guides.size() == 0))
                                    {
                                        if (((lastCountry != null) && (lastCountry.equals(country))) &&
                                                ((guides != null) && (guides.size() != 0)))
                                        {
                                            // same country already listed, nothing to reload: the list's progress ends here
                                            dismissListProgress();
                                        }
                                        else
                                        {
                                            // A final copy is needed for the thread. The listing
                                            // itself starts a further thread inside
                                            // listGuides(String, String, String).
                                            final String selCountry = country;
                                            new Thread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    listGuides(selCountry, null, null);
                                                }
                                            }).start();
                                        }
                                    }
                                    else
                                    {
                                        dismissListProgress();
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent)
                            {
                            }

                        });

                        // With no saved country, the first entry ("All countries") is selected. A
                        // saved country is looked up in `list` and selected only if it is still
                        // present. If it has dropped out of the list, the spinner's current
                        // selection stays.
                        String lastCountry = prefs.getString(LAST_COUNTRY, null);
                        if (lastCountry == null)
                        {
                            countriesSpinner.setSelection(-1);
                            countriesSpinner.setSelection(0);
                        }
                        else
                        {
                            int pos = list.indexOf(lastCountry);
                            if ((pos != -1) && (pos < countriesSpinner.getCount()))
                            {
                                countriesSpinner.setSelection(pos);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Exceptions are only printed, so a failed setup leaves the spinner without a
                    // reload.
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Can be called repeatedly: nulling the field makes later calls no-ops.
     */
    private void dismissListProgress()
    {
        if (listProgress != null)
        {
            listProgress.dismiss();
            listProgress = null;
        }
    }

    /**
     * Counts only real countries. For [All countries, Private guides], size 2 is not above minCnt
     * 2, so the result is empty. Adding one country makes it non-empty.
     */
    private boolean isListEmpty()
    {
        int minCnt = 0;
        if(list.contains(ALL_COUNTRIES))
        {
            minCnt++;
        }
        if(list.contains(PRIVATE_SET))
        {
            minCnt++;
        }
        return list.size() <= minCnt;
    }

    private boolean isGuidesListEmpty()
    {
        return (guides == null) || (guides.size() == 0);
    }

    /**
     * Canonicalises both the base content directory and base/guideId, which resolves ".." and
     * links, and accepts only a path strictly below the base. "../x" resolves outside the base and
     * returns false. "." resolves to the base itself and fails the length test. A null or empty
     * ID, or an IOException, also returns false. Both onComplete and the delete handler check this
     * before building paths from the ID.
     */
    private static boolean isGuideDirInsideBase(String guideId)
    {
        if (guideId == null || guideId.length() == 0)
        {
            return false;
        }
        try
        {
            File base = new File(MainActivity.CONTENT_DIR_PATH_BASE).getCanonicalFile();
            File dir = new File(base, guideId).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator stops a sibling directory whose name merely starts with the
            // base name from matching.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return dir.getPath().startsWith(prefix) && dir.getPath().length() > prefix.length();
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Defers loading by 200 ms onto the Timer's thread, so the country download runs off the UI
     * thread while every view change is posted back with runOnUiThread.
     */
    @Override
    protected void onStart()
    {
       new Timer().schedule(new TimerTask()
        {

            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        listProgress = ProgressDialog.show(GuidesListing.this, "Guides list", "Downloading...");
                        listProgress.setCancelable(true);
                        listProgress.setCanceledOnTouchOutside(false);
                    }
                });

                // A cached list is copied, so the sorting and appending below leave the static
                // cache unchanged.
                if (countriesCache != null)
                {
                    remoteCountries = new Vector<String>();
                    for (String countryName : countriesCache)
                    {
                        remoteCountries.add(countryName);
                    }
                }
                else
                {
                    // On first use, the countries come from the server and a copy is kept in the
                    // static cache.
                    remoteCountries = Helpers.listCountries();
                    countriesCache = new Vector<String>();
                    for (String countryName: remoteCountries)
                    {
                        countriesCache.add(countryName);
                    }
                }
                // Adds the countries of guides already listed in this instance, so locally known
                // guides keep a selectable country.
                if (guides != null)
                {
                    for (GuideManifest manifest: guides)
                    {
                        if (remoteCountries.contains(manifest.getCountry()) == false)
                        {
                            remoteCountries.add(manifest.getCountry());
                        }
                    }
                }
                // An empty result triggers a connection toast. The spinner is still rebuilt,
                // leaving only the special entries.
                if (remoteCountries.size() > 0)
                {
                    Collections.sort(remoteCountries);
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Helpers.showToast(GuidesListing.this, "Could not download countries list, check your connection to Internet!");
                        }
                    });
                }
                // The order matters: the adapter must hold the new list before listGuides()
                // installs the listener and selects an entry.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshCountriesList(remoteCountries);
                        listGuides();
                    }
                });
            }
        }, 200);
        super.onStart();
    }

    /**
     * Locks portrait mode, opens the preference file and fills the spinner with just the default
     * entries. Real countries arrive later from onStart.
     */
    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

        Helpers.setupActionBar(this);

        setContentView(R.layout.manifest_list);

        countriesSpinner = (Spinner) findViewById(R.id.country_list);
        refreshCountriesList(null);

        guidesList = (GridView) findViewById(R.id.manifest_list);
        guidesList.setSelector (R.drawable.selector);
        prefs.getString(LAST_COUNTRY, null);


        // Required for both openContextMenu from the long-click handler and onCreateContextMenu to
        // work on the grid.
        registerForContextMenu(guidesList);


        // Any one of the three ad-removal flags hides the ad view.
        if (Helpers.checkIfAdsRemoved(this) ||
        		MainActivity.AdsRemoved ||
        		MainActivity.FacebookLike)
        {
            View adView = findViewById(R.id.ad_manifest);
            if (adView != null)
            {
            	adView.setVisibility(View.GONE);
            }
        }
	}

    /**
     * Rebuilds `list` as "All countries", then the given countries, then "Private guides" if
     * logged in. For example, [France, Poland] while logged in becomes [All countries, France,
     * Poland, Private guides]. ArrayAdapter keeps a reference to `list`, so spinner positions
     * equal list indices. It sets an adapter, so it must run on the UI thread.
     */
    private void refreshCountriesList(Collection<String> countries)
    {
        synchronized(list)
        {
            list.clear();
            list.add(ALL_COUNTRIES);
            if (countries != null)
            {
                list.addAll(countries);
            }
            if (prefs.getBoolean(LOGIN_STATE, false) == true)
            {
                list.add(PRIVATE_SET);
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countriesSpinner.setAdapter(dataAdapter);
    }

    /**
     * With a null country, it returns the cached vector itself rather than a copy. Otherwise it
     * returns a new vector of the cached manifests whose country matches, ignoring case. When
     * there is no cache, the result is an empty vector.
     */
    private Vector<GuideManifest> getCacheForCountry(String country)
    {
        Vector<GuideManifest> res = new Vector<GuideManifest>();
        if (cachedManifests != null)
        {
            if (country == null)
            {
                res = cachedManifests;
            }
            else
            {
                for (GuideManifest guideManifest: cachedManifests)
                {
                    if (guideManifest.getCountry().equalsIgnoreCase(country))
                    {
                        res.add(guideManifest);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Builds the guide list on a new thread. It uses the cache when it can; otherwise it fetches
     * from the server and merges in any guides found on disk. It then installs a new adapter on
     * the UI thread.
     */
    private void listGuides(final String country, final String username, final String password)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean failed = false;
                try
                {
                    if ((username != null) && (password != null) && (username.length() > 0) && (password.length() > 0))
                    {
                        cachedManifests = null;
                    }
                    if (cachedManifests == null)
                    {
                        // A null result means the fetch failed. In that case the code below
                        // empties the grid and returns early.
                        guides = GuideManifest.getManifest(country, username, password, 20);
                        if (guides == null)
                        {
                            // Clearing LOGIN_STATE removes "Private guides" the next time the
                            // spinner is rebuilt. After the early return, the finally block still
                            // runs with failed still false, so no failure toast is shown and the
                            // cache is not touched.
                            if (prefs.getBoolean(LOGIN_STATE, false) == true)
                            {
                                Editor loginEditor = prefs.edit();
                                loginEditor.putBoolean(LOGIN_STATE, false);
                                loginEditor.commit();
                            }
                            guides = new Vector<GuideManifest>();
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    guidesList.setAdapter(new GuideManifestAdapter(GuidesListing.this,
                                            R.layout.landmarks_list_item, guides.toArray(new GuideManifest[guides.size()]),
                                            actionListener));
                                    if (listProgress != null)
                                    {
                                        listProgress.dismiss();
                                        listProgress = null;
                                    }
                                }
                            });
                            return;
                        }
                        else
                        {
                            // Each subdirectory holding a manifest.xml is parsed. A guide the
                            // server did not return is added when no country filter is set or its
                            // country matches. A guide the server did return has the server's
                            // entry marked as local, with its size measured. It counts as up to
                            // date when the local version is at least the server's: local 3
                            // against server 4 is outdated, so switchToGuide offers an update.
                            File[] contentDirs = new File(MainActivity.CONTENT_DIR_PATH_BASE).listFiles();
                            if (contentDirs != null)
                            {
                                for (File dir: contentDirs)
                                {
                                    if (dir.isDirectory())
                                    {
                                        File manifestFile = new File(dir.getAbsolutePath() + "/manifest.xml");
                                        if (manifestFile.exists())
                                        {
                                            GuideManifest manifest = GuideManifest.getManifest(manifestFile);
                                            if (manifest != null)
                                            {
                                                manifest.setLocallyPresent(true);
                                                manifest.calcSizeOnDisk();
                                                if (guides.contains(manifest) == false)
                                                {
                                                    if (country == null)
                                                    {
                                                        guides.add(manifest);
                                                    }
                                                    else if (manifest.getCountry().equalsIgnoreCase(country))
                                                    {
                                                        guides.add(manifest);
                                                    }
                                                }
                                                else
                                                {
                                                    int idx = guides.indexOf(manifest);
                                                    GuideManifest serverManifestElement = guides.get(idx);
                                                    serverManifestElement.setLocallyPresent(true);
                                                    serverManifestElement.calcSizeOnDisk();
                                                    serverManifestElement.setUpToDate(manifest.getVersion() >= serverManifestElement.getVersion());
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // A list that is still empty after the merge counts as a failure, so
                            // it is neither cached nor shown silently.
                            if (guides.size() == 0)
                            {
                                failed = true;
                            }
                            else
                            {
                                failed = false;
                            }

                            // Only an unfiltered listing is stored, because getCacheForCountry
                            // derives filtered views from it.
                            if ((failed == false) && (country == null))
                            {
                                cachedManifests = guides;
                            }
                        }
                    }
                    else
                    {
                        guides = getCacheForCountry(country);
                    }
                    // The adapter receives an array snapshot of `guides`, in the same order that
                    // clicks and the context menu index into.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            guidesList.setAdapter(new GuideManifestAdapter(GuidesListing.this,
                                    R.layout.landmarks_list_item, guides.toArray(new GuideManifest[guides.size()]),
                                    actionListener));
                        }
                    });
                }
                catch (Exception ex)
                {
                    // Any exception is written out through Helpers and treated like an empty
                    // result.
                    Helpers.saveStackToFile(ex);
                    failed = true;
                }
                finally
                {
                    // Runs on every path, including the early return above. It dismisses the list
                    // progress dialog, drops the cache and shows a toast on failure, and clears
                    // showWelcomeText after any attempt.
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (listProgress != null)
                            {
                                listProgress.dismiss();
                                listProgress = null;
                            }
                        }
                    });
                    if (failed)
                    {
                        cachedManifests = null;
                        Helpers.showToast(GuidesListing.this, "Problem while downloading guides list. Please, check your internet connection!");
                    }
                    Editor editor = prefs.edit();
                    editor.putBoolean("showWelcomeText", false);
                    editor.commit();
                }
            }
        }).start();
    }

    /**
     * A guide that is stored but outdated prompts a choice. "Update" overwrites it, while "Use
     * current" loads it as it is. A guide that is not stored goes straight to the download with
     * the progress bar, and an up-to-date stored guide opens with the plain loading dialog.
     */
    private void switchToGuide(final GuideManifest manifest)
    {
        if ((manifest.isLocallyPresent()) && (!manifest.isUpToDate()))
        {
            AlertDialog.Builder builder= new AlertDialog.Builder(this);
            builder.setTitle("Question");
            builder.setMessage("A newer version of guide is available. Do you wanted to update the guide or use the currently stored version?");
            DialogInterface.OnClickListener manifestDialogListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            downloadContent(manifest, true);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            downloadContent(manifest, false);
                            break;
                    }
                }
            };
            builder.setPositiveButton("Update", manifestDialogListener);
            builder.setNegativeButton("Use current", manifestDialogListener);
            builder.show();
        }
        else
        {
            downloadContent(manifest, false);
        }

    }
    /**
     * May be called from the download thread, so the dialog update is posted. The value is
     * truncated, so 42.7 shows as 42. Updates are ignored in plain-spinner mode.
     */
    @Override
    public void onProgress(final double progress)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if ((progressDialog != null) && (progressDialog.isShowing()))
                    {
                        if (simpleProgress == false)
                        {
                            progressDialog.setProgress((int) progress);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
	/**
	 * Runs on a new thread because it downloads, writes files and generates miniatures before
	 * starting MainActivity with NEW_TASK and CLEAR_TOP and finishing this screen. Throwables are
	 * only printed, so a failure partway leaves the user on this screen.
	 */
	@Override
	public void onComplete(final GuideManifest manifest)
    {
		new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if ((simpleProgress == false) && (progressDialog != null))
                    {
                        progressDialog.dismiss();
                    }

                    // The ID is validated before any path is built from it. The plain loading
                    // dialog has to be dismissed here because onFail only dismisses the
                    // progress-bar dialog.
                    if (!isGuideDirInsideBase(manifest.getID()))
                    {
                        if (simpleProgress && (progressDialog != null))
                        {
                            progressDialog.dismiss();
                        }
                        onFail("invalid guide identifier");
                        return;
                    }

                    MainActivity.invalidateContent();

                    // Makes the new guide active and drops the saved map position, so the guide
                    // does not open at the previous guide's coordinates and zoom.
                    Editor editor = prefs.edit();
                    editor.putString("activeGuideID", manifest.getID());
                    editor.remove("mapLastPositionLat");
                    editor.remove("mapLastPositionLng");
                    editor.remove("mapLastZoomLevel");
                    editor.commit();


                    Helpers.placeResourceFilesInGuideDirectory(GuidesListing.this, manifest.getID());

                    // Not yet marked local means this was a fresh download. Writing manifest.xml
                    // when it is missing lets the next listing find the directory, because
                    // listGuides discovers local guides by that file.
                    if (!manifest.isLocallyPresent())
                    {
                        // fetch ratings only if new guide!
                        Helpers.downloadFile(String.format(RATINGS_URL, manifest.getID()), MainActivity.CONTENT_DIR_PATH_BASE +
                                manifest.getID() + "/ratings.xml");

                        File manifestFile = new File(MainActivity.CONTENT_DIR_PATH_BASE + manifest.getID() + "/manifest.xml");
                        if (!manifestFile.exists())
                        {
                            try
                            {
                                FileWriter manifestWriter = new FileWriter(manifestFile);
                                manifestWriter.write(manifest.getXmlString());
                                manifestWriter.close();
                            }
                            catch (Exception ex)
                            {
                            }
                        }

                    }
                    // The flags are updated before the activity switch, so this manifest object
                    // reads as a stored, current guide from here on.
                    manifest.setLocallyPresent(true);
                    manifest.setUpToDate(true);
                    manifestInProgress = null;
                    Helpers.generateMiniatures(GuidesListing.this, manifest.getID(), false, null);
                    Intent myIntent = new Intent(GuidesListing.this, MainActivity.class);
                    myIntent.setAction(Intent.ACTION_MAIN);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    if (simpleProgress)
                    {
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }
                    }
                    startActivity(myIntent);
                    finish();
                }
                catch(Throwable ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start();
	}

    /**
     * Posted to the UI thread. It dismisses only the progress-bar dialog, shows the reason and
     * releases manifestInProgress.
     */
    @Override
    public void onFail(final String reason)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if ((simpleProgress == false) && (progressDialog != null))
                {
                    progressDialog.dismiss();
                }
                Helpers.showToast(GuidesListing.this, "Downloading of content failed, reason: " + reason);
                manifestInProgress = null;
            }
        });
    }
    
    /**
     * Builds the menu for the long-pressed grid item. Item IDs 0 and 1 are later used as indices
     * into R.array.guides_list_contextmenu, so that array's order must match: index 0 is
     * select/download and index 1 is delete. Delete is enabled only for stored guides.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo)
    {
    	if(v.getId() == R.id.manifest_list)
    	{
	        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	        GuideManifest manifest = guides.get(info.position);
	        menu.setHeaderTitle(manifest.getCity());
	        menu.add(Menu.NONE, 0, 0, manifest.isLocallyPresent() ? "Select" : "Download");   
	        MenuItem delItem = menu.add(Menu.NONE, 1, 1, "Delete");
	        delItem.setEnabled(manifest.isLocallyPresent());
	        
    	}
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// Resolves the action by looking up the item ID in the string array and comparing the name
    	// case-insensitively. For example, ID 1 gives array[1], which is expected to read
    	// "delete".
    	AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
    	int menuItemIndex = item.getItemId();
    	String[] menuItems = getResources().getStringArray(R.array.guides_list_contextmenu);
    	String menuItemName = menuItems[menuItemIndex];    	
    	final GuideManifest manifest = guides.get(info.position);
    	if(menuItemName.equalsIgnoreCase("select") ||
    		menuItemName.equalsIgnoreCase("download"))
    	{
    		switchToGuide(manifest);
    	}
    	else if(menuItemName.equalsIgnoreCase("delete"))
    	{
    		AlertDialog.Builder builder= new AlertDialog.Builder(this);
            builder.setTitle("Question");
            builder.setMessage("The guide is about to be deleted, please confirm");
            DialogInterface.OnClickListener manifestDialogListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Deletion is posted to the UI thread. The directory is removed only
                            // when the ID resolves strictly inside the base. The saved map
                            // position, MainActivity's content and the path database for the guide
                            // are cleared, and refresh() then relaunches the screen.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String guidePath = MainActivity.CONTENT_DIR_PATH_BASE + "/" + manifest.getID();
                                    if (isGuideDirInsideBase(manifest.getID()))
                                    {
                                        Helpers.deleteRecursive(new File(guidePath));
                                    }
                                    if (prefs != null)
                                    {
                                        Editor editor = prefs.edit();
                                        editor.remove("mapLastPositionLat");
                                        editor.remove("mapLastPositionLng");
                                        editor.remove("mapLastZoomLevel");
                                        editor.commit();
                                    }
                                    MainActivity.invalidateContent();
                                    PathOverlayHelper.deleteDB(manifest.getID(), false);
                                    refresh();
                                }
                            });
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };
            builder.setPositiveButton("Delete", manifestDialogListener);
            builder.setNegativeButton("Cancel", manifestDialogListener);
            builder.show();
    		
    	} 	
        return super.onContextItemSelected(item);
    }
    
    /**
     * Adds the login and refresh items by ID. Helpers.prepareMenu may add further items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item = menu.add(Menu.NONE, R.id.list_private, Menu.NONE, "Log-in");
        item.setIcon(R.drawable.ic_menu_login);
        item = menu.add(Menu.NONE, R.id.refresh_list, Menu.NONE, "Refresh list");
        item.setIcon(R.drawable.ic_menu_refresh);
        Helpers.prepareMenu(this, menu);
        return true;
    }

    /**
     * Clears both static caches, the current guides and `list`, then finishes and restarts this
     * activity. This makes onCreate and onStart reload the countries and guides from the server.
     */
    private void refresh()
    {
        cachedManifests = null;
        countriesCache = null;
        guides = null;
        list.clear();
        finish();
        Intent myIntent = new Intent(this, GuidesListing.class);
        myIntent.setAction(Intent.ACTION_MAIN);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(myIntent);        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.list_private:
                // On logout, the flag is committed before the list is rebuilt, so
                // refreshCountriesList leaves out "Private guides". Both special entries are
                // stripped and re-added as needed, and index 0 ("All countries") is then selected.
                // When logged out, the item shows the login dialog instead.
                if (prefs.getBoolean(LOGIN_STATE, false) == true)
                {
                    Editor editor = prefs.edit();
                    editor.putBoolean(LOGIN_STATE, false);
                    editor.commit();
                    Vector<String> countries = new Vector<String>();
                    synchronized (list)
                    {
                        for (String country: list)
                        {
                            if (country.equalsIgnoreCase(ALL_COUNTRIES) == false)
                            {
                                if (country.equalsIgnoreCase(PRIVATE_SET) == false)
                                {
                                    countries.add(country);
                                }
                            }
                        }
                    }
                    refreshCountriesList(countries);
                    countriesSpinner.setSelection(0);
                    Helpers.showToast(this, "Now, you are logged-out.");
                }
                else
                {
                    showDialog(LOGIN_DIALOG_ID);
                }
                break;
            case R.id.refresh_list:
                refresh();
                break;
            default:
                handled =  super.onOptionsItemSelected(item);
                break;
       }
       return handled;
    }

    /**
     * Builds the login dialog. onPrepareDialog refills its fields before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        if (id == LOGIN_DIALOG_ID)
        {
            dialog = new Dialog(this);

            dialog.setContentView(R.layout.login_dialog);
            dialog.setTitle("Log-in to your private account");

            Button button = (Button) dialog.findViewById(R.id.btn_login);
            final EditText userName = (EditText)dialog.findViewById(R.id.et_un);
            final EditText password = (EditText)dialog.findViewById(R.id.et_pw);
            button.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// The text is read on the UI thread before the background thread verifies it
                	// over the network.
                	final String userStr = userName.getText().toString();
                	final String passwordStr = password.getText().toString();
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            boolean verifiedUser = Helpers.verifyUser(userStr, passwordStr);
                            // The entered credentials are stored whatever the outcome, and
                            // LOGIN_STATE records whether verification succeeded.
                            Editor editor = prefs.edit();                        
                            editor.putString(LOGIN_USERNAME, userStr);
                            editor.putString(LOGIN_PASSWORD, passwordStr);
                            editor.putBoolean(LOGIN_STATE, verifiedUser);
                            editor.commit();
                            // On success, LOGIN_STATE is already true, so the rebuilt list ends
                            // with "Private guides". Selecting getCount() - 1 picks it and starts
                            // the private listing. For example, [All countries, France] becomes
                            // [All countries, France, Private guides], and index 2 is selected.
                            if (verifiedUser)
                            {
                                final Vector<String> countries = new Vector<String>();
                                synchronized (list)
                                {
                                    for (String country: list)
                                    {
                                        if (country.equalsIgnoreCase(ALL_COUNTRIES) == false)
                                        {
                                            if (country.equalsIgnoreCase(PRIVATE_SET) == false)
                                            {
                                                countries.add(country);
                                            }
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        refreshCountriesList(countries);
                                        countriesSpinner.setSelection(countriesSpinner.getCount() - 1);
                                        Helpers.showToast(GuidesListing.this, "Log-in was successful.");
                                    }
                                });
                            }
                            else
                            {
                                runOnUiThread(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        Helpers.showToast(GuidesListing.this, "Could not log-in to private account. Either cannot connect to the server, or the supplied credentials are invalid.");
                                    }
                                });
                            }
                        }
                    }).start();
                    // The dialog closes immediately, and the verification result arrives later as
                    // a toast.
                    dialog.dismiss();
                }
            });

            // Opens the registration page in the browser through ACTION_VIEW.
            button = (Button) dialog.findViewById(R.id.btn_Register);
            button.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String url = "http://server.example/RegisterUser.aspx";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * Hides the login item when the app_store string resource names one particular store, and sets
     * the item's title to match the stored login state.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {	
    	MenuItem logMenu = menu.findItem(R.id.list_private);
    	
    	String app_store_name = getResources().getString(R.string.app_store);		
		boolean samsung = (app_store_name.equalsIgnoreCase("samsung"));
		logMenu.setVisible(!samsung);        
        menu.findItem(R.id.list_private).setTitle(prefs.getBoolean(LOGIN_STATE, false) ? "Log-out" : "Log-in");
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Prefills the dialog with the stored username and password each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        if (id == LOGIN_DIALOG_ID)
        {
            EditText userName = (EditText)dialog.findViewById(R.id.et_un);
            userName.setText(prefs.getString(LOGIN_USERNAME, ""));

            EditText password = (EditText)dialog.findViewById(R.id.et_pw);
            password.setText(prefs.getString(LOGIN_PASSWORD, ""));
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Releases the aborted manifest and posts the toast, since the call may arrive off the UI
     * thread.
     */
    @Override
    public void onAbort(GuideManifest manifest)
    {
        manifestInProgress = null;
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                Helpers.showToast(GuidesListing.this, "Loading guide was aborted");
            }
        });
    }
}
