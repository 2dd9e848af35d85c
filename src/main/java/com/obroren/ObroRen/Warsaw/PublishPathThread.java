/*
 * Builds a path file from the title and offers it for viewing or sharing. All dialog work is
 * posted with runOnUiThread, so it is meant to run on a background thread. "Simple path" writes a
 * plain KML file. "Journal path" and "Guide path" write a KMZ zip holding start.kml and the photos
 * listed in the vector given to createKML. Each photo is also copied into the content photos
 * folder. A progress dialog can be cancelled, which stops the work and deletes the file. Otherwise
 * the file opens in the earth viewer when that app is installed, or goes to a share chooser.
 */
package com.obroren.ObroRen.Warsaw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PublishPathThread implements Runnable {

	private Activity context = null;
	private CharSequence title = null;
	private ProgressDialog listProgress = null;
	/**
	 * Set by the progress dialog's cancel listener on the UI thread and checked by the worker
	 * after each photo.
	 */
	private boolean abort = false;
	
	public PublishPathThread(Activity activity, CharSequence title) {
		this.context = activity;
		this.title = title;
	}

	@Override
	public void run() {
    	String resultingFile = null;
    	String resultingMime = null;
    	
    	final Vector<String> photos = new Vector<String>();
    	
        String kmlContent = null;
        if(title.equals("Simple path")){
        	resultingFile = MainActivity.CONTENT_DIR_PATH_BASE+"/"+TravellerAudioGuideActivity.getContent(context).getID()+"/path.kml";
        	resultingMime = "application/vnd.google-earth.kml+xml";
    		kmlContent = PathOverlayHelper.createKML(context, PathOverlayHelper.SIMPLE_PATH, photos);
    		try {
				FileOutputStream fos = new FileOutputStream(new File(resultingFile));
				fos.write(kmlContent.getBytes());
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        else if(title.equals("Journal path") || title.equals("Guide path")){
        	resultingFile = MainActivity.CONTENT_DIR_PATH_BASE+"/"+TravellerAudioGuideActivity.getContent(context).getID()+"/journal_path.kmz";
        	resultingMime = "application/vnd.google-earth.kmz";
        	
        	if(title.equals("Journal path"))
        		kmlContent = PathOverlayHelper.createKML(context, PathOverlayHelper.JOURNAL_PATH, photos);
        	else
        		kmlContent = PathOverlayHelper.createKML(context, PathOverlayHelper.GUIDE_PATH, photos);
        	
    		try {
    			// Any earlier KMZ at the same path is removed before the zip is written.
    			if (new File(resultingFile).exists())
    				new File(resultingFile).delete();
    			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(resultingFile));
    			ZipEntry ze = new ZipEntry("start.kml");
    			zos.putNextEntry(ze);
    			zos.write(kmlContent.getBytes());
    			zos.closeEntry();
    			
    			// The dialog exists only when there are photos. Each later update is guarded by a
    			// null check, and the dialog may not yet be shown when the first photo finishes.
    			listProgress = null;
    			if(photos.size()>0)
    				context.runOnUiThread(new Runnable() {
    					public void run() {
    						listProgress = new ProgressDialog(context);
    						listProgress.setTitle("Creating Journal");
    						listProgress.setMessage("Compressing photos...");
    						listProgress.setCancelable(true);
    						listProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
    							@Override
    							public void onCancel(DialogInterface dialog) {
    								abort = true;
    							}
    						});
    						listProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    						listProgress.setCanceledOnTouchOutside(false);
    						listProgress.setMax(photos.size());
    						listProgress.show();
				        }
    				});

    			for(String photoPathRotate : photos){
    				System.gc();
    				String photoPath = photoPathRotate;
    				float rotate = 0;
    				// An entry may hold "path|degrees". For "/sdcard/a.jpg|90", the photo path is
    				// "/sdcard/a.jpg" and the rotation is 90.
    				if (photoPathRotate.indexOf("|") != -1){
    					String[] photoRotate = photoPathRotate.split("\\|");
    					photoPath = photoRotate[0];
    					rotate = Float.parseFloat(photoRotate[1]); 
    				}
    				// Named as PathOverlayHelper links it in the description.
    				String photoName = PathOverlayHelper.publishedPhotoName(photoPath);

    				BitmapFactory.Options options = Helpers.getOptimalBitmapOptions(photoPath, 800);
    		        Bitmap bmp = BitmapFactory.decodeFile(photoPath, options);
    				// A photo that is gone or cannot be decoded is left out.
    				if (bmp == null)
    					continue;
    				// The zip entry is only opened after a bitmap decodes, so a skipped photo
    				// leaves no empty entry.
    				ze = new ZipEntry("photos/"+photoName);
    				zos.putNextEntry(ze);
    				
    				if(rotate != 0)
    					bmp = Helpers.rotateBitmap(bmp, rotate);
    				
    			    // The same bitmap, after any rotation, is written at JPEG quality 85 both into
    			    // the zip entry and into the photos folder.
    			    bmp.compress(Bitmap.CompressFormat.JPEG, 85, zos);
    			    
    			    File photoStoreFile = new File(MainActivity.CONTENT_DIR_PATH + "/photos/"+photoName);
    			    photoStoreFile.getParentFile().mkdirs();
    			    FileOutputStream photoStream =  new FileOutputStream(photoStoreFile);
    			    bmp.compress(Bitmap.CompressFormat.JPEG, 85, photoStream);
    			    photoStream.close();
    			    
    			    // The bitmap is freed before the next one is decoded.
    			    bmp.recycle();
    				zos.closeEntry();
    				context.runOnUiThread(new Runnable() {
    					public void run() {
    						if(listProgress != null)
    							listProgress.setProgress(listProgress.getProgress()+1);
				        }
    				});
    				// Cancelling stops after the current photo. The zip is still closed, and the
    				// file is then deleted below.
    				if(abort)
    					break;
    			}
    			
    			zos.flush();
    			zos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		finally{
    			// Runs whether writing succeeds or fails, so the progress dialog never stays open.
    			context.runOnUiThread(new Runnable() {
					public void run() {
						if(listProgress != null){
							listProgress.dismiss();
							listProgress = null;
						}
			        }
				});
    		}
    		// A cancelled journal produces nothing to show or share.
    		if(abort){
    			new File(resultingFile).delete();
    			return;
    		}
        }
        
        
        // is google earth installed?
        if(Helpers.checkAppInstalled(context, "com.google.earth")){
        	// Final copies so that the UI-thread dialog can use the file and MIME type.
        	final String rFile = resultingFile;
    		final String rMime = resultingMime;
        	context.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder kmlDisplayDialog = new AlertDialog.Builder(context);
					kmlDisplayDialog.setTitle("Question");
					kmlDisplayDialog.setMessage("Do you want to view the path in Google Earth app or share it?");
					DialogInterface.OnClickListener kmlDisplayDialogListener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                switch (which){
			                // Opens the file in the viewer's main activity, with the file Uri and
			                // MIME type as data.
			                case DialogInterface.BUTTON_POSITIVE:
			                	// Show in google earth
			                	Intent viewGoogleEarth = 
			            			new Intent()
			            				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
	                					.putExtra("com.google.earth.EXTRA.tour_feature_id", "tour")
	                					.setClassName("com.google.earth", "com.google.earth.EarthActivity")
	                					.setDataAndType(Uri.fromFile(new File(rFile)), rMime);
			                	context.startActivity(viewGoogleEarth);
			                    break;

			                // Sends the file as a stream attachment through a share chooser.
			                case DialogInterface.BUTTON_NEGATIVE:
			                	// Share
			                	Intent shareIntent = new Intent(Intent.ACTION_SEND);
			    			    shareIntent.setType(rMime);
			    			    shareIntent.putExtra(
			    			      Intent.EXTRA_STREAM,
			    			      Uri.fromFile( new File(rFile) )
			    			    );
			    			    context.startActivity(Intent.createChooser(shareIntent, "Share path")); 
			                    break;
			                }
			            }
			        };
			        
					kmlDisplayDialog.setPositiveButton("Show in Google Earth", kmlDisplayDialogListener);
					kmlDisplayDialog.setNegativeButton("Share", kmlDisplayDialogListener);
					kmlDisplayDialog.show();					
				}
			});
        }
        // no google earth - just share:
        else {
	        // Same share intent as in the dialog, started directly from this thread.
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    shareIntent.setType(resultingMime);
		    shareIntent.putExtra(
		      Intent.EXTRA_STREAM,
		      Uri.fromFile( new File(resultingFile) )
		    );
		    context.startActivity(Intent.createChooser(shareIntent, "Share path"));
        }
        
		
	}

}
