/*
 * Holds one point of interest of the guide: it is built from an XML pull parser and written back
 * out as XML, either plain or, for rendering, with display text and rating star markup added. The
 * constructor reads child elements until the enclosing end tag and hands nested lists to the
 * OpenningHours, Transport, Point, UserPhoto and Contact parsers. It also turns the street view
 * JSON into a URI string and an HTML page, and takes a sequential index from a static counter.
 * getXmlDocument wraps serialize with the rendering flag set, and getHtml runs that XML through a
 * caller-supplied XSLT. compareTo orders instances by the sort type and current location that
 * TravellerAudioGuideActivity holds statically.
 */
package com.obroren.ObroRen.Warsaw;

import android.location.Location;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LocationDescriptor implements Comparable<LocationDescriptor> {	
	private String name;
	private String category;	
	private String shortInfo;
	private String description;
	private String trivia = "";
	private String imageFileName; 
	private String price; 
	
	/**
	 * Filled by String.format in parseStreetViewHtml with eight arguments in this order: page
	 * title, panorama latitude and longitude, heading, pitch, marker latitude and longitude, and
	 * marker title. Doubled percent signs become single ones after formatting, so the literal 100%
	 * width and height survive. The marker title sits inside single quotes in the script, which is
	 * why apostrophes in the name are escaped before formatting.
	 */
	private static final String streetViewHtmlTemplate = "<html>\r\n" 
			+ "  <head>\r\n" 
			+ "    <meta charset=\"utf-8\">\r\n" 
			+ "    <title>%s</title>\r\n" 
			+ "    <link href=\"/maps/documentation/javascript/examples/default.css\" rel=\"stylesheet\">\r\n" 
			+ "    <script src=\"https://maps.googleapis.com/maps/api/js?sensor=false\"></script>\r\n" 
			+ "    <script>\r\n" 
			+ "      var panorama;\r\n" 
			+ "\r\n" 
			+ "      function initialize() {\r\n" 
			+ "        var myLocation = new google.maps.LatLng(%s, %s);\r\n" 
			+ "        var panoramaOptions = {\r\n" 
			+ "          position: myLocation,\r\n" 
			+ "          pov: {\r\n" 
			+ "              heading: %s,\r\n" 
			+ "              pitch: %s\r\n" 
			+ "              },\r\n" 
			+ "          zoom : 2\r\n" 
			+ "        };\r\n"
			+ "\r\n" 
			+ "        panorama = new  google.maps.StreetViewPanorama(document.getElementById('pano'),panoramaOptions);\r\n" 
			+ "\r\n" 
			+ "        var stationMarker = new google.maps.MarkerImage('http://chart.apis.google.com/chart?chst=d_map_pin_letter&chld=%%E2%%80%%A2|FE7569', null, null, null, new google.maps.Size(56, 91));\r\n"
			+ "        var station = new google.maps.Marker({\r\n" 
			+ "        position: new google.maps.LatLng(%s, %s),\r\n" 
			+ "        map: panorama,\r\n" 
			+ "        icon: stationMarker,\r\n" 
			+ "        title: '%s',\r\n"
			+ "       });\r\n" 
			+ "      }\r\n" 
			+ "\r\n" 
			+ "    </script>\r\n" 
			+ "  </head>\r\n" 
			+ "  <body onload=\"initialize()\">\r\n" 
			+ "    <div id=\"pano\" style='width:100%%; height:100%%; display:block; position:absolute; top:0; left:0; padding:0; margin:0; -webkit-user-modify: read-write-plaintext-only; -webkit-tap-highlight-color:rgba(0,0,0,0)'></div>\r\n" 
			+ "  </body>\r\n" + "</html> ";

	/**
	 * Shared by all instances. Each constructor takes the current value as its index and then
	 * increments it, so after resetCounter the next parsed descriptor gets index 0 and later ones
	 * follow in parse order.
	 */
	protected static int cnt = 0;
	
	private Contact contact;
	private boolean isUserRated = false; 
	private String ID = "";
	private String neighborhoodId = "";

	
	/**
	 * Zero means no duration: serialize writes neither VisitDuration nor VisitDurationComment
	 * unless this is positive.
	 */
	private int visitDuration = 0; 
	private String visitDurationComment = "";
	
	private List<UserPhoto> userPhotos = new ArrayList<UserPhoto>();
	
	/**
	 * Stays null until a StreetViewUrl element is parsed and becomes "" when its JSON cannot be
	 * parsed; isStreetView treats both cases as no street view.
	 */
	private String streetViewUrl = null; 
	private String streetViewHtml = null; 
	
	public String getTrivia() {
		return trivia;
	}

	public void setTrivia(String trivia) {
		this.trivia = trivia;
	}

	public boolean isStreetView(){
		return streetViewUrl != null && streetViewUrl.length() > 0; 
	}
	
	public String getStreetViewUrl() {
		return streetViewUrl;
	}

	/**
	 * Expects a JSON object with numeric heading, pitch, posLat and posLng. The panorama camera is
	 * placed at posLat/posLng, while the marker is placed at hotPoint. hotPoint must already be
	 * set when this runs, so in the input the HotPoint element has to come before StreetViewUrl.
	 * Otherwise, like any missing key, the resulting exception is caught and "" is returned.
	 */
	private String parseStreetViewHtml(String data){
		if ( data == null || data.length() == 0)
			return ""; 
		
		try{ 
			JSONObject svJson = new JSONObject(data); 
			double heading = svJson.getDouble("heading"); 
			double pitch = svJson.getDouble("pitch"); 
			double posLat = svJson.getDouble("posLat");
			double posLng = svJson.getDouble("posLng"); 
			
			String nameText = Helpers.getDisplayText(name).replace("'", "\\'");
		
			// Locale.US keeps the decimal point, so 52.2297 is not written as 52,2297 in comma
			// locales, which would split the JavaScript arguments.
			return String.format(Locale.US, streetViewHtmlTemplate, nameText, posLat, posLng, heading, pitch, hotPoint.getLatitude(), hotPoint.getLongitude(), nameText);
		
		}catch(Exception ex){
			ex.printStackTrace(); 
			return ""; 
		}
	}
	
	/**
	 * Builds the street view URI from the same JSON as the HTML page. Any parse failure gives "",
	 * which isStreetView reads as no street view.
	 */
	private String parseStreetView(String data){
		try{ 
			JSONObject svJson = new JSONObject(data); 
			double heading = svJson.getDouble("heading"); 
			double pitch = svJson.getDouble("pitch"); 
			double posLat = svJson.getDouble("posLat");
			double posLng = svJson.getDouble("posLng"); 
			
			// With posLat 52.2, posLng 21.0, heading 90 and pitch 0 this yields
			// google.streetview:cbll=52.200000,21.000000&cbp=1,90.000000,,0.000000,1.0, because %f
			// prints six decimals.
			return String.format(Locale.US, "google.streetview:cbll=%f,%f&cbp=1,%f,,%f,%.1f", posLat, posLng, heading, pitch, 1.0);
			
		}catch(Exception ex){
			return ""; 
		}
	}
	
	/**
	 * -1 marks an unrated point. The constructor replaces any negative value with a random one in
	 * [0, 5).
	 */
	private double rating =  -1;
	/**
	 * Read by serialize to choose display text and to append the star markup; set only for the
	 * duration of getXmlDocument.
	 */
	private boolean rendering = false; 
	private boolean autoPlayback = false;
	private boolean visited = false; 
	private boolean hidden = false;
	private long timeVisited = 0; 
	private int index; 
	private Vector<Point> barrierPoints = new Vector<Point>();
	private Location hotPoint;
	private Vector<OpenningHours> openningHours = new Vector<OpenningHours>();

	private String copyright;
	
	
	/**
	 * The parser must stand on the start tag of the descriptor element, and the first next() moves
	 * into its children. The constructor returns with the parser on that element's END_TAG.
	 * Non-numeric VisitDuration or Rating text throws NumberFormatException, which is not caught
	 * here and so leaves the constructor.
	 */
	public LocationDescriptor(XmlPullParser xpp) throws XmlPullParserException, IOException {		
				
		int eventType = xpp.next();			
		String currentTag = null;
		// Each known child leaves the parser on its own END_TAG, and the next() at the bottom of
		// the loop steps past it, to whitespace or straight to the next tag.
		while (eventType != XmlPullParser.END_TAG){					
			switch (eventType) {
			case XmlPullParser.START_TAG : 
				currentTag = xpp.getName();
				if (currentTag.equalsIgnoreCase("Name")) {
					name = xpp.nextText().trim();
				} else if (currentTag.equalsIgnoreCase("ID")) {
					setID(xpp.nextText());
				} else if (currentTag.equalsIgnoreCase("Category")) {
					category = xpp.nextText();
				} else if (currentTag.equalsIgnoreCase("NeighborhoodId")) {
					neighborhoodId = xpp.nextText();
				} else if (currentTag.equalsIgnoreCase("ShortInfo")) {
					shortInfo = xpp.nextText();
					// Newlines become spaces and tabs are dropped before trimming, so multi-line
					// source text turns into one line before it is passed through
					// Helpers.decodeXmlString. Description and Trivia below get the same
					// treatment.
					shortInfo = shortInfo.replace('\n', ' ');
					shortInfo = shortInfo.replace("\t", "");
					shortInfo = shortInfo.trim();						
					if (shortInfo != null) {
						shortInfo = Helpers.decodeXmlString(shortInfo);
					}
				} else if (currentTag.equalsIgnoreCase("Description")) {
					description = xpp.nextText();
					description = description.replace('\n', ' ');
					description = description.replace("\t", "");
					description = description.trim();							
					if (description != null) {
						description = Helpers.decodeXmlString(description);
					}										
				}else if (currentTag.equalsIgnoreCase("Trivia")) {
					trivia = xpp.nextText();
					trivia = trivia.replace('\n', ' ');
					trivia = trivia.replace("\t", "");
					trivia = trivia.trim();							
					if (trivia != null) {
						trivia = Helpers.decodeXmlString(trivia);
					}										
				}else if (currentTag.equalsIgnoreCase("Image")) {
					imageFileName = xpp.nextText();
				} else if (currentTag.equalsIgnoreCase("Price")) {
					price = xpp.nextText();
					price = price.trim();
				} else if (currentTag.equalsIgnoreCase("VisitDuration")) {
					// parseInt accepts no surrounding whitespace, so " 15" would throw here,
					// unlike the trimmed text fields.
					visitDuration = Integer.parseInt(xpp.nextText());
				}else if (currentTag.equalsIgnoreCase("VisitDurationComment")) {
					visitDurationComment = xpp.nextText();
					visitDurationComment = visitDurationComment.trim();
				}				
				else if (currentTag.equalsIgnoreCase("Rating")) {
					rating = Double.parseDouble(xpp.nextText());
				} else if (currentTag.equalsIgnoreCase("StreetViewUrl")) {
					// The URI and the HTML page are both derived from this one raw JSON string.
					String data = xpp.nextText();
					streetViewUrl = parseStreetView(data); 
					streetViewHtml = parseStreetViewHtml(data); 
				} else if (currentTag.equalsIgnoreCase("AdmissionHours")) {
					// Collects OpenningHours children until this container's END_TAG. Each child's
					// constructor stops on its own END_TAG and the loop's next() steps past it, so
					// it does not end the loop.
					while (eventType != XmlPullParser.END_TAG) {
						if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("OpenningHours")) {
							OpenningHours oh = new OpenningHours(xpp);
							openningHours.add(oh);
						}
						eventType = xpp.next();
					} 
				} else if (currentTag.equalsIgnoreCase("Contact")) {
					// Contact reads its own children from the current tag onward.
					setContact(new Contact(xpp));
				} else if (currentTag.equalsIgnoreCase("TransportRecommendation")) {
					while (eventType != XmlPullParser.END_TAG) {												
						if (eventType == XmlPullParser.START_TAG	&& xpp.getName().equals("Transport")) {
							Transport trans = new Transport(xpp);
							transportOptions.add(trans);
						}
						eventType = xpp.next();
					} 
				} else if (currentTag.equalsIgnoreCase("BarrierPoints")) {
					while (eventType != XmlPullParser.END_TAG) {												
						if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Point")) {
							Point pt = new Point(xpp);
							barrierPoints.add(pt);
						}
						eventType = xpp.next();
					} 
				} else if (currentTag.equalsIgnoreCase("UserPhotos")) {
					while (eventType != XmlPullParser.END_TAG) {												
						if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("UserPhoto")) {
							UserPhoto up = new UserPhoto(xpp);
							userPhotos.add(up);
						}
						eventType = xpp.next();
					} 
				
				}else if (currentTag.equalsIgnoreCase("HotPoint")) {
					// The text is parsed by Point.newLocation; serialize later writes it back as
					// "latitude,longitude".
					hotPoint = Point.newLocation(xpp.nextText());					
				} else if (currentTag.equalsIgnoreCase("Copyright")){
					copyright = xpp.nextText();
					if ( copyright != null )
						copyright = Helpers.decodeXmlString(copyright);
				} else {					
					// Skips an unrecognised element by advancing until an event carries the same
					// tag name again, normally its END_TAG, which the next() at the bottom of the
					// loop then steps past. Text events have no name, so they never stop this
					// loop.
					String temp = currentTag;
					do {
						eventType = xpp.next();
						currentTag = xpp.getName();
					} while (!(temp.equals(currentTag)));				
				}			
				break;											
			}						
			eventType = xpp.next(); 
		}
		
		// if no rating - draw rating
		if ( rating < 0){
			// For example, nextDouble returning 0.6 gives a rating of 3.0.
			Random r = new Random(); 
			rating = r.nextDouble() * 5; 			
		}
		
		// Index equals parse order since the last resetCounter and is the fallback sort key in
		// compareTo.
		index = cnt++; 
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}	
	
	public String getCategory() {
		return category;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getShortInfo() {
		return shortInfo;
	}

	public void setShortInfo(String shortInfo) {
		this.shortInfo = shortInfo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Vector<Point> getBarrierPoints() {
		return barrierPoints;
	}

	public void setBarrierPoints(Vector<Point> barrierPoints) {
		this.barrierPoints = barrierPoints;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
	
	public Location getHotPoint() {
		return hotPoint;
	}
	public void setHotPoint(Location hotPoint) {
		this.hotPoint = hotPoint;
	}
	
	public Vector<OpenningHours> getOpenningHours() {
		return openningHours;
	}
	public void setOpenningHours(Vector<OpenningHours> openningHours) {
		this.openningHours = openningHours;
	}
		
	public Contact getContact() {
		return contact;
	}
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	private Vector<Transport> transportOptions = new Vector<Transport>();
		
	public String getXmlDocument(){
		XmlSerializer serializer = Xml.newSerializer();
		 StringWriter writer = new StringWriter();
		
		try {
			// While rendering is true, serialize writes display text and appends the star markup.
			// The flag is reset in finally, also when an exception occurs.
			rendering = true; 
			serializer.setOutput(writer);
			// Writes an XML declaration with UTF-8 encoding and standalone set to true.
			serializer.startDocument("UTF-8", true);
			serialize(serializer);
			serializer.endDocument();	
		} catch (Exception e) {
			e.printStackTrace();
			// On failure null is returned, not the partial output written so far.
			return null;
		} finally {
			rendering = false; 
		}
		
		return  writer.toString();
	}
	
	/**
	 * Transforms this descriptor's rendering XML with the given stylesheet and returns the result
	 * after a final pass through Helpers.decodeXmlString. If getXmlDocument returns null, the
	 * StringReader constructor throws, and that exception, like a stylesheet or transform error,
	 * is caught and turned into an empty string.
	 */
	public String getHtml(Source xsltSource){
	
		try {
			
			Source xmlSource = new StreamSource(new StringReader(getXmlDocument()));
			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xsltSource);
			StringWriter writer = new StringWriter();
			
			StreamResult result = new StreamResult(writer);
			trans.transform(xmlSource, result);
				
			return Helpers.decodeXmlString(writer.toString());						
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns -1 when the current location comes from the "location_decoder" provider, and
	 * otherwise the distance in metres to hotPoint; getPreview prints only positive distances, so
	 * the -1 hides the distance line.
	 */
	public double getDistance() {
		if (TravellerAudioGuideActivity.getCurrentLocation().getProvider().equals("location_decoder")){
			return -1; 
		}else
			return TravellerAudioGuideActivity.getCurrentLocation().distanceTo(hotPoint);
	}
	
	/**
	 * Writes exactly five StarImage tags for any rating from 0 to 4.99: floor(rating) full stars,
	 * one star chosen by the fraction, and 4 - floor(rating) empty ones. For example, 3.6 gives
	 * three on, one half (0.6 lies in [0.25, 0.75]) and one off. Capping at 4.99 makes a rating of
	 * 5 give four full stars plus an "on" star for the 0.99 fraction, instead of a sixth tag.
	 */
	public void serializeForRendering(XmlSerializer serializer){
		try{
			double cappedRating = Math.min(rating, 4.99); 
			serializer.startTag("", "RatingStars");
			
			for(int i = 0; i < Math.floor(cappedRating); i++){
				Helpers.addTag(serializer, "StarImage", "resources/rate_star_big_on.png");
			}
			
			double fraction = cappedRating - Math.floor(cappedRating); 
			if ( fraction < 0.25 ) {
				Helpers.addTag(serializer, "StarImage", "resources/rate_star_big_off.png");				
			} else if (fraction >= 0.25 && fraction <= 0.75 ) {
				Helpers.addTag(serializer, "StarImage", "resources/rate_star_big_half.png");				
			} else if (fraction > 0.75 ) {
				Helpers.addTag(serializer, "StarImage", "resources/rate_star_big_on.png");				
			}
			
			for(int i = 0; i < 5 - Math.floor(cappedRating) - 1 ; i++){
				Helpers.addTag(serializer, "StarImage", "resources/rate_star_big_off.png");
			}
			serializer.endTag("", "RatingStars");
			// The rating button is offered only for a visited point that the user has not rated
			// yet.
			if(this.isVisited() && !this.isUserRated()){
				Helpers.addTag(serializer, "RatingButton", "true");
			}
			
		}catch(IllegalArgumentException iex){ 
			iex.printStackTrace(); 
		}catch (IllegalStateException sex) {
			sex.printStackTrace(); 
		}catch (IOException e) {
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Writes an InterestPoint element with its children in a fixed order. Name, Category,
	 * NeighborhoodId, ID, ShortInfo, HotPoint, BarrierPoints, UserPhotos and Rating are always
	 * written, and the other children only when they have content. In rendering mode the text
	 * fields go through Helpers.getDisplayText before being escaped by Helpers.toXmlString.
	 */
	public void serialize(XmlSerializer serializer) {
		try {
											
			serializer.startTag("", "InterestPoint");		
			
			// Serialization requires hotPoint and visitDurationComment to be non-null. A failure
			// here becomes the RuntimeException below.
			Helpers.addTag(serializer, "Name", rendering ? Helpers.getDisplayText(name) : name);
			Helpers.addTag(serializer, "Category", category);
			Helpers.addTag(serializer, "NeighborhoodId", neighborhoodId);
			Helpers.addTag(serializer, "ID", ID);
			Helpers.addTag(serializer, "ShortInfo", Helpers.toXmlString(rendering ? Helpers.getDisplayText(shortInfo) : shortInfo));
			
			if ( description != null && description.length() > 0 )
				Helpers.addTag(serializer, "Description", Helpers.toXmlString(rendering ? Helpers.getDisplayText(description) : description));
			
			if ( trivia != null && trivia.length() > 0 )
				Helpers.addTag(serializer, "Trivia", Helpers.toXmlString(rendering ? Helpers.getDisplayText(trivia) : trivia));
			
			if ( imageFileName != null && imageFileName.length() > 0 )
				Helpers.addTag(serializer, "Image", imageFileName);
			
			Helpers.addTag(serializer, "HotPoint", hotPoint.getLatitude() + "," + hotPoint.getLongitude());
			
			// BarrierPoints and UserPhotos are written even when empty, whereas AdmissionHours and
			// TransportRecommendation are omitted when their lists are empty.
			serializer.startTag("", "BarrierPoints");					
			Iterator<Point> iterator = barrierPoints.iterator();
			while(iterator.hasNext()){
				Point pt = iterator.next();			
				pt.serialize(serializer);
			}
			serializer.endTag("", "BarrierPoints");										
											
			// A missing price, "-1" or "" means there is no price, and the tag is omitted.
			if (!Helpers.isNullOrEmpty(price) && !price.equals("-1"))
				Helpers.addTag(serializer, "Price", price);
			
			if(visitDuration > 0){
				// Known minute values map to fixed labels, for example 15 to "up to 15 min". Any
				// other positive value, such as 45, falls to the default "over 3 hours".
				switch(visitDuration){
				case 2: Helpers.addTag(serializer, "VisitDuration", "just a moment"); break; 
				case 5: Helpers.addTag(serializer, "VisitDuration", "short stay"); break;
				case 15: Helpers.addTag(serializer, "VisitDuration", "up to 15 min"); break;
				case 30: Helpers.addTag(serializer, "VisitDuration", "up to half an hour"); break;
				case 60: Helpers.addTag(serializer, "VisitDuration", "30 min to 1 hour"); break;
				case 90: Helpers.addTag(serializer, "VisitDuration", "1 hour to 1:30 hour"); break;
				case 120: Helpers.addTag(serializer, "VisitDuration", "up to 2 hours");	break;
				case 180: Helpers.addTag(serializer, "VisitDuration", "up to 3 hours"); break;
				case 210: Helpers.addTag(serializer, "VisitDuration", "over 3 hours"); break;
				default: Helpers.addTag(serializer, "VisitDuration", "over 3 hours"); break;
				}
				
				if(visitDurationComment.trim().length() > 0){
					Helpers.addTag(serializer, "VisitDurationComment", visitDurationComment);
				}				
			}			
											
			if(openningHours.size()>0){
				serializer.startTag("", "AdmissionHours");
				for (int i = 0; i < openningHours.size(); i++) {
					OpenningHours oh = openningHours.get(i);
					oh.serialize(serializer);		
				}											
				serializer.endTag("", "AdmissionHours");								
			}			
						
			if(contact != null)
			contact.serialize(serializer);
			
			if(transportOptions.size()>0){
				serializer.startTag("", "TransportRecommendation");										
				for (int i = 0; i < transportOptions.size(); i++) {
					Transport transport = transportOptions.get(i);
					transport.serialize(serializer);	
				}								
				serializer.endTag("", "TransportRecommendation");								
			}
			
			serializer.startTag("", "UserPhotos");					
			Iterator<UserPhoto> uit = userPhotos.iterator();
			while(uit.hasNext()){
				UserPhoto up = uit.next();			
				up.serialize(serializer);
			}
			serializer.endTag("", "UserPhotos");
			
			if ( copyright != null && copyright.length() > 0)
				Helpers.addTag(serializer, "Copyright", Helpers.toXmlString(copyright));
			
			// Written with Double's default formatting, so a random rating from the constructor
			// appears with many decimal digits.
			Helpers.addTag(serializer, "Rating", String.valueOf(rating));
			
			// The star markup follows Rating inside InterestPoint and is produced only for
			// rendering.
			if ( rendering )
				serializeForRendering(serializer);
			
			serializer.endTag("", "InterestPoint");	
		}
		catch (Exception e) {
			Helpers.getStackTrace(e);
			throw new RuntimeException("Serialization problem!");
		}
	}
	
	public boolean isAutoPlayback() {
		return autoPlayback;
	}
	public void setAutoPlayback(boolean autoPlayback) {
		this.autoPlayback = autoPlayback;
	}
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}

	// sort type 1: by distance, 2: by rating, 3: alphabetically, otherwise by index
	@Override
	public int compareTo(LocationDescriptor another) {
		// The distance difference in metres is scaled by 100 and truncated to int, so points less
		// than 0.01 m apart compare equal. For example, distances of 120.5 and 80.25 give 12050 -
		// 8025 = 4025, which sorts this point after the other. Sort type 1 without a current
		// location falls through to index order.
		if (TravellerAudioGuideActivity.getSortType() == 1 && TravellerAudioGuideActivity.getCurrentLocation() != null) {
			double distance1 = getDistanceFromCurrentLocation();
			double distance2 = another.getDistanceFromCurrentLocation();
			return (int)(-(distance2*100 - distance1*100));
		} else if (TravellerAudioGuideActivity.getSortType() == 2) {
			// Higher ratings sort first.
			return Double.compare(another.rating, rating);
		} else if ( TravellerAudioGuideActivity.getSortType() == 3 ) {
			 // Compares display names case-insensitively, not the raw stored names.
			 return Helpers.getDisplayText(getName()).compareToIgnoreCase(Helpers.getDisplayText(another.getName())); 
		}				
		else return index - another.index;
	}
	
	/**
	 * Requires a non-null current location and hotPoint; the result is in metres.
	 */
	public double getDistanceFromCurrentLocation() {
		return TravellerAudioGuideActivity.getCurrentLocation().distanceTo(getHotPoint());
	}
	
	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public String getCopyright() {
		return copyright;
	}
	
	/**
	 * Call this before parsing a new set of descriptors so that their indexes start again at 0.
	 */
	public static void resetCounter(){
		cnt = 0; 
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public boolean isUserRated() {
		return isUserRated;
	}

	public void setUserRated(boolean isUserRated) {
		this.isUserRated = isUserRated;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getNeighborhoodId() {
		return neighborhoodId;
	}

	public void setNeighborhoodId(String neighborhoodId) {
		this.neighborhoodId = neighborhoodId;
	}
	
	public List<UserPhoto> getUserPhotos() {
		return userPhotos;
	}

	public void setUserPhotos(List<UserPhoto> userPhotos) {
		this.userPhotos = userPhotos;
	}

	public long getTimeVisited() {
		return timeVisited;
	}

	public void setTimeVisited(long timeVisited) {
		this.timeVisited = timeVisited;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public int getVisitDuration() {
		return visitDuration;
	}

	public void setVisitDuration(int visitDuration) {
		this.visitDuration = visitDuration;
	}

	public String getVisitDurationComment() {
		return visitDurationComment;
	}

	public void setVisitDurationComment(String visitDurationComment) {
		this.visitDurationComment = visitDurationComment;
	}

	public String getStreetViewHtml() {
		return streetViewHtml;
	}

	public void setStreetViewHtml(String streetViewHTML) {
		this.streetViewHtml = streetViewHTML;
	}

	@Override
	public String toString(){
		return getName();
	}
	
	/**
	 * Builds a plain-text summary in sections separated by blank lines: distance, opening hours,
	 * entrance price and address. The units argument is passed only to Helpers.formatDistance. The
	 * final trim removes the trailing newlines that the last section leaves behind.
	 */
	public String getPreview(String units){
		StringBuilder sb = new StringBuilder();		
		
		double distance = getDistance(); 
		if ( distance > 0)
		sb.append("Distance: " + Helpers.formatDistance(distance, units) + "\n\n");

		if(openningHours.size()>0){
			sb.append("Opening hours\n");					
			for (OpenningHours oh : openningHours) {
				// Each opening hours entry becomes one line such as "days from X to Y", followed
				// by its notice on a separate line when there is one.
				sb.append(oh.getDaysString() + " from " + oh.getFrom() + " to " + oh.getTo());					
				if(!Helpers.isNullOrEmpty(oh.getNotice())) sb.append("\n" + oh.getNotice());
				sb.append("\n");				
			}
			sb.append("\n");
		}
	
		if(!Helpers.isNullOrEmpty(price)){
			sb.append("Entrance price\n");					
			sb.append("Ticket cost: " + price);
			sb.append("\n");
			sb.append("\n");
		}
	
		// Without a Contact element there is no address. The street line is printed only when a
		// city is present, but the postcode and city lines below are always printed.
		if (contact != null) {
			if(!Helpers.isNullOrEmpty(contact.getCity())){
				sb.append("Address\n");			
				if(!Helpers.isNullOrEmpty(contact.getStreet())){
					sb.append(contact.getStreet());
					if(!Helpers.isNullOrEmpty(contact.getNumber()))sb.append(" " + contact.getNumber());
					sb.append("\n");
				}	
			}
		
			if(!Helpers.isNullOrEmpty(contact.getCode()))sb.append(contact.getCode() + " ");
			sb.append(contact.getCity() + "\n");				
		
			if(!Helpers.isNullOrEmpty(contact.getState()))sb.append(contact.getState() + "\n");
			if(!Helpers.isNullOrEmpty(contact.getCountry()))sb.append(contact.getCountry() + "\n");		
		}
		return sb.toString().trim();
	}
	
	
}
