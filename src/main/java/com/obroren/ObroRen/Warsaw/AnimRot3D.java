package com.obroren.ObroRen.Warsaw;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener shared by the rows of a list: tilts the pressed row toward the finger and reports
 * a tap or a long press with the row position kept in the view's position tag.
 */
public class AnimRot3D implements View.OnTouchListener {

	private static final float MAX_ANGLE = 10.0f;
	private OnTouchActionInterface actionListener = null;
	private Handler handler = new Handler(Looper.getMainLooper());
	private View pressedView = null;

	private Runnable longPressTask = new Runnable() {
		public void run() {
			View view = pressedView;
			if (view != null) {
				release();
				actionListener.OnLongClick(view, getPosition(view));
			}
		}
	};

	public AnimRot3D(OnTouchActionInterface actionListener) {
		this.actionListener = actionListener;
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			release();
			pressedView = v;
			tilt(v, event.getX(), event.getY());
			handler.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedView == v) {
				if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
					release();
				} else {
					tilt(v, event.getX(), event.getY());
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pressedView == v) {
				release();
				actionListener.OnClick(v, getPosition(v));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			release();
			break;
		}
		return true;
	}

	private static int getPosition(View v) {
		return ((Integer) v.getTag(R.id.id_position_tag)).intValue();
	}

	/**
	 * The side under the finger is pushed in, more the further it is from the centre.
	 */
	private static void tilt(View v, float x, float y) {
		float dx = v.getWidth() > 0 ? (2 * x / v.getWidth()) - 1 : 0;
		float dy = v.getHeight() > 0 ? (2 * y / v.getHeight()) - 1 : 0;
		v.setRotationY(dx * MAX_ANGLE);
		v.setRotationX(-dy * MAX_ANGLE);
	}

	private void release() {
		handler.removeCallbacks(longPressTask);
		if (pressedView != null) {
			pressedView.setRotationX(0);
			pressedView.setRotationY(0);
			pressedView = null;
		}
	}
}
