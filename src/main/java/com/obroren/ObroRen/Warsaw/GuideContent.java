/*
 * Holds one travel guide parsed from XML: its text fields, city, language, points of interest,
 * neighborhoods, bars, restaurants, hotels, events and trip plans. The constructor reads the guide
 * document, links trip plans to POIs by ID, and then loads per-user state (ratings, hidden flags,
 * photos, visited state) from XML files in a directory named after the guide ID. The matching save
 * methods write those files back through a temporary file and a rename. getXmlDocument serializes
 * the guide again, and an optional listener can append its own content. The ID must be set before
 * any load or save, because every state-file path is built from it.
 */
package com.obroren.ObroRen.Warsaw;

import android.location.Location;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GuideContent {
			
	private String title;
	private String description;
	private String introduction;
	private String author;
	private City city;
	private String language;
	/**
	 * Keyed by each POI's hot point, as the constructor stores it. A later POI whose key equals an
	 * earlier one's replaces it here, while both stay in idxToPOI and idToPOI.
	 */
	private HashMap <Location, LocationDescriptor > pointsOfInterest = new HashMap <Location, LocationDescriptor> ();
	/**
	 * Maps the 0-based parse order of each POI to its descriptor; the constructor fills it and
	 * getPOIsCount counts it.
	 */
	private HashMap <Integer, LocationDescriptor > idxToPOI = new  HashMap <Integer, LocationDescriptor > ();
	/**
	 * Lookup by POI ID, used by getPOIbyID and handed to every trip plan in setupTrips.
	 */
	private HashMap <String, LocationDescriptor > idToPOI = new  HashMap <String, LocationDescriptor > ();
	/**
	 * True only while getXmlDocument runs, where serialize reads it to pick display text or raw
	 * text.
	 */
	private boolean rendering = false;
	
	/**
	 * Set true when ratings.xml holds an entry with POIHash 0; saveRatings writes it back with the
	 * guide's rating.
	 */
	private boolean isUserRated = false;
	
	private boolean neighborhoodsActive = false;
	private Vector<Neighborhood> neighborhoods = new Vector<Neighborhood> ();
	
	private HashMap<String, Bar> bars = new HashMap<String, Bar>();
	private HashMap<String, Hotel> hotels = new HashMap<String, Hotel> ();
	private HashMap<String, Restaurant> restaurants = new HashMap<String, Restaurant> ();
	/**
	 * A LinkedHashMap, so getEvents returns events in the order the document lists them.
	 */
	private HashMap<String, CityEvent> events = new LinkedHashMap<String, CityEvent> ();
	/**
	 * Default guide rating, replaced by the POIHash 0 entry of ratings.xml when that file exists.
	 */
	private double rating = 5;	
	private Vector<TripPlan> trips = new Vector<TripPlan>();
	
	/**
	 * Looks in bars, then restaurants, then hotels, so an ID found in more than one map resolves
	 * to the first. Events are not searched, and an unknown ID gives null.
	 */
	public Place getPlaceByID(String placeId){
		return bars.containsKey(placeId) 
			    ? bars.get(placeId) 
			    : restaurants.containsKey(placeId) 
			    ? restaurants.get(placeId) : hotels.containsKey(placeId) ? hotels.get(placeId) : null;
	}
	
	
	/**
	 * When rendering is true, the title, description and introduction are written as display text
	 * instead of raw text. The flag is reset in finally, so an exception does not leave it set for
	 * the next call.
	 */
	public String getXmlDocument(boolean rendering) {
		XmlSerializer serializer =  Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			this.rendering = rendering;
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serialize(serializer);
			serializer.endDocument();		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.rendering = false;
		}		
		// Any exception is only printed, so the returned string then holds just the part
		// serialized before the failure.
		return writer.toString();		
	}
	
	
	
	public void setSerializationListener(GuideContentSerializationListener listener){
		this.listener = listener;
	}

	
	/**
	 * When set, serialize calls it last, inside the root element after TripPlans, so it can add
	 * its own elements.
	 */
	private GuideContentSerializationListener listener = null;
	
	/**
	 * 
	 * @return list of bounding boxes (<north-bound, south-bound, east-bound, west-bound>) 
	 * in decimal degrees for all points of interest located in city
	 */
	public List<double[]> getBoundingBoxNSEW () {
		List<double[]> result = new ArrayList<double[]> ();
		// Both bounds start at the city location, so the city must be set; the single-box case
		// always includes the city point.
		double maxN = city.getLocation().getLatitude();
		double maxS = maxN;
		double maxE = city.getLocation().getLongitude();
		double maxW = maxE;		
		// The keys are the POIs' hot points, so this widens the box over every stored POI.
		for (Iterator<Location> iter = pointsOfInterest.keySet().iterator(); iter.hasNext();) {
			Location loc = iter.next();
			maxN = Math.max(maxN, loc.getLatitude());
			maxS = Math.min(maxS, loc.getLatitude());
			maxE = Math.max(maxE, loc.getLongitude());
			maxW = Math.min(maxW, loc.getLongitude());			
		}
		// With neighborhoods off, or when the whole area spans under 0.5 degrees in both latitude
		// and longitude, one padded box is returned. Example: latitudes 52.1 to 52.3 and
		// longitudes 20.9 to 21.1 span 0.2 each, giving {52.3001, 52.0999, 21.1001, 20.8999}.
		if ( !isNeighborhoodsActive() || (Math.abs(maxN - maxS) < 0.5 && Math.abs(maxW - maxE) < 0.5) ) {
			result.add(new double[] {maxN + 1e-4, maxS - 1e-4 , maxE + 1e-4, maxW - 1e-4});
			return result;
		}
		// Otherwise each neighborhood gets its own box over only the POIs whose neighborhood ID
		// matches.
		for (Neighborhood neigh : neighborhoods) {
			boolean fSet = false;
			for (LocationDescriptor locDesc : pointsOfInterest.values()) {
				if (neigh.getNeighborhoodId().equals(locDesc.getNeighborhoodId())) {
					Location loc = locDesc.getHotPoint();
					if (!fSet) {
						// The first matching POI resets all four bounds, so the city point and
						// earlier neighborhoods do not leak into this box.
						maxN = maxS = loc.getLatitude();
						maxE = maxW = loc.getLongitude();
						fSet = true;
					}					
					maxN = Math.max(maxN, loc.getLatitude());
					maxS = Math.min(maxS, loc.getLatitude());
					maxE = Math.max(maxE, loc.getLongitude());
					maxW = Math.min(maxW, loc.getLongitude());	
				}
			}
			// A neighborhood with no POIs adds no box, so the list may have fewer entries than
			// neighborhoods, or none.
			if (fSet) {
				result.add(new double[] {maxN + 1e-4, maxS - 1e-4 , maxE + 1e-4, maxW - 1e-4});
			}
		}
		return result;
	}
	
	/**
	 * Writes the TravellerAudioGuideContent root, then scalar fields, the city, the ID, then
	 * InterestPoints, NeighborhoodsActive, Neighborhoods and TripPlans, each list wrapped in its
	 * own container element.
	 */
	private void serialize (XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {		
		serializer.startTag("", "TravellerAudioGuideContent");
		Helpers.addTag(serializer, "Title", rendering ? Helpers.getDisplayText(title) : title);
		// Description and introduction pass through toXmlString here and through decodeXmlString
		// in the constructor, so the two stay paired when either changes.
		Helpers.addTag(serializer, "Description", Helpers.toXmlString(rendering ? Helpers.getDisplayText(description) : description));
		Helpers.addTag(serializer, "Introduction", Helpers.toXmlString(rendering ? Helpers.getDisplayText(introduction) : introduction));
		Helpers.addTag(serializer, "Author", author);
		city.serialize(serializer);
		Helpers.addTag(serializer, "Language", language);
		Helpers.addTag(serializer, "ID", ID);
		serializer.startTag("", "InterestPoints");		
		// Each POI is serialized in its own try, so an exception from one is printed and the loop
		// goes on with the next.
		for (Iterator<LocationDescriptor> iter = pointsOfInterest.values().iterator(); iter.hasNext();) {
			LocationDescriptor loc = iter.next();
			try {
				loc.serialize(serializer);
			} catch (Exception e){
				Helpers.getStackTrace(e);
				e.printStackTrace();
			}
		}		
		serializer.endTag("", "InterestPoints");
		Helpers.addTag(serializer, "NeighborhoodsActive", String.valueOf(neighborhoodsActive));		
		serializer.startTag("", "Neighborhoods");
		for (Neighborhood neighborhood : neighborhoods) {
			try {
				neighborhood.serialize(serializer);
			} catch (Exception e){
				Helpers.getStackTrace(e);
				e.printStackTrace();
			}
		}		
		serializer.endTag("", "Neighborhoods");		
		serializer.startTag("", "TripPlans");
		for (TripPlan trip : trips) {
			try {
				trip.serialize(serializer);
			} catch (Exception e){
				Helpers.getStackTrace(e);
				e.printStackTrace();
			}
		}
		serializer.endTag("", "TripPlans");		
		if (listener != null) {
			listener.serializeContent(serializer);
		}
		serializer.endTag("", "TravellerAudioGuideContent");
		
	}
	
	/**
	 * Read from the Version tag; createManifest parses it as a double, so it must stay numeric.
	 */
	private String version = "1.0";
	/**
	 * Null until parsed or set; the constructor replaces a missing one with a random UUID.
	 */
	private String ID = null;

	/**
	 * Expects a fresh parser at START_DOCUMENT. Each known tag is read into its field or
	 * collection, unknown tags are skipped, and then the user-state files are applied.
	 */
	public GuideContent (XmlPullParser parser) throws XmlPullParserException, IOException {
		
		// This first next() moves to the root start tag and the loop's own next() steps past it,
		// so the root element is never handled as a field.
		parser.next();		
		for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT;
			eventType = parser.next()) {								
			switch (eventType) {				
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					// Matching is case-insensitive for top-level tags but exact for child tags
					// like "InterestPoint". Each field and child leaves the parser on its own
					// closing tag, which the loop's next() steps past.
					if (tagName.equalsIgnoreCase("Title")) {
						this.title = parser.nextText();
					} else if (tagName.equalsIgnoreCase("Description")) {
						this.description = parser.nextText();
						if (description != null) {
							this.description = Helpers.decodeXmlString(this.description);
						}
					} else if (tagName.equalsIgnoreCase("Introduction")) {
						this.introduction = parser.nextText();
						if (introduction != null) {
							this.introduction = Helpers.decodeXmlString(this.introduction);
						}
					} else if (tagName.equalsIgnoreCase("Author")) {
						this.author = parser.nextText();
					} else if (tagName.equalsIgnoreCase("ID")) {
						this.ID = parser.nextText();
					} else if (tagName.equalsIgnoreCase("City")) {
						this.city = new City (parser);
					} else if (tagName.equalsIgnoreCase("Version")) {
						this.version = parser.nextText();
					} else if (tagName.equalsIgnoreCase("Language")) {
						this.language = parser.nextText();
					} else if (tagName.equalsIgnoreCase("NeighborhoodsActive")) {
						this.neighborhoodsActive = Boolean.parseBoolean(parser.nextText());
					} else if (tagName.equalsIgnoreCase("InterestPoints")) {
						// POIs get indexes 0, 1, 2... in document order; getPOIs and getPOIbyIndex
						// rely on this numbering.
						LocationDescriptor.resetCounter();
						int cntLoc = 0;
						// The loop ends at the first END_TAG it meets, which is the closing
						// InterestPoints tag only because each LocationDescriptor consumes its
						// element up to its own end tag. The same pattern holds for every
						// collection below.
						while (eventType != XmlPullParser.END_TAG) {
							if (eventType == XmlPullParser.START_TAG) {
								if (parser.getName().equals("InterestPoint")) {
									LocationDescriptor locDesc = new LocationDescriptor (parser);
									pointsOfInterest.put(locDesc.getHotPoint(), locDesc);
									locDesc.setIndex(cntLoc);
									idxToPOI.put(locDesc.getIndex(), locDesc);
									idToPOI.put(locDesc.getID(), locDesc);
									cntLoc++;
								}
							} 
							eventType = parser.next();
						}
					} else if (tagName.equalsIgnoreCase("Neighborhoods")) {
						while (eventType != XmlPullParser.END_TAG) {
							if (eventType == XmlPullParser.START_TAG) {
								if (parser.getName().equals("Neighborhood")) {
									Neighborhood nh = new Neighborhood (parser);
									this.neighborhoods.add(nh);
								}
							} 
							eventType = parser.next();
						}
					} else if (tagName.equalsIgnoreCase("Bars")) {
						while (eventType != XmlPullParser.END_TAG) {
							if (eventType == XmlPullParser.START_TAG) {
								if (parser.getName().equals("Bar")) {
									Bar bar = new Bar (parser);
									this.bars.put(bar.getId(), bar);
								}
							} 
							eventType = parser.next();
						}
					} else if (tagName.equalsIgnoreCase("Restaurants")) {
						while (eventType != XmlPullParser.END_TAG) {
							if (eventType == XmlPullParser.START_TAG) {
								if (parser.getName().equals("Restaurant")) {
									Restaurant restaurant = new Restaurant (parser);
									this.restaurants.put(restaurant.getId(), restaurant);
								}
							} 
							eventType = parser.next();
						}
					}  else if (tagName.equalsIgnoreCase("Hotels")) {
						while (eventType != XmlPullParser.END_TAG) {
							if (eventType == XmlPullParser.START_TAG) {
								if (parser.getName().equals("Hotel")) {
									Hotel hotel = new Hotel (parser);
									this.hotels.put(hotel.getId(), hotel);
								}
							} 
							eventType = parser.next();
						}
					} else if (tagName.equalsIgnoreCase("Events")) {
						while (eventType != XmlPullParser.END_TAG) {
							if (eventType == XmlPullParser.START_TAG) {
								if (parser.getName().equals("Event")) {
									CityEvent event = new CityEvent (parser);
									this.events.put(event.getId(), event);
								}
							} 
							eventType = parser.next();
						}
					} else if (tagName.equalsIgnoreCase("TripPlans")) {
						while (eventType != XmlPullParser.END_TAG) {
							if (eventType == XmlPullParser.START_TAG) {
								if (parser.getName().equals("TripPlan")) {
									TripPlan trip = new TripPlan (parser);
									this.trips.add(trip);
								}
							}
							eventType = parser.next();
						}
					} else {
						// Skips an unknown element by advancing to the next event with the same
						// name. That is its closing tag unless an element of that name is nested
						// inside.
						String stopTagName = tagName;
						do {
							parser.next();
							tagName = parser.getName();
						} while (!stopTagName.equals(tagName));
					}			
					break;
				case XmlPullParser.END_TAG:					
					break;				
			}
		}
		
		// A guide without an ID gets a new random one on every parse, so its state-file paths
		// differ each time.
		if (this.ID == null) {
			this.ID = UUID.randomUUID().toString();
		}
		
		// Runs only after ID is final, because each loader builds its file path from it;
		// setupTrips comes after the POI maps are filled.
		this.updateRatings();
		this.updateUserList();
		this.updateUserPhotos();
		this.updatePOIsState();
		setupTrips();		
	}

	
	/**
	 * Gives each trip the ID-to-POI map so trips can resolve their stops; the map is passed as it
	 * stands.
	 */
	private void setupTrips(){
		for (TripPlan trip : this.trips){
			trip.setPOIs(idToPOI);
		}
	}
	
	public 
	void updateUserPhotos () {
		// A missing file means no saved photos and leaves POIs untouched.
		String photosFilePath = MainActivity.CONTENT_DIR_PATH_BASE + ID + "/userPhotos.xml";
		if (new File(photosFilePath).exists() == false) {
			return;
		}
		// Built again from pointsOfInterest rather than taken from idToPOI, so it holds only POIs
		// that kept their hot-point key.
		HashMap<String, LocationDescriptor > idToLoc = new HashMap<String, LocationDescriptor>();
		for (LocationDescriptor locDesc : this.pointsOfInterest.values()) {
    		idToLoc.put(locDesc.getID(), locDesc);
    	}	
		XmlPullParser parser = Xml.newPullParser();
		try (FileReader fr = new FileReader (photosFilePath)) {
			parser.setInput(fr);
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
					eventType = parser.next()) {								
				switch (eventType) {				
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						if (tagName.equalsIgnoreCase("POI")) {
							while (eventType != XmlPullParser.END_TAG) {
								if (eventType == XmlPullParser.START_TAG) {
									if (parser.getName().equals("UserPhoto")) {
										UserPhoto userPhoto = new UserPhoto (parser);
										// Photos whose image file no longer exists are dropped.
										// The photo's own parent ID picks the POI, not the
										// enclosing POI element's id attribute.
										if (userPhoto.getImageFile().exists()) {
											// The parent ID must match a loaded POI; a null lookup
											// throws, the catch below ends the read, and photos
											// added before that are kept.
											idToLoc.get(userPhoto.getParentPOI()).getUserPhotos().add(userPhoto);
										}
									}
								} 
								// nextTag moves to the next UserPhoto or to the POI closing tag,
								// which ends the inner loop.
								eventType = parser.nextTag();
							}							
						} 					
						break;
					}
			}				
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	public 
	void updatePOIsState () {
		// Reads the Visited and TimeVisited values that savePOIsState writes, one POI element per
		// descriptor.
		String stateFilePath = MainActivity.CONTENT_DIR_PATH_BASE + ID + "/poisState.xml";
		if (new File(stateFilePath).exists() == false) {
			return;
		}
		HashMap<String, LocationDescriptor > idToLoc = new HashMap<String, LocationDescriptor>();
		for (LocationDescriptor locDesc : this.pointsOfInterest.values()) {
    		idToLoc.put(locDesc.getID(), locDesc);
    	}	
		XmlPullParser parser = Xml.newPullParser();
		try (FileReader fr = new FileReader (stateFilePath)) {
			parser.setInput(fr);
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
					eventType = parser.next()) {								
				switch (eventType) {				
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						if (tagName.equalsIgnoreCase("POI")) {
							// The POI is found by its id attribute; an unknown ID leaves loc null,
							// so that entry's values are ignored.
							String poiid = parser.getAttributeValue(null, "id");
							LocationDescriptor loc = idToLoc.get(poiid);													
							// After nextText the parser sits on the child's closing tag, and the
							// next() at the loop end moves past it. A bad boolean or long throws,
							// and the catch stops the file at that point.
							while (eventType != XmlPullParser.END_TAG) {
								if (eventType ==  XmlPullParser.START_TAG) {
									tagName = parser.getName();
									if (tagName.equals("Visited")) {
										if (loc != null) {
											loc.setVisited(Boolean.parseBoolean(parser.nextText()));
										}
									}
									if (tagName.equals("TimeVisited")) {
										if (loc != null) {
											loc.setTimeVisited(Long.parseLong(parser.nextText()));
										}
									}
									if (parser.getEventType() == XmlPullParser.TEXT) {
										parser.next();
									}
								}
								eventType = parser.next();
							}							
						}
						break;
					}
			}				
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}	

	public 
	void updateRatings () {		
		// POIs are matched by the hash code of their name, so renaming a POI detaches it from its
		// saved rating.
		String ratingFilePath = MainActivity.CONTENT_DIR_PATH_BASE + ID + "/ratings.xml";
		if (new File(ratingFilePath).exists() == false) {
			return;
		}
		// Two POIs whose names hash the same share one key, and the later one wins.
		HashMap<Integer, LocationDescriptor > hashToLoc = new HashMap<Integer, LocationDescriptor>();
		for (LocationDescriptor locDesc : this.pointsOfInterest.values()) {
    		hashToLoc.put(new Integer(locDesc.getName().hashCode()), locDesc);
    	}	
		XmlPullParser ratingParser = Xml.newPullParser();
		try (FileReader fr = new FileReader (ratingFilePath)) {
			ratingParser.setInput(fr);
			for (int eventType = ratingParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
					eventType = ratingParser.next()) {								
				switch (eventType) {				
					case XmlPullParser.START_TAG:
						String tagName = ratingParser.getName();
						// The inner child named Rating also matches this name, but the inner loop
						// consumes all children first, so only the outer element reaches this
						// check.
						if (ratingParser.getName().equalsIgnoreCase("Rating")) {
							boolean poiUserRated = false;
							Integer hashPOI = -1;
							double poiRating = 0;
							// Values missing from an entry keep these defaults: not user-rated,
							// hash -1 (matches no POI) and rating 0.
							eventType = ratingParser.nextTag();
							while (eventType != XmlPullParser.END_TAG) {
								if (eventType ==  XmlPullParser.START_TAG) {
									tagName = ratingParser.getName();
									if (tagName.equals("UserRated")) {										
										poiUserRated = Boolean.parseBoolean(ratingParser.nextText());
									}
									if (tagName.equals("POIHash")) {
										hashPOI = Integer.parseInt(ratingParser.nextText());
									}
									if (tagName.equals("GuideID")) {
										ratingParser.nextText();
									}
									if (tagName.equals("Rating")) {
										poiRating = Double.parseDouble(ratingParser.nextText());
									}
								}
								// After nextText the parser is on the child's closing tag; nextTag
								// then moves to the next child or to the closing Rating tag, which
								// ends the loop.
								eventType = ratingParser.getEventType();
								if (eventType == XmlPullParser.TEXT) {
									ratingParser.nextTag();
								}
								eventType = ratingParser.getEventType();
								if (eventType == XmlPullParser.END_TAG) {									
									eventType = ratingParser.nextTag();
								}								
							}
							
							// hash 0 holds the rating of the whole guide
							if (hashPOI == 0) {
								this.isUserRated = true; 
								this.rating = poiRating;
							}
							// A hash that also matches a POI updates that POI too; unmatched
							// hashes are ignored.
							LocationDescriptor loc = hashToLoc.get(hashPOI);
							if (loc != null) {
								loc.setRating(poiRating);
								loc.setUserRated(poiUserRated);
							}
						}
						break;
					}
			}				
		} catch (Exception e) {
			Helpers.getStackTrace (e);
		}
	}

	public 
	void updateUserList () {		
		// Reads only the hidden flags that saveUserList writes, matching POIs by name hash as
		// updateRatings does.
		String userListFilePath = MainActivity.CONTENT_DIR_PATH_BASE + ID + "/userList.xml";
		if (new File(userListFilePath).exists() == false) {
			return;
		}
		HashMap<Integer, LocationDescriptor > hashToLoc = new HashMap<Integer, LocationDescriptor>();
		for (LocationDescriptor locDesc : this.pointsOfInterest.values()) {
    		hashToLoc.put(new Integer(locDesc.getName().hashCode()), locDesc);
    	}	
		XmlPullParser userListParser = Xml.newPullParser();
		try (FileReader fr = new FileReader (userListFilePath)) {
			userListParser.setInput(fr);
			for (int eventType = userListParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
					eventType = userListParser.next()) {								
				switch (eventType) {				
					case XmlPullParser.START_TAG:
						if (userListParser.getName().equalsIgnoreCase("CustomPOI")) {
							boolean isHidden = false;									
							Integer hashPOI = -1;
							eventType = userListParser.nextTag();
							while (eventType != XmlPullParser.END_TAG) {
								if (eventType ==  XmlPullParser.START_TAG) {
									String tagName = userListParser.getName();
									if (tagName.equals("isHidden")) {										
										isHidden = Boolean.parseBoolean(userListParser.nextText());
									}
									if (tagName.equals("POIHash")) {
										hashPOI = Integer.parseInt(userListParser.nextText());
									}
								}
								if (userListParser.getEventType() == XmlPullParser.TEXT) {
									userListParser.next();
								}
								eventType = userListParser.getEventType();
								if (eventType == XmlPullParser.END_TAG) {
									eventType = userListParser.nextTag();
								}
							}									
							
							// An entry without POIHash keeps -1 and changes nothing; only a
							// matched POI gets its hidden flag.
							LocationDescriptor loc = hashToLoc.get(hashPOI);
							if (loc!= null) {
								loc.setHidden(isHidden);
							}
						}
						break;
					}
			}				
		} catch (Exception e) {
			Helpers.getStackTrace (e);
		}
	}

	public 
	void saveRatings () {		
		// Writes the format updateRatings reads: the guide-level entry with POIHash 0 first, then
		// one entry per POI keyed by name hash.
		String ratingFilePath = MainActivity.CONTENT_DIR_PATH_BASE + ID + "/ratings.xml";
		XmlSerializer serializer =  Xml.newSerializer();		
		try (FileWriter writer = new FileWriter (ratingFilePath + ".tmp")) {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "GuideRatings");
			serializer.startTag("", "Rating");		
			Helpers.addTag(serializer, "GuideID", this.ID);
			Helpers.addTag(serializer, "POIHash", "0");
			Helpers.addTag(serializer, "Rating", String.valueOf(this.getRating()));
			Helpers.addTag(serializer, "UserRated", String.valueOf(isUserRated ()));
			serializer.endTag("", "Rating");
			for (LocationDescriptor locDesc : this.pointsOfInterest.values()) {
				serializer.startTag("", "Rating");		
				Helpers.addTag(serializer, "GuideID", this.ID);
				Helpers.addTag(serializer, "POIHash", String.valueOf(locDesc.getName().hashCode()));
				Helpers.addTag(serializer, "Rating", String.valueOf(locDesc.getRating()));
				Helpers.addTag(serializer, "UserRated", String.valueOf(locDesc.isUserRated()));
				serializer.endTag("", "Rating");
			}
			serializer.endTag("", "GuideRatings");		
			serializer.endDocument();			
			// Closed before the rename so every byte is flushed to the temporary file first;
			// try-with-resources would close it only after the rename. A missing guide directory
			// makes FileWriter throw, and the exception is only printed.
			writer.close();
			// Written whole to a temporary file first, so a failure leaves the previous file intact.
			new File(ratingFilePath + ".tmp").renameTo(new File(ratingFilePath));
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	public 
	void savePhotos () {
		String photosFilePath = MainActivity.CONTENT_DIR_PATH_BASE + ID + "/userPhotos.xml";
		XmlSerializer serializer =  Xml.newSerializer();		
		try (FileWriter writer = new FileWriter (photosFilePath + ".tmp")) {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "UserPhotos");
			for (LocationDescriptor locDesc : this.pointsOfInterest.values()) {
				// POIs with no photos write nothing, so the file lists only POIs that have photos.
				if (locDesc.getUserPhotos().size() == 0) {
					continue;
				}
				serializer.startTag("", "POI");
				serializer.attribute(null, "id", locDesc.getID());
				for (UserPhoto userPhoto : locDesc.getUserPhotos()) {
					userPhoto.serialize(serializer);					
				}
				serializer.endTag("", "POI");
			}
			serializer.endTag("", "UserPhotos");					
			serializer.endDocument();			
			writer.close();
			// Written whole to a temporary file first, so a failure leaves the previous file intact.
			new File(photosFilePath + ".tmp").renameTo(new File(photosFilePath));
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	public 
	void savePOIsState () {
		String stateFilePath = MainActivity.CONTENT_DIR_PATH_BASE + ID + "/poisState.xml";
		XmlSerializer serializer =  Xml.newSerializer();		
		try (FileWriter writer = new FileWriter (stateFilePath + ".tmp")) {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "POIsState");
			// Every POI is written, visited or not, so a reload restores each flag and time.
			for (LocationDescriptor locDesc : this.pointsOfInterest.values()) {
				serializer.startTag("", "POI");
				serializer.attribute(null, "id", locDesc.getID());
				Helpers.addTag(serializer, "Visited", String.valueOf(locDesc.isVisited()));
				Helpers.addTag(serializer, "TimeVisited", String.valueOf(locDesc.getTimeVisited()));
				serializer.endTag("", "POI");
			}
			serializer.endTag("", "POIsState");					
			serializer.endDocument();			
			writer.close();
			// Written whole to a temporary file first, so a failure leaves the previous file intact.
			new File(stateFilePath + ".tmp").renameTo(new File(stateFilePath));
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	public 
	void saveUserList () {		
		String userListFilePath = MainActivity.CONTENT_DIR_PATH_BASE + ID + "/userList.xml";
		XmlSerializer serializer =  Xml.newSerializer();		
		try (FileWriter writer = new FileWriter (userListFilePath + ".tmp")) {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "UserList");
			// Writes one entry per POI, hidden or not, keyed by name hash as updateUserList
			// expects.
			for (LocationDescriptor locDesc : this.pointsOfInterest.values()) {				
				serializer.startTag("", "CustomPOI");
				Helpers.addTag(serializer, "POIHash", String.valueOf(locDesc.getName().hashCode()));
				Helpers.addTag(serializer, "isHidden", String.valueOf(locDesc.isHidden()));				
				serializer.endTag("", "CustomPOI");				
			}			
			serializer.endTag("", "UserList");
			serializer.endDocument();			
			writer.close();
			// Written whole to a temporary file first, so a failure leaves the previous file intact.
			new File(userListFilePath + ".tmp").renameTo(new File(userListFilePath));
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Counts parsed POIs by index, including any that lost their pointsOfInterest entry to a
	 * duplicate key.
	 */
	public int getPOIsCount () {
		return this.idxToPOI.size();
	}
	
	/**
	 * Rebuilds the index map from the stored POIs using their existing indexes; getPOIbyIndex
	 * calls it only when the map is empty.
	 */
	private void initIndex () {
		for (LocationDescriptor loc : this.pointsOfInterest.values()) {
    		this.idxToPOI.put(loc.getIndex(), loc);
    	}
	}
	
	/**
	 * Returns null for an index not present, and also when the guide has no POIs at all, since the
	 * map then stays empty.
	 */
	public LocationDescriptor getPOIbyIndex (int idx) {
		if (this.idxToPOI.size() == 0) {
			initIndex ();
		}
		return this.idxToPOI.get(idx);
	}

	public LocationDescriptor getPOIbyID (String id) {
		return this.idToPOI.get(id);
	}

	
	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public City getCity() {
		return city;
	}
	
	public void setCity(City city) {
		this.city = city;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * @return the introduction
	 */
	public String getIntroduction() {
		return introduction;
	}

	/**
	 * @param introduction the introduction to set
	 */
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getLanguage() {
		return language;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	/**
	 * Returns the live map, so changes made through it do not reach idxToPOI or idToPOI.
	 */
	public HashMap<Location, LocationDescriptor> getPointsOfInterest() {
		return pointsOfInterest;
	}
	
	/**
	 * Sorted by ascending index, which restores document order; subtracting indexes is enough
	 * because they are small non-negative counters.
	 */
	public LocationDescriptor[] getPOIs () {
		LocationDescriptor[] result = pointsOfInterest.values().toArray(new LocationDescriptor[0]);
		Arrays.sort(result, 
				new Comparator<LocationDescriptor> (){
					public int compare(LocationDescriptor lhs, LocationDescriptor rhs){
						return lhs.getIndex() - rhs.getIndex();
					}
				});
		
		return result;		
	}
	

	public String getID() {
		return ID;
	}


	public void setID(String iD) {
		ID = iD;
	}


	public boolean isUserRated() {
		return isUserRated;
	}


	public void setUserRated(boolean isUserRated) {
		this.isUserRated = isUserRated;
	}


	public double getRating() {
		return rating;
	}


	public void setRating(double rating) {
		this.rating = rating;
	}


	public boolean isNeighborhoodsActive() {
		return neighborhoodsActive;
	}


	public void setNeighborhoodsActive(boolean neighborhoodsActive) {
		this.neighborhoodsActive = neighborhoodsActive;
	}


	public Vector<Neighborhood> getNeighborhoods() {
		return neighborhoods;
	}

	public void setNeighborhoods(Vector<Neighborhood> neighborhoods) {
		this.neighborhoods = neighborhoods;
	}


	/**
	 * Requires a city, a numeric version and a POI at index 0; a missing one throws.
	 */
	public GuideManifest createManifest () {
		GuideManifest manifest = new GuideManifest (ID);
		manifest.setAuthor(this.author);
		manifest.setCategory("authorized");
		manifest.setCity(this.city.getName());
		manifest.setCountry(this.city.getCountry());
		manifest.setLocallyPresent(true);
		manifest.setShortInfo(Helpers.getDisplayText(this.introduction));
		manifest.setVersion(Double.parseDouble(this.version));
		// The manifest image is taken from the first POI in document order.
		manifest.setImage(this.getPOIbyIndex(0).getImageFileName());
		return manifest; 
	}
	
	/**
	 * These getters return views of the live maps, ordered by hash except for events.
	 */
	public Collection<Bar> getBars() {
		return bars.values();
	}

	public Collection<Hotel> getHotels() {
		return hotels.values();
	}
	
	
	public Collection<CityEvent> getEvents() {
		return events.values();
	}
	
	public Collection<Restaurant> getRestaurants() {
		return restaurants.values();
	}

	/**
	 * Gives null when no event has the ID.
	 */
	public CityEvent getEventByID(String eventId) {
		return events.containsKey(eventId) 
				? events.get(eventId) : null;
	}
}
