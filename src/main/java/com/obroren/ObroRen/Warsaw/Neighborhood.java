/*
 * Holds one neighborhood's id, name, introduction, description and image file name, read from XML
 * and written back to it. The constructor reads the child elements of a Neighborhood element from
 * a pull parser in any order and stops at the first end tag at its own level. serialize writes the
 * five fields as child tags inside a Neighborhood element. Fields that are absent keep their
 * defaults: empty strings, and null for the id.
 */
package com.obroren.ObroRen.Warsaw;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Neighborhood {
	private String neighborhoodId=null;
	private String introduction="";
	private String description="";
	private String imageFileName="";
	private String name="";
	
	/**
	 * Expects the parser to be on the Neighborhood start tag; it returns with the parser on the
	 * matching end tag.
	 */
	public Neighborhood(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		while(eventType != XmlPullParser.END_TAG) {
			switch(eventType) {
				case XmlPullParser.START_DOCUMENT:
		        case XmlPullParser.END_DOCUMENT:		        	
		        case XmlPullParser.END_TAG:		        	
		                break;
		        case XmlPullParser.START_TAG:
		                String name = parser.getName();
		                if (name.equalsIgnoreCase("Name")) {
		                	// nextText leaves the parser on the child's end tag. This next() and
		                	// the loop's next() step over that tag and one following event, so
		                	// they expect whitespace text between sibling elements, as in indented
		                	// files.
		                	this.name = parser.nextText();
		                	parser.next();
		                }
		                else if (name.equalsIgnoreCase("NeighborhoodId"))
		                {
		                	neighborhoodId = parser.nextText();
		                	parser.next();
		                }
		                else if (name.equalsIgnoreCase("Introduction"))
		                {
		                	introduction = parser.nextText();
		                	parser.next();
		                }
		                else if (name.equalsIgnoreCase("Description"))
		                {
		                	description = parser.nextText();
		                	parser.next();
		                }
		                else if (name.equalsIgnoreCase("ImageFileName"))
		                {
		                	imageFileName = parser.nextText();		                	
		                	parser.next();
		                }
		                else{
		                	// skip the whole content
		                	 String currentName = name;
		                	 // An unknown element is skipped by advancing until an event with the
		                	 // same name, normally its end tag, so its children are not read as
		                	 // neighborhood fields; text events have a null name and never match.
		                	 do{
		                 		parser.next();
		                 		name = parser.getName();
		                 	} while(!currentName.equals(name));
		                }		     					
		                break;
			}			
			eventType = parser.next();
		}
	}
	
	public String getNeighborhoodId() {
		return neighborhoodId;
	}

	public void setNeighborhoodId(String neighborhoodId) {
		this.neighborhoodId = neighborhoodId;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "Neighborhood");
		
		Helpers.addTag(serializer, "NeighborhoodId", this.neighborhoodId);
		// Introduction and description pass through Helpers.getDisplayText before they are
		// written; the other fields are written as stored.
		Helpers.addTag(serializer, "Introduction", Helpers.getDisplayText(this.introduction));
		Helpers.addTag(serializer, "Description", Helpers.getDisplayText(this.description));
		Helpers.addTag(serializer, "ImageFileName", this.imageFileName);
		Helpers.addTag(serializer, "Name", this.name);
		
		serializer.endTag("", "Neighborhood");		
	}
}
