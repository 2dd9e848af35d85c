/*
 * Turns an array of places into list rows, each tinted by category and price, with a thumbnail or
 * icon, a shortened description, a price image and the distance to the place. getView either
 * reuses the recycled row or inflates a new one, then fills every child view from the place at
 * that position. Decoded bitmaps go into a static map of soft references shared by all adapter
 * instances, so a picture is decoded again only after the garbage collector has cleared it. One
 * touch handler serves all rows and reads each row's position from its view tag.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class PlaceAdapter extends ArrayAdapter<Place>{
	/**
	 * Not read anywhere in this class; thumbnails are loaded from MainActivity.CONTENT_DIR_PATH
	 * instead.
	 */
	private static final String IMAGES_DIR = Environment.getExternalStorageDirectory() + "/TAGdata/images/";
	
	private Place[] list = null;
	private Context context = null;
	private SharedPreferences prefs = null;
	/**
	 * Holds one AnimTile per place id, so each place gets its tile only once, however often its
	 * row is redrawn or recycled.
	 */
	private HashMap<String, AnimTile> idToAnim = new HashMap<String, AnimTile>();
	private AnimRot3D rot3d = null;
	
	/**
	 * Keys are absolute image file paths or icon resource ids as decimal strings; every access is
	 * inside a synchronized block on the map itself.
	 */
	private static HashMap<String, SoftReference<Bitmap>> pathToBitmap = new HashMap<String, SoftReference<Bitmap>>();
	
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
	}
	
	public PlaceAdapter(Context context, int textViewResourceId, Place[] objects, OnTouchActionInterface actionListener) {
		super(context, textViewResourceId, objects);
		this.list = objects;
		this.context = context;
		// Reads the app's default preferences file, where the tracking flag and distance units
		// used below are stored.
		prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// A single AnimRot3D is built here and attached to every row in getView.
		rot3d = new AnimRot3D(actionListener);
	}
	
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.places_list_item, null);
                
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                if(dm.densityDpi == DisplayMetrics.DENSITY_LOW){
                }
            }
            // The touch listener is shared, so the row's position is stored on the view to tell it
            // which item was touched.
            v.setTag(R.id.id_position_tag, position);
            v.setOnTouchListener(rot3d);
            
            // The AnimTile is built around the view passed in at this moment; a later call for the
            // same id finds the map entry and builds nothing new.
            Place place = list[position];
            if(!idToAnim.containsKey(place.getId())){
            	AnimTile atile = new AnimTile(context, v, 
            			R.id.animTilePlace, R.id.animTileFrontPlace, R.id.animTileBackPlace,
            			R.id.animTileOverlayPlace, R.id.imageContainerPlace);
                idToAnim.put(place.getId(), atile);
            }
                       
            if (place != null) {
            	    	
    	    		// Price categories 0, 1 and 2 give channel values 255, 175 and 95, so higher
    	    		// prices make the tint darker.
    	    		int colorByte = 255 - place.getPriceCategory() * 80;
    	    		int color = 0;
            		if(Place.CATEGORY_BAR.equals(place.getCategory())){            			
            			// A bar at medium price gives 175 << 16 = 0x00AF0000, and the alpha mask
            			// makes it 0xFFAF0000, opaque red.
            			color = colorByte << 16;
            			color |= 0xFF000000;
            		}
            		else if(Place.CATEGORY_RESTAURANT.equals(place.getCategory())){
            			color = colorByte << 8;
            			color |= 0xFF000000;
            		}
            		else if(Place.CATEGORY_HOTEL.equals(place.getCategory())){
            			// Hotels use the lowest byte, the blue channel. A category other than the
            			// three constants keeps color at 0, which is fully transparent.
            			color = colorByte;
            			color |= 0xFF000000;
            		}
            		
            		View bck1 = v.findViewById(R.id.animTileFrontPlace);
            	    bck1.setBackgroundColor(color);
            	    
            		bck1 = v.findViewById(R.id.animTileOverlayPlace);
            	    bck1.setBackgroundColor(color);
            	    
            	    bck1 = v.findViewById(R.id.animTileBackPlace);
            	    bck1.setBackgroundColor(color);
            	    
            	    // Only on API levels above HONEYCOMB_MR2 does the image container get the tint
            	    // as well.
            	    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
            	    	bck1 = v.findViewById(R.id.imageContainerPlace);
            	    	bck1.setBackgroundColor(color);
            	    }
	                TextView name = (TextView)v.findViewById(R.id.namePlace);
	                TextView nameTop = (TextView)v.findViewById(R.id.nameTopPlace);
	                TextView nameImage = (TextView)v.findViewById(R.id.nameImagePlace);
	                TextView description = (TextView)v.findViewById(R.id.shortInfoPlace);
	                TextView add_info = (TextView)v.findViewById(R.id.distanceToPlace);	                
	                
	                ImageView price = (ImageView) v.findViewById(R.id.ratingPlace);
	                ImageView image = (ImageView) v.findViewById(R.id.picturePlace);
	                
	                VerticalTextView distVertical = (VerticalTextView)v.findViewById(R.id.distance_vertical_labelPlace); 
	                distVertical.setBackgroundColor(color);
	                
	                // nameStr is also used below to choose how much of the description to keep.
	                String nameStr = Helpers.getDisplayText(place.getName());
                    
	                if (name != null) 
                    {
                           name.setText(nameStr);
                    }
	                if (nameTop != null) 
                    {
                           nameTop.setText(nameStr);
                    }
	                if(nameImage != null){
	                	nameImage.setText(nameStr);
	                }
                    if (description != null && place.getDescription() != null && place.getDescription().length() > 0) {
                    	description.setVisibility(TextView.VISIBLE);
                    	boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);                    	                   	
                    	// Line breaks are turned into spaces, so the shortened text stays on a
                    	// single line of prose.
                    	String desc = place.getDescription().replace("\n", " ").replace("\r", "");                   
                    	// Keeps up to 99 characters, or 70 if the name has 25 or more characters,
                    	// plus 10 more on tablets; "..." follows only a cut description.
                    	int cut = nameStr.length() < 25 ? (isTablet?10:0) + (99) : (isTablet ? 10:0) + 70;
                    	if(desc.length() > 0)
                    		description.setText(desc.length() > cut ? desc.substring(0, cut) + "..." : desc);
                    }
                    else if(description != null)
                    {
                    	description.setVisibility(TextView.GONE);
                    }
                    
                    // A place with an image file name shows its thumbnail; otherwise the else
                    // branch falls back to the icon that the subclass supplies.
                    if(image != null && place.getImageFileName() != null && place.getImageFileName().length()> 0){

                        try{
	        	        	String imgName = place.getImageFileName();
	        	        	// Thumbnails are read from the mini_img folder of the content
	        	        	// directory; if the file is missing the default icon is shown.
	        	        	File imgFile = new File(MainActivity.CONTENT_DIR_PATH + "mini_img/" + imgName);
	        	        	
	        	        	if (imgFile.exists()){
	        	        		Bitmap myBitmap = null;
	
	        	        		synchronized (pathToBitmap) {
		        	        		// The SoftReference can be in the map while its bitmap has
		        	        		// already been cleared, so get() may still return null and
		        	        		// force a new decode.
		        	        		SoftReference<Bitmap> refBitmap = pathToBitmap.get(imgFile.getAbsolutePath());
		        	        		if(refBitmap != null)
		        	        			myBitmap = refBitmap.get();
	        	        		}
	        	        		
	        	        		if(myBitmap == null){
		    	        			BitmapFactory.Options opts = new BitmapFactory.Options();
		    	        			// A sample size of 2 keeps every second pixel in each
		    	        			// direction, halving width and height; inDensity 80 with
		    	        			// inTargetDensity 100 asks for a further 100/80 scale.
		    	        			opts.inSampleSize = 2;
		    	        			opts.inScaled = true;
		    	        			opts.inDensity = 80;
		    	        			opts.inTargetDensity = 100;
		    	        			myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
		    	        			
		    	        			synchronized (pathToBitmap) {
		    	        				// The cache entry is replaced on every decode, so a
		    	        				// cleared reference is refreshed with the new bitmap.
		    	        				pathToBitmap.put(imgFile.getAbsolutePath(), new SoftReference<Bitmap>(myBitmap));
		    	        			}
	        	        		}
	        	        			
			        	        image.setVisibility(ImageView.VISIBLE);
			        	        image.setImageBitmap(myBitmap);
	        	        }
	        	        else image.setImageResource(R.drawable.tag_icon_default);
        	        }
                    catch (Exception e) {
                    	e.printStackTrace();
                    }
                }                	
                else if(image != null){ 
                		//try to get an icon                	
                	    String resIdStr = String.valueOf(place.getIconResource());	                	    
                	    Bitmap myBitmap = null;
                	    
                		synchronized (pathToBitmap) {
    	        			SoftReference<Bitmap> refBitmap = pathToBitmap.get(resIdStr);
    	        			if(refBitmap != null)
    	        				myBitmap = refBitmap.get();
                		}
    	        		if(myBitmap == null){    	        			
    	        			BitmapFactory.Options opts = new BitmapFactory.Options();
    	        			// Icons are sampled by 3, keeping about one third of each side before
    	        			// the density scaling.
    	        			opts.inSampleSize = 3;
    	        			opts.inScaled = true;
    	        			opts.inDensity = 80;
    	        			opts.inTargetDensity = 100;
    	        			myBitmap = BitmapFactory.decodeResource(context.getResources(), place.getIconResource(), opts);
    	        			
    	        			synchronized (pathToBitmap) {
    	        				pathToBitmap.put(resIdStr, new SoftReference<Bitmap>(myBitmap));
    	        			}
    	        		}
    	        			
		                image.setVisibility(ImageView.VISIBLE);
	        	        image.setImageBitmap(myBitmap);
	            	}
                    if(price != null){
                    	int resourceId = -1;                    	
                    	
                    	// Only the three PRICE_ constants set a drawable; any other value leaves
                    	// the ImageView showing whatever it held before.
                    	switch(place.getPriceCategory()) {
	                		case Place.PRICE_LOW: resourceId = R.drawable.price1; break;
	                		case Place.PRICE_MEDIUM: resourceId = R.drawable.price2; break;
	                		case Place.PRICE_HIGH: resourceId = R.drawable.price3; break; 
	                	}
                    	if (resourceId != -1) {
                    		price.setImageResource(resourceId);
                    	}
                    }
                    if(add_info != null)
                    {
                    	// The tracking preference defaults to true when it has never been set.
                    	if(prefs.getBoolean("prefTracking", true)){
                    		// place.getDistance() is -1 when either location is unknown, and
                    		// Helpers.formatDistance receives that value unchanged.
                    		Spanned span = Html.fromHtml("<html><font size=\"3\" color=\"white\">" +
                				"Distance: <b>" + Helpers.formatDistance(
    	    					place.getDistance(), 
    	    					prefs.getString(Helpers.UNITS_PREFERENCES_NAME, "0")) 
    	    					+ "</b>"
    	    					+ "</font></html>");                    	
                    		add_info.setText(span);
                    	}
                    		else add_info.setText("");            	
                    }
                    if(distVertical != null){
                    	distVertical.setText(Helpers.formatDistance(
    	    					place.getDistance(), 
    	    					prefs.getString(Helpers.UNITS_PREFERENCES_NAME, "0")));
                    	
                    	// The vertical label is shown only with tracking on and a positive
                    	// distance, so the -1 from getDistance hides it, though it keeps its place
                    	// in the layout.
                    	distVertical.setVisibility(prefs.getBoolean("prefTracking", true) 
                    			&& place.getDistance() > 0 ?
                    			View.VISIBLE : View.INVISIBLE);	                    	
	                }
            	    

            	            
            }
            return v;
    }        
}
