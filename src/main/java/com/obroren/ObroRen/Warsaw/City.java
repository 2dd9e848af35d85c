package com.obroren.ObroRen.Warsaw;

import android.location.Location;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The guide's city: name, country (English name) and centre location.
 */
public class City {
	private String name = "";
	private String country = "";
	private Location location = null;

	/**
	 * Reads child tags until the END_TAG that closes this element; the parser must sit on the City
	 * start tag.
	 */
	public City(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_TAG) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equalsIgnoreCase("Name")) {
					this.name = parser.nextText();
					parser.next();
				} else if (name.equalsIgnoreCase("Country")) {
					country = parser.nextText();
					parser.next();
				} else if (name.equalsIgnoreCase("Location")) {
					location = Point.newLocation(parser.nextText());
					parser.next();
				} else {
					// skip the whole content
					String currentName = name;
					do {
						parser.next();
						name = parser.getName();
					} while (!currentName.equals(name));
				}
			}
			eventType = parser.next();
		}
	}

	public String getName() {
		return name;
	}

	public String getCountry() {
		return country;
	}

	public Location getLocation() {
		return location;
	}

	public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "City");
		Helpers.addTag(serializer, "Name", name);
		Helpers.addTag(serializer, "Country", country);
		Helpers.addTag(serializer, "Location", location.getLatitude() + "," + location.getLongitude());
		serializer.endTag("", "City");
	}
}
