/*
 * Records tracked positions and exports them as KML. addLocation filters each new TrackingPoint,
 * appends it to the shared PathOverlay.locations vector, and inserts it into a SQLite table once
 * loadFromFile has named one. initDB must run first so the static db handle exists. createKML
 * takes a snapshot of the shared vector and writes line segments between landmarks, plus one
 * Placemark per landmark whose HTML description and photo list come from serializeLandmark. All
 * state is static: the database handle, the current table name, and the progress dialog shared by
 * createKML's two UI-thread runnables.
 */
package com.obroren.ObroRen.Warsaw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlSerializer;

public class PathOverlayHelper{
	/**
	 * KML 2.2 namespace used for every element this class writes.
	 */
	private static final String	ns = "http://www.opengis.net/kml/2.2";
	/**
	 * Each line Placemark's styleUrl refers to this id as "#" plus the id.
	 */
	private static final String STYLE_ID = "TPGTeamLineStyle";
	/**
	 * While true, addLocation rejects every point.
	 */
	private static boolean 		loading = false;
	public final static int		SIMPLE_PATH = 0;
	public final static int		JOURNAL_PATH = 1;
	public final static int		GUIDE_PATH = 2;
	private static ProgressDialog listProgress = null;
	private static TrackingDB trackingDB = null;
	private static SQLiteDatabase db = null;
	/**
	 * Empty means no table is active: addLocation then keeps points in memory only, and
	 * loadFromFile accepts any name.
	 */
	private static String currentTable = "";
	
	
	public static boolean addLocation(TrackingPoint newLoc, TrackingPoint last) {
		if (loading)
			return false;
		// A point is dropped only when all three hold: it is under 35 m from last, within an hour
		// of it, and has no POI id. For example, a point 10 m away five minutes later is dropped,
		// while one 10 m away two hours later, or any landmark point, is kept.
		if ((last.getLocation().distanceTo(newLoc.getLocation()) < PathOverlay.MIN_DISTANCE)
				&& (last.getTime() + PathOverlay.NEW_PATH_TIMEOUT > newLoc
						.getTime()) && newLoc.getPoiid() == null)
			return false;

		// The vector is shared with readers such as createKML, which copy it under the same lock.
		synchronized (PathOverlay.locations) {
			PathOverlay.locations.add(newLoc);
		}

		// store location in DB
		if (currentTable.length() != 0) {
			SQLiteStatement insertStmt = db
					.compileStatement("insert into '" + currentTable + "' (Lat, Lng, Timestamp, POIID) values (?,?,?,?);");
			insertStmt.bindDouble(1, newLoc.getLocation().getLatitude());
			insertStmt.bindDouble(2, newLoc.getLocation().getLongitude());
			insertStmt.bindLong(3, newLoc.getTime());
			// A null POI id is stored as an empty string.
			insertStmt.bindString(4, newLoc.getPoiid() == null?"":newLoc.getPoiid());
			insertStmt.executeInsert();
			insertStmt.close();
			return true;
		}
		// Reached when no table is active; the point has still been added to memory.
		return false;
	}

	public static void addTag(XmlSerializer serializer, String tagName, String text) throws IllegalArgumentException, IllegalStateException, IOException{
		serializer.startTag(ns, tagName);
		// Null text still writes an empty element, so the tag is always present.
		if (text != null){
			serializer.text(text);
		}
		serializer.endTag(ns, tagName);
	}

	private static void serializeLineStyle(XmlSerializer serializer, Paint paint) throws IllegalArgumentException, IllegalStateException, IOException{
		serializer.startTag(ns, "Style");
		serializer.attribute(null, "id", STYLE_ID);
		serializer.startTag(ns, "LineStyle");
		// 0xFFFFFFFF is the int -1 and >> keeps it -1, so the mask keeps all 32 bits: Color.BLUE,
		// 0xFF0000FF, is written as FF0000FF.
		addTag(serializer, "color", String.format("%08X", paint.getColor() & (0xFFFFFFFF >> 0x08)));
		// Width is truncated to an int: 5.0 becomes "5".
		addTag(serializer, "width", String.valueOf((int)paint.getStrokeWidth()));
		serializer.endTag(ns, "LineStyle");
		serializer.startTag(ns, "PolyStyle");
		addTag(serializer, "color", (String.format("%08X", paint.getColor() & (0xFFFFFFFF >> 0x08))));
		serializer.endTag(ns, "PolyStyle");
		serializer.endTag(ns, "Style");
	}

	private static String getHtml(Source xsltSource, String xmlDoc) {
		try {
			Source xmlSource = new StreamSource(new StringReader(xmlDoc));
			Transformer trans = TransformerFactory.newInstance().newTransformer(xsltSource);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);

			trans.transform(xmlSource, result);

			return Helpers.decodeXmlString(writer.toString());

		} catch (Exception e) {
			// Any XSLT or decoding failure is printed and yields "", so the caller parses an empty
			// document.
			e.printStackTrace();
		}

		return "";

	}

	private static String getUserPhotosXmlDocument(LocationDescriptor landmark, List<UserPhoto> userPhotos) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "PathPlacemark");

			addTag(serializer, "Name", landmark.getName());

			serializer.startTag("", "UserPhotos");
			for (UserPhoto photo : userPhotos) {
				photo.serialize(serializer, true);
			}
			serializer.endTag("", "UserPhotos");
			serializer.endTag(null, "PathPlacemark");
			serializer.endDocument();
		}
		catch (Exception e){
			// On failure the text written so far is returned, which may be an incomplete document.
			e.printStackTrace();
		}
		return writer.toString();
	}

	/**
	 * A photo's name under "photos/" in a published path: its folder's name (the landmark's, for a
	 * user photo) and its file name, spaces removed and in lower case, so that photos of two
	 * landmarks with the same file name stay apart.
	 */
	public static String publishedPhotoName(String photoPath) {
		File photoFile = new File(photoPath);
		// For example, ".../Old Town/Photo 1.JPG" gives "oldtownphoto1.jpg". The path needs a
		// parent folder, because getParentFile is dereferenced.
		return (photoFile.getParentFile().getName() + photoFile.getName()).replace(" ", "").toLowerCase();
	}

	/**
	 * Writes one landmark Placemark and returns the local paths of the photos its description
	 * links to, so the caller can ship them under photos/. The description depends on pathType:
	 * JOURNAL_PATH renders the selected user photos through an XSLT, GUIDE_PATH reuses the guide's
	 * HTML, and any other value, such as SIMPLE_PATH, leaves it empty.
	 */
	private static Vector<String> serializeLandmark(Context context, XmlSerializer serializer, LocationDescriptor loc, TrackingPoint tp, int pathType) throws IllegalArgumentException, IllegalStateException, IOException{
		Vector<String> photos = new Vector<String>();
		serializer.startTag(ns, "Placemark");
		addTag(serializer, "name", loc.getName());
		serializer.startTag(ns, "description");

		switch (pathType)
		{
		case JOURNAL_PATH:
			List<UserPhoto> userPhotos = new ArrayList<UserPhoto>();
			for (UserPhoto userPhoto : loc.getUserPhotos())
				if (userPhoto.isSelected())
					userPhotos.add(userPhoto);

			// With no selected photos the description stays empty.
			if (userPhotos.size() > 0)
			{
				try
				{
					StreamSource xsltSource = new StreamSource(context.getResources().openRawResource(R.raw.photos_transform));
					String xmlDoc = PathOverlayHelper.getUserPhotosXmlDocument(loc, userPhotos);
					Document doc = Jsoup.parse(PathOverlayHelper.getHtml(xsltSource, xmlDoc));
					// The raw resource stream is closed only after the transform has consumed it.
					xsltSource.getInputStream().close();

					Elements pngs = doc.getElementsByTag("img");
					for (int i = 0; i < pngs.size(); i++) {
						String photoFileName = pngs.get(i).attr("src");
						// Inside the description photos point into a "photos/" folder, by
						// publishedPhotoName; the returned name keeps the original path and any
						// "|rotate" value.
						pngs.get(i).attr("src", "photos/" + publishedPhotoName(photoFileName));
						if (pngs.get(i).hasAttr("rotate")) {
							photoFileName = photoFileName + "|" + pngs.get(i).attr("rotate");
						}
						photos.add(photoFileName);
					}
					// The rewritten HTML is written as CDATA so its markup is not escaped inside
					// the KML.
					serializer.cdsect(doc.html());

				}
				catch(Exception e)
				{
					// A failure leaves the description empty or partial and keeps the photo list
					// collected so far.
					e.printStackTrace();
				}

			}
			break;
		case GUIDE_PATH:
			Document doc = Jsoup.parse(Helpers.getHtml(context, loc));
			Element ratings = doc.getElementById("ratingsTab");
			if (ratings != null)
				ratings.remove();

			// Only images whose src ends in .png are rewritten and collected; their src is taken
			// as relative to the content folder's images directory.
			Elements pngs = doc.select("img[src$=.png]");
			for (int i = 0; i < pngs.size(); i++) {
				String photoFileName = MainActivity.CONTENT_DIR_PATH + "images/" + pngs.get(i).attr("src");
				pngs.get(i).attr("src", "photos/" + publishedPhotoName(photoFileName));
				photos.add(photoFileName);
			}
			serializer.cdsect(doc.html());
			break;
		}

		serializer.endTag(ns, "description");
		serializer.startTag(ns, "Point");
		addTag(serializer, "altitudeMode", "clampToGround");
		addTag(serializer, "coordinates", valueOf(tp));
		serializer.endTag(ns, "Point");
		serializer.endTag(ns, "Placemark");

		return photos;
	}

	private static String valueOf(TrackingPoint tp){
		Location pos = tp.getLocation();
		// KML order is longitude, latitude, altitude: lat 10.5 and lng 20.25 give "20.25,10.5,0".
		return pos.getLongitude() + "," + pos.getLatitude() + ",0";
	}

	/**
	 * Leaves coordinates open: the caller writes the coordinate text and must then call endPath to
	 * close the three open elements.
	 */
	private static void startPath(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException{
		serializer.startTag(ns, "Placemark");
		addTag(serializer, "name", "");
		addTag(serializer, "visibility", "1");
		addTag(serializer, "description", "");
		addTag(serializer, "styleUrl", "#" + STYLE_ID);
		serializer.startTag(ns, "LineString");
		addTag(serializer, "tessellate", "1");
		addTag(serializer, "altitudeMode", "clampToGround");
		serializer.startTag(ns, "coordinates");
	}

	private static void endPath(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException{
		serializer.endTag(ns, "coordinates");
		serializer.endTag(ns, "LineString");
		serializer.endTag(ns, "Placemark");
	}

	public static String createKML(final Activity context, int pathType, Vector<String> photos){
		// The dialog is shown on the UI thread while the KML is built on the calling thread; the
		// finally block dismisses it the same way.
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				listProgress = new ProgressDialog(context);
				listProgress.setTitle("Creating Journal");
				listProgress.setMessage("Creating KML file...");
				listProgress.setCancelable(false);
				listProgress.show();
				
			}
		});
		GuideContent content = TravellerAudioGuideActivity.getContent(context);

		int i = 0;
		int color = 0;

		// Set up line paint
		Paint pathPaint = new Paint();
		pathPaint.setStrokeWidth(5);
		pathPaint.setColor(Color.BLUE);

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(ns, "kml");
			serializer.startTag(ns, "Document");
			addTag(serializer, "name", content.getTitle() + " - Travel Log");

			serializeLineStyle(serializer, pathPaint);

			boolean pathStarted = false;
			StringBuilder sb = new StringBuilder();
			TrackingPoint prev = null;
			Vector<TrackingPoint> locs = new Vector<TrackingPoint>();
			// Works on a copy so addLocation can keep appending during export.
			synchronized (PathOverlay.locations)
			{
				locs.addAll(PathOverlay.locations);
			}
			if (locs.size() > 0) {
				// Because prev starts at the first point, the first comparison is against itself
				// and never counts as a gap.
				prev = locs.get(0);
				boolean skip = false;
				while (i < locs.size()) {
					TrackingPoint tpt = locs.get(i);

					// A gap is more than one hour after the previous point or more than 250 m from
					// it. It closes the open line and moves to the next colour, wrapping from
					// index 4 to 0.
					if (prev.getTime() + PathOverlay.NEW_PATH_TIMEOUT < tpt.getTime() ||
							prev.getLocation().distanceTo(tpt.getLocation()) > PathOverlay.MAX_DISTANCE) {
						color = (color + 1) % PathOverlay.lineColors.length;
						pathPaint.setColor(PathOverlay.lineColors[color]);
						// Marks this point as following a gap, so the new line is not joined back
						// to a landmark before it.
						skip = true;
						if (pathStarted) {
							serializer.text(sb.toString());
							endPath(serializer);
							pathStarted = false;
							sb = new StringBuilder();
						}
					}
					// A landmark closes the open line with its own coordinate appended, so the
					// line ends at the landmark; the landmark then gets its own Placemark.
					if (tpt.isLandmark()) {
						if (pathStarted) {
							sb.append(valueOf(tpt) + "\n");
							serializer.text(sb.toString());
							endPath(serializer);
							pathStarted = false;
							sb = new StringBuilder();
						}

						LocationDescriptor landmark = content.getPOIbyID(tpt.getPoiid());		
						Vector<String> landmarkPhotos = serializeLandmark(context, serializer, landmark, tpt, pathType);
						// Photos are merged without duplicates, and only when the caller passed a
						// vector.
						if (photos != null) {
							for (String landmarkPhoto : landmarkPhotos)
								if (!photos.contains(landmarkPhoto))
									photos.add(landmarkPhoto);
						}

					} else {
						if (!pathStarted) {
							// A path following a landmark starts at that landmark.
							if (i > 0 && locs.get(i - 1).isLandmark()
									&& !skip)
								sb.append(valueOf(locs
										.get(i - 1)) + "\n");
							// For points A, L (landmark), B, C: A opens a line; L appends itself
							// and closes it; B opens a new line that starts at L; C extends that
							// line.
							startPath(serializer);
							pathStarted = true;
						}
						// Append the current point to the path.
						sb.append(valueOf(tpt) + "\n");
					}
					// skip applies only to the point where the gap was found.
					skip = false;
					prev = tpt;
					i++;
				}
				// Closes the final line when the points end on a non-landmark.
				if (pathStarted) {
					serializer.text(sb.toString());
					endPath(serializer);
				}
			}
			serializer.endTag(ns, "Document");
			serializer.endTag(ns, "kml");
			serializer.endDocument();
		} catch (Exception e) {
			// The exception is printed and the partial KML written so far is still returned.
			e.printStackTrace();
		}
		finally
		{
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (listProgress != null)
					{
						listProgress.dismiss();
						listProgress = null;
					}
					
				}
			});
		}
		return writer.toString();
	}

	public static String createKMZ() {
		// Always returns null.
		return null;
	}

	/**
	 * Each object is created once and reused. This must run before addLocation can insert or
	 * deleteDB can act.
	 */
	public static void initDB(Context context) {
		if (trackingDB == null) {
			trackingDB = new TrackingDB(context);
		}
		if (db == null) {
			db = trackingDB.getWritableDatabase();
		}
	}
	
	@SuppressWarnings("unused")
	private static void closeDB() {
		db.close();
		db = null;
	}
	
	public static void resetDB() {
		// Clearing the name stops database inserts in addLocation and lets loadFromFile load the
		// same table again.
		currentTable= "";
	}
	
	/**
	 * With clear the rows of the current table are removed inside a transaction; otherwise the
	 * guide's table is dropped.
	 */
	public static void deleteDB(String guideID, boolean clear) {
		if (db != null)
		{
			if(clear)
			{
				// If the delete fails, setTransactionSuccessful is not reached, so endTransaction
				// rolls the delete back; the exception itself is dropped.
				db.beginTransaction();
				try {
					db.execSQL("DELETE FROM '" + currentTable + "';");
					db.setTransactionSuccessful();
				}
				catch (Exception e){
					
				}
								finally {
					db.endTransaction();
				}
			}
			else
			{
				db.execSQL("DROP TABLE IF EXISTS '" + guideID + "';");
				// The next loadFromFile of this guide creates its table again.
				if (guideID.equalsIgnoreCase(currentTable))
					currentTable = "";
			}
		}
	}

	public static void loadFromFile(String tablename, boolean reset) {
		// Loading the active table again (compared ignoring case) does nothing until resetDB
		// clears the name.
		if (tablename.equalsIgnoreCase(currentTable))
			return;
		currentTable = tablename;

		new SQLLoadThread(db, tablename, reset);
		
	}

	/**
	 * Does nothing; rows are written as each point arrives in addLocation.
	 */
	public static void saveToFile(String tablename) {
	}


	public static boolean addSharedLocation(TrackingPoint shareLoc, String userId, boolean replace) {
		// Always returns false without storing the point.
		return false;
	}

}
