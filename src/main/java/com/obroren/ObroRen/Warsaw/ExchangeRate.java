/*
 * Holds one currency pair's rate, parsed from a DOM element and written back out through an
 * XmlSerializer. The constructor reads the pair id and child values, derives the two currency
 * codes and rescales very small rates. serialize() writes the stored fields, plus country codes
 * and flag image paths looked up through Helpers. The accessors in between read or overwrite
 * single fields and never recompute the derived ones.
 */
package com.obroren.ObroRen.Warsaw;

import java.io.IOException;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class ExchangeRate {

	/**
	 * The constructor reads the id attribute and the Name, Rate, Date, Time, Ask and Bid children;
	 * the ref-rate, currency, country and flag names are only written by serialize().
	 */
	private static final String   XML_ATTRIBUTE_ID                     = "id";
	private static final String   XML_NODE_NAME                        = "Name";
	private static final String   XML_NODE_RATE                        = "Rate";
	private static final String   XML_NODE_REF_RATE                    = "RefRate";
	private static final String   XML_NODE_DATE                        = "Date";
	private static final String   XML_NODE_TIME                        = "Time";
	private static final String   XML_NODE_ASK                         = "Ask";
	private static final String   XML_NODE_BID                         = "Bid";
	private static final String   XML_NODE_CURRENCY_FROM               = "FromCC";
	private static final String   XML_NODE_CURRENCY_TO                 = "ToCC";
	private static final String   XML_NODE_COUNTRY_FROM                = "FromCountry";
	private static final String   XML_NODE_COUNTRY_TO                  = "ToCountry";	
	private static final String   XML_NODE_FLAG_FROM                   = "FromFlag";
	private static final String   XML_NODE_FLAG_TO                     = "ToFlag";
	
	public static final String   XML_TAG                               = "rate";
	
	private String                toCurrencyCode                       = null;
	private String                fromCurrencyCode                     = null;
	private String                id                                   = null;
	private String                name                                 = null;
	private double                rate                                 = 1;
	/**
	 * The number of source-currency units the rate refers to: it stays 1 unless the constructor
	 * scales a rate below 0.1, and then it becomes 100. It is never read from the XML.
	 */
	private int                   refRate                              = 1;
	private String                date                                 = null;
	private String                time                                 = null;
	private double                ask                                  = 1;
	private double                bid                                  = 1;
	
	public ExchangeRate(Element xml)
	{
		id = xml.getAttribute(XML_ATTRIBUTE_ID);
		
		// The id must be exactly six characters, three per currency code, so EURPLN gives from EUR
		// and to PLN; any other length aborts construction.
		if( id.length() != 6 )
			throw new IllegalArgumentException("ID length is invalid!");
		
		fromCurrencyCode = id.substring(0, 3);
		toCurrencyCode = id.substring(3);
		
		this.name = Helpers.getNodeValue(xml, XML_NODE_NAME);		
		this.rate = Helpers.getNodeValueDouble(xml, XML_NODE_RATE);
		this.date = Helpers.getNodeValue(xml, XML_NODE_DATE);
		this.time = Helpers.getNodeValue( xml, XML_NODE_TIME);
		this.ask  = Helpers.getNodeValueDouble(xml, XML_NODE_ASK);
		this.bid  = Helpers.getNodeValueDouble(xml, XML_NODE_BID);
		
		// very small rates are expressed per 100 units, ask and bid with them
		if(this.rate < 0.1d) {
			refRate *= 100;
			rate  *= 100;			
			ask  *= 100;
			bid  *= 100;
		}
				
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getRate() {
		return rate;
	}

	/**
	 * Stores the value as given without touching refRate, so a caller storing a per-100 value must
	 * set refRate as well.
	 */
	public void setRate(double rate) {
		this.rate = rate;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public double getAsk() {
		return ask;
	}

	public void setAsk(double ask) {
		this.ask = ask;
	}

	public double getBid() {
		return bid;
	}

	public void setBid(double bid) {
		this.bid = bid;
	}

	public String getID() {
		return id;
	}

	/**
	 * Changes only the id; the currency codes split from it in the constructor keep their old
	 * values.
	 */
	public void setID(String id) {
		this.id = id;
	}
	
	/**
	 * Truncates, without rounding, the decimal string of number to at most precision digits after
	 * the dot: 3.14159 with precision 4 gives 3.1415, while 2.5, or a string with no dot, comes
	 * back unchanged.
	 */
	private String getNumberStr(double number, int precision)
	{
		String str = String.valueOf(number);
		int dotPos = str.indexOf(".");
		if( dotPos != -1 && str.length() > dotPos + precision + 1 )
			str = str.substring(0, Math.min(dotPos + precision + 1, str.length()));
		
		return str;
	}
	
	public void serialize(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException
	{
		// Writes an element named ExchangeRate, not XML_TAG, with its children in a fixed order,
		// each one emitted through Helpers.addTag.
		serializer.startTag("", "ExchangeRate");
		
			Helpers.addTag(serializer, XML_NODE_NAME, name);
			// Rate, ask and bid are written already scaled by the constructor, so a reader needs
			// RefRate to get the per-unit value.
			Helpers.addTag(serializer, XML_NODE_RATE, getNumberStr(rate, 4));
			Helpers.addTag(serializer, XML_NODE_REF_RATE, String.valueOf(refRate));
			Helpers.addTag(serializer, XML_NODE_DATE, date);
			Helpers.addTag(serializer, XML_NODE_TIME, time);
			Helpers.addTag(serializer, XML_NODE_ASK, getNumberStr(ask, 4));
			Helpers.addTag(serializer, XML_NODE_BID, getNumberStr(bid, 4));
			
			Helpers.addTag(serializer, XML_NODE_CURRENCY_FROM, fromCurrencyCode);
			Helpers.addTag(serializer, XML_NODE_COUNTRY_FROM, Helpers.getCountryCode(fromCurrencyCode));
			// The flag path is the cache directory plus the lower-cased country code and .png;
			// Locale.US keeps the lower-casing independent of the device language.
			Helpers.addTag(serializer, XML_NODE_FLAG_FROM, Helpers.FLAG_CACHE_DIR_PATH + Helpers.getCountryCode(fromCurrencyCode).toLowerCase(Locale.US) + ".png");
			
			Helpers.addTag(serializer, XML_NODE_CURRENCY_TO, toCurrencyCode);
			Helpers.addTag(serializer, XML_NODE_COUNTRY_TO, Helpers.getCountryCode(toCurrencyCode));
			Helpers.addTag(serializer, XML_NODE_FLAG_TO, Helpers.FLAG_CACHE_DIR_PATH + Helpers.getCountryCode(toCurrencyCode).toLowerCase(Locale.US) + ".png");
		
		serializer.endTag("", "ExchangeRate");		
	}

	public int getRefRate() {
		return refRate;
	}

	/**
	 * Overwrites only the scale factor; rate, ask and bid keep their current values.
	 */
	public void setRefRate(int refRate) {
		this.refRate = refRate;
	}

	public String getToCurrencyCode() {
		return toCurrencyCode;
	}

	public void setToCurrencyCode(String toCurrencyCode) {
		this.toCurrencyCode = toCurrencyCode;
	}

	public String getFromCurrencyCode() {
		return fromCurrencyCode;
	}

	public void setFromCurrencyCode(String fromCurrencyCode) {
		this.fromCurrencyCode = fromCurrencyCode;
	}		
	
}
