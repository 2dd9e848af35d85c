/*
 * Binds an array of UserPhoto objects to list rows, showing each photo's title, comment, time
 * taken, publish checkbox and thumbnail, and passes edit and delete taps to a
 * UserPhotoAdapterListener. Thumbnails are cached in a static map from absolute file path to soft
 * reference, shared by every adapter instance and guarded by synchronizing on the map itself. On a
 * cache miss, getView starts an ImageLoader task that decodes and rotates the file off the main
 * thread, caches it and then sets it on the row's ImageView. emptyCache recycles each bitmap still
 * held and clears the map, while invalidateCacheEntry drops one path so that the next bind reloads
 * it.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;

public class UserPhotoAdapter extends ArrayAdapter<UserPhoto> {
	private UserPhoto[] list = null;
	private Context context = null;
	private SharedPreferences prefs = null;
	private UserPhotoAdapterListener listener = null;
	//implementation for caching bitmap images
	private static HashMap<String, SoftReference<Bitmap>> pathToBitmap
			= new HashMap<String, SoftReference<Bitmap>>();
	
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	public UserPhotoAdapter(Context context, int textViewResourceId, UserPhoto[] list,
			UserPhotoAdapterListener listener) {
		super(context, textViewResourceId, list);
		this.list = list;
		this.context = context;
		this.listener = listener;
		// Opens the preferences file named after the package plus _preferences, in private mode.
		this.prefs = context.getSharedPreferences(
				context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}
	
	public static void emptyCache() {
		// Holding the map's lock keeps a background loader's put or a getView lookup from
		// interleaving with the loop and clear.
		synchronized(pathToBitmap) {
			for (SoftReference<Bitmap> bmpRef : pathToBitmap.values()) {
				Bitmap bmp = bmpRef.get();
				// The garbage collector may already have cleared a soft reference; such entries
				// have nothing to recycle, and the clear below still removes them.
				if (bmp == null) {
					continue;
				}
				try {
					// Frees the pixel memory; a recycled bitmap can no longer be drawn.
					bmp.recycle();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				
			}
			pathToBitmap.clear();
		}
	}
	
	public static void invalidateCacheEntry(String key) {
		synchronized(pathToBitmap) {
			// The bitmap is left to the garbage collector, and the next getView for this path
			// misses and decodes the file again, picking up a changed file or rotation value.
			pathToBitmap.remove(key);
		}
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {        
    	View v = convertView;
        // The position indexes straight into the array given to the constructor.
        final UserPhoto photo = list[position];
       
            // A recycled row is reused as is; a row is inflated only when none is passed in.
            if (v == null) {
            	try {
                 LayoutInflater vi = (LayoutInflater)getContext().
                 getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 v = vi.inflate(R.layout.user_photo_list_item, null);
            	} catch (Exception ex) {
            		ex.printStackTrace();
            	}
            }
            CheckBox publish = (CheckBox)v.findViewById(R.id.listPhotoPublish);
            // The listener is replaced on each bind so that it refers to this position's photo,
            // and it is set before setChecked below, so the state change on a reused row updates
            // the current photo rather than the previous one.
            publish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					photo.setSelected(isChecked);
				}        		
            });
            
            TPGButton editButton = (TPGButton) v.findViewById(R.id.listPhotoEdit);
            // Edit and delete only forward to the listener; with a null listener the taps do
            // nothing.
            editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onEdit(photo);
					}						
				}
            	
            });
            TPGButton deleteButton = (TPGButton) v.findViewById(R.id.listPhotoDelete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onDelete(photo);
					}						
				}
            	
            });

        
	        
			if (photo != null) {
				try {
					TextView name = (TextView)v.findViewById(R.id.listPhotoName);
					TextView comment = (TextView) v.findViewById(R.id.listPhotoComment);
					TextView timeTaken = (TextView) v.findViewById(R.id.listPhotoTimeTaken);
					ImageView image = null;
					boolean showPicture = true;
					if (showPicture) {
						image = (ImageView)v.findViewById(R.id.listPhoto);
					}
					
					if (name != null) {
						name.setText(
								Helpers.getDisplayText(photo.getTitle())
						);
					}
					if (comment != null) {
						comment.setText(photo.getComment());
					}
					if (timeTaken != null) {
						// getTimeTaken is read as milliseconds since the epoch and shown in the
						// locale's date format.
						Date dt = new Date(photo.getTimeTaken());
						String dateTxt = dt.toLocaleString();
						timeTaken.setText("Time taken: " + dateTxt);
					}
					//image
					if (image != null) {
						File imgFile = photo.getImageFile();
						if (imgFile.exists()) {
							Bitmap myBitmap = null;
							
							synchronized(pathToBitmap) {
								// The absolute path is the same key that ImageLoader stores under
								// and that invalidateCacheEntry removes.
								SoftReference<Bitmap> bmpRef = pathToBitmap.get(imgFile.getAbsolutePath());
								if (bmpRef != null) {
									myBitmap = bmpRef.get();
								}
							}
							
							// A miss means the path was never loaded or the garbage collector has
							// cleared its soft reference.
							if (myBitmap == null) {
								//load and decode bitmap in background thread
					        	new ImageLoader(image).execute(photo);									
								// This clears a reused row's old picture until onPostExecute sets
								// the new one.
								image.setImageBitmap(null);
							} else {								
								image.setImageBitmap(myBitmap);
							}							
						}
					}
					
					if (publish != null) {
						publish.setChecked(photo.isSelected());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

        return v;
    }
    
    //asynchronous task to load photo bitmaps in the background thread
    private class ImageLoader extends AsyncTask<UserPhoto, Void, Bitmap> {
    	private ImageView image = null;
    	
    	public ImageLoader(ImageView image) {
    		this.image = image;
    	}
    	
        /**
         * Runs on a background thread, decoding with sampling options from
         * Helpers.getOptimalBitmapOptions instead of at full size.
         */
        protected Bitmap doInBackground(UserPhoto... photoParams) {
        	UserPhoto photoArg = photoParams[0];
        	BitmapFactory.Options bitmapOptions = Helpers.getOptimalBitmapOptions(
        			photoArg.getImageFile().getAbsolutePath(),
                    100);
        	Bitmap myBitmap = BitmapFactory.decodeFile(photoArg.getImageFile().getAbsolutePath(), bitmapOptions);
        	// Rotation is applied before caching, so later cache hits are already turned.
        	if (photoArg.getRotate() != 0){ 
        		myBitmap = Helpers.rotateBitmap(myBitmap, photoArg.getRotate());
        	}
			// The put happens under the same lock that getView and emptyCache take.
			synchronized(pathToBitmap) {
				SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(myBitmap);
				pathToBitmap.put(photoArg.getImageFile().getAbsolutePath(), bmpRef);
			}
			return myBitmap;
        }

        /**
         * Runs on the UI thread, where the ImageView may be changed.
         */
        protected void onPostExecute(Bitmap result) {
        	image.setImageBitmap(result);
        }
    }    
}
