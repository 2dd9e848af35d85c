/*
 * Measures a sliding drawer so that, across its sliding direction, it is only as big as its handle
 * or content needs, unless the parent fixes that size. The constructor reads the orientation and
 * top offset from the layout attributes for onMeasure. onMeasure measures the handle first, then
 * gives the content what is left after the handle and offset along the sliding axis.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer that may be smaller than its parent: where its size is not given exactly it
 * takes what its handle and content need instead of all the room offered.
 */
@SuppressWarnings("deprecation")
public class SizableSlidingDrawer extends SlidingDrawer {

	private boolean vertical = true;
	private int topOffset = 0;

	public SizableSlidingDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SizableSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Each attribute is read into its own array, and each array is recycled before the next is
		// obtained.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.orientation });
		// With no orientation attribute the drawer counts as vertical.
		vertical = a.getInt(0, ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
		a.recycle();
		a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.topOffset });
		topOffset = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		View handle = getHandle();
		View content = getContent();
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		int width = widthSize;
		int height = heightSize;
		if (vertical) {
			// Along the sliding axis the content gets exactly the remaining room. For example, a
			// height of 800 with a handle 60 tall and an offset of 40 leaves 700.
			int contentHeight = heightSize - handle.getMeasuredHeight() - topOffset;
			content.measure(getChildMeasureSpec(widthMeasureSpec, 0, content.getLayoutParams().width),
					MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
			// Only a width the parent fixes is kept as given. Otherwise the width shrinks to the
			// wider of handle and content, but never beyond the size offered.
			if (widthMode != MeasureSpec.EXACTLY) {
				width = Math.min(widthSize, Math.max(handle.getMeasuredWidth(), content.getMeasuredWidth()));
			}
		} else {
			int contentWidth = widthSize - handle.getMeasuredWidth() - topOffset;
			if (widthMode == MeasureSpec.EXACTLY) {
				content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
						getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
			} else {
				// With no fixed width the content may take at most the room left. The drawer is
				// then as wide as offset, handle and content together, for example 40 + 60 + 300 =
				// 400.
				content.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), 0, content.getLayoutParams().width),
						getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
				width = topOffset + handle.getMeasuredWidth() + content.getMeasuredWidth();
			}
			// As in the vertical case, a height the parent does not fix becomes the taller of
			// handle and content, capped by the size offered.
			if (heightMode != MeasureSpec.EXACTLY) {
				height = Math.min(heightSize, Math.max(handle.getMeasuredHeight(), content.getMeasuredHeight()));
			}
		}
		setMeasuredDimension(width, height);
	}
}
