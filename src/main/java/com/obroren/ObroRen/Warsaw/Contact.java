package com.obroren.ObroRen.Warsaw;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Postal address of a landmark or place.
 */
public class Contact {
	private String street;
	private String number;
	private String code;
	private String city;
	private String state;
	private String country;

	/**
	 * Reads child tags until the END_TAG that closes this element; the parser must sit on the
	 * Contact start tag.
	 */
	public Contact(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_TAG) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equalsIgnoreCase("Street")) {
					street = parser.nextText();
					parser.next();
				} else if (name.equalsIgnoreCase("Number")) {
					number = parser.nextText();
					parser.next();
				} else if (name.equalsIgnoreCase("Code")) {
					code = parser.nextText();
					parser.next();
				} else if (name.equalsIgnoreCase("City")) {
					city = parser.nextText();
					parser.next();
				} else if (name.equalsIgnoreCase("State")) {
					state = parser.nextText();
					parser.next();
				} else if (name.equalsIgnoreCase("Country")) {
					country = parser.nextText();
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

	public String getStreet() {
		return street;
	}

	public String getNumber() {
		return number;
	}

	public String getCode() {
		return code;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}

	public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "Contact");
		Helpers.addTag(serializer, "Street", street);
		Helpers.addTag(serializer, "Number", number);
		Helpers.addTag(serializer, "Code", code);
		Helpers.addTag(serializer, "City", city);
		Helpers.addTag(serializer, "State", state);
		Helpers.addTag(serializer, "Country", country);
		serializer.endTag("", "Contact");
	}
}
