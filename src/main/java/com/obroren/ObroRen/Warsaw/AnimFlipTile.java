package com.obroren.ObroRen.Warsaw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/**
 * Turns a tile's face over: the face rotates to its edge, front and back swap visibility, and the
 * face rotates back.
 */
public class AnimFlipTile {

	private static final long HALF_FLIP_DURATION = 150;
	private View face = null;
	private View front = null;
	private View back = null;

	public AnimFlipTile(Context context, View tile, int faceId, int frontId, int backId) {
		face = tile.findViewById(faceId);
		front = tile.findViewById(frontId);
		back = tile.findViewById(backId);
	}

	public void flip() {
		ObjectAnimator toEdge = ObjectAnimator.ofFloat(face, "rotationY", 0f, 90f);
		toEdge.setDuration(HALF_FLIP_DURATION);
		toEdge.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				boolean frontShown = front.getVisibility() == View.VISIBLE;
				front.setVisibility(frontShown ? View.GONE : View.VISIBLE);
				back.setVisibility(frontShown ? View.VISIBLE : View.GONE);
				ObjectAnimator fromEdge = ObjectAnimator.ofFloat(face, "rotationY", -90f, 0f);
				fromEdge.setDuration(HALF_FLIP_DURATION);
				fromEdge.start();
			}
		});
		toEdge.start();
	}
}
