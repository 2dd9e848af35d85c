/*
 * A Place whose category is "Restaurant". It is written as a Place or a Restaurant element
 * depending on the inherited rendering flag, and its icon is chosen by price.
 */
package com.obroren.ObroRen.Warsaw;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Restaurant extends Place {
	
	public static final String CATEGORY_NAME = "Restaurants";
	
	private static final int[] resImages = { 
		R.drawable.restaurant0, 
		R.drawable.restaurant1, 
		R.drawable.restaurant2
	};
	
	public Restaurant() {
		super();
		category = "Restaurant"; 
	}

	public Restaurant(XmlPullParser parser) throws XmlPullParserException, IOException {
		super(parser);
		category = "Restaurant";
	}

	@Override
	public void serialize(XmlSerializer out) throws IllegalArgumentException, IllegalStateException, IOException {
		// The inherited rendering flag picks the element name: "Place" when set and "Restaurant"
		// otherwise. The parent writes the fields in between.
		out.startTag("", rendering?"Place":"Restaurant");

		super.serialize(out);

		out.endTag("", rendering?"Place":"Restaurant");
	}
	
	@Override
	public int getIconResource(){
		// Clamps the price category to between PRICE_LOW and PRICE_HIGH before using it to index
		// resImages.
		return Restaurant.resImages[Math.min(PRICE_HIGH,Math.max(PRICE_LOW,getPriceCategory()))];
	}
}
