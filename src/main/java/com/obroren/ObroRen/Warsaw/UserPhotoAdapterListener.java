/*
 * Callbacks that the adapter fires when a row's edit or delete button is tapped.
 */
package com.obroren.ObroRen.Warsaw;

public interface UserPhotoAdapterListener {
	public void onEdit(UserPhoto photo);
	public void onDelete(UserPhoto photo);
}
