/*
 * Holds one opening-hours entry (from and to times, a notice and a day bitmask), read from an XML
 * element by the constructor and written back by serialize. The bitmask keeps Monday to Sunday in
 * bits 0x01 to 0x40 and holidays in 0x80. decodeDays turns the bitmask into a short label and uses
 * day2NextDay to fold runs of consecutive days into a range. init fills that map first thing in
 * the constructor, so every instance can build its label.
 */
package com.obroren.ObroRen.Warsaw;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class OpenningHours {

	private String notice;
	private String from;
	private String to;
	/**
	 * Bits 0x01 (Mo) to 0x40 (Su), plus 0x80 for holidays. As a signed byte, any value with the
	 * holiday bit is negative: 0x80 is -128.
	 */
	private byte days;

	private static final String MONDAY = "Mo";
	private static final String TUESDAY = "Tu";
	private static final String WEDNESDAY = "We";
	private static final String THURSDAY = "Th";
	private static final String FRIDAY = "Fr";
	private static final String SATURDAY = "Sa";
	private static final String SUNDAY = "Su";
	private static final String HOLIDAYS = "Holidays";
	/**
	 * Maps each two-letter day to the day after it, with Su wrapping to Mo. decodeDays uses it to
	 * find consecutive runs.
	 */
	private HashMap<String, String> day2NextDay = new HashMap<String, String>();

	public OpenningHours(XmlPullParser xpp) throws XmlPullParserException,
			IOException {
		init();
		int eventType = xpp.next();
		// Reads child elements until the first END_TAG met at the loop head, which closes this
		// element.
		while (eventType != XmlPullParser.END_TAG) {
			String name = null;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = xpp.getName();
				if (name.equalsIgnoreCase("days")) {
					String daysStr = xpp.nextText();
					// Non-numeric text throws NumberFormatException. Only the low 8 bits are kept:
					// 300 becomes 44, and "-128" (what serialize writes for 0x80) becomes 128,
					// which is the same byte.
					days = (byte) (Integer.parseInt(daysStr) & 0xFF);
					xpp.next();
				} else if (name.equalsIgnoreCase("from")) {
					from = xpp.nextText();
					xpp.next();
				} else if (name.equalsIgnoreCase("to")) {
					to = xpp.nextText();
					xpp.next();
				} else if (name.equalsIgnoreCase("notice")) {
					notice = xpp.nextText();
					xpp.next();
				} else {
					// Unknown child: advance to the next event with the same name, normally its
					// END_TAG, dropping its content.
					String tmp = name;
					do {
						eventType = xpp.next();
						name = xpp.getName();
					} while (!tmp.equals(name));
				}
			}
			eventType = xpp.next();
		}
	}

	protected void init() {
		day2NextDay.put("Mo", "Tu");
		day2NextDay.put("Tu", "We");
		day2NextDay.put("We", "Th");
		day2NextDay.put("Th", "Fr");
		day2NextDay.put("Fr", "Sa");
		day2NextDay.put("Sa", "Su");
		day2NextDay.put("Su", "Mo");
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getNotice() {
		return notice;
	}

	private String decodeDays(byte days) {
		String res = "";
		// Masking undoes sign extension, so the holiday bit reads as 0x80 rather than as a
		// negative int.
		int dayMask = days & 0x00FF;
		// All seven weekday bits give "All week" whatever the holiday bit is, so 0x7F and 0xFF
		// print the same.
		if ((dayMask & 0x7F) == 0x7F)
			res = "All week";
		else {
			if ((dayMask & 0x01) > 0)
				res += MONDAY;
			if ((dayMask & 0x02) > 0)
				res += TUESDAY;
			if ((dayMask & 0x04) > 0)
				res += WEDNESDAY;
			if ((dayMask & 0x08) > 0)
				res += THURSDAY;
			if ((dayMask & 0x10) > 0)
				res += FRIDAY;
			if ((dayMask & 0x20) > 0)
				res += SATURDAY;
			if ((dayMask & 0x40) > 0)
				res += SUNDAY;
			// With holidays the days are only concatenated, never folded: 0x81 gives "Mo &
			// Holidays".
			if ((dayMask & 0x80) > 0) {
				if (res.length() > 0)
					res += " & ";
				res += HOLIDAYS;
			} else if (res.length() >= 3) {
				String remaining = res.substring(2);
				String first = res.substring(0, 2);
				String last = first;
				while (remaining.startsWith(day2NextDay.get(last))) {
					last = remaining.substring(0, 2);
					if (remaining.length() > 2)
						remaining = remaining.substring(2);
					else
						remaining = "";
				}
				// A run of exactly two days is left as written: 0x03 stays "MoTu", because Tu is
				// Mo's successor.
				if (!first.equals(last) && !day2NextDay.get(first).equals(last))
					res = first + "-" + last
							+ (remaining.length() > 0 ? remaining : "");
			}
		}
		return res;
	}

	public void serialize(XmlSerializer xmlSerializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		xmlSerializer.startTag("", "OpenningHours");
		Helpers.addTag(xmlSerializer, "from", from);
		Helpers.addTag(xmlSerializer, "to", to);
		// Both the readable label and the raw byte are written, but the constructor reads back
		// only days.
		Helpers.addTag(xmlSerializer, "daysString", decodeDays(days));
		Helpers.addTag(xmlSerializer, "days", Byte.toString(days));
		Helpers.addTag(xmlSerializer, "notice", notice);
		xmlSerializer.endTag("", "OpenningHours");
	}

	public String getDaysString() {
		return decodeDays(days);
	}

}
