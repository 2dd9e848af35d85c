/*
 * Feeds events, sorted by start month, into rows built from R.layout.events_list_item. Each row is
 * tinted by rating and shows the name in three text views, a shortened description, a star string
 * and the start month name. A thumbnail is decoded from the content directory's mini_img folder
 * through a static bitmap cache shared by all adapters. One AnimRot3D touch listener serves every
 * row and identifies the touched item by the position stored in the view's tag.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class EventAdapter extends ArrayAdapter<CityEvent> {
	private final static String IMAGES_DIR = Environment.getExternalStorageDirectory() + "/TAGdata/images/";
	/**
	 * Static, so decoded thumbnails outlive any one adapter. It is keyed by absolute file path and
	 * guarded by synchronizing on the map itself.
	 */
	private static HashMap<String, Bitmap> pathToBitmap = new HashMap<String, Bitmap>();
	private CityEvent[] list = null;
	private Context context = null;
	private SharedPreferences prefs = null;
	/**
	 * One AnimTile per event id, created the first time that event's row is built and tied to the
	 * view used then.
	 */
	private HashMap<String, AnimTile> idToAnim = new HashMap<String, AnimTile>();
	private AnimRot3D rot3d = null;


	public EventAdapter(Context context, int textViewResourceId, CityEvent[] list,
			OnTouchActionInterface actionListener) {
		super(context, textViewResourceId, list);
		this.list = list;
		// Sorts the caller's array in place by start month. The sort is stable, so events in the
		// same month keep their input order. getView reads list[position] directly, so positions
		// refer to this sorted order.
		Arrays.sort(this.list, new Comparator<CityEvent>() {
			@Override
			public int compare(CityEvent lhs, CityEvent rhs) {
				return lhs.getMonthStarts() - rhs.getMonthStarts(); 
			}
		});
		this.context = context;
		prefs = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_PRIVATE);
		this.rot3d = new AnimRot3D(actionListener);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.events_list_item, null);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			switch(dm.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				break;
			}
		}
		
		CityEvent event = list[position];

        // Events with a null id share one entry under the null key, which HashMap allows.
        if (!idToAnim.containsKey(event.getId())) {
        	idToAnim.put(event.getId(), 
        			new AnimTile(context, v, R.id.animTileEvent, R.id.animTileFrontEvent,
        					R.id.animTileBackEvent, R.id.animTileOverlayEvent, R.id.imageContainerEvent));
        }
        
		// The position tag lets the shared rot3d listener tell which row was touched.
		v.setTag(R.id.id_position_tag, position);
		v.setOnTouchListener(rot3d);
		
		if (event != null) {
			// Keeps alpha and red full and lowers blue by 80 per rating step: rating 0 gives
			// 0xFFFF00FF, 1 gives 0xFFFF00AF and 2 gives 0xFFFF005F.
			int colorByte = 255 - event.getRating() * 80;
			int color = 0xFFFF0000 | colorByte;
			v.findViewById(R.id.animTileFrontEvent).setBackgroundColor(color);
			
			View bck1 = v.findViewById(R.id.animTileOverlayEvent);
			bck1.setBackgroundColor(color);	
			View bck3 = v.findViewById(R.id.animTileBackEvent);
			bck3.setBackgroundColor(color);	
			// imageContainerEvent is tinted only on API levels above HONEYCOMB_MR2.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				View bck2 = v.findViewById(R.id.imageContainerEvent);
				bck2.setBackgroundColor(color);
			}
		
			TextView nameTop = (TextView)v.findViewById(R.id.nameTopEvent);
			TextView nameBottom = (TextView)v.findViewById(R.id.nameBottomEvent);
			TextView name = (TextView)v.findViewById(R.id.nameImageEvent);

			TextView description = (TextView)v.findViewById(R.id.shortInfoEvent);
			TextView date_info = (TextView)v.findViewById(R.id.monthEvent);
			TextView rating = (TextView)v.findViewById(R.id.ratingEvent);
			
			ImageView image = (ImageView)v.findViewById(R.id.pictureEvent);
			
			String nameStr = Helpers.getDisplayText(event.getName());
			if (name != null) {
				name.setText(nameStr);
			}
			if (nameTop != null) {
				nameTop.setText(nameStr);
			}
			if ( nameBottom != null) {
				nameBottom.setText(nameStr);
			}
			if ((description != null) && (event.getDescription() != null) && (event.getDescription().length() > 0)) {
				description.setVisibility(View.VISIBLE);
				String desc = event.getDescription().replace("\n"," ").replace("\r","");
                if (nameStr != null && nameStr.length() > 30) {
                	// Long names leave room for about 55 characters of description; a shorter
                	// description is shown whole, without "...".
                	description.setText(desc.length() > 55 ? desc.substring(0, 55) + "..." : desc);
                } else {
                	// Shorter names allow 75 characters: a 100-character description shows its
                	// first 75 plus "...".
                	description.setText(desc.length() > 75 ? desc.substring(0, 75) + "..." : desc);
                }
			} else if (description != null){
				description.setVisibility(View.GONE);
			}
			
			if ((image != null) && (event.getImageFileName() != null) && (event.getImageFileName().length() > 0)) {
				try {
					File imgFile = new  File(MainActivity.CONTENT_DIR_PATH + "mini_img/" + event.getImageFileName());
					
					// The file check runs on every bind before the cache is consulted, so a
					// missing file hides the image even when a bitmap for that path is cached.
					if(imgFile.exists()){
						Bitmap myBitmap;
						synchronized(pathToBitmap) {
							myBitmap = pathToBitmap.get(imgFile.getAbsolutePath());
						}
						if (myBitmap == null) {
							// Decodes at half width and height, then scales by 100/80: a 400 by
							// 300 file comes out at about 250 by 188.
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inSampleSize = 2;
							opts.inScaled = true;
							opts.inDensity = 80;
							opts.inTargetDensity = 100;
							myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
							synchronized(pathToBitmap) {
								pathToBitmap.put(imgFile.getAbsolutePath(), myBitmap);
							}
						}
						image.setVisibility(View.VISIBLE);
						image.setImageBitmap(myBitmap);
					} else {
						image.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (image != null) {
				image.setVisibility(View.GONE);
				v.invalidate();
			}

			if (rating != null) {
				String starsStr = "\u2605";
				// Ratings 0, 1 and 2 give one, two and three stars; any other value keeps the
				// single-star default.
				switch (event.getRating()) {
					case 0:
						starsStr = "\u2605";
						break;
					case 1:
						starsStr = "\u2605\u2605";
						break;
					case 2:
						starsStr = "\u2605\u2605\u2605";
						break;
				}
				rating.setText(starsStr);
			}

			if (date_info != null) {
				// Only the start month is shown; month 0 shows not_set.
				date_info.setText(CityEvent.getMonthName(event.getMonthStarts()));
			}
			
		}

		return v;
	}
}
