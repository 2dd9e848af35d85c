package com.obroren.ObroRen.Warsaw;

import android.location.Location;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Class represents a Place with different properties.
 * It may be contained in GuideContent object
 *
 */
public abstract class Place {

	/**
	 * The PRICE_xxx constants represent categories of pricing used by places objects.
	 * They are displayed in UI as up to three currency signs.
	 */
	public static final int PRICE_LOW    = 0, 
							PRICE_MEDIUM = 1, 
							PRICE_HIGH   = 2;
	
	//Constants used for categories of places
	public static final String CATEGORY_BAR        = "Bar"; 
    public static final String CATEGORY_RESTAURANT = "Restaurant"; 
	public static final String CATEGORY_HOTEL      = "Hotel"; 
	
	
	/**
	 * ID of neighborhood, the place belongs to.
	 * Note that place may not have ID assigned and in this case
	 * the <b>neighborhoodId</b> field is empty.
	 */
	private String neighborhoodId = "";	
	
	/**
	 * Category of the place. For an example, bar etc.
	 */
	protected String category = "";
	
	/**
	 * Name of Place
	 */
	private String name = "";
	
	/**
	 * Description of the place
	 */
	private String description = "";
	
	/**
	 * File name of the local file that contains a pictorial 
	 * image of the venue(e.g. picture of the interesting building).
	 */
	private String imageFileName = "";
	
	/**
	 * A numeric value used for summarizing review quality.
	 */
	private double rating = 5.0;
	
	/**
	 * A numeric value (e.g. PRICE_LOW, PRICE_MEDIUM, PRICE_HIGH) 
	 * used for summarizing perceived expense of the place.
	 */
	private int priceCategory = 0;
	
	/**
	 * List of OpeningHours objects representing place opening hours
	 */
	private Vector<OpenningHours> openningHours = new Vector<OpenningHours>();
	
	/**
	 * Contact information for the place. (Can be <b>null</b>)
	 */
	private Contact contact = null;
	
	/**
	 * Geographical location of the place
	 */
	private Location hotPoint = null;
	
	
	/**
	 * A unique alphanumeric value assigned to this place. 
	 * Null value indicates that ID was not assigned.
	 */
	protected String id = null;
	
	private int index = 0;
	
	/**
	 * When <i>true</i>, serialize() writes the price category as an image path.
	 * Set to true by getXmlDocument() while the document is built
	 * and back to false right after that.
	 */
	protected boolean rendering = false;

	
	/**
	 * Calculates distance to the place from current position.
	 * If location is undefined, returns -1.
	 * 
	 * @return Distance in meters
	 */
	public double getDistance() {
		Location curr = TravellerAudioGuideActivity.getCurrentLocation();
		// Positions from the "location_decoder" provider are not treated as a real current
		// position, so distance is reported as -1.
		if (curr != null && hotPoint != null && !curr.getProvider().equals("location_decoder") ) 
			return TravellerAudioGuideActivity.getCurrentLocation().distanceTo(hotPoint);
		return -1; 
	}
	
	/**
	 * Protected constructor that is intended to be called from deseriallizable classes.
	 * 
	 * @param parser XML parser object 
	 * 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected Place(XmlPullParser parser) throws XmlPullParserException, IOException{
		// The parser is expected to sit on the place's own start tag; the loop ends at the first
		// END_TAG its own next() reaches, which is the place's closing tag because every child
		// branch leaves the parser on its own end tag and the next() steps past it.
		int parserEventType = parser.next();
    	String startTag = null;
    	while(parserEventType != XmlPullParser.END_TAG){
    		switch (parserEventType) {
			case XmlPullParser.START_TAG:
				startTag = parser.getName();
	    		if(startTag.equalsIgnoreCase("Name")){
	    			name = parser.nextText();
	    		} else if (startTag.equalsIgnoreCase("Index")) {
	    			// A non-numeric Index or PriceCategory throws NumberFormatException, which is
	    			// not declared and aborts the whole place.
	    			index = Integer.parseInt(parser.nextText());
	    		} else if (startTag.equalsIgnoreCase("ID")){
	    			setId(parser.nextText());
	    		}
	    		else if(startTag.equalsIgnoreCase("Category")){
	    			category = parser.nextText();
	    		}else if(startTag.equalsIgnoreCase("Description")){
	    			// Newlines become spaces and tabs are dropped before decoding, so the stored
	    			// description is always a single line.
	    			description = parser.nextText().replace('\n', ' ').replace("\t", "");
	    			if(description!=null) 
	    				description = Helpers.decodeXmlString(description);
	    		}else if(startTag.equalsIgnoreCase("NeighborhoodId")){
	    			setNeighborhoodId(parser.nextText());	    				    			
	    		}else if(startTag.equalsIgnoreCase("Image")){
	    			imageFileName = parser.nextText();
	    		}else if(startTag.equalsIgnoreCase("PriceCategory")){
	    			priceCategory = Integer.parseInt(parser.nextText());
	    		}else if(startTag.equalsIgnoreCase("Rating")){
	    			rating = Double.parseDouble(parser.nextText());
	    		}else if(startTag.equalsIgnoreCase("AdmissionHours")){
	    			// Scans until the END_TAG of AdmissionHours itself; each OpenningHours child
	    			// is parsed by its own constructor, which stops on its end tag, and the
	    			// loop's next() steps past it. The outer next() then moves past the
	    			// AdmissionHours end tag.
	    			while(parserEventType != XmlPullParser.END_TAG){
	    				if(parserEventType == XmlPullParser.START_TAG && parser.getName().equals("OpenningHours")){
	    					OpenningHours oh = new OpenningHours(parser);
	    					openningHours.add(oh);
	    				}
	    				parserEventType = parser.next();
	    			}
	    		}else if(startTag.equalsIgnoreCase("Contact")){
	    			setContact(new Contact(parser));
	    		}else if(startTag.equalsIgnoreCase("HotPoint")){
	    			// HotPoint text is handed to Point.newLocation; serialize() writes it back as
	    			// "latitude,longitude".
	    			hotPoint = Point.newLocation(parser.nextText());
	    		}else{
	    			//skip unknown tag up to its closing tag
	    			String unknownStartTag = startTag;
	    			// Advances until a tag with the same name appears, which is the unknown tag's
	    			// end tag unless it contains a nested tag of the same name.
	    			do{
	    				parser.next();
	    				startTag = parser.getName();
	    			}while(!unknownStartTag.equals(startTag));
	    		}
				break;
			default:
				break;
			}//switch
    		parserEventType = parser.next();
    	}//while		
	}
	
	protected Place() {}
	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name = name;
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

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public int getPriceCategory() {
		return priceCategory;
	}

	public void setPriceCategory(int priceCategory) {
		this.priceCategory = priceCategory;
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

	public Location getHotPoint() {
		return hotPoint;
	}

	public void setHotPoint(Location hotPoint) {
		this.hotPoint = hotPoint;
	}
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	public abstract int getIconResource();
	
	public void serialize(XmlSerializer serializer) throws java.lang.IllegalArgumentException, java.lang.IllegalStateException, java.io.IOException{

		Helpers.addTag(serializer, "ID",  id);
		Helpers.addTag(serializer, "Index", String.valueOf(index));
		Helpers.addTag(serializer, "Name", name);
		Helpers.addTag(serializer, "Category", category);
		// hotPoint must be set before serializing, or this throws NullPointerException.
		Helpers.addTag(serializer, "HotPoint", hotPoint.getLatitude() + "," + hotPoint.getLongitude());
		Helpers.addTag(serializer, "Description", Helpers.toXmlString(description));
		Helpers.addTag(serializer, "Image", imageFileName);
		// While rendering, category 0..2 becomes "resources/price1.png".."resources/price3.png"
		// for the XSLT; otherwise the plain number is written so the constructor can parse it
		// back.
		Helpers.addTag(serializer, "PriceCategory", rendering ? ("resources/price"+(priceCategory+1) + ".png") : String.valueOf(priceCategory));
		Helpers.addTag(serializer, "Rating", String.valueOf(rating));
		if (contact != null)
			contact.serialize(serializer);
		
		//AdmissionHours
		serializer.startTag("", "AdmissionHours");
		for (OpenningHours oh: openningHours) 
			oh.serialize(serializer);
		serializer.endTag("", "AdmissionHours");
	}
	
	/**
	 * Returns Place class in XML format.
	 * @return XML document representation of place, or null if serialization fails
	 */
	public String getXmlDocument(){
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			// rendering is reset in finally, so an exception does not leave it true for later
			// serialize() calls.
			rendering = true;
			
			serializer.setOutput(writer);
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
		
		return writer.toString();
	}
	
	/**
	 * Returns HTML representation of object's content
	 * 
	 * @param xsltSource XSLT source
	 * @return HTML content in raw text form
	 */
	public String getHtml(Source xsltSource) {		
		String sourceHtml = "";
		
		try {
			Source xmlSource = new StreamSource(new StringReader(getXmlDocument()));

			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(xsltSource);
			
			StringWriter sWriter = new StringWriter();
			StreamResult streamResult = new StreamResult( sWriter );
			transformer.transform(xmlSource, streamResult);
			
			// Returns an empty string if the transform fails.
			sourceHtml = Helpers.decodeXmlString(sWriter.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sourceHtml;
	}
	
	public String getNeighborhoodId() { 
		return neighborhoodId;
	}
	
	public boolean isNeighborhoodSet() {
		return (neighborhoodId != null && neighborhoodId.length() > 0);
	}

	public void setNeighborhoodId(String neighborhoodId) {
		this.neighborhoodId = neighborhoodId;
	}
	
	/**
	 * @return Returns set of currency symbols
	 */
	public String getPriceCategoryString() {
		String price = "";
		
		// Values outside PRICE_LOW..PRICE_HIGH yield an empty string.
		switch(priceCategory) {
    		case PRICE_LOW: price = "($)"; break;
    		case PRICE_MEDIUM: price = "($$)"; break;
    		case PRICE_HIGH: price = "($$$)"; break;
    	}
		
		return price;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two places are equal when their ids match; a place without an id equals only itself.
		if (o instanceof Place && this.id != null) return this.id.equals(((Place)o).id);
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : super.hashCode();
	}
}
