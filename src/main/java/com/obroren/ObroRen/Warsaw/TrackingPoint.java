package com.obroren.ObroRen.Warsaw;

import android.database.Cursor;
import android.location.Location;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class represent point in tracking GPS. Have Location,
 * time of acquired point and id (optional when point become landmark)
 *
 */
public class TrackingPoint{
	public static final String TAG_NAME="TrackingPoint";
	private Location location;
	private long time;
	private String poiid=null;
	
	public String getPoiid() { return poiid;}
	public void setPoiid(String poiid) {this.poiid = poiid;}
	public Location getLocation() {return location;}
	public void setLocation(Location location) {this.location = location;}
	public long getTime() {return time;}
	public void setTime(long time) {this.time = time;}
	
	/**
	 * Expects cursor columns in this order: latitude, longitude, time, poiid.
	 */
	public TrackingPoint(Cursor c)
	{
	  Location res = new Location("location_decoder");
    res.setLatitude(c.getDouble(0));
    res.setLongitude(c.getDouble(1));    
    this.location = res;
	  this.time = c.getLong(2);
	  poiid = c.getString(3); 
	}
	/**
	 * create TrackingPoint object using supplied location and time
	 * @param location
	 * @param time
	 */
	public TrackingPoint(Location location, long time) {
		this.location = location;
		this.time = time;
	}
	
	/**
	 * create TrackingPoint from string representation created from toStoreString()
	 * @param trackingPointStr
	 */
	public TrackingPoint(String trackingPointStr) {
		// Expects the toStoreString format; with fewer than three fields this throws, and a
		// missing or empty fourth field leaves poiid null.
		String[] properties = trackingPointStr.split(";");
		this.location=Point.newLocation(properties[0],properties[1]);
		this.time=Long.parseLong(properties[2]);		
		if(properties.length>3 && properties[3].length()>0)
			poiid=properties[3];
	}
	
	/**
	 * Starts on the opening TrackingPoint tag and reads the Time, Location and POIID children in
	 * any order; it returns on the END_TAG of TrackingPoint itself.
	 */
	public TrackingPoint(XmlPullParser parser) throws XmlPullParserException, IOException {
		int parserEventType;
		String currentTag = null; 
		parserEventType = parser.getEventType();
		while (parserEventType != XmlPullParser.END_TAG) {
			switch (parserEventType) {
			case XmlPullParser.START_TAG:
				currentTag = parser.getName();
				if (currentTag.equalsIgnoreCase("Time")) {
					time=Long.parseLong(parser.nextText());
				}
				else if (currentTag.equalsIgnoreCase("Location")) {
					location=Point.newLocation(parser.nextText());
				}
				else if (currentTag.equalsIgnoreCase("POIID")) {
					poiid = parser.nextText();
				}
				break;
			}	
			// nextText leaves the parser on the child's END_TAG, so remaining text is skipped
			// before checking the event.
			if (parser.getEventType()==XmlPullParser.TEXT)
				parser.next();
			parserEventType = parser.getEventType();
			// advance past closed child tags and the opening TrackingPoint tag, never past the
			// closing TrackingPoint tag
			boolean ownTag = TrackingPoint.TAG_NAME.equalsIgnoreCase(parser.getName());
			if ((parserEventType == XmlPullParser.END_TAG && !ownTag)
					|| (parserEventType == XmlPullParser.START_TAG && ownTag)) {
				parserEventType = parser.next();
			}
		}
	}
	
	/**
	 * Constructor using current time 
	 * @param location
	 */
	public TrackingPoint(Location location) {
		this(location, System.currentTimeMillis());
	}
	
	/**
	 * check if point is landmark
	 * @return true if point is landmark
	 */
	public boolean isLandmark() {
		// An empty poiid counts as no landmark, the same as null.
		return !(poiid==null || poiid.length()<=0);
	}
	
	/**
	 * function which is responsible to serialize this object using provided serializer
	 * @param serializer initialized XML serializer
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", TAG_NAME);
			Helpers.addTag( serializer, "Time", String.valueOf(this.time));
			Helpers.addTag( serializer, "Location",
					this.getLocation().getLatitude()+","+this.getLocation().getLongitude());
			// An empty poiid is still written, but is read back as "not a landmark".
			if(poiid!=null)
				Helpers.addTag(serializer, "POIID", poiid);
			
		serializer.endTag("", TAG_NAME);
	}
	
	/**
	 * return string representation of this object. it will be the same which can be provided to constructor.
	 * Format: "latitude;logtitude;time;poiid\n"
	 */
	public String toStoreString() {
		// The trailing newline lets points be stored one per line; a null poiid becomes an empty
		// last field.
		return String.format("%s;%s;%s;%s\n", String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()),String.valueOf(time), (poiid!=null)?poiid:"");
	}
}
