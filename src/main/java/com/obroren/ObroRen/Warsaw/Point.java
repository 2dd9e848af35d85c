/*
 * Holds a map point: a Location, a detection distance and an optional comment. It can be built
 * from a position string or read from a Point XML element, and serialize writes the same element
 * back. Positions are written as "lat,lng", which newLocation reads back.
 */
package com.obroren.ObroRen.Warsaw;

import android.location.Location;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Point {
    /**
     * Provider name given to every Location made here.
     */
    public final static String TAG_LOCATION_PROVIDER = "location_decoder";
    
	private Location location;
	private double detectionDistance;
	private String comment;
	
	/**
	 * Expects the parser to sit on the Point start tag. Each child is consumed up to its own end
	 * tag, so the first END_TAG the loop sees is the closing tag of Point itself.
	 */
	public Point(XmlPullParser parser) throws XmlPullParserException, IOException{
		int event = parser.next();
		while(event != XmlPullParser.END_TAG){
			switch(event){
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				
				if(name.equalsIgnoreCase("Position")) {
					// nextText leaves the parser on the closing tag; the loop's next() steps past it.
					this.location = Point.newLocation(parser.nextText());
				} else if(name.equalsIgnoreCase("DetectionDistance")){
					this.detectionDistance = Double.parseDouble(parser.nextText());					
				} else if(name.equalsIgnoreCase("Comment")){
					this.comment = parser.nextText();
				}
				else {
					// Skip unknown tag up to its closing tag
					String unknownTag = name;
					// Advances until the current name equals the unknown tag again, which is
					// normally its end tag, and then continues with the next sibling.
					do{
						parser.next();
						name = parser.getName();
					}while(!unknownTag.equals(name));
				}
				break;
			}
			event = parser.next();
		}
	}

	public Point(String position, double detectionDistance) {
		this.location = Point.newLocation(position);
		this.detectionDistance = detectionDistance;
	}

	public double getDetectionDistance() {
		return detectionDistance;
	}

	public void setDetectionDistance(double detectionDistance) {
		this.detectionDistance = detectionDistance;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
	
	public static Location newLocation(String lat, String lng){
		Location res = new Location(Point.TAG_LOCATION_PROVIDER);
		res.setLatitude(Double.parseDouble(lat));
		res.setLongitude(Double.parseDouble(lng));
		return res;
	}
	
	/**
	 * Splits at ';' and, if there is none, at ','. For "52.23,21.01", pos is 5, giving latitude
	 * 52.23 and longitude 21.01. With neither separator, pos is -1 and substring throws.
	 */
	public static Location newLocation(String position){
		Location res = new Location(Point.TAG_LOCATION_PROVIDER);
		int pos = position.indexOf(';');
		if(pos == -1)
			pos = position.indexOf(',');
		res.setLatitude(Double.parseDouble(position.substring(0, pos)));
		res.setLongitude(Double.parseDouble(position.substring(pos+1)));
		return res;
	}

	public void serialize(XmlSerializer out) throws IllegalArgumentException, IllegalStateException, IOException {
		out.startTag("", "Point");
	    
		// Uses a comma separator, which newLocation accepts when reading.
		Helpers.addTag(out, "Position", location.getLatitude()+","+location.getLongitude());
	    Helpers.addTag(out, "DetectionDistance", Double.toString(detectionDistance));
	    Helpers.addTag(out, "Comment", comment);
	    
	    out.endTag("", "Point");
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
