/*
 * Loads the recorded walking path of one guide into the shared PathOverlay.locations list on a
 * background thread that the constructor starts. The run first makes sure a table named after the
 * guide ID exists and counts its rows. If the shared list is empty or the load is forced, the list
 * is rebuilt. When the table has rows, it is rebuilt from the table, thinned by a sparse factor.
 * When the table is empty, userPath.xml in the guide's content directory is imported into both the
 * table and the list. Every change to the list is made while holding the lock on
 * PathOverlay.locations.
 */
package com.obroren.ObroRen.Warsaw;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

public class SQLLoadThread implements Runnable {

	/**
	 * Serves both as the SQL table name and as the guide's folder name under the content
	 * directory.
	 */
	private String guideID = null;
	private boolean forced = false;
	private SQLiteDatabase db = null;

	/**
	 * 
	 * @param dbPar
	 *            Established database that is used for the guide
	 * @param guideIDPar
	 *            guide ID, used for the selection of the data
	 * @param forcedPar
	 *            if true then the the routine is causing the load even if the
	 *            path is already in the memory
	 */
	public SQLLoadThread(SQLiteDatabase dbPar, String guideIDPar, boolean forcedPar) {
		guideID = guideIDPar;
		forced = forcedPar;
		db = dbPar;
		// The fields are assigned before the thread starts, so run() sees them, and the load
		// begins as soon as the object is built.
		new Thread(this).start();
	}

	@Override
	public void run() {
		final int TARGET_MAX_USER_PATH_LENGTH_PLUS_LANDMARKS = 1500;
		if (db != null) {
			String query;
			// The table name is the guide ID itself, wrapped in single quotes in every statement
			// below.
			String currentTable = guideID;
			// make sure the table is created
			query = new StringBuilder().append("create table if not exists '").append(currentTable).append("' (").append("Lat REAL, Lng REAL, Timestamp INTEGTER, POIID TEXT").append(");").toString();
			try {
				// Failures are only logged, so the count and load below are still attempted.
				db.execSQL(query);
			} catch (Throwable e) {
				Helpers.saveStackToFile(e);
			}
			// check whether the table holds any data
			int recordsNumOriginal = 0;
			boolean emptyDB = false;
			Cursor cursor = null;
			try {
				query = new StringBuilder().append("SELECT * FROM '").append(currentTable).append("'").toString();
				cursor = db.rawQuery(query, null);
				recordsNumOriginal = cursor.getCount();
				emptyDB = recordsNumOriginal == 0 ? true : false; 
				cursor.close();
			} catch (Throwable e) {
				Helpers.saveStackToFile(e);
			}
			int displaySparseFactor;
			// Integer division sets the keep rate: 4500 rows gives 3, so every third point is
			// kept, while 1000 rows gives 0, which is clamped to 1 so every point is kept.
			displaySparseFactor = Math.max(recordsNumOriginal / TARGET_MAX_USER_PATH_LENGTH_PLUS_LANDMARKS, 1);
			// Uses the same lock that the settings screen takes when it clears paths, so a clear
			// and a load cannot interleave.
			synchronized (PathOverlay.locations) {
				// When the list already holds points and the load is not forced, nothing is
				// reloaded.
				if (((PathOverlay.locations.size()) <= 0) || (forced == true)) {
					PathOverlay.locations.clear();
					if ((emptyDB == false)) {
						try {
							query = new StringBuilder().append("SELECT * FROM '").append(currentTable).append("';").toString();
							cursor = db.rawQuery(query, null);
							int counter = 0;
							while (cursor.moveToNext()) {
								// Builds the point from the cursor's current row.
								TrackingPoint point = new TrackingPoint(cursor);
								// keep all landmarks and every n-th of the other points
								if ((point.isLandmark() == true) || ((counter % displaySparseFactor) == 0)) {
									PathOverlay.locations.add(point);
								}
								counter++;
							}
						} catch (Throwable e) {
							Helpers.saveStackToFile(e);
						} finally {
							cursor.close();
						}
					} else {
						// The XML import path is used only when the table has no rows.
						String userPathFileName = new StringBuilder().append(MainActivity.CONTENT_DIR_PATH_BASE).append(guideID).append("/userPath.xml").toString();
						File userPathFile = new File(userPathFileName);
						if (userPathFile.exists() == true) {
							String insertQuery = new StringBuilder().append("insert into '").append(currentTable).append("' (Lat, Lng, Timestamp, POIID) values (?,?,?,?);").toString();
							SQLiteStatement statementInsert = db.compileStatement(insertQuery);
							// All XML inserts share one transaction, which is marked successful
							// only after the whole document is parsed.
							db.beginTransaction();
							// import the previous user path from the XML file
							XmlPullParser parser = Xml.newPullParser();
							FileReader fr = null;
							try {
								// read stream
								fr = new FileReader(userPathFileName);
								parser.setInput(fr);
								int eventType = parser.getEventType();
								String tagName;
								while (eventType != XmlPullParser.END_DOCUMENT) {
									switch (eventType) {
										case XmlPullParser.START_TAG: {
											tagName = parser.getName();
											if (tagName.equalsIgnoreCase("UserPath")) {
												// checking <TrackingPoint> tags
												while (eventType != XmlPullParser.END_TAG) {
													if (eventType == XmlPullParser.START_TAG) {
														tagName = parser.getName();
														if (tagName.equals("TrackingPoint")) {
															TrackingPoint tp = new TrackingPoint(parser);
															statementInsert.bindDouble(1, tp.getLocation().getLatitude());
															statementInsert.bindDouble(2, tp.getLocation().getLongitude());
															statementInsert.bindLong(3, tp.getTime());
															// A missing POI ID is stored as an empty string,
															// because bindString rejects null.
															statementInsert.bindString(4, tp.getPoiid() == null ? "" : tp.getPoiid());
															statementInsert.executeInsert();
															// The point goes into the in-memory list at once, so
															// it stays there even if the transaction is later
															// rolled back.
															PathOverlay.locations.add(tp);
														}
													}
													eventType = parser.next();
												}
											}
										}
											break;
									}
									eventType = parser.next();
								}
								db.setTransactionSuccessful();
							} catch (Exception e) {
								Helpers.getStackTrace(e);
								Helpers.saveStackToFile(e);
							} finally {
								// Commits if the transaction was marked successful and rolls back
								// otherwise; the statement and reader are then released.
								db.endTransaction();
								statementInsert.close();
								try {
									if (fr != null)
										fr.close();
								} catch (IOException e) {
									Helpers.saveStackToFile(e);
								}
							}
						}
					}
				}
			}
		}
	}
	
	

}
