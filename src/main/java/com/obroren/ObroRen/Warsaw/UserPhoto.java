/*
 * Describes one user photo: image file, time taken, comment, title, published and selected flags,
 * parent POI ID, GPS location and rotation. The path constructor reads the time, location and
 * orientation from the file's EXIF tags. The parser constructor restores fields from XML that
 * serialize wrote in its internal form, and the external form writes a readable date and a
 * whole-number rotation. Equality and hashing use the image file, and the natural order puts the
 * newest photo first.
 */
package com.obroren.ObroRen.Warsaw;

import android.location.Location;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class UserPhoto implements Comparable<UserPhoto>{
	public static final String TAG_NAME = "UserPhoto";

	/**
	 * Milliseconds since the epoch; 0 when the EXIF data has no date-time tag.
	 */
	private long timeTaken = 0; 
	private String comment = "";
	private File imageFile = null;
	private boolean published = false;
	private String parentPOI = "";
	private boolean selected = false;
	private String title = "";	
	/**
	 * Set only from EXIF or by setLocation; it is not serialized, so photos read from XML have a
	 * null location.
	 */
	private Location location = null;
	/**
	 * Rotation in degrees; setRotate reduces it modulo 360.
	 */
	private float rotate = 0;

	public long getTimeTaken() {
		return timeTaken;
	}

	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File photo) {
		this.imageFile = photo;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public UserPhoto(String photoFilePath) {
		this.imageFile = new File(photoFilePath);
		this.timeTaken = readTimeFromTag();
		
		location = readLocationFromTag();
		rotate = readOrientation(photoFilePath);
	}

	private long readTimeFromTag() {
		try {
			ExifInterface exif_interface = new ExifInterface(imageFile.getAbsolutePath());
			String exif_time = exif_interface.getAttribute(ExifInterface.TAG_DATETIME);
	
			// A missing tag gives 0 rather than the file date; the file date is used only when
			// reading or parsing fails.
			if (exif_time == null) {
				return 0;
			}
			
		    // EXIF date-time text has colons in the date part; it is parsed in the device's
		    // default time zone.
		    SimpleDateFormat fmt_Exif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			return fmt_Exif.parse(exif_time).getTime();					  
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		
		/* Fall back to the file's modification time when the tag can't be read */
		return imageFile.lastModified();
	}
	
	/**
	 * Converts an EXIF rational degrees,minutes,seconds string to decimal degrees. For example,
	 * "52/1,13/1,3000/100" gives 52 + 13/60 + 30/3600 = 52.225.
	 */
	private Float convertToDegree(String stringDMS){
	    String[] DMS = stringDMS.split(",", 3);
	    
	    String[] stringD = DMS[0].split("/",2);
	    Double D0 = new Double(stringD[0]);
	    Double D1 = new Double(stringD[1]);
	    Double FloatD = D0/D1;
	    
	    String[] stringM = DMS[1].split("/", 2);
	    Double M0 = new Double(stringM[0]);
	    Double M1 = new Double(stringM[1]);
	    Double FloatM = M0/M1;
	    
	    String[] stringS = DMS[2].split("/", 2);
	    Double S0 = new Double(stringS[0]);
	    Double S1 = new Double(stringS[1]);
	    Double FloatS = S0/S1;
	    
	    return new Float(FloatD + (FloatM/60) + (FloatS/3600));
	};	
	
    /**
     * Maps the EXIF orientation tag to degrees; a missing tag (-1), normal orientation or any
     * other value gives 0.
     */
    public static float readOrientation(String path) {
        float orientation = 0;
        try {
            ExifInterface exifReader = new ExifInterface(path);
            int exifOrientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270.0f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation =  90f;
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
         }
         return orientation;
    }	
	
	private Location readLocationFromTag(){
		Float latitude, longitude;
		Location location = null;
		
		try {
		    ExifInterface exif_interface = new ExifInterface(imageFile.getAbsolutePath());
		    String exif_latitideStr = exif_interface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		    String exif_latitideRef = exif_interface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		    // A location is built only when both latitude and longitude tags are present.
		    if(exif_latitideStr != null){
			    latitude = convertToDegree(exif_latitideStr);
			    // Any reference other than "N" is treated as south, so the value becomes negative;
			    // for example, 52.225 with "S" becomes -52.225.
			    if(!exif_latitideRef.equals("N")){
			    	latitude = (float) (latitude * -1.0);
			    }		    
			    String exif_longitudeStr = exif_interface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			    String exif_longitudeRef = exif_interface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			    
			    if(exif_longitudeStr != null) {
				    longitude = convertToDegree(exif_longitudeStr);
				    // Any reference other than "E" is treated as west and negated.
				    if(!exif_longitudeRef.equals("E")){
				    	longitude = (float) (longitude * -1.0);
				    }
				    location = new Location("Exif");
				    location.setLatitude(latitude);
				    location.setLongitude(longitude);				    
			    }
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		}		
		return location;
	}	

	public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException{
		serialize(serializer, false);
	}

	/**
	 * Uses the same loop as TripPlan's parser constructor and expects the parser to be on the
	 * UserPhoto start tag; fields absent from the XML keep their defaults.
	 */
	public UserPhoto(XmlPullParser parser) throws XmlPullParserException, IOException {
		
		int event_type = parser.nextTag();
		String nameTag = null;
		
		while (event_type != XmlPullParser.END_TAG) {
			switch (event_type) {
		    case XmlPullParser.START_TAG:	        	
		    	nameTag = parser.getName();
		        if (nameTag.equalsIgnoreCase("TimeTaken")) {
		        	// Expects the internal millisecond number; the external locale date text
		        	// cannot be parsed by parseLong.
		        	timeTaken = Long.parseLong(parser.nextText());
		        } else if (nameTag.equalsIgnoreCase("Published")) {
		        	published = Boolean.parseBoolean(parser.nextText());
		        } else if (nameTag.equalsIgnoreCase("Selected")) {
		        	selected = Boolean.parseBoolean(parser.nextText());
		        } else if (nameTag.equalsIgnoreCase("Comment")) {
		        	comment = parser.nextText();
		        } else if (nameTag.equalsIgnoreCase("ImageFile")) {
		        	imageFile = new File(parser.nextText());
		        } else if (nameTag.equalsIgnoreCase("ParentPOI")) {
		        	parentPOI = parser.nextText();		        
         		} else if (nameTag.equalsIgnoreCase("Title")) {
		        	title = parser.nextText();
		        } else if (nameTag.equalsIgnoreCase("Rotate")) {
		        	rotate = Float.parseFloat(parser.nextText());	        	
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
			if (event_type == XmlPullParser.END_TAG && !("UserPhoto".equalsIgnoreCase(nameTag))) {
				event_type = parser.nextTag();
			}
		}
	}

	/**
	 * external_format writes a locale date instead of milliseconds, and omits Rotate when it is 0.
	 */
	public void serialize(XmlSerializer serializer, boolean external_format) throws IllegalArgumentException, IllegalStateException, IOException{
		serializer.startTag("", TAG_NAME);	
               	
		Helpers.addTag(serializer, "Title", String.valueOf(title));
		
		if (external_format) {
			Helpers.addTag(serializer, "TimeTaken", new Date(timeTaken).toLocaleString());
		} else {
			Helpers.addTag(serializer, "TimeTaken", String.valueOf(timeTaken));	
		}
		Helpers.addTag(serializer, "Published", String.valueOf(published));
		Helpers.addTag(serializer, "Selected", String.valueOf(selected));	
				
		if (external_format) {
			if (rotate != 0) {
				// Cast to int, so 90.0 is written as "90".
				Helpers.addTag(serializer, "Rotate", String.valueOf((int) rotate));
			}
		} else {
			// The internal form keeps the float, for example "90.0", which the parser constructor
			// reads back with parseFloat.
			Helpers.addTag(serializer, "Rotate", String.valueOf(rotate));			
		}
		
		Helpers.addTag(serializer, "ImageFile", imageFile.getAbsolutePath());
		Helpers.addTag(serializer, "Comment", comment);
		Helpers.addTag(serializer, "ParentPOI", parentPOI);

		
		serializer.endTag("", TAG_NAME);		
	}


	@Override
	public boolean equals(Object o) {
		if (o instanceof UserPhoto) {
			// Two records for the same file are equal, which is consistent with hashCode.
			return (((UserPhoto)o).imageFile.equals(imageFile));
		} 
		return	super.equals(o);				
	}
	
	@Override
	public int hashCode() {
		return imageFile.hashCode();
	}
	
	/**
	 * Does not read EXIF: the time is the current clock, and the location stays null with rotate
	 * at 0.
	 */
	public UserPhoto(String photoFilePath, String comment) {
		this.imageFile = new File(photoFilePath);		
		this.timeTaken = System.currentTimeMillis();
		this.comment = comment;
	}

	public String getParentPOI() {
		return parentPOI;
	}

	public void setParentPOI(String parentPOI) {
		this.parentPOI = parentPOI;
	}

	/* Newest photos first */
	public int compareTo(UserPhoto other) {
		long otherTime = other.getTimeTaken();
		long thisTime = getTimeTaken();
		// Reversed comparison: for times 2000 and 1000, the 2000 photo compares as -1 against the
		// other, so it sorts first.
		return otherTime < thisTime ? -1 : (otherTime > thisTime ? 1 : 0);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public float getRotate() {
		return rotate;
	}

	public void setRotate(float rotate) {
		// Java's % keeps the sign, so 450 becomes 90 and -90 stays -90.
		this.rotate = rotate % 360;
	}
	
	@Override
	public String toString() {        
    	// Shows the time as a local date string and the file path, for logging.
    	return "[timeTake=" + new Date(timeTaken).toLocaleString() + ", path=" +  imageFile.toString() + "]";		
	}	

}
