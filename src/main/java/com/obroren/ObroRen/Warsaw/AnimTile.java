package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import java.util.Random;

/**
 * A live tile: now and then turns between its picture side (the image container) and its text
 * side (front, back and overlay). The last AnimTile made on a view owns it; an earlier one that
 * finds the view taken over stops.
 */
public class AnimTile {

	private static final long HALF_TURN_DURATION = 200;
	private static final int MIN_INTERVAL = 4000;
	private static final int INTERVAL_PER_TILE = 1500;
	private static int tilesCount = 1;
	private static Random random = new Random();

	private Handler handler = new Handler();
	private int tileId;
	private View tile = null;
	private View imageContainer = null;
	private View[] textSide = null;
	private boolean active = true;

	public AnimTile(Context context, View v, int tileId, int frontId, int backId, int overlayId, int imageContainerId) {
		this.tileId = tileId;
		tile = v.findViewById(tileId);
		imageContainer = v.findViewById(imageContainerId);
		textSide = new View[] { v.findViewById(frontId), v.findViewById(backId), v.findViewById(overlayId) };
		tile.clearAnimation();
		tile.setTag(tileId, this);
		scheduleTurn();
	}

	/**
	 * The more tiles there are, the longer each one waits between turns.
	 */
	public static void setTilesCount(int count) {
		tilesCount = count;
	}

	public void clearAnim() {
		active = false;
		handler.removeCallbacks(turnOut);
		handler.removeCallbacks(turnIn);
		if (tile.getTag(tileId) == this) {
			tile.clearAnimation();
		}
	}

	private boolean ownsTile() {
		return active && tile.getTag(tileId) == this;
	}

	private void scheduleTurn() {
		handler.postDelayed(turnOut, MIN_INTERVAL + random.nextInt(Math.max(1, tilesCount) * INTERVAL_PER_TILE));
	}

	private Runnable turnOut = new Runnable() {
		public void run() {
			if (ownsTile()) {
				Animation out = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				out.setDuration(HALF_TURN_DURATION);
				out.setFillAfter(true);
				tile.startAnimation(out);
				handler.postDelayed(turnIn, HALF_TURN_DURATION);
			}
		}
	};

	private Runnable turnIn = new Runnable() {
		public void run() {
			if (ownsTile()) {
				boolean toText = imageContainer.getVisibility() == View.VISIBLE;
				imageContainer.setVisibility(toText ? View.INVISIBLE : View.VISIBLE);
				for (View part : textSide) {
					if (part != null) {
						part.setVisibility(toText ? View.VISIBLE : View.INVISIBLE);
					}
				}
				Animation in = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				in.setDuration(HALF_TURN_DURATION);
				tile.startAnimation(in);
				scheduleTurn();
			}
		}
	};
}
