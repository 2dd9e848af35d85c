/*
 * A Place whose category is fixed to "Hotel". It serializes inside a "Place" tag when rendering
 * and a "Hotel" tag otherwise, around the superclass's content.
 */
package com.obroren.ObroRen.Warsaw;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Hotel extends Place 
{
	private static final int[] resImages = new int[] { R.drawable.hotel0, R.drawable.hotel1, R.drawable.hotel2};
		
	public Hotel() { category = "Hotel"; }
	public Hotel(XmlPullParser parser) throws XmlPullParserException, IOException { 
		super(parser);
		category = "Hotel"; 
	}
	
	@Override
	public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
	    serializer.startTag("", rendering ? "Place" : "Hotel");	    
		super.serialize(serializer);
		serializer.endTag("", rendering ? "Place" : "Hotel");
	}
	
	public static final String CATEGORY_NAME = "Hotels";
	 
	@Override
	public int getIconResource() {
		// The price category is clamped to PRICE_LOW..PRICE_HIGH before indexing the three hotel
		// drawables.
		return resImages[Math.min(PRICE_HIGH, Math.max(PRICE_LOW, getPriceCategory()))];
	} 		 
	
}
