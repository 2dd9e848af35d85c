/*
 * Binds LocationDescriptor items to landmark rows. getView reuses or inflates a row, attaches one
 * AnimTile per item id and the shared AnimRot3D touch listener, then fills in the names, short
 * text, thumbnail, visit-duration icon, distance and rating. Decoded bitmaps sit in a static
 * soft-reference map that every adapter instance shares. Keys are file paths,
 * "greyscale:"-prefixed paths or drawable resource ids, and the entries stay until emptyCache
 * recycles them. clear stops every tile animation before it empties the items. In edit mode each
 * row gets a trailing checkbox that writes the item's hidden flag.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Adapter for the landmark list; each row of the first list gets its own view type so recycled
 * views always belong to the same position (rows added later share them).
 */
public class LocationDescriptorAdapter extends ArrayAdapter<LocationDescriptor> {
	/**
	 * Loaded lazily by the first row that needs the Street View flag and shared by all rows; it
	 * stays null, and the lookup is retried, while the package is not found.
	 */
	private static Drawable svIcon = null;
	/**
	 * Soft references let the VM drop bitmaps under memory pressure, so every read checks get()
	 * for null and decodes again; all access locks on this map.
	 */
	private static HashMap<String, SoftReference<Bitmap>> pathToBitmap = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Only its length is used, so the view type count is fixed at construction even after items
	 * are added or cleared.
	 */
	private LocationDescriptor list[] = null;
	private Context context = null;
	private SharedPreferences prefs  = null;
	/**
	 * One AnimTile per descriptor id, created with the first view bound to that id and kept until
	 * clear().
	 */
	private HashMap<String, AnimTile> idToAnim = new HashMap<String, AnimTile>();
	/**
	 * A single touch listener set on every row; it learns which row was touched from the
	 * id_position_tag set in getView.
	 */
	private AnimRot3D rot3d = null;

	public LocationDescriptorAdapter(Context context, int textViewResourceId, LocationDescriptor[] list, OnTouchActionInterface actionListener ) {
		// The items are copied into an ArrayList because the list from Arrays.asList has a fixed
		// size, and ArrayAdapter's add and clear need a growable one.
		super(context, textViewResourceId, new ArrayList<LocationDescriptor>(Arrays.asList(list)));
		this.list = list;
		this.context = context;
		// The default preferences file of the app, read here for the tracking switch and the
		// distance units.
		prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		this.rot3d = new AnimRot3D(actionListener); 
	}

	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Recycles every bitmap still held and then empties the map. No row may still be showing one
	 * of these bitmaps afterwards, since a recycled bitmap cannot be drawn.
	 */
	public static void emptyCache(){
		synchronized (pathToBitmap) {
			Iterator<SoftReference<Bitmap>> it = pathToBitmap.values().iterator();
			while(it.hasNext()){
				SoftReference<Bitmap> bmp = it.next();
				// Each entry is wrapped separately, so one failing recycle neither stops the loop
				// nor skips the final clear.
				try{
					if (bmp.get()!= null){
						bmp.get().recycle();
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
			pathToBitmap.clear();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		boolean showPicture = true;
		final LocationDescriptor desc = getItem(position); 
		// The Street View hiding done at inflate time is repeated below on every bind, so reused
		// rows are corrected too.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.landmarks_list_item, null);

			// Remove street view holder if street view is not supported
			if(!(desc != null && desc.isStreetView() && Helpers.isStreetViewEnebled(context)) ){
				View svImg = v.findViewById(R.id.street_view_status);
				svImg.setVisibility(View.GONE);
			} 
		}
		// Keyed by item id rather than by view: when a row is reused for an id already seen, that
		// id keeps the AnimTile built around the view it was first shown in.
		if(!idToAnim.containsKey(desc.getID())){
			// The animation has not been yet set
			idToAnim.put(desc.getID(), new AnimTile(context, v, R.id.animTile, R.id.animTileFront, R.id.animTileBack, R.id.animTileOverlay, R.id.imageContainer));
		}

		// Listen to the events
		v.setTag(R.id.id_position_tag, position);
		// rot3d reads this position tag to report which row was touched.
		v.setOnTouchListener(rot3d);

		View svImg;
		if(!(desc.isStreetView() && Helpers.isStreetViewEnebled(context))){
			// Don't show SV flag when the location has no Street View or the device can't show it
			svImg = v.findViewById(R.id.street_view_status);
			svImg.setVisibility(View.GONE);
		}
		else{
			svImg = v.findViewById(R.id.street_view_status);
			svImg.setVisibility(View.VISIBLE);
		}
		RelativeLayout layout = (RelativeLayout) v;
		// When the edit-mode checkbox exists it is always the layout's last child, which is how a
		// reused row finds it again.
		View lastChild = layout.getChildAt(layout.getChildCount() - 1);
		if(TravellerAudioGuideActivity.isEditMode()){
			final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(desc != null){
						desc.setHidden(isChecked);
					}
				}
			};
			// A reused row in edit mode gets a fresh checkbox. Calling setChecked on the old one
			// would fire its listener, which still holds the previous row's descriptor.
			if(!(lastChild instanceof CheckBox)){
				CheckBox cbHidden = new CheckBox(context);	
				cbHidden.setText("Hide me");
				if(desc != null){
					cbHidden.setChecked(desc.isHidden());
				}
				layout.addView(cbHidden);
				// The listener is attached after setChecked, so setting the initial state does not
				// write back into desc.
				cbHidden.setOnCheckedChangeListener(listener);
			}
			else{
				// Update the checked value for hidden flag
				if(desc != null){
					layout.removeView(lastChild);
					CheckBox cbHidden = new CheckBox(context);		
					cbHidden.setText("Hide me");
					cbHidden.setChecked(desc.isHidden());
					layout.addView(cbHidden);
					cbHidden.setOnCheckedChangeListener(listener);
				}
			}
		}
		else if(	(lastChild instanceof CheckBox) ){
			layout.removeView(lastChild);
		}
		if (desc != null) {
			if(desc.isStreetView() && Helpers.isStreetViewEnebled(context)){
				if(svImg != null){
					if(svIcon == null){
						try {
							svIcon = context.getPackageManager().getApplicationIcon("com.google.android.street");
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
					if(svIcon != null){
						((ImageView)svImg).setImageDrawable(svIcon);
					}
					else{
						// We don't have the icon, better hide it
						svImg.setVisibility(View.GONE);
					}
				}
			}
			TextView name = (TextView) v.findViewById(R.id.name);
			TextView nameImage = (TextView) v.findViewById(R.id.nameImage);
			TextView nameTop = (TextView) v.findViewById(R.id.nameTop);
			TextView shortInfo = (TextView) v.findViewById(R.id.short_info);
			TextView dist = (TextView) v.findViewById(R.id.distance_to);
			VerticalTextView distVertical = (VerticalTextView) v.findViewById(R.id.distance_vertical_label);

			ImageView image = null;
			// showPicture is always true here, so the picture view is always looked up.
			if(showPicture){
				image = (ImageView) v.findViewById(R.id.picture);
			}
			RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rating_bar);

			String nameStr = Helpers.getDisplayText(desc.getName()); 
			if (name != null) {
				name.setText(nameStr);
			}
			if(nameImage != null){
				nameImage.setText(nameStr);
			}
			if(nameTop != null){
				nameTop.setText(nameStr);
			}
			if (name != null) {
				boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
				// Runs only when the row has a name view. The short info wins over the
				// description, and the field is blanked when both are empty.
				if (shortInfo != null && desc.getShortInfo().length() > 0) {
					String displayText = Helpers.getDisplayText(desc
							.getShortInfo());
					// Cuts the text to 89 chars for names under 25 chars and 60 otherwise, plus 10
					// on tablets; "..." follows only a cut text.
					int cut = nameStr.length() < 25 ? 89 + (isTablet ? 10 : 0) : 60 + (isTablet ? 10 : 0);
					// Example: a 30-character name on a tablet gives a cut of 60 + 10 = 70, so a
					// 120-character text shows its first 70 characters plus "...", while a
					// 70-character text is shown whole.
					shortInfo.setText(displayText.length() > cut ? displayText.substring(0, cut) + "..." : displayText);
				} else if (shortInfo != null
						&& desc.getDescription().length() > 0) {
					String displayText = Helpers.getDisplayText(desc.getDescription());
					// Description fallback: with a 12-character name the cut is 85, so a
					// 100-character description shows its first 85 characters plus "...".
					int cut = nameStr.length() < 30 ? 85 : 55;
					shortInfo.setText(displayText.length() > cut ? displayText.substring(0, cut) + "..." : displayText);
				} else {
					shortInfo.setText("");
				}
			}
			if (image != null && desc.getImageFileName().length() > 0) {
				// Thumbnails are read from the mini_img folder under
				// MainActivity.CONTENT_DIR_PATH.
				File imgFile = new File(MainActivity.CONTENT_DIR_PATH	+ "mini_img/" + desc.getImageFileName());
				if (imgFile.exists()) {
					Bitmap myBitmap = null;				
					synchronized (pathToBitmap) {					
						if (pathToBitmap.containsKey(imgFile.getAbsolutePath()))
						{
							myBitmap = pathToBitmap.get(imgFile.getAbsolutePath())
									.get(); 
						}
					}
					// It is a cache hit only when the key exists and the soft reference has not
					// been cleared.
					boolean bmpCached = myBitmap != null;
					if(!bmpCached){					
						// Load the image and cache it
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inSampleSize = 3;
						opts.inScaled = true;
						opts.inDensity = 80;
						opts.inTargetDensity = 100;
						myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

						synchronized (pathToBitmap) {
							pathToBitmap.put(imgFile.getAbsolutePath(),
									new SoftReference<Bitmap>(myBitmap));						
						}
					}

					// Visited items show a grey copy, cached under a "greyscale:" prefix so it
					// never overwrites the colour entry for the same path.
					if(desc.isVisited()){
						synchronized (pathToBitmap) {
							Bitmap greyScale = null;
							if (pathToBitmap.containsKey("greyscale:" + imgFile.getAbsolutePath()))
							{
								greyScale = pathToBitmap.get("greyscale:" + imgFile.getAbsolutePath())
										.get(); 
							}
							if (greyScale == null){
								// Grey
								myBitmap = Helpers.toGrayscale(myBitmap);
								pathToBitmap.put("greyscale:" + imgFile.getAbsolutePath(),
									new SoftReference<Bitmap>(myBitmap));	
							}
							else{
								myBitmap = greyScale;
							}
						}
					}

					// Draw
					image.setImageBitmap(myBitmap);
				}
			}
			else if(image != null){
				image.setImageBitmap(null);
			}
			ImageView timeImg = (ImageView) v.findViewById(R.id.duration_time);
			if(desc.getVisitDuration() > 0){
				int resourceId = -1;
				// Known minute values map to their own icons; any other positive value falls to
				// the default, so 45 shows time_just_a_moment.
				switch(desc.getVisitDuration()){
				case 2: resourceId = R.drawable.time_just_a_moment;
					break;
				case 5: resourceId = R.drawable.time_five_minutes;
					break;
				case 15: resourceId = R.drawable.time_15_minutes;
					break;
				case 30: resourceId = R.drawable.time_30_minutes;
					break;
				case 60: resourceId = R.drawable.time_1h;
					break;
				case 90: resourceId = R.drawable.time_1h_half;
					break;
				case 120: resourceId = R.drawable.time_2h;
					break;
				case 180: resourceId = R.drawable.time_3h;
					break;
				case 210: resourceId = R.drawable.time_over_3h;
					break;
				default: resourceId = R.drawable.time_just_a_moment;
					break;
				}
				Bitmap myBitmap = null;
				synchronized (pathToBitmap) {
					// Resource ids are cached under their decimal string, which cannot clash with
					// the absolute file paths, since those start with "/".
					String key = String.valueOf(resourceId);
					if (pathToBitmap.containsKey(key))
					{
						myBitmap = pathToBitmap.get(key)
								.get(); 
					}
				}
				boolean bmpCached = myBitmap != null;
				if(!bmpCached){					
					// Load the image and cache it
					try{
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// The small icon is decoded with subsampling to keep memory low. A failed
						// decode leaves myBitmap null; that null is cached and then shown, which
						// clears the image.
						opts.inSampleSize = 5;
						myBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, opts);
					} 
					catch(Throwable e){
						e.printStackTrace();
					}
					synchronized (pathToBitmap) {
						pathToBitmap.put(String.valueOf(resourceId),
								new SoftReference<Bitmap>(myBitmap));						
					}
				}
				timeImg.setImageBitmap(myBitmap);
			}
			else{
				timeImg.setImageBitmap(null);
			}
			if (dist != null) {
				// Distance is shown only while the tracking preference is on, which is its
				// default; the units preference defaults to "0".
				if (prefs.getBoolean("prefTracking", true)) {
					Spanned span = Html
							.fromHtml("<html><font size=\"3\" color=\"white\">Distance: <b>"
									+ Helpers
											.formatDistance(
													desc.getDistance(),
													prefs.getString(
															Helpers.UNITS_PREFERENCES_NAME,
															"0"))
									+ "</b></font></html>");
					dist.setText(span);
				} else {
					dist.setText("");					
				}
			}

			if(distVertical != null){				
				distVertical.setText(Helpers.formatDistance(
						desc.getDistance(),
						prefs.getString(
								Helpers.UNITS_PREFERENCES_NAME,
								"0")));
				// INVISIBLE keeps the label's space in the layout. The label is hidden when
				// tracking is off or the distance is not positive.
				distVertical.setVisibility(((prefs.getBoolean("prefTracking", true) && (desc.getDistance() > 0))?View.VISIBLE:View.INVISIBLE));
			}

			if (ratingBar != null) {
				ratingBar.setRating((float) desc.getRating());
			}
		}
		return v;
	}



	/**
	 * Stops and forgets every AnimTile, so rows bound after the clear get new tiles, then empties
	 * the items.
	 */
	@Override
	public void clear() {
		// Stop all the animations
		Iterator<AnimTile> values = idToAnim.values().iterator();
		while(values.hasNext()){
			AnimTile next = values.next();
			next.clearAnim();
		}
		idToAnim.clear();
		super.clear();
	}



	/**
	 * One view type per item, at least one (a list view refuses 0 view types, an empty list);
	 * Android requires getItemViewType to stay below this count.
	 */
	@Override
	public int getViewTypeCount() {
		return Math.max(1, list.length);
	}



	@Override
	public int getItemViewType(int position) {
		// Positions beyond the original array wrap around: with 4 initial items, position 5 gets
		// type 1 and shares recycled views with position 1.
		return position % getViewTypeCount();
	}


	
}
