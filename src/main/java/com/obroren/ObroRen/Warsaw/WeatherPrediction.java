/*
 * Holds one day of a weather forecast read from an XML feed and writes it back out in a shorter
 * form. The constructor copies each child of a <weather> element from an XmlPullParser into the
 * fields, then builds a local icon file name from the icon URL. serialize later writes a
 * <WeatherPrediction> element. Its temperature and wind speed units come from two static flags
 * shared by every instance, so changing them with setCorF or setKMHorMILES affects every
 * prediction serialized afterwards, including ones already built. The remaining methods are plain
 * accessors.
 */
package com.obroren.ObroRen.Warsaw;

import android.os.Environment;
import android.text.format.DateUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WeatherPrediction
{
	/**
	 * Both unit flags are static, so one choice applies to every prediction, and serialize reads
	 * them each time it runs rather than at construction.
	 */
	private static boolean CorF = true; // true -> C, false -> F
	private static boolean KMHorMILES = true; // true -> kmh, false -> miles
	public static final String WEATHER_TAG = "weather";

	private String date;
	private String weatherDesc;
	private float precipMM;
	
	/**
	 * Both unit variants are stored as parsed, so switching the static flags needs no reparse.
	 */
	private float tempMaxC;
	private float tempMaxF;
	private float tempMinC;
	private float tempMinF;
	
	private float windspeedMiles;
	private float windspeedKmph;
	private String winddirection;
	
	private String winddir16Point;
	private float winddirDegree;
	private int weatherCode;
	private String weatherIconUrl;
	/**
	 * Absolute path of the cached icon, built in the constructor from
	 * MainActivity.CONTENT_DIR_PATH; stays null when there is no usable icon URL.
	 */
	private String weatherIconFileName;
	/**
	 * Last path segment of weatherIconUrl; serialize writes it under the relative prefix
	 * weatherCache/.
	 */
	private String fileName;
	
	public static final String WEATHER_CACHE_WEB_PATH = "weatherCache";
	/**
	 * Evaluated once at class initialization from the external storage root, so it reflects the
	 * storage path at that moment.
	 */
	public static final String WEATHER_CACHE_DIR_PATH = Environment.getExternalStorageDirectory() + "/TAGdata/images/" + WEATHER_CACHE_WEB_PATH;
	// Expire cache every 4 hours
	public static final long WEATHER_CACHE_VALIDITY_PERIOD = 4 * DateUtils.HOUR_IN_MILLIS;
	/**
	 * Format template: %s is replaced with the location query, and the request asks for three days
	 * of forecast in XML.
	 */
	public static final String WEATHER_REQUEST_URL_PROTOTYPE = "http://api.worldweatheronline.com/free/v1/weather.ashx?key=YOUR_API_KEY&q=%s&num_of_days=3&format=xml";


	/*
	<weather>
	<date>2013-09-11</date>
	<precipMM>0.0</precipMM>
	<tempMaxC>17</tempMaxC>
	<tempMaxF>63</tempMaxF>
	<tempMinC>5</tempMinC>
	<tempMinF>41</tempMinF>
	<weatherCode>113</weatherCode>
	<weatherIconUrl>http://www.worldweatheronline.com/images/wsymbols01_png_64/wsymbol_0001_sunny.png</weatherIconUrl>
	<weatherDesc>Sunny</weatherDesc>
	<winddirDegree>328</winddirDegree>
	<winddir16Point>NW</winddir16Point>
	<winddirection>NW</winddirection>
	<windspeedKmph>11</windspeedKmph>
	<windspeedMiles>7</windspeedMiles>
	</weather>
	*/
	public WeatherPrediction(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Move to the next tag
		int tag = parser.nextTag();
		// Keeps the last child tag name seen; the check after the switch uses it to tell a child's
		// end tag from the closing weather tag.
		String name = null;
		
		// The parser must start on the <weather> start tag: nextTag above moves to the first
		// child, and the loop runs until the parser rests on </weather>. Each known child is read
		// with nextText, which leaves the parser on that child's end tag.
		while(tag != XmlPullParser.END_TAG)
		{
			switch(tag)
			{
				case XmlPullParser.START_TAG: // Start tag <...>
				{
					name = parser.getName(); // Get tag name
	
					// Tag names are matched ignoring case, so <Date> and <date> both fill the
					// date.
					if(name.equalsIgnoreCase("date"))
					{
						this.setDate(parser.nextText());
					}
					else if(name.equalsIgnoreCase("precipMM"))
					{
						// Numeric children are parsed directly, e.g. "0.0" gives 0.0f; text that
						// is not a number throws NumberFormatException out of the constructor.
						this.setPrecipMM(Float.parseFloat(parser.nextText()));
					}
					else if(name.equalsIgnoreCase("weatherDesc"))
					{
						this.setWeatherDesc(parser.nextText());
					}
					
					else if(name.equalsIgnoreCase("tempMaxC"))
					{
						this.setTempMaxC(Float.parseFloat(parser.nextText()));
					}
					else if(name.equalsIgnoreCase("tempMaxF"))
					{
						this.setTempMaxF(Float.parseFloat(parser.nextText()));
					}
					else if(name.equalsIgnoreCase("tempMinC"))
					{
						this.setTempMinC(Float.parseFloat(parser.nextText()));
					}
					else if(name.equalsIgnoreCase("tempMinF"))
					{
						this.setTempMinF(Float.parseFloat(parser.nextText()));
					}
					
					else if(name.equalsIgnoreCase("windspeedMiles"))
					{
						this.setWindspeedMiles(Float.parseFloat(parser.nextText()));
					}
					else if(name.equalsIgnoreCase("windspeedKmph"))
					{
						this.setWindspeedKmph(Float.parseFloat(parser.nextText()));
					}
					else if(name.equalsIgnoreCase("winddirection"))
					{
						this.setWinddirection(parser.nextText());
					}
					else if(name.equalsIgnoreCase("winddir16Point"))
					{
						this.setWinddir16Point(parser.nextText());
					}
					else if(name.equalsIgnoreCase("winddirDegree"))
					{
						this.setWinddirDegree(Float.parseFloat(parser.nextText()));
					}
					else if(name.equalsIgnoreCase("weatherCode"))
					{
						// weatherCode uses Integer.parseInt, so "113" parses but a decimal form
						// such as "113.0" throws.
						this.setWeatherCode(Integer.parseInt(parser.nextText()));
					}
					else if(name.equalsIgnoreCase("weatherIconUrl"))
					{
						this.setWeatherIconUrl(parser.nextText());
						
					}
	
					else
					{
						// Skip an unknown element up to its end tag
						String tagName = name;
			
						// Advances token by token until an event whose name equals the unknown
						// tag. Text events have a null name and never match, so for <x>text</x> it
						// stops on </x>, and for an empty <x/> it stops on the end tag that
						// follows at once.
						do
						{
							parser.next();
							name = parser.getName();
						}
						while(!tagName.equals(name));
					}
				}
				break;
					
				default:
					break;
			}
			
			// Step over text and the end tags of child elements until </weather> is reached
			if(parser.getEventType() == XmlPullParser.TEXT)
			{
				parser.nextTag();
			}
			
			tag = parser.getEventType();
			// Worked path: after reading <tempMaxC>17</tempMaxC> the parser sits on </tempMaxC>
			// and name is tempMaxC, so nextTag moves to the next child's start tag or to
			// </weather>; landing on </weather> ends the loop.
			if(tag == XmlPullParser.END_TAG && !name.equalsIgnoreCase(WEATHER_TAG))
			{
				tag = parser.nextTag();
			}
		}
		
		if(weatherIconUrl != null)
		{
			int lastIndexOfSlashInWeatherIconUrl = weatherIconUrl.lastIndexOf('/');
			// Requires a slash that is not the last character, so a URL ending in a slash leaves
			// both file name fields null.
			if(lastIndexOfSlashInWeatherIconUrl != -1 && lastIndexOfSlashInWeatherIconUrl < weatherIconUrl.length() - 1)
			{
				String imageDirPath = MainActivity.CONTENT_DIR_PATH;
	    		// For a URL ending in /wsymbol_0001_sunny.png, fileName is wsymbol_0001_sunny.png
	    		// and the full path is CONTENT_DIR_PATH followed by
	    		// /images/weatherCache/wsymbol_0001_sunny.png.
	    		fileName = weatherIconUrl.substring(lastIndexOfSlashInWeatherIconUrl + 1);
	    		weatherIconFileName = imageDirPath + "/images/weatherCache/" + fileName;
			}
		}
	}

	/**
	 * Writes a flat element through Helpers.addTag; temperatures and wind speed each become a
	 * single tag whose unit follows the static flags at call time.
	 */
	public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
	{
		serializer.startTag("", "WeatherPrediction");
		
		Helpers.addTag(serializer, "date", date);
		// Example: with CorF true and tempMaxC 17, the tag holds String.valueOf(17f), which is
		// 17.0.
		Helpers.addTag(serializer, "tempMax", String.valueOf(CorF ? tempMaxC : tempMaxF));
		Helpers.addTag(serializer, "tempMin", String.valueOf(CorF ? tempMinC : tempMinF));
		Helpers.addTag(serializer, "windspeed", String.valueOf(KMHorMILES ? windspeedKmph : windspeedMiles));
		Helpers.addTag(serializer, "winddirection", winddirection);
		Helpers.addTag(serializer, "winddir16Point", winddir16Point);
		Helpers.addTag(serializer, "winddirDegree", String.valueOf(winddirDegree));
		Helpers.addTag(serializer, "weatherCode", String.valueOf(weatherCode));
		
		Helpers.addTag(serializer, "weatherIconUrl", weatherIconUrl);
		// A path relative to the image directory, unlike the absolute weatherIconFileName field.
		Helpers.addTag(serializer, "weatherIconFileName", "weatherCache/" + fileName);
		
		serializer.endTag("", "WeatherPrediction");
	}

	public float getTempMaxC()
	{
		return tempMaxC;
	}

	public void setTempMaxC(float tempMaxC)
	{
		this.tempMaxC = tempMaxC;
	}

	public float getTempMaxF()
	{
		return tempMaxF;
	}

	public void setTempMaxF(float tempMaxF)
	{
		this.tempMaxF = tempMaxF;
	}

	public float getTempMinC()
	{
		return tempMinC;
	}

	public void setTempMinC(float tempMinC)
	{
		this.tempMinC = tempMinC;
	}

	public float getTempMinF()
	{
		return tempMinF;
	}

	public void setTempMinF(float tempMinF)
	{
		this.tempMinF = tempMinF;
	}

	public float getWindspeedMiles()
	{
		return windspeedMiles;
	}

	public void setWindspeedMiles(float windspeedMiles)
	{
		this.windspeedMiles = windspeedMiles;
	}

	public float getWindspeedKmph()
	{
		return windspeedKmph;
	}

	public void setWindspeedKmph(float windspeedKmph)
	{
		this.windspeedKmph = windspeedKmph;
	}

	public String getWinddirection()
	{
		return winddirection;
	}

	public void setWinddirection(String winddirection)
	{
		this.winddirection = winddirection;
	}

	public String getWinddir16Point()
	{
		return winddir16Point;
	}

	public void setWinddir16Point(String winddir16Point)
	{
		this.winddir16Point = winddir16Point;
	}

	public float getWinddirDegree()
	{
		return winddirDegree;
	}

	public void setWinddirDegree(float winddirDegree)
	{
		this.winddirDegree = winddirDegree;
	}

	public int getWeatherCode()
	{
		return weatherCode;
	}

	public void setWeatherCode(int weatherCode)
	{
		this.weatherCode = weatherCode;
	}

	public String getWeatherIconUrl()
	{
		return weatherIconUrl;
	}

	public void setWeatherIconUrl(String weatherIconUrl)
	{
		this.weatherIconUrl = weatherIconUrl;
	}

	public String getWeatherIconFileName()
	{
		return weatherIconFileName;
	}

	public void setWeatherIconFileName(String weatherIconFileName)
	{
		this.weatherIconFileName = weatherIconFileName;
	}

	public static boolean isCorF()
	{
		return CorF;
	}

	/**
	 * Changes the unit for every instance, including ones already constructed.
	 */
	public static void setCorF(boolean corF)
	{
		CorF = corF;
	}

	public static boolean isKMHorMILES()
	{
		return KMHorMILES;
	}

	public static void setKMHorMILES(boolean kMHorMILES)
	{
		KMHorMILES = kMHorMILES;
	}	
	
	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}
	
	public String getWeatherDesc()
	{
		return weatherDesc;
	}

	public void setWeatherDesc(String weatherDesc)
	{
		this.weatherDesc = weatherDesc;
	}

	public float getPrecipMM()
	{
		return precipMM;
	}

	public void setPrecipMM(float precipMM)
	{
		this.precipMM = precipMM;
	}	
}
