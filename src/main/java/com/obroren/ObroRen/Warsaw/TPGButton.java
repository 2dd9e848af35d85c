package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Button that paints its own text and an optional icon over the ImageButton image; text comes from
 * setText or a "text" XML attribute, with a literal "\n" turned into a line break.
 */
public class TPGButton extends ImageButton {
	String mText = "";
	int mViewWidth;
	int mViewHeight;
	Paint mTextPaint;
	int mTextBaseline;
	private int iconResourceId = -1;
	private Bitmap iconBitmap = null;
	private int style = ICON_ON_LEFT;
	private float postProcessingScalling = 1f; 
	
	/**
	 * Icon will be drawn on left side of element and text on right side
	 */
	public final static int ICON_ON_LEFT = 0;
	/**
	 * Icon will be drawn on right side of element and text on left side
	 */
	public final static int ICON_ON_RIGHT = 1; 
	
	private int margin_width = 18;
	
	/**
	 * In the layout editor attributes and the paint are skipped, and onDraw draws nothing extra
	 * either.
	 */
	public TPGButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode())
			parseAttrs(attrs);
		if (!isInEditMode()) {
			init();
		}
	}

	public TPGButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())
			parseAttrs(attrs);
		if (!isInEditMode()) {
			init();
		}
	}
	
	public TPGButton(Context context) {
		super(context);
		if (!isInEditMode()) {
			init();
		}
	}

	/**
	 * The style argument is not stored, so the icon side stays at its current value.
	 */
	public void setBitmap(int iconResourceId, int style){
		this.iconResourceId=iconResourceId;
		// Sizes depend on text and icon, so both are recomputed at the current size; before layout
		// the width and height are 0, the icon is dropped and the text gets no sensible size until
		// the real onSizeChanged call.
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}
	
	private void parseAttrs(AttributeSet attrs){
		for(int i=0; i<attrs.getAttributeCount();i++){
			if(attrs.getAttributeName(i).equalsIgnoreCase("text"))
				this.mText = attrs.getAttributeValue(i).replace("\\n", "\n");
		}
	}
	
    public void setText(CharSequence text) {
        mText = text.toString().replace("\\n", "\n");
	    onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }
	private void init() {
		mTextPaint = new TextPaint();
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	void adjustTextScale() {
		mTextPaint.setTextScaleX(1.0f);		
		Rect bounds = new Rect();
		mTextPaint.getTextBounds(mText, 0, mText.length(), bounds);
		int w = bounds.right - bounds.left;
		int h = bounds.bottom - bounds.top;
		mTextBaseline = bounds.bottom + ((mViewHeight - h) / 2);
		float xscale = ((float) (mViewWidth-this.getPaddingLeft()-this.getPaddingRight())) / w;
		mTextPaint.setTextScaleX(xscale);
	}
	
	/**
	 * calculates text size which will fit in button
	 * also involves postProcessingScalling
	 * absolute scaling should be given via @see setPostProcessingScalling
	 */
	void adjustTextSize() {
		if (mText.length() != 0) {
			// Measured at a fixed size of 100 so the font height scales linearly to the wanted
			// size.
			mTextPaint.setTextSize(100);
			mTextPaint.setTextScaleX(1.0f);
			// ask the paint for the bounding rect if it were to draw this
			// text
			Rect bounds = new Rect();
			// "Ig" covers both an ascender and a descender, giving the full line height for any
			// text.
			String testString = "Ig";
			mTextPaint.getTextBounds(testString, 0, testString.length(), bounds);
			// get the height that would have been produced
			int h = bounds.bottom - bounds.top;
			// Height of all lines stacked, e.g. 3 lines of 70px give 210.
			h = h * mText.split("\n").length;
			mTextBaseline = bounds.bottom + ((mViewHeight - h) / 2);
			float target = mViewHeight * .7f;
			// Aims at 70% of the view height; e.g. height 100 and a stacked height of 70 give
			// 100*0.7/70*80 = 80, before postProcessingScalling.
			float size = (target / h) * 80*postProcessingScalling;
			mTextPaint.setTextSize(size);
		}
	}
	
	/**
	 * loads the icon scaled to 75% of the view height
	 */
	void adjustIconSize(){
		// The old bitmap is recycled before it is replaced or dropped so its pixel memory is
		// freed.
		if (iconResourceId!=-1 && mViewHeight>0) {
			if(iconBitmap!=null) iconBitmap.recycle();
			// Cleared at once, so a failed decode or scaling leaves no recycled bitmap to draw.
			iconBitmap=null;
			BitmapFactory.Options opts = Helpers.getOptimalBitmapOptions(getResources(), iconResourceId, (int)(mViewHeight*0.75f));
        	iconBitmap = BitmapFactory.decodeResource(getResources(), iconResourceId, opts);
        	int dstHeight=(int)(mViewHeight*0.75f);
        	// Keeps the aspect ratio; e.g. a 200x100 image for a 100px view becomes 150x75.
        	int dstWidth=(iconBitmap.getWidth()*dstHeight)/iconBitmap.getHeight();
        	iconBitmap=Bitmap.createScaledBitmap(iconBitmap, dstWidth, dstHeight, true);
		} else {
			if(iconBitmap!=null) iconBitmap.recycle();
			iconBitmap=null;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mViewWidth = w;
		mViewHeight = h;
		// Any sizing failure, including running out of memory on decode, is only logged so layout
		// goes on.
		try{
			adjustTextSize();	
			adjustIconSize();
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isInEditMode()) {
			// Margin is 5% of the canvas width; e.g. 400px wide gives 20px.
			margin_width=(int)(0.05*canvas.getWidth());
			float x = mViewWidth/2;
			float icoX=0;
			float icoY=mViewHeight*.1f;
			if (iconBitmap!=null) {
				// Width left for text after two outer margins, the gap between icon and text, and
				// the icon.
				int textWidth = mViewWidth-3*margin_width-iconBitmap.getWidth();	
				if(style==ICON_ON_LEFT){	// icon on left side
					x=margin_width+iconBitmap.getWidth()+margin_width/2+textWidth/2;
					icoX=margin_width;
				}else {		// icon on right side
					x=margin_width+textWidth/2;
					icoX=margin_width+textWidth+margin_width/2;
				}
			}
			// to vertical center
			float y = mViewHeight-mTextPaint.getTextSize()/postProcessingScalling/2
					-((-mTextPaint.ascent() + mTextPaint.descent())+mTextPaint.getTextSize()/2)/postProcessingScalling*(mText.split("\n").length-1);
			// draw the text
			String[] lines = mText.split("\n");
			// Multi-line text is nudged down by one descent before drawing.
			if(lines.length>1) y+=mTextPaint.descent();
			for (String l: lines) {
				canvas.drawText(l, x, y, mTextPaint);
				// Each following line is placed one font line height (ascent plus descent) below.
				y=y+((-mTextPaint.ascent() + mTextPaint.descent()));
			}
			if (iconBitmap!=null)
				canvas.drawBitmap(iconBitmap, icoX, icoY, null);
		}
	}

	public float getPostProcessingScalling() {
		return postProcessingScalling;
	}

	/** Do not use this function as first. It will set scalling of text to given value after calculation of maximum size.
	 * @param postProcessingScalling value (1.0=100%)
	 */
	public void setPostProcessingScalling(float postProcessingScalling) {
		// Only takes effect at the next size calculation, so it must be set before the view is
		// laid out.
		this.postProcessingScalling = postProcessingScalling;
	}

}
