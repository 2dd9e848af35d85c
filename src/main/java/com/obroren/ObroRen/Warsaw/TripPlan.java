/*
 * Holds one trip: its ID, title, description, the ordered POI IDs it visits and the POIPath
 * segments between them. The parser constructor reads a TripPlan element, and serialize writes the
 * same layout back: TripId, Title, Description, then POIs with POIID children and Paths with
 * POIPath children. Equality and hashing depend only on tripId. setPOIs hands an ID-to-location
 * map down to every path.
 */
package com.obroren.ObroRen.Warsaw;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TripPlan {
	public static final String TAG_NAME = "TripPlan";
	
	private boolean reversedDirection = false; 
	
	private Vector<String> tripPOIs = new  Vector<String>();  /* list of POI ID's */
	private Vector<POIPath>  tripPOIsPaths  = new Vector<POIPath>();  /* list of POIPath elements */
	
	private String title = "";		
	private String description = "";
	/**
	 * Stays null if the XML has no TripId; equals and hashCode both handle null.
	 */
	private String tripId = null;
	
	/**
	 * Stored here and forwarded to each POIPath by setPOIs.
	 */
	private HashMap<String, LocationDescriptor> idToPOIs = null;
	
	
    public Vector<String> getTripPOIs() {
		return tripPOIs;
	}

	public void setTripPOIs(Vector<String> tripPOIs) {
		this.tripPOIs = tripPOIs;
	}

	public Vector<POIPath> getTripPOIsPaths() {
		return tripPOIsPaths;
	}

	public void setTripPOIsPaths(Vector<POIPath> tripPOIsPaths) {
		this.tripPOIsPaths = tripPOIsPaths;
	}

	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public String getTripId() {
		return tripId;
	}

	public void setTripId(String tripId) {
		this.tripId = tripId;
	}

	
	/**
	 * Expects the parser to be on the TripPlan start tag; nextTag moves to the first child, and
	 * the loop runs until it reaches the TripPlan end tag.
	 */
	public TripPlan(XmlPullParser parser) throws XmlPullParserException, IOException{
		int event_type = parser.nextTag();
		String nameTag = null;
		while (event_type != XmlPullParser.END_TAG) {
			switch (event_type) {
		    case XmlPullParser.START_TAG:	        	
		    	nameTag = parser.getName();
		        if (nameTag.equalsIgnoreCase("TripId")) {
		        	tripId = parser.nextText();	            
		        } else if (nameTag.equalsIgnoreCase("Title")) {
		        	title = parser.nextText();
		        } else if	    (nameTag.equalsIgnoreCase("Description")) {
		        	description = parser.nextText();
		        } else if	    (nameTag.equalsIgnoreCase("POIs")) {
		        	int poisTag = parser.nextTag();		        	
		        	// After nextText the parser is on a POIID's end tag, so the checks below step
		        	// to the next tag; the loop stops at the POIs end tag.
		        	while (poisTag != XmlPullParser.END_TAG) {
		        		nameTag = parser.getName();		    
		        		if (poisTag == XmlPullParser.START_TAG && nameTag.equals("POIID")) {
		        			tripPOIs.add(parser.nextText());
		        		}
		        		
		        		// Whitespace text between children is skipped so that the next event is a
		        		// tag.
		        		if(parser.getEventType() == XmlPullParser.TEXT) {
		        			parser.nextTag();
		        		}
		        		poisTag = parser.getEventType();            			
            			if (poisTag == XmlPullParser.END_TAG && !("POIs".equalsIgnoreCase(nameTag))) {
            				poisTag = parser.nextTag();
            			}
		        	}		        	
		        } else if	    (nameTag.equalsIgnoreCase("Paths")) {
		        	int pathsTag = parser.nextTag();		        	
		        	while (pathsTag != XmlPullParser.END_TAG) {
		        		if (pathsTag == XmlPullParser.START_TAG) {
		        			nameTag = parser.getName();
		        			if (nameTag.equals("POIPath")) {
		        				// The POIPath constructor reads its own element from the shared
		        				// parser, leaving it positioned at or past that element's end.
		        				tripPOIsPaths.add(new POIPath(parser));
		        			}
		        		}
		        		
		        		pathsTag = parser.getEventType();            			
            			if (pathsTag == XmlPullParser.END_TAG && !("Paths".equalsIgnoreCase(nameTag))) {
            				pathsTag = parser.nextTag();
            			}
		        	}		        	
		        } else {
        			// Skip the unknown element, its value is dropped
		        	String activeTag = nameTag;		        
		        	do {
		        		parser.next();
		        		nameTag = parser.getName();		        		
		        	} while (!(activeTag.equals(nameTag)));
		        }
			}
			if (parser.getEventType() == XmlPullParser.TEXT) {
    			parser.nextTag();
    		}
			event_type = parser.getEventType();			
			// After a child's end tag, step to the next sibling; the loop ends only when the
			// current end tag closes the plan.
			if (event_type == XmlPullParser.END_TAG && !("TripPlan".equalsIgnoreCase(nameTag))) {
				event_type = parser.nextTag();
			}
		}		
	}
	
	/**
	 * Writes elements in the order the parser constructor accepts, so a plan can be read back as
	 * written.
	 */
	public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", TAG_NAME);
				
		
		Helpers.addTag(serializer, "TripId", tripId);
		Helpers.addTag(serializer, "Title", title);
		Helpers.addTag(serializer, "Description", description);
		
		serializer.startTag("", "POIs");
		for (String poiId : tripPOIs) {
			Helpers.addTag(serializer, "POIID", poiId);
		}
		serializer.endTag("", "POIs");
			

		serializer.startTag("", "Paths");
		for (POIPath poiPath : tripPOIsPaths) {
			poiPath.serialize(serializer);
		}
		serializer.endTag("", "Paths");
	
		serializer.endTag("", TAG_NAME);		
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof TripPlan) {
			// Compares the IDs' text, so plans with equal IDs from separate parses are equal.
			return TextUtils.equals(tripId, ((TripPlan)o).tripId);
		} 
		// A non-TripPlan argument falls back to identity comparison.
		return	super.equals(o);				
	}

	@Override
	public int hashCode() {
		// A null ID hashes to 0, which matches equals treating two null IDs as equal.
		return tripId != null ? tripId.hashCode() : 0;
	}
	
	public boolean isReversedDirection() {
		return reversedDirection;
	}

	public void setReversedDirection(boolean reversedDirection) {
		this.reversedDirection = reversedDirection;
	}

	/**
	 * Only paths that are in the list at call time receive the map, so this should be called after
	 * the paths have been parsed or set.
	 */
	public void setPOIs(HashMap<String, LocationDescriptor> idToPOIs) {
		this.idToPOIs = idToPOIs;
		
		for (POIPath pp : tripPOIsPaths) {
			pp.setPOIs(idToPOIs);
		}
	}

}
