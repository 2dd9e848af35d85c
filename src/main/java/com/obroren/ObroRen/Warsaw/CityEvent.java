/*
 * Holds one city event, filled from a CityEvent XML element by a pull parser and written back out
 * as that same element. serialize() has two modes chosen by the rendering flag: plain values for
 * storage, or display values such as month names and rating image paths. getXmlDocument() turns
 * display mode on and hands the result to getHtml()'s XSLT transform. Free-text fields are
 * flattened and decoded on read and encoded with toXmlString on write, and identity follows the id
 * when one is set.
 */
package com.obroren.ObroRen.Warsaw;

import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CityEvent {

	/**
	 * Maps month numbers to English names for display. Key 0 stands for an unset month, and any
	 * number outside 0 to 12 gets null from SparseArray.get.
	 */
	private static SparseArray<String> numToMonth = null;
	static {
		numToMonth = new SparseArray<String>();
		numToMonth.put(0, "not_set");
		numToMonth.put(1, "January");
		numToMonth.put(2, "February");
		numToMonth.put(3, "March");
		numToMonth.put(4, "April");
		numToMonth.put(5, "May");
		numToMonth.put(6, "June");
		numToMonth.put(7, "July");
		numToMonth.put(8, "August");
		numToMonth.put(9, "September");
		numToMonth.put(10, "October");
		numToMonth.put(11, "November");
		numToMonth.put(12, "December");
	}
	
	
	public static final String CATEGORY_NAME = "Events";
	
	private String name = "";
	private String description = "";
	private String imageFileName = "";
	/**
	 * Default 2, which renders as resources/rating3.png because serialize adds one to the rating.
	 */
	private int rating = 2;
	protected String id = null;
	private String locationDescription = "";
	private String dayStarts = "1";
	private int monthStarts = 1;
	private String dayEnds = "-";
	/**
	 * monthEnds 0 and dayEnds "-" mean no end date; rendering maps month 0 to not_set.
	 */
	private int monthEnds = 0;
	private String duration = "1 day";
	private String dateComment = "";
	private int index = 0;
	
	/**
	 * Read by serialize() to choose display values over stored ones; only getXmlDocument() sets
	 * it.
	 */
	protected boolean rendering = false;
	
	/**
	 * Expects the parser on the CityEvent start tag: the first next() moves into its children, and
	 * the constructor returns with the parser on the matching end tag. A non-numeric Index,
	 * MonthStarts, MonthEnds or Rating throws NumberFormatException out of the constructor. Fields
	 * whose tags are absent keep their defaults.
	 */
	public CityEvent(XmlPullParser xpp) throws XmlPullParserException, IOException {		
		int eventType = xpp.next();
		// Stops at the first END_TAG the loop's own next() reaches, so each branch below must leave
		// the parser on its own element's end tag, never past it.
		while(eventType!=XmlPullParser.END_TAG){
			switch(eventType) {
		     case XmlPullParser.START_TAG:
		    	 String tag = xpp.getName();
		    	 if (tag.equalsIgnoreCase("Name")) {
		    		 // nextText() stops on the element's END_TAG; the next() at the bottom of the
		    		 // loop steps past it, to the whitespace or straight to the next tag.
		    		 name = xpp.nextText();
		    	 } else if (tag.equalsIgnoreCase("Index")) {
		    		 index = Integer.parseInt(xpp.nextText());
		    	 } else if (tag.equalsIgnoreCase("ID")) {
		    		 setId(xpp.nextText());
		    	 } else if (tag.equalsIgnoreCase("DayStarts")) {
		    		 dayStarts = xpp.nextText();
		    	 } else if (tag.equalsIgnoreCase("DayEnds")) {
		    		 dayEnds = xpp.nextText();
		    	 } else if (tag.equalsIgnoreCase("MonthStarts")) {
		    		 monthStarts = Integer.parseInt(xpp.nextText());
		    	 } else if (tag.equalsIgnoreCase("MonthEnds")) {
		    		 monthEnds = Integer.parseInt(xpp.nextText());
		    	 } else if (tag.equalsIgnoreCase("DateComment")) {
		    		 // Newlines become spaces and tabs are dropped before XML-decoding; serialize
		    		 // re-encodes this field with toXmlString.
		    		 dateComment = xpp.nextText().replace('\n', ' ').replace("\t", "");
		    		 if (dateComment != null) { 
		    			 dateComment = Helpers.decodeXmlString(dateComment);
		    		 }
		    	 } else if (tag.equalsIgnoreCase("LocationDescription")) {
		    		 locationDescription = xpp.nextText().replace('\n', ' ').replace("\t", "");
		    		 if (locationDescription != null) { 
		    			 locationDescription = Helpers.decodeXmlString(locationDescription);
		    		 }
		    	 } else if (tag.equalsIgnoreCase("Description")) {
		    		 description = xpp.nextText().replace('\n', ' ').replace("\t", "");
		    		 if (description != null) { 
		    			 description = Helpers.decodeXmlString(description);
		    		 }
		    	 } else if (tag.equalsIgnoreCase("Image")) {
		    		 imageFileName = xpp.nextText();
		    	 } else if (tag.equalsIgnoreCase("Duration")) {
		    		 duration = xpp.nextText();
		    	 } else if (tag.equalsIgnoreCase("Rating")) {
		    		 rating = Integer.parseInt(xpp.nextText());
		    	 } else {
		    		 //skip unknown tags
		    		 String tagBegin = tag;
		    		 // Advances until an event carries the same name as the unknown start tag,
		    		 // which is its end tag, so the loop's next() then continues after the
		    		 // element. Text events have a null name and never match.
		    		 do {
		    			 xpp.next();
		    			 tag = xpp.getName();
		    		 } while (!tagBegin.equals(tag));
		    	 }
		     break;
		    }
			eventType = xpp.next();
		 } 
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getImageFileName() {
		return imageFileName;
	}
	
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}
	
	public int getRating() {
		return rating;
	}
	
	public void setRating(int rating) {
		this.rating = rating;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getLocationDescription() {
		return locationDescription;
	}
	
	public void setLocationDescription(String locationDescription) {
		this.locationDescription = locationDescription;
	}
	
	public String getDayStarts() {
		return dayStarts;
	}
	
	public void setDayStarts(String dayStarts) {
		this.dayStarts = dayStarts;
	}
	
	public int getMonthStarts() {
		return monthStarts;
	}
	
	public void setMonthStarts(int monthStarts) {
		this.monthStarts = monthStarts;
	}
	
	public String getDayEnds() {
		return dayEnds;
	}
	
	public void setDayEnds(String dayEnds) {
		this.dayEnds = dayEnds;
	}
	
	public int getMonthEnds() {
		return monthEnds;
	}
	
	public void setMonthEnds(int monthEnds) {
		this.monthEnds = monthEnds;
	}
	
	public String getDuration() {
		return duration;
	}
	
	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	public String getDateComment() {
		return dateComment;
	}
	
	public void setDateComment(String dateComment) {
		this.dateComment = dateComment;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}


	/**
	 * Wraps serialize() output in a standalone UTF-8 document, in display form; getHtml() consumes
	 * it.
	 */
	public String getXmlDocument() {

	     XmlSerializer serializer = Xml.newSerializer();
	     StringWriter writer = new StringWriter();
	     try {
	    	 // Switches serialize() into display mode for the duration of this call only, even
	    	 // when serialization throws.
	    	 rendering = true;
	    	 serializer.setOutput(writer);
	    	 serializer.startDocument("UTF-8", true);
	    	 serialize(serializer);
	    	 serializer.endDocument();
	     } catch (Exception e) {
	    	 e.printStackTrace();
	    	 // On failure null is returned, not whatever was written before the error.
	    	 return null;
	     } finally {
	    	 rendering = false;
	     }
	     return writer.toString();
	}
	
	/**
	 * Runs the display XML through the given XSLT stylesheet and decodes the output with
	 * Helpers.decodeXmlString. Any failure yields an empty string, including a null from
	 * getXmlDocument(), which makes the StringReader constructor throw. Each call builds a new
	 * TransformerFactory and Transformer.
	 */
	public String getHtml(Source xsltSource) {
		
		String s;
		try {

          Source xmlSource = new StreamSource(new StringReader(getXmlDocument()));


          TransformerFactory factory = TransformerFactory.newInstance();
          Transformer trans = factory.newTransformer(xsltSource);

          StringWriter writer = new StringWriter();

          StreamResult result = new StreamResult(writer);


          trans.transform(xmlSource, result);


          s = writer.toString();
          s = Helpers.decodeXmlString(s);
      } catch (Exception ex) {
    	  ex.printStackTrace();
    	  s = "";
      }	
	  return s; 
	}
	
	/**
	 * Writes child tags in a fixed order, while the constructor accepts them in any order. With
	 * rendering on, rating 2 becomes resources/rating3.png and MonthStarts 3 becomes March. With
	 * it off they stay 2 and 3, which the constructor parses back.
	 */
	public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "CityEvent");
		Helpers.addTag(serializer, "ID", id);
		Helpers.addTag(serializer, "Index", String.valueOf(index));
		Helpers.addTag(serializer, "Name", name);
		Helpers.addTag(serializer, "Description", Helpers.toXmlString(description));
		Helpers.addTag(serializer, "Image", imageFileName);
		Helpers.addTag(serializer, "Rating", rendering ? ("resources/rating" + (rating + 1) + ".png") : String.valueOf(rating));
		Helpers.addTag(serializer, "DayStarts", dayStarts);
		Helpers.addTag(serializer, "MonthStarts", rendering ? numToMonth.get(monthStarts) : String.valueOf(monthStarts));
		Helpers.addTag(serializer, "DayEnds", dayEnds);
		Helpers.addTag(serializer, "MonthEnds", rendering ? numToMonth.get(monthEnds) : String.valueOf(monthEnds));
		Helpers.addTag(serializer, "Duration", Helpers.toXmlString(duration));
		Helpers.addTag(serializer, "DateComment", Helpers.toXmlString(dateComment));
		Helpers.addTag(serializer, "LocationDescription", Helpers.toXmlString(locationDescription));
		serializer.endTag("", "CityEvent");
	}

	/**
	 * Same lookup that rendering uses: 0 gives not_set and 13 gives null.
	 */
	public static String getMonthName(int month) {
		return numToMonth.get(month);
	}

	/**
	 * Two events with the same non-null id are equal even if their other fields differ. hashCode
	 * keys on the same id, so the two agree in hash-based collections.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof CityEvent && id != null) {
			// An event without an id equals only itself.
			return id.equals(((CityEvent)o).id);
		} else {
			return super.equals(o);
		}		
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : super.hashCode();
	}
	
}
