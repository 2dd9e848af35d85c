/*
 * Lists the user photos of every landmark in the guide's content, in UserPhoto's own ordering, and
 * lets each be edited or deleted through a dialog. Each change is made on the shared content
 * object and saved with savePhotos. The list is then rebuilt from scratch by updateList, so the
 * adapter gets a new array. The edit dialog keeps its rotation locally until Save, and both save
 * and delete drop the adapter's cache entry for the photo's file.
 */
package com.obroren.ObroRen.Warsaw;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's photos of all landmarks, newest first. Ticked photos go into the Journal path; the
 * menu publishes the path. Comments, rotation and ticks are saved with the guide's photos.
 */
public class UserPhotoGallery extends Activity implements UserPhotoAdapterListener {
	private ListView photoList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Photos/Journal");
		setContentView(R.layout.user_photo_gallery);
		photoList = (ListView) findViewById(R.id.user_photo_list);
		updateList();
	}

	/**
	 * Gathers the photos of every POI, sorts them and sets a new adapter over an array copy. It
	 * runs after each change, so the list reflects the current content.
	 */
	private void updateList() {
		List<UserPhoto> photos = new ArrayList<UserPhoto>();
		for (LocationDescriptor loc : TravellerAudioGuideActivity.getContent(this).getPOIs())
			photos.addAll(loc.getUserPhotos());
		Collections.sort(photos);
		photoList.setAdapter(new UserPhotoAdapter(this, R.layout.user_photo_list_item,
				photos.toArray(new UserPhoto[photos.size()]), this));
	}

	@Override
	protected void onPause() {
		// Keeps the ticks made in the list.
		TravellerAudioGuideActivity.getContent(this).savePhotos();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.id.pub_types, R.id.pub_path, Menu.NONE, "Simple path");
		menu.add(R.id.pub_types, R.id.pub_journal, Menu.NONE, "Journal path");
		menu.add(R.id.pub_types, R.id.pub_guide, Menu.NONE, "Guide path");
		Helpers.prepareMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// All three publish entries share one handler, and any other item goes to the superclass.
		switch (item.getItemId()) {
		case R.id.pub_guide:
		case R.id.pub_journal:
		case R.id.pub_path:
			// PublishPathThread picks the path type by these titles.
			Helpers.publishPath(this, item);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelete(UserPhoto photo) {
		// Only the guide forgets the photo; its file stays where the camera put it.
		TravellerAudioGuideActivity.getContent(this).getPOIbyID(photo.getParentPOI()).getUserPhotos().remove(photo);
		TravellerAudioGuideActivity.getContent(this).savePhotos();
		// The adapter's cache is keyed by absolute path, so the entry for this file is dropped
		// before the list is rebuilt.
		UserPhotoAdapter.invalidateCacheEntry(photo.getImageFile().getAbsolutePath());
		updateList();
	}

	@Override
	public void onEdit(final UserPhoto photo) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.photo_edit_dialog);
		dialog.setTitle("Comment Photo");
		final ImageView photoView = (ImageView) dialog.findViewById(R.id.photoPreview);
		final EditText commentText = (EditText) dialog.findViewById(R.id.commentTextBox);
		// Rotation being edited, applied to the photo only on save.
		final float[] rotate = { photo.getRotate() };
		commentText.setText(photo.getComment());
		showPreview(photoView, photo, rotate[0]);

		((TPGButton) dialog.findViewById(R.id.photoEditDelete)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first; onDelete then saves and rebuilds the list behind
				// it.
				dialog.dismiss();
				onDelete(photo);
			}
		});
		((TPGButton) dialog.findViewById(R.id.photoEditSave)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comment and rotation reach the photo only here, so closing the dialog any other
				// way leaves the photo unchanged.
				photo.setComment(commentText.getText().toString());
				photo.setRotate(rotate[0]);
				UserPhotoAdapter.invalidateCacheEntry(photo.getImageFile().getAbsolutePath());
				TravellerAudioGuideActivity.getContent(UserPhotoGallery.this).savePhotos();
				dialog.dismiss();
				updateList();
			}
		});
		((Button) dialog.findViewById(R.id.photoRotateLeft)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press turns the preview a quarter turn. The angle is not wrapped, so three
				// presses to the left give -270.
				rotate[0] -= 90.0f;
				showPreview(photoView, photo, rotate[0]);
			}
		});
		((Button) dialog.findViewById(R.id.photoRotateRight)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate[0] += 90.0f;
				showPreview(photoView, photo, rotate[0]);
			}
		});
		dialog.show();
	}

	private void showPreview(ImageView photoView, UserPhoto photo, float rotate) {
		try {
			String path = photo.getImageFile().getAbsolutePath();
			// The bitmap is decoded with options that Helpers derives from the file and the value
			// 400, not at the file's full size.
			Bitmap bitmap = BitmapFactory.decodeFile(path, Helpers.getOptimalBitmapOptions(path, 400));
			// A zero angle skips the rotation and shows the decoded bitmap as it is.
			if (rotate != 0)
				bitmap = Helpers.rotateBitmap(bitmap, rotate);
			photoView.setImageBitmap(bitmap);
		} catch (Throwable t) {
			// Large photos may not decode or rotate; the preview then stays as it was.
			Helpers.saveStackToFile(t);
		}
	}
}
