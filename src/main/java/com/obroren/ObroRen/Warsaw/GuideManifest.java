/*
 * Describes one downloadable guide: its descriptive fields, its XML form and the download of its
 * content. The static getManifest methods read XML with a pull parser and hand each GuideManifest
 * start tag to the parser-taking constructor; the File variant also marks the result as locally
 * present. downloadContent starts a background thread that unpacks the guide's zip into a per-ID
 * folder under the content directory, fetches the flag image, rewrites manifest.xml through
 * serialize and reports through the listener. abortDownload shares the volatile abortFlag with
 * that thread, which checks it between zip entries.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GuideManifest {
    /**
     * Query parameters are appended to this, each starting with "&", when a listing is requested
     * with credentials.
     */
    protected static final String MANIFEST_LISTING_URL = "http://content-host.example/ContentServer.aspx?list=";
    /**
     * A per-country file name or "all.xml" is appended to this when no credentials are given.
     */
    protected static final String MANIFEST_LISTING_DOWNLOAD = "http://content-host.example/cache/";
    protected static final String GUIDE_MANIFEST_TAG = "GuideManifest";
    /**
     * The %s is replaced by the guide ID to build the zip address.
     */
    protected static final String DOWNLOAD_URL = "http://content-host.example/deploy/%s.zip";
    protected static final String FLAGS_URL = "http://content-host.example/flags/";
    /**
     * The downloaded flag is saved under this name in the guide's images folder, and flagImage is
     * then set to it.
     */
    protected static final String FLAG_FILE = "flag.png";
    private static final String GUIDES_LIST_TAG = "GuidesList";
    /**
     * If the GuidesList element's first attribute has this value, the listing call returns null
     * instead of a list.
     */
    private static final String FAILED_STATE = "failed";

    private String country;
    private String city;
    private String shortInfo;
    private String image;
    private String flagImage;
    private String ID;
    private String author;
    private String category;
    /**
     * Both constructors set this to 1.0, and the parsing constructor falls back to 1.0 when the
     * Version text is unreadable.
     */
    private double version;
    /**
     * This default survives when the Rating tag is missing or its text does not parse.
     */
    private double rating = 5.0;
    /**
     * A value of 0 means the size is unknown, so calcSizeOnDisk measures the folder instead of
     * trusting it.
     */
    private long fileSize = 0;
    /**
     * Set for manifests read from a local file, and consulted on abort to decide whether the guide
     * folder is deleted.
     */
    private boolean locallyPresent = false;
    private boolean upToDate = true;

    private GuideManifestDownloadListener listener = null;
    /**
     * This is volatile because abortDownload writes it on the caller's thread while the download
     * thread reads it.
     */
    private volatile boolean abortFlag = false;

    /**
     * Holds the running download thread, and is cleared to null by that thread when it finishes or
     * aborts.
     */
    private Thread downloadThread = null;

    /**
     * Builds a manifest that carries only an ID, with version 1.0 and every other field at its
     * default.
     */
    public GuideManifest(String iD) {
        this.version = 1.0;
        this.ID = iD;
    }

    /**
     * Precondition: the parser is on the GuideManifest START_TAG. Each known child is read with
     * getTextFromParser, which leaves the parser on that child's END_TAG. The constructor returns
     * with the parser on the manifest's own END_TAG, so the caller's next() moves past it.
     * Example: with <Rating></Rating> the text is "", parseDouble throws and rating stays 5.0.
     */
    protected GuideManifest(XmlPullParser parser) throws XmlPullParserException, IOException {
        version = 1.0;

        // Moves off the manifest's start tag to its first child, or to the whitespace text in
        // front of it.
        int eventType = parser.next();

        // An END_TAG reaching this check can only be the manifest's own, because field end tags
        // are stepped over below.
        while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("Country")) {
                        country = getTextFromParser(parser);
                    } else if (name.equalsIgnoreCase("City")) {
                        this.city = getTextFromParser(parser);
                    } else if (name.equalsIgnoreCase("ShortInfo")) {
                        this.shortInfo = getTextFromParser(parser);
                    } else if (name.equalsIgnoreCase("Image")) {
                        this.image = getTextFromParser(parser);
                    } else if (name.equalsIgnoreCase("FlagImage")) {
                        this.flagImage = getTextFromParser(parser);
                    } else if (name.equalsIgnoreCase("ID")) {
                        this.ID = getTextFromParser(parser);
                    } else if (name.equalsIgnoreCase("Author")) {
                        this.author = getTextFromParser(parser);
                    } else if (name.equalsIgnoreCase("Category")) {
                        this.category = getTextFromParser(parser);
                    } else if (name.equalsIgnoreCase("Rating")) {
                        try {
                            setRating(Double.parseDouble(getTextFromParser(parser)));
                        } catch (NumberFormatException e) {
                            // an empty or unreadable value keeps the default
                        }
                    } else if (name.equalsIgnoreCase("FileSize")) {
                        try {
                            setFileSize(Long.parseLong(getTextFromParser(parser)));
                        } catch (NumberFormatException e) {
                            // an empty or unreadable value keeps the default
                        }
                    } else if (name.equalsIgnoreCase("Version")) {
                        try {
                            // Unlike Rating and FileSize, an unreadable Version explicitly resets
                            // to 1.0 rather than keeping an earlier value.
                            this.version = Double.parseDouble(getTextFromParser(parser));
                        } catch (NumberFormatException e) {
                            this.version = 1.0;
                        }
                    } else {
                        // skip an unknown tag up to its matching end tag
                        String endName = name;
                        // Advances until the first event whose name equals the unknown tag's name.
                        // TEXT events have no name, so they never stop the loop.
                        do {
                            parser.next();
                        } while (!endName.equals(parser.getName()));
                    }
                    break;
            }
            // Whitespace between elements arrives as a TEXT event. Skipping one such event puts
            // the parser on the next tag.
            if (parser.getEventType() == XmlPullParser.TEXT) {
                parser.next();
            }
            eventType = parser.getEventType();
            // the manifest's own end tag ends the loop; a field's end tag moves on to the next field
            if (eventType == XmlPullParser.END_TAG && !GUIDE_MANIFEST_TAG.equalsIgnoreCase(parser.getName())) {
                eventType = parser.next();
            }
        }
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getShortInfo() {
        return shortInfo;
    }

    public void setShortInfo(String shortInfo) {
        this.shortInfo = shortInfo;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getFlagImage() {
        return flagImage;
    }

    public void setFlagImage(String flagImage) {
        this.flagImage = flagImage;
    }

    public String getID() {
        return ID;
    }

    public void setID(String iD) {
        ID = iD;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Two manifests compare equal when their IDs match, whatever their versions or other fields.
     * Any other object falls back to identity.
     */
    @Override
    public boolean equals(Object manifest) {
        if (manifest instanceof GuideManifest) {
            GuideManifest man = (GuideManifest) manifest;
            return man.ID.equals(this.ID);
        } else
            return super.equals(manifest);
    }

    /**
     * Wraps serialize in a standalone XML document declared as UTF-8. On an error the stack trace
     * is printed and whatever was written so far is returned, possibly an empty string.
     */
    String getXmlString() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter wr = new StringWriter();
        try {
            serializer.setOutput(wr);

            serializer.startDocument("UTF-8", true);
            serialize(serializer);

            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wr.toString();
    }

    /**
     * Returns at once and does the work on a new thread, so the listener callbacks run on that
     * thread. abortFlag is reset here so that an abort aimed at an earlier download does not
     * cancel this one.
     */
    public void downloadContent(Context context, final GuideManifestDownloadListener listener, final boolean overwrite) {
        this.listener = listener;
        abortFlag = false;

        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String destPath = MainActivity.CONTENT_DIR_PATH_BASE + ID + "/";
                // the guide's folder must lie inside the content folder, or nothing is written or deleted
                boolean insideContentDir;
                // Canonical paths resolve "..", and the appended separator stops a sibling folder
                // that shares the prefix from matching. Example: base /data/content with ID
                // "../other" gives /data/other, which fails the check.
                try {
                    insideContentDir = new File(destPath).getCanonicalPath().startsWith(
                            new File(MainActivity.CONTENT_DIR_PATH_BASE).getCanonicalPath() + File.separator);
                } catch (IOException e) {
                    insideContentDir = false;
                }

                try {
                    if (!insideContentDir)
                        throw new IOException("Guide folder outside the content folder: " + ID);

                    // A guide whose content.xml already exists finishes without any network access
                    // unless overwrite is set, and manifest.xml is not rewritten in that case.
                    if (new File(destPath + "/content.xml").exists() && !overwrite) {
                        listener.onComplete(GuideManifest.this);
                        return;
                    }

                    String url = String.format(GuideManifest.DOWNLOAD_URL, ID);
                    URL requestURL = new URL(url);
                    URLConnection conn = requestURL.openConnection();

                    // Both the connect and read timeouts are set just under 30 seconds. The same
                    // values are used in downloadFile.
                    conn.setConnectTimeout(29900);
                    conn.setReadTimeout(29900);

                    ZipInputStream zis = new ZipInputStream(conn.getInputStream());
                    ZipEntry zipentry = zis.getNextEntry();

                    // The old folder is cleared, and its images subfolder recreated, only once the
                    // archive has yielded a first entry.
                    if (zipentry != null) {
                        Helpers.deleteRecursive(new File(destPath));
                        new File(destPath + "images").mkdirs();
                    }

                    // The percentage is uncompressed bytes read divided by the response length.
                    // Example: a length of 2,000,000 after 500,000 bytes reports 25.0.
                    final double maxSize = conn.getContentLength();
                    double progress = 0;

                    // This buffer is reused for the flag copy, which reads at most 1024 bytes at a
                    // time into it.
                    byte[] buf = new byte[8096];

                    // This is computed after the folder has been recreated, with a trailing
                    // separator, so the prefix test below cannot match a sibling folder.
                    final String destDirPath = new File(destPath).getCanonicalPath() + File.separator;

                    // The abort flag is checked only between entries, so an entry that is being
                    // written always finishes first.
                    while ((zipentry != null) && !abortFlag) {
                        String entryName = zipentry.getName();

                        File entryFile = new File(entryName);
                        if ((entryFile.getParent() == null) && entryFile.isDirectory())
                            break;

                        File outFile = new File(destPath + entryName);
                        // Entry names containing ".." that resolve outside the guide folder throw
                        // here. The catch below then deletes the folder and reports a failure.
                        if (!outFile.getCanonicalPath().startsWith(destDirPath))
                            throw new IOException("Zip entry outside destination folder: " + entryName);

                        FileOutputStream fileoutputstream = new FileOutputStream(outFile);

                        int n;
                        while ((n = zis.read(buf, 0, 8096)) > -1) {
                            progress += n;
                            fileoutputstream.write(buf, 0, n);

                            listener.onProgress(100.0 * progress / maxSize);
                        }

                        fileoutputstream.close();
                        zis.closeEntry();
                        zipentry = zis.getNextEntry();
                    }
                    zis.close();

                    // The folder is deleted only for a guide not marked locally present. The flag
                    // and thread reference are reset here because the return skips the reset at
                    // the end of run.
                    if (abortFlag) {
                        if (!locallyPresent)
                            Helpers.deleteRecursive(new File(destPath));

                        listener.onAbort(GuideManifest.this);
                        GuideManifest.this.abortFlag = false;
                        downloadThread = null;
                        return;
                    }

                    // A failed flag download is only logged. The guide still completes, and
                    // flagImage keeps its previous value.
                    try {
                        //download flag
                        InputStream st = downloadFile(flagImage);
                        if (st != null) {
                            FileOutputStream flg = new FileOutputStream(destPath + "images/" + FLAG_FILE);
                            int nr;
                            while ((nr = st.read(buf, 0, 1024)) > -1)
                                flg.write(buf, 0, nr);
                            flg.close();
                            st.close();

                            // From here on the manifest refers to the flag by its local file name,
                            // and that name is what gets written to manifest.xml.
                            GuideManifest.this.flagImage = FLAG_FILE;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //shorten image name (a manifest may have no Image)
                    if (image != null)
                        image = image.substring(image.lastIndexOf("/") + 1);

                    // The manifest is written with local image and flag names, so
                    // getManifest(File) later reads this version back. Example: an image value of
                    // "images/park.jpg" is stored as "park.jpg".
                    FileWriter fw = new FileWriter(destPath + "manifest.xml");
                    fw.write(getXmlString());
                    fw.close();

                    listener.onComplete(GuideManifest.this);
                } catch (Exception e) {
                    e.printStackTrace();

                    // Nothing is deleted when the path check failed, so a failure never removes
                    // anything outside the content folder.
                    if (insideContentDir)
                        Helpers.deleteRecursive(new File(destPath));

                    // An exception raised after an abort, such as one from the interrupt, is
                    // reported as an abort rather than a failure.
                    if (abortFlag)
                        listener.onAbort(GuideManifest.this);
                    else
                        listener.onFail("Error while downloading guide.\nPlease check your Internet connection");
                }

                GuideManifest.this.abortFlag = false;
                downloadThread = null;
            }
        });

        downloadThread.start();
    }

    /**
     * Blocks the caller for up to 2 seconds while the download thread finishes its current entry,
     * then interrupts the thread if it is still alive. If no download is running, the flag stays
     * set until the next downloadContent call resets it.
     */
    public void abortDownload() {
        abortFlag = true;
        if (downloadThread != null) {
            try {
                downloadThread.join(2000);
                if (downloadThread.isAlive())
                    downloadThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A stored size is trusted only for a locally present guide whose size is positive. Otherwise
     * the folder is measured and the result stored, and if the folder is missing the current
     * value, possibly 0, is returned.
     */
    public long calcSizeOnDisk() {
        if (getFileSize() > 0 && locallyPresent)
            return getFileSize();
        File dir = new File(MainActivity.CONTENT_DIR_PATH_BASE + "/" + this.getID());
        if (dir.exists())
            setFileSize(Helpers.dirSize(dir));

        return getFileSize();
    }

    /**
     * Returns the open response stream, or null when opening fails. Closing the stream is left to
     * the caller.
     */
    protected static InputStream downloadFile(String contentURL) {
        InputStream serverResponse = null;
        try {
            URL requestURL = new URL(contentURL);
            URLConnection conn = requestURL.openConnection();
            conn.setConnectTimeout(29900);
            conn.setReadTimeout(29900);
            serverResponse = conn.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serverResponse;
    }

    /**
     * Returns an empty vector when the download or the parse fails, and null when the server marks
     * the listing as failed. Each GuideManifest element in the response becomes one entry.
     */
    public static Vector<GuideManifest> getManifest(String country, String username, String password, int version) {
        Vector<GuideManifest> result = new Vector<GuideManifest>();

        String requestStr = MANIFEST_LISTING_DOWNLOAD;
        if (country != null) {
            // Spaces, commas, periods and apostrophes are removed and the result is lowercased.
            // Example: "St. John's" becomes "stjohns.xml".
            String countryListFile = country.replace(" ", "").replace(",", "").replace(".", "").replace("'", "").toLowerCase() + ".xml";
            requestStr += countryListFile;
        } else
            requestStr += "all.xml";

        if (username != null && password != null) {
            // With credentials, the static file path is dropped entirely in favour of the query
            // URL. Its parameters are appended after this.
            requestStr = GuideManifest.MANIFEST_LISTING_URL;
            // the query's values URL-encoded, so a name with &, + or a space reaches the server whole
            try {
                if (country != null)
                    requestStr += "&country=" + URLEncoder.encode(country, "UTF-8");
                requestStr += "&user=" + URLEncoder.encode(username, "UTF-8") +
                        "&password=" + URLEncoder.encode(Helpers.encryptString(password), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        InputStream st = downloadFile(requestStr);

        if (st != null) {
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(st, null);

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (name.equalsIgnoreCase(GuideManifest.GUIDE_MANIFEST_TAG))
                                result.add(new GuideManifest(parser));
                            else if (name.equalsIgnoreCase(GUIDES_LIST_TAG) && parser.getAttributeCount() > 0) {
                                String logAttr = parser.getAttributeValue(0);
                                if (logAttr != null && logAttr.equalsIgnoreCase(FAILED_STATE))
                                    return null;
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns the last GuideManifest element in the file, marked as locally present, or null when
     * the file is missing, unreadable or has no such element.
     */
    public static GuideManifest getManifest(File manifestFile) {
        GuideManifest result = null;
        try {
            FileInputStream st = new FileInputStream(manifestFile);

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(st, null);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equalsIgnoreCase(GuideManifest.GUIDE_MANIFEST_TAG)) {
                            result = new GuideManifest(parser);
                            result.setLocallyPresent(true);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the element's text, or "" for an empty element tag. Either way the parser ends on
     * that element's END_TAG, which the constructor's loop relies on.
     */
    private String getTextFromParser(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        if (!parser.isEmptyElementTag())
            result = parser.nextText();
        else
            parser.next();

        return result;
    }

    /**
     * Writes the same tag names the parsing constructor reads back, which matches them by name
     * ignoring case, so their order is not significant. Numbers go out through String.valueOf, so
     * a version of 1.0 is written as "1.0" and parses back unchanged.
     */
    public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", GuideManifest.GUIDE_MANIFEST_TAG);
        Helpers.addTag(serializer, "Country", country);
        Helpers.addTag(serializer, "City", city);
        Helpers.addTag(serializer, "ShortInfo", shortInfo);
        Helpers.addTag(serializer, "Image", image);
        Helpers.addTag(serializer, "FlagImage", flagImage);
        Helpers.addTag(serializer, "ID", ID);
        Helpers.addTag(serializer, "Author", author);
        Helpers.addTag(serializer, "Category", category);
        Helpers.addTag(serializer, "Version", String.valueOf(version));
        Helpers.addTag(serializer, "Rating", String.valueOf(getRating()));
        Helpers.addTag(serializer, "FileSize", String.valueOf(getFileSize()));

        serializer.endTag("", GuideManifest.GUIDE_MANIFEST_TAG);
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public boolean isLocallyPresent() {
        return locallyPresent;
    }

    public void setLocallyPresent(boolean locallyPresent) {
        this.locallyPresent = locallyPresent;
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    public void setUpToDate(boolean upToDate) {
        this.upToDate = upToDate;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
