/*
 * Publishes the device's images as a Media RSS 2.0 feed. doGet writes the channel header, one item
 * per image row, and the closing tags, in that order and through one writer. doRssItems maps a
 * media type to MediaStore content URIs and queries each one for rows not listed in the hidden-ids
 * preference, newest first. From the base address, type, storage location and row id it builds the
 * content, thumbnail, full-size, download and share URLs. init must run first to supply the
 * content resolver, and the context that the hidden-ids lookup uses.
 */
package org.mortbay.ijetty.console;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MediaRssServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private ContentResolver resolver;
    private Context context;

    private static final String TAG = "MediaRssServlet";
    /**
     * These strings appear verbatim as the type segment of media URLs and as the mediatype query
     * value of share links, so changing one changes every generated link of that type.
     */
    private final static String TYPE_VIDEO = "video";
    private final static String TYPE_AUDIO = "audio";
    private final static String TYPE_IMAGES = "images";
    /**
     * Used as the location path segment in generated URLs; doRssItems chooses it from the content
     * URI's path.
     */
    private final static String LOCATION_EXTERNAL = "external";
    private final static String LOCATION_INTERNAL = "internal";

    @Override
    public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        // The charset here matches the encoding declared in the XML prolog, so the writer and the
        // feed declaration both say UTF-8.
        response.setContentType("application/rss+xml;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        
        PrintWriter writer = response.getWriter();

        doRssHeader(writer, request, response);

        // Only images are listed, and TYPE_IMAGES maps to the single external images URI, so this
        // feed never queries internal storage.
        doRssItems(writer, request, response, TYPE_IMAGES);
        
        doRssFooter(writer, request, response);
    }


    /**
     * Opens rss and channel and declares the media and atom namespaces that the media: item
     * elements rely on. The channel is left open for doRssItems, and doRssFooter closes it.
     */
    protected void doRssHeader(PrintWriter writer, HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    
        writer.println(
"<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"\n" + 
"xmlns:atom=\"http://www.w3.org/2005/Atom\">\n"
   +
"<channel><title>Remote Gallery 3D</title><description>Remote Gallery 3D: show the images of your #android phone into your pc/tv in one click!</description><link>http://www.gallery-app.example</link>"
   );

    }



    /**
     * For each content URI, runs one query and prints one item element per returned row, in
     * orderBy order, most recently added first.
     */
    protected void doRssItems(PrintWriter writer, HttpServletRequest request, HttpServletResponse response, String mediatype)
    throws ServletException, IOException {
        String title;
        String displayName;
        String mimetype;
        String location;
        long rowId;
        String size;
        String orderBy = "date_added DESC";

        Uri[] mediaUris = getContentUrisByType(mediatype);

        // Every media link is built on this prefix, for example base +
        // "/media/db/fetch/images/external/42/thumb" for row 42 on external storage.
        String mediaFetcherAddr = CustomGalleryHelper.getBaseAddress(request) + 
                "/media/db/fetch/";

        // Label of the share link
        String shareImageMsg = "Share/Edit online";
		// The share link points to the share page with the type, location and row id as query
		// parameters. ShareMediaServlet reads these same parameters back to rebuild the media
		// URLs.
		String shareImageAddr = CustomGalleryHelper.getBaseAddress(request) + 
		    	"/share";
        // Label of the download link
        String downloadImageMsg = "Download";

        StringBuilder entry = new StringBuilder();

        for (Uri contenturi : mediaUris) {
	            // The selection is rebuilt for each URI from the preferences, so ids the user
	            // chose to hide are left out. The CSV string is placed between the parentheses of
	            // the NOT IN list.
	            String selection = "_id NOT IN (" + CustomGalleryHelper.getMediaIdsToHideFromPrefsInCSV(context) + ")";
	
	            Log.d(TAG, "Using contenturi: " + contenturi + ", selection: " + selection);
	            Cursor cur = resolver.query(contenturi, null, selection, null, orderBy);
	
	            // When query returns null, this URI produces no items.
	            if (cur != null) {
	                // determine whether the contenturi is for internal or
	                // external media, 
	                // and set the string for use when fetching content
	                location = "";
	                   
	                // The storage location is read from the URI path itself, because the fetch
	                // URLs carry it as a path segment. A URI that contains neither segment is
	                // logged and skipped.
	                if (contenturi.toString().contains("/internal/")) {
	                	location = LOCATION_INTERNAL;
	                }
	                else if(contenturi.toString().contains("/external/")) {
	                	location = LOCATION_EXTERNAL;
	                }
	                else {
	                    Log.w(TAG, "Unknown content uri location (not internal or external?): " + contenturi);
	                    continue;
	                }

	                while (cur.moveToNext()) {
	                    // Passing a null projection asks for all columns; getColumnIndexOrThrow
	                    // throws IllegalArgumentException if the cursor lacks a named column.
	                    rowId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
	                    title = cur.getString(cur.getColumnIndexOrThrow("title"));
	                    displayName = cur.getString(cur.getColumnIndexOrThrow("_display_name"));
	                    mimetype = cur.getString(cur.getColumnIndexOrThrow("mime_type"));
	                    size = cur.getString(cur.getColumnIndexOrThrow("_size"));

	                    entry.setLength(0);

                        // With mediatype "images", location "external" and rowId 42, the item gets
                        // .../42 as content, .../42/thumb as thumbnail, .../42/full as link and
                        // .../42/download behind the download anchor.
                        String fullImage = mediaFetcherAddr + mediatype + "/" + location + "/" + rowId;
                        String thumbnail = fullImage + "/thumb";
                        String imageHighRes = fullImage + "/full";
                        String imageHighResDownload = fullImage + "/download";
                        String shareImageURL = shareImageAddr + "?mediatype=" + mediatype + "&location="+ location + "&rowid=" + rowId;

                    	writer.println("<item>");
                    	
	                    writer.println( "<title>" + escapeXML(title) + "</title>");
                    	// The description holds HTML anchors, so it passes through escapeXML and
                    	// stays character data instead of being parsed as feed elements.
                    	writer.println( "<media:description>" + escapeXML( "<a href=\"" + imageHighResDownload + "\">" + downloadImageMsg +
                    			"</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +   "<a href=\"" + shareImageURL + "\" target=\"_blank\">" + shareImageMsg+ "</a>" ) + "</media:description>");
	                    writer.println( "<link>" + imageHighRes + "</link>");
	                    writer.println( "<media:thumbnail url=\"" + thumbnail + "\"/>");
                    	writer.println( "<media:content url=\"" + fullImage + "\"/>");

                    	writer.println("</item>");
	                    writer.print(entry.toString());
	                }
	                cur.close();
	            }
            }

    }

    /**
     * Closes the channel and rss elements that doRssHeader opened.
     */
    protected void doRssFooter(PrintWriter writer, HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        writer.println("</channel></rss>");
    }

    public ContentResolver getContentResolver() {
        return resolver;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        resolver = (ContentResolver) getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
        context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");
    }

    /**
     * Images map to one URI. Audio and video map to the external URI first and the internal one
     * second, so their external rows would be listed first. An unknown type is logged and yields
     * null.
     */
    private Uri[] getContentUrisByType(String mediatype) {
        if (TYPE_IMAGES.equals(mediatype)) {
            return new Uri[] {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            };
        } else if (TYPE_AUDIO.equals(mediatype)) {
            return new Uri[] {
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.INTERNAL_CONTENT_URI
            };
        } else if (TYPE_VIDEO.equals(mediatype)) {
            return new Uri[] {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.INTERNAL_CONTENT_URI
            };
        }

        Log.w(TAG,"Type String ["+ mediatype + "] not a known ContentUri reference");

        return null;
    }

	/**
	 * Wraps the text in a CDATA section after replacing every "]]>" inside it as shown; a null msg
	 * throws NullPointerException from replaceAll.
	 */
	private String escapeXML(String msg) {
	        // Escape CDATA end strings
	    	return "<![CDATA[" +  msg.replaceAll("]]>", "]]>]]><![CDATA[") + "]]>";
	}
}
