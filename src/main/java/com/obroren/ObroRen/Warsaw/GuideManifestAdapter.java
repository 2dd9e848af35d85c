/*
 * Builds the rows of a grid or list of downloadable city guides, one row per GuideManifest in the
 * array handed to the constructor. getView fills a row with the guide's text, size and rating, and
 * tints the tile by the guide's state. It then starts an ImageLoader task that fetches the guide's
 * picture through loadBitmap. loadBitmap tries a static soft-reference cache, then a cached file
 * under the content directory, then the network. Each fresh image is cropped to a square of at
 * most 250 pixels. Animated tiles are kept per guide ID until clear() stops and drops them.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class GuideManifestAdapter extends ArrayAdapter<GuideManifest> { 
  
	/**
	 * Rows are read from this array by position; the same array is also given to the superclass.
	 */
	private GuideManifest[] list = null;	
	private Context context = null;
	/**
	 * One AnimTile per guide ID, built from whichever row view first shows that guide.
	 */
	private HashMap<String, AnimTile> idToAnim = new HashMap<String, AnimTile>();	
	/**
	 * A single touch listener shared by every row; rows are told apart by the position tag set in
	 * getView.
	 */
	private AnimRot3D rot3d;
	private final static String IMAGES_DIR = Environment.getExternalStorageDirectory() + "/TAGdata/images/";
	/**
	 * Static, so decoded images outlive this adapter and are shared by every instance. Soft
	 * references let the VM drop a bitmap, in which case loadBitmap decodes it again.
	 */
	private static Map<String, SoftReference<Bitmap>> idToBitmap = new HashMap<String, SoftReference<Bitmap>>();
		
	public GuideManifestAdapter(Context context, int textViewResourceId, GuideManifest[] list, OnTouchActionInterface actionListener) {
		super(context, textViewResourceId, list); 
		
		this.list = list;
		this.context = context;
		
		rot3d = new AnimRot3D(actionListener);
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
	}
	  
    public View getView(int position, View convertView, ViewGroup parent) {    	
    	View v = convertView; 
    	
    	if (v == null) {	   
    		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		v = vi.inflate(R.layout.landmarks_list_item, null);

        } 
       	
   		GuideManifest desc = list[position];
       	     		
   		// Initialize AnimTile...
       	if (!idToAnim.containsKey(desc.getID())) {
       		// Created only once per ID, so a later recycled view does not replace the tile's
       		// views.
       		idToAnim.put(desc.getID(), new AnimTile(context, v, R.id.animTile, R.id.animTileFront, R.id.animTileBack, R.id.animTileOverlay, R.id.imageContainer));
       	}  
       	
       	v.setTag(R.id.id_position_tag, position);
       	v.setOnTouchListener(rot3d);    	 
       	
       	if(desc != null) {    
       		
       		// Render display
       		View faceView = v.findViewById(R.id.animTileFront); 
       		View backView = v.findViewById(R.id.animTileBack);
       		
       		// cl is 0 for an up-to-date guide not on the device, 1 for one up to date and on the
       		// device, and 2 for one that is out of date.
       		int cl = 0;
       		if (desc.isUpToDate()) {
	       		if (desc.isLocallyPresent()) cl = 1;
       		} else { cl = 2; } 
       		
       		// This maps 0, 1 and 2 to 255, 175 and 95, used as the red channel of an opaque
       		// colour: 0xFFFF0000, 0xFFAF0000 or 0xFF5F0000.
       		cl = 255 - cl * 80;
       		int color = (0xff << 24) | (cl << 16); 
       		faceView.setBackgroundColor(color);
       		backView.setBackgroundColor(color);
       		       		       			
			View streetViewStatus = v.findViewById(R.id.street_view_status);
			streetViewStatus.setVisibility(View.GONE);
                		
      		TextView name = (TextView)v.findViewById(R.id.name);
      		TextView nameImage = (TextView)v.findViewById(R.id.nameImage);        		
      		TextView author = (TextView)v.findViewById(R.id.nameTop);
      		TextView shortInfo = (TextView)v.findViewById(R.id.short_info);
      		TextView fileSize = (TextView)v.findViewById(R.id.distance_to);
      		
      		View label = v.findViewById(R.id.distance_vertical_label);
      		label.setVisibility(View.GONE);
      		
      		RatingBar ratingBar = (RatingBar)v.findViewById(R.id.rating_bar);
        	ImageView image = (ImageView)v.findViewById(R.id.picture);
        	        			        	
        	if (name != null) { 
        		name.setText(desc.getCity() + " (" + desc.getCountry() + ")");
        		nameImage.setText(desc.getCity() + "\n(" + desc.getCountry() + ")");
        	} 
        	        	              	
        	String shortInfoText = Helpers.getDisplayText(desc.getShortInfo());
        	if (shortInfo != null && shortInfoText.length() > 0) {        		
        		// A text of more than 70 characters is cut to 70 and gets "..."; a shorter one is shown whole.
        		shortInfo.setText(shortInfoText.length() > 70 ? shortInfoText.substring(0, 70) + "..." : shortInfoText);
        	} else if (shortInfo != null) shortInfo.setText("");
        	        	
        	if (desc.getCity().indexOf("ranc") != -1) {
        		System.out.println();
        	}
        	
        	// A new background task is started on every bind; repeat binds of the same guide are
        	// served from idToBitmap.
        	if (image != null && desc.getImage() != null && desc.getImage().length() > 0) {
        	
        		// Load main Image...	        	        		        		        			
	        	try {
	        		new ImageLoader(image).execute(desc);	        		
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
        	}
        	
        	if (author != null && desc.getAuthor() != null) {
        		author.setText(desc.getCity() + "\nby " + desc.getAuthor() + " (" + desc.getVersion() + (desc.isUpToDate() ? "" : " can be upadated") + ")"); 
        	}
        	
        	if (fileSize != null) {
        		// A negative size means unknown. Bytes are shown as MB with two decimals, e.g.
        		// 3145728 gives "3.00MB".
        		if (desc.getFileSize() >= 0) {
        			DecimalFormat df = new DecimalFormat("0.00");        			
        			// The on-disk label is used only when the guide is both present locally and
        			// current; every other case shows the server size.
        			if (desc.isLocallyPresent() && desc.isUpToDate()) {
        				fileSize.setText("Size on disk: " + df.format(desc.getFileSize() / 1048576.0) + "MB");
	        		} else {
	        			fileSize.setText("Size on server: " + df.format(desc.getFileSize() / 1048576.0) + "MB");        			
	        		}
        		} else fileSize.setText("Size: unknown");        		
        	} 
        	
        	if(ratingBar != null) {
        		ratingBar.setRating((float)desc.getRating());
        	}
       }
              
       return v;
              
    } 
    
    @Override
    public int getViewTypeCount() {
    	// At least one: a list view refuses 0 view types (an empty list).
    	return Math.max(1, list.length);
    }
    
    /**
     * Each position has its own view type, so a convertView is only ever a row built earlier for
     * that same position.
     */
    @Override
    public int getItemViewType(int position) {
    	return position;
    }
    
    /**
     * Runs loadBitmap off the UI thread for one guide and hands the result to the row's ImageView.
     */
    private class ImageLoader extends AsyncTask<GuideManifest, Void, Bitmap> {    	
    	
    	private ImageView imageView = null;
    	    	
    	public ImageLoader(ImageView imageView) {
    		this.imageView = imageView;
    	}
    	
		@Override
		protected Bitmap doInBackground(GuideManifest... params) {
			Bitmap result = null;
			try {
				result = loadBitmap(params[0]);
			} catch(IOException e) {
				e.printStackTrace();				
			}			
			return result;
		}
		
		/**
		 * A null result (IOException or undecodable data) leaves the ImageView as it was.
		 */
		protected void onPostExecute(Bitmap result) {
			if (result != null)
				this.imageView.setImageBitmap(result);			
		}    	
    }
    
    /**
     * Returns the guide's square bitmap or null. IOExceptions from opening the local file or from
     * the network propagate, except FileNotFoundException during download, which falls back to any
     * local file.
     */
    private Bitmap loadBitmap(GuideManifest guide) throws IOException {    	
    		
    		Bitmap myBitmap = null;
			// A key can be present while its SoftReference has been cleared; the null check below
			// then forces a reload.
			if (idToBitmap.containsKey(guide.getID())) {
				myBitmap = idToBitmap.get(guide.getID()).get();				
			}
				
			if (myBitmap == null) {
					
				InputStream is = null;					
				
				boolean isLocal = false;
				// The cache file is named by guide ID with a .jpg suffix, even when it later holds
				// a PNG copy.
				File imageFile = new File(MainActivity.CONTENT_DIR_PATH_BASE + "/images/manifest/" + guide.getID() + ".jpg");
												
				// Serve from local file if exists and not outdated (>1 week)
				if (imageFile.exists() && imageFile.lastModified() + DateUtils.WEEK_IN_MILLIS > System.currentTimeMillis()) {					
					is = new FileInputStream(imageFile);
					isLocal = true;
				} else {
					// Load from cloud						
					try {														
						String imageStr = guide.getImage();
						// A value without an http or https scheme is treated as a file name and
						// appended to a fixed base URL.
						if (!imageStr.startsWith("http://") && !imageStr.startsWith("https://")) {
							imageStr = "http://guide-images.example/images/" + imageStr;
						}
						URL imageURL = new URL(imageStr);
			        	URLConnection conn = imageURL.openConnection();
			        	// Connect and read each time out after 15 seconds; a timeout surfaces as
			        	// an IOException to the caller.
			        	conn.setConnectTimeout(15000);
			        	conn.setReadTimeout(15000);
			        	is = conn.getInputStream();							
		        	
			        	imageFile.getParentFile().mkdirs();
						
						byte[] data = new byte[4096];				
						int len;
						// The download is written to the cache file in 4 KB chunks, then reopened
						// from disk for decoding.
						OutputStream fos = new FileOutputStream(imageFile);
						boolean copied = false;
						try {
							while((len = is.read(data)) != -1) {
								fos.write(data, 0, len);
							}
							fos.flush();
							copied = true;
						} finally {
							fos.close();
							is.close();
							// a partial copy would pass for a fresh local image
							if (!copied)
								imageFile.delete();
						}
	        			
	        			is = new FileInputStream(imageFile);	        			
					} catch(FileNotFoundException e) {
						// if online image is missing, try use local version if exists, no matter how long ago it was downloaded
						if (imageFile.exists()) {
							is = new FileInputStream(imageFile);							
						}						
					}
					
				}				
					
				// is stays null only when the download threw FileNotFoundException and no local
				// file exists.
				if (is != null) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// A fresh local file is decoded at full resolution (0 acts as 1). A downloaded
					// file, or an old local fallback, is subsampled by 3.
					opts.inSampleSize = isLocal ? 0 : 3;	// JPEG content can use built-in scaling
					opts.inScaled = true;
					opts.inDensity = 80;					// Force specific pixel density to target sizes on all screen sizes
					// Together with inDensity this scales the decoded bitmap by 100/80 = 1.25.
					opts.inTargetDensity = 100;			
				
					try {
						myBitmap = BitmapFactory.decodeStream(is, null, opts);
					} finally {
						is.close();
					}
				
					if (myBitmap == null) {
						myBitmap = null;
					} else {
						
						// Crops the top-left square whose side is the shorter edge, e.g. 600x400
						// gives 400x400.
						int size = Math.min(myBitmap.getHeight(), myBitmap.getWidth());
						Bitmap square = Bitmap.createBitmap(myBitmap, 0, 0, size, size);
					
						// Squares larger than 250 are shrunk to exactly 250x250 and the
						// intermediate crop is recycled.
						if(size > 250) {													
							myBitmap = Bitmap.createScaledBitmap(square, 250, 250, false);
							square.recycle();
							
							// Save scaled copy as PNG for speedup if was from network
							if (!isLocal) {
								try {
									// Overwrites the cache file with the scaled PNG. This also
									// renews its modification time, so it counts as fresh for
									// another week.
									OutputStream os = new FileOutputStream(imageFile);							
									myBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
								    os.close();
							    } catch(Exception e) {
								}							
							}					
						} else myBitmap = square;
						
					
						// Only successfully decoded bitmaps are cached; failures are retried on
						// the next request.
						idToBitmap.put(guide.getID(), new SoftReference<Bitmap>(myBitmap));
					}
				}
			}
			
			return myBitmap;		
    }
    
    /**
     * Loads the first five guides (or fewer) on the calling thread, filling the shared cache. Any
     * failure for one guide is ignored and the loop moves on.
     */
    public void precacheImages(Vector<GuideManifest> guides) {
    	for(int i=0;i<Math.min(5, guides.size());i++) {
    		GuideManifest guide;
    		try {
    			guide = guides.get(i);
    		} catch(Exception e) { 
    			e.printStackTrace(); 
    			continue; 
    		}
    		try {
    			loadBitmap(guide);
    		} catch(Exception e) {
    			
    		}
    	}    
    }
    
    @Override
    public void clear() {
    	// Each tile's animation is stopped before the map and the adapter's items are emptied.
    	Collection<AnimTile> tiles = idToAnim.values();
    	for(AnimTile tile : tiles) {
    		tile.clearAnim();
    	}
    	idToAnim.clear();
    	super.clear();
    }
}
