package com.obroren.ObroRen.Warsaw;

import android.location.Location;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Route between two points of interest, stored as an ordered list of locations.
 */
public class POIPath {

	public static final String TAG_NAME = "POIPath";
	private Vector<Location> points = new Vector<Location>();
	private String prevPOIId = null;
	private String nextPOIId = null;

	private LocationDescriptor prevPOI = null;
	private LocationDescriptor nextPOI = null;

	public POIPath(String prevPOIID, String nextPOIID) {
		prevPOIId = prevPOIID;
		nextPOIId = nextPOIID;
	}

	/**
	 * Reads PrevPOIId, NextPOIId and a Coordinates list of Location entries until this element's
	 * closing tag, skipping any other element; nextTag skips whitespace between elements.
	 */
	public POIPath(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType = xpp.nextTag();
		String name = null;
		while (eventType != XmlPullParser.END_TAG) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = xpp.getName();
				if (name.equalsIgnoreCase("PrevPOIId")) {
					prevPOIId = xpp.nextText();
				} else if (name.equalsIgnoreCase("NextPOIId")) {
					nextPOIId = xpp.nextText();
				} else if (name.equalsIgnoreCase("Coordinates")) {
					eventType = xpp.nextTag();
					while (eventType != XmlPullParser.END_TAG) {
						if (eventType == XmlPullParser.START_TAG) {
							name = xpp.getName();

							// Each Location text is converted by Point.newLocation; any other element
							// inside Coordinates is skipped and adds nothing.
							if (name.equals("Location")) {
								String text = xpp.nextText();
								points.add(Point
										.newLocation(text));

							} else {
								// Skip the unknown element, its value is dropped
								do {
									xpp.next();
								} while (!name.equals(xpp.getName()));
							}
						}
						if (xpp.getEventType() == XmlPullParser.TEXT)
							xpp.nextTag();
						eventType = xpp.getEventType();
						if (eventType == XmlPullParser.END_TAG) {
							eventType = xpp.nextTag();
						}
					}
				} else {
					// Skip the unknown element, its value is dropped
					do {
						xpp.next();
					} while (!name.equals(xpp.getName()));
				}
				break;
			}
			if (xpp.getEventType() == XmlPullParser.TEXT)
				xpp.nextTag();
			eventType = xpp.getEventType();
			// An end tag is passed over unless the last start tag read was POIPath itself, so the
			// loop stops at the closing POIPath tag.
			if (eventType == XmlPullParser.END_TAG
					&& !name.equalsIgnoreCase(TAG_NAME)) {
				eventType = xpp.nextTag();
			}

		}
	}

	public Vector<Location> getPoints() {
		return points;
	}

	public void setPoints(Vector<Location> points) {
		this.points = points;
	}

	public String getPrevPOIId() {
		return prevPOIId;
	}

	public String getNextPOIId() {
		return nextPOIId;
	}

	/**
	 * Links the stored ids to descriptors from the map; an id missing from the map leaves the link
	 * null.
	 */
	public void setPOIs(HashMap<String, LocationDescriptor> idToPOIs) {
		if (prevPOIId != null) {
			prevPOI = idToPOIs.get(prevPOIId);
		}
		if (nextPOIId != null) {
			nextPOI = idToPOIs.get(nextPOIId);
		}
	}

	public void serialize(XmlSerializer xmlSerializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		xmlSerializer.startTag("", "POIPath");
		Helpers.addTag(xmlSerializer, "PrevPOIId", prevPOIId);
		Helpers.addTag(xmlSerializer, "NextPOIId", nextPOIId);
		xmlSerializer.startTag("", "Coordinates");
		for (Location loc : points) {
			// Written as "latitude,longitude", one Location tag per point, in list order.
			Helpers.addTag(xmlSerializer, "Location", loc.getLatitude() + ","
					+ loc.getLongitude());
		}
		xmlSerializer.endTag("", "Coordinates");
		xmlSerializer.endTag("", "POIPath");
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof POIPath) {
			POIPath p = (POIPath) o;
			// Two paths also match when their ends are swapped. Ids are compared by content.
			if ((TextUtils.equals(p.nextPOIId, this.nextPOIId) && TextUtils.equals(p.prevPOIId, this.prevPOIId))
					|| TextUtils.equals(p.nextPOIId, this.prevPOIId)
					&& TextUtils.equals(p.prevPOIId, this.nextPOIId))
				return true;
		}
		return super.equals(o);
	}

	public boolean dependsOnPOI(String POIId) {
		// Compares by content, as equals does.
		return TextUtils.equals(this.prevPOIId, POIId) || TextUtils.equals(this.nextPOIId, POIId);
	}

}
