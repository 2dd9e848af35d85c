// Stand-in for the FlowTextView library (not served): a small working replacement, a RelativeLayout that
// draws its text line by line in the room its visible children leave free.
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class FlowTextView extends RelativeLayout {
	private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";

	public FlowTextView(Context context) {
		this(context, null);
	}

	public FlowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setTextPaint(TextPaint textPaint) {
		this.textPaint = textPaint;
		invalidate();
	}

	public void setTextSize(float textSize) {
		textPaint.setTextSize(textSize);
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		float lineHeight = metrics.descent - metrics.ascent + metrics.leading;
		int left = getPaddingLeft(), right = getWidth() - getPaddingRight();
		float top = getPaddingTop();
		int pos = skipSpaces(0);
		while (pos < text.length() && top + lineHeight <= getHeight() - getPaddingBottom()) {
			for (int[] range : freeRanges(left, right, top, top + lineHeight)) {
				int end = lineEnd(pos, range[1] - range[0], range[1] - range[0] == right - left);
				if (end == pos) continue;
				canvas.drawText(text, pos, end, range[0], top - metrics.ascent, textPaint);
				pos = skipSpaces(end);
				if (pos >= text.length()) break;
				if (text.charAt(pos) == '\n') {
					pos = skipSpaces(pos + 1);
					break;
				}
			}
			top += lineHeight;
		}
	}

	// End of the longest run from start that fits width, broken after a word; a word wider than a
	// whole line is cut.
	private int lineEnd(int start, float width, boolean wholeLine) {
		int limit = text.indexOf('\n', start);
		if (limit < 0) limit = text.length();
		int end = start + textPaint.breakText(text, start, limit, true, width, null);
		if (end < limit) {
			int space = text.lastIndexOf(' ', end);
			if (space > start) end = space;
			else if (!wholeLine) end = start;
		}
		return end;
	}

	private int skipSpaces(int pos) {
		while (pos < text.length() && text.charAt(pos) == ' ')
			pos++;
		return pos;
	}

	// The parts of [left, right] that no visible child covers between top and bottom, left to right.
	private List<int[]> freeRanges(int left, int right, float top, float bottom) {
		List<int[]> ranges = new ArrayList<int[]>();
		ranges.add(new int[] { left, right });
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != VISIBLE) continue;
			int childLeft = child.getLeft(), childRight = child.getRight();
			int childTop = child.getTop(), childBottom = child.getBottom();
			if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
				childLeft -= lp.leftMargin;
				childRight += lp.rightMargin;
				childTop -= lp.topMargin;
				childBottom += lp.bottomMargin;
			}
			if (childBottom <= top || childTop >= bottom) continue;
			List<int[]> free = new ArrayList<int[]>();
			for (int[] range : ranges) {
				if (childRight <= range[0] || childLeft >= range[1]) {
					free.add(range);
					continue;
				}
				if (childLeft > range[0]) free.add(new int[] { range[0], childLeft });
				if (childRight < range[1]) free.add(new int[] { childRight, range[1] });
			}
			ranges = free;
		}
		return ranges;
	}
}
