/*
 * Callbacks for a click or a long click on a list row, given the row view and its position.
 */
package com.obroren.ObroRen.Warsaw;

import android.view.View;

public interface OnTouchActionInterface {
	public void OnLongClick(View view, int position);
	public void OnClick(View view, int position);
}
