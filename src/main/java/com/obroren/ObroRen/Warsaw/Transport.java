package com.obroren.ObroRen.Warsaw;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One way of getting to a landmark: kind of transport, its line and the stop to get off at.
 */
public class Transport {
	private String type;
	private String line;
	private String stop;

	/**
	 * Reads child tags until the END_TAG that closes this element; the parser must sit on the
	 * Transport start tag.
	 */
	public Transport(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_TAG) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equalsIgnoreCase("Type")) {
					type = parser.nextText();
					parser.next();
				} else if (name.equalsIgnoreCase("Line")) {
					line = parser.nextText();
					parser.next();
				} else if (name.equalsIgnoreCase("Stop")) {
					stop = parser.nextText();
					parser.next();
				} else {
					// skip the whole content
					String currentName = name;
					// An unknown element is skipped up to the next event with the same name. That
					// event is its end tag when it has no child of the same name.
					do {
						parser.next();
						name = parser.getName();
					} while (!currentName.equals(name));
				}
			}
			eventType = parser.next();
		}
	}

	public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		// The tags are written with an empty namespace and in a fixed order. The constructor reads
		// them by name in any order.
		serializer.startTag("", "Transport");
		Helpers.addTag(serializer, "Type", type);
		Helpers.addTag(serializer, "Line", line);
		Helpers.addTag(serializer, "Stop", stop);
		serializer.endTag("", "Transport");
	}
}
