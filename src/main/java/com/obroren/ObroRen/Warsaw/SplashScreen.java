package com.obroren.ObroRen.Warsaw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.appbrain.AppBrain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Prepares guide content on a background thread, then opens MainActivity and finishes itself.
 */
public class SplashScreen extends Activity {
	protected static final String LAST_VERSION = "lastVersion";
	protected static final String INIT_UNZIP_DONE = "unzipDone";
	private Thread mSplashThread;
	/**
	 * Static so a back press is seen by the running splash thread; reset after each run.
	 */
	private static boolean canceled = false;
	private SharedPreferences prefs = null;
	private LinearLayout splashProgressContainer = null;

	/**
	 * Guards requestsCnt and lets the splash thread wait for the two network threads.
	 */
	private static Object waitObject = new Object();
	// use this counter to make sure each of the network threads is complete...
	private static int requestsCnt = 0;

	@Override
	public void onBackPressed() {
		canceled = true;
		super.onBackPressed();
	}

	public int getVersion(Context context) {
		// Stays 0 if the package cannot be found, which makes the stored-version check pass.
		int version = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The splash screen is always shown in portrait orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = getSharedPreferences(getPackageName() + "_preferences",
				Context.MODE_PRIVATE);

		AppBrain.init(this);

		setContentView(R.layout.splash);

		splashProgressContainer = (LinearLayout) findViewById(R.id.progressContainer);

		if (!Helpers.checkExternalStorageAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.app_name)
					+ " requires access to a writable directory on your device. Unfortunatelly, Android reports that it is not available. "
					+ getString(R.string.app_name)
					+ " cannot continue, we are sorry. It is possible that you are missing sd-card. Try again when the problem is resolved. "
					+ getString(R.string.app_name) + " will finish now.");
			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						finish();
						break;
					default:
						break;
					}
				}
			};

			builder.setPositiveButton("OK", dialogListener);
			builder.show();
		} else {
			PathOverlayHelper.initDB(this);
			canceled = false;
			mSplashThread = new Thread() {
				@Override
				public void run() {
					try {
						// unzip the default-location content
						if ((SplashScreen.this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
							// debug mode
							String flagPath = MainActivity.CONTENT_DIR_PATH_BASE
									+ "images/flags48/";
							unzipResource(R.raw.flags48, flagPath);
						}

						// Unzipping is skipped only when it was done before by this or a newer
						// version code; an upgrade re-extracts the default guide.
						if (prefs.getBoolean(INIT_UNZIP_DONE, false)
								&& prefs.getInt(LAST_VERSION, 0) >= getVersion(SplashScreen.this)) {
							if (prefs.contains("activeGuideID")) {
								MainActivity.CONTENT_DIR_PATH = MainActivity.CONTENT_DIR_PATH_BASE
										+ prefs.getString("activeGuideID", "")
										+ "/";

								File contentFile = new File(
										MainActivity.CONTENT_DIR_PATH
												+ "content.xml");
								if (contentFile.exists()) {
									// parse the xml
									XmlPullParser parser = Xml
											.newPullParser();
									FileInputStream fr;
									try {
										fr = new FileInputStream(
												MainActivity.CONTENT_DIR_PATH
														+ "content.xml");
										final GuideContent content;
										try {
											parser.setInput(fr, null);
											content = new GuideContent(
													parser);
										} finally {
											fr.close();
										}
										TravellerAudioGuideActivity
												.setContent(content);
										MainActivity.setContent(content);

										// fetch the weather information and the
										// exchange rates in parallel threads
										requestsCnt = 2;
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													MainActivity.fetchWeather(
															SplashScreen.this,
															content.getCity()
																	.getLocation());
												} catch (Exception e) {
													// nothing
												}
												// Update the counter and notify
												// main thread.
												synchronized (waitObject) {
													requestsCnt--;
													waitObject.notify();
												}
											}
										}).start();
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													MainActivity.exRates = Helpers.getRates(
															SplashScreen.this,
															Helpers.getUserCurrencyCode(SplashScreen.this),
															Helpers.getGuideCurrencyCode(content
																	.getCity().getCountry()));
												} catch (Exception e) {
													// nothing
												}
												// Update the counter and notify
												// main thread.
												synchronized (waitObject) {
													requestsCnt--;
													waitObject.notify();
												}
											}
										}).start();

										// wait for the two network requests.
										// stop sleeping when both are done,
										// or when timeout.
										try {
											long ts = System
													.currentTimeMillis();
											// Waits at most 5000 ms in total; the remaining time
											// is recomputed after each wake-up so spurious or
											// early notifies do not extend the wait. Example:
											// woken at 1200 ms, it waits 3800 ms more.
											long timeout = 5000;
											synchronized (waitObject) {
												long waitingFor = ts + timeout
														- System
																.currentTimeMillis();
												// Loops while either request is still running and
												// time remains.
												while (requestsCnt > 0
														&& waitingFor > 0) {
													waitObject.wait(waitingFor);
													waitingFor = ts + timeout
															- System
																	.currentTimeMillis();
												}
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										}									
										
										
										// Sounds weird, but these methods must be called
										// here after timeout thread finishes, so that the 
										// values fetched from the web are available
										// or default values are set!
										// TODO: fix it...
										content.setSerializationListener(MainActivity.getSerializationListener());
										// this call is needed like that to set the footer height
										MainActivity.getHtml(SplashScreen.this);
										// generate miniatures to local folder
										Helpers.generateMiniatures(SplashScreen.this, content.getID(), false, null);

									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							}
						} else {
							try {
								// working in the background
								unzipDefaultGuide();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Marked done even when unzipping threw, so a failed extraction is not
							// retried until the version code rises.
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(INIT_UNZIP_DONE, true);
							editor.putInt(LAST_VERSION, getVersion(SplashScreen.this));
							editor.commit();
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// If the user pressed back, MainActivity is not launched, but the splash still
					// finishes.
					if (!canceled) {
						Intent myIntent = new Intent();
						myIntent.setClass(SplashScreen.this, MainActivity.class);
						myIntent.setAction("android.intent.action.MAIN");
						myIntent.setFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						myIntent.addCategory("android.intent.category.LAUNCHER");
						startActivity(myIntent);
					}

					canceled = false;
					finish();
				}

				// Extracts a raw zip resource into dirpath, which must end with a slash because
				// entry names are appended directly.
				private void unzipResource(int res, String dirpath)
						throws IOException {
					try {
						new File(dirpath).mkdirs();
					} catch (Exception e) {
						// in fact this might be a problem and we have to cope
						// with it, if we were smarter.
					}
					InputStream inStr = getResources().openRawResource(res);
					// TODO: see if the resource is a valid zip file...
					ZipInputStream zis = new ZipInputStream(inStr);
					try {
						ZipEntry zipentry = zis.getNextEntry();
						// The target directory is wiped only when the archive has at least one entry.
						if (zipentry != null) {
							Helpers.deleteRecursive(new File(dirpath));
							new File(dirpath + "images").mkdirs();
						}
						byte[] buf = new byte[1024];
						while (zipentry != null) {
							String entryName = zipentry.getName();
							// if it is a directory content...
							File newFile = new File(entryName);
							String directory = newFile.getParent();
							if (directory == null) {
								// Stops at the first top-level entry that exists as a directory on the
								// current path.
								if (newFile.isDirectory())
									break; // if so, there is no use in continuing
							}

							FileOutputStream fileoutputstream = new FileOutputStream(
									dirpath + entryName);
							try {
								int n;
								// Copies the current entry until read returns -1 at its end.
								while ((n = zis.read(buf, 0, 1024)) > -1) {
									fileoutputstream.write(buf, 0, n);
								}
							} finally {
								fileoutputstream.close();
							}
							zis.closeEntry();
							zipentry = zis.getNextEntry();
						}
					} finally {
						zis.close();
					}
				}

				private void unzipDefaultGuide() throws IOException {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Shows the longer-wait notice, since a full guide extraction takes
							// noticeably longer.
							findViewById(R.id.please_wait_longer_text)
									.setVisibility(View.VISIBLE);
						}
					});

					String flagPath = MainActivity.CONTENT_DIR_PATH_BASE
							+ "images/flags48/";
					// Flags are extracted only if this file is absent, used as a marker of an
					// earlier extraction.
					if (!new File(flagPath + "zw.png").exists()) {
						unzipResource(R.raw.flags48, flagPath);
					}

					// find guide id !!! should come from the string resources
					String guideId = getString(R.string.init_guide_id);
					// An empty guide id skips installing a bundled guide, so no active guide is
					// set.
					if (guideId.length() != 0) {
						String destPath = MainActivity.CONTENT_DIR_PATH_BASE
								+ guideId + "/";
						unzipResource(R.raw.guide, destPath);
						// now place the images in images folder...
						Helpers.placeResourceFilesInGuideDirectory(
								SplashScreen.this, guideId);
						// now we set the active guide to be the newly
						// received packet
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("activeGuideID", guideId);
						editor.commit();
						MainActivity.CONTENT_DIR_PATH = destPath;
						// generate miniatures to the thumbs folder
						Helpers.generateMiniatures(SplashScreen.this, guideId, true,
								splashProgressContainer);

						// now add the path viewer thing to the rest :). So
						// after miniatures are prepared ...
						// parse the xml
						XmlPullParser parser = Xml.newPullParser();
						FileInputStream fr;
						try {
							fr = new FileInputStream(
									MainActivity.CONTENT_DIR_PATH
											+ "content.xml");
							GuideContent content;
							try {
								parser.setInput(fr, null);
								content = new GuideContent(parser);
							} finally {
								fr.close();
							}
							TravellerAudioGuideActivity.setContent(content);
							MainActivity.setContent(content);
							  
							// fetch the weather and user needs to wait 
							// anyway while the guide unzips, so this does not
							// worsen (much) the situation.
							MainActivity.fetchWeather(SplashScreen.this, content
									.getCity().getLocation());
							content.setSerializationListener(MainActivity.getSerializationListener());
							// this call is needed like that to set the footer height
							MainActivity.getHtml(SplashScreen.this);
							// Create the manifest...
							GuideManifest manifest = content.createManifest();
							manifest.calcSizeOnDisk();
							FileWriter manifestWriter = new FileWriter(
									destPath + "manifest.xml");
							try {
								manifestWriter.write(manifest.getXmlString());
							} finally {
								manifestWriter.close();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}
			};
			mSplashThread.start();
		}

	}

}
