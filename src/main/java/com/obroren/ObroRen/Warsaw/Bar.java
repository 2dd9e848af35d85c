package com.obroren.ObroRen.Warsaw;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Place stored as Bar; the category text is always "Bar".
 */
public class Bar extends Place {

	public static final String CATEGORY_NAME = "Bars";

	private static final int[] resImages = { R.drawable.bar0, R.drawable.bar1, R.drawable.bar2 };

	public Bar() {
		super();
		category = CATEGORY_BAR;
	}

	public Bar(XmlPullParser parser) throws XmlPullParserException, IOException {
		super(parser);
		category = CATEGORY_BAR;
	}

	@Override
	public void serialize(XmlSerializer out) throws IllegalArgumentException, IllegalStateException, IOException {
		out.startTag("", rendering ? "Place" : "Bar");
		super.serialize(out);
		out.endTag("", rendering ? "Place" : "Bar");
	}

	@Override
	public int getIconResource() {
		return resImages[Math.min(PRICE_HIGH, Math.max(PRICE_LOW, getPriceCategory()))];
	}
}
