/*
 * Lists the device's videos on GET as an HTML wall of thumbnails. doGet writes the shared header
 * with gallery styles and scripts, a dialog block, a top bar wrapping the video wall, a
 * translation widget and the footer, in that order. doVideoBrowser queries external and then
 * internal video rows, newest first, and prints one thumbnail per row. Each thumbnail links to the
 * row's download URL or, when the video feature check fails, to a dialog trigger. The wall stays
 * hidden until its thumbnails have loaded; a script then shows it and lays it out. init must run
 * first to supply the resolver and context.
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

public class VideoServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "VideoServlet";
    private ContentResolver resolver;
    private Context context;

    @Override
    public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);

        PrintWriter writer = response.getWriter();

        // The listed scripts include the plugins that the ready script in doVideoBrowser calls:
        // imagesLoaded, captify and masonry.
        CustomGalleryHelper.doHeader(writer, request, response, new String[]{"cooliris/styles.css", "captify.css", "pro-dialog/pro-dialog.css"},
                                                                new String[]{"cooliris/swfobject.js", "http://apis.google.com/js/plusone.js", "jquery.min.1.5.2.js", "captify.tiny.js", "jquery.imagesloaded.js", "jquery.masonry.min.js", "pro-dialog/pro-dialog.js"});
        
        // Pro-dialog
        CustomGalleryHelper.doProDialog(writer);
        
        // The last flag is computed per request from the servlet context. It is passed to the top
        // bar helper along with the Android context that init stored.
        CustomGalleryHelper.doTopBarStart(writer, request, response, context, true, FeaturesAvailableHelper.isProVersion(getServletContext()));
        // The browser is printed between the start and the end of the top bar, so its markup sits
        // inside whatever the bar opens.
        doVideoBrowser(writer, request, response);
        CustomGalleryHelper.doTopBarEnd(writer);
        
        CustomGalleryHelper.doTranslationWidget(writer, true, false);

        CustomGalleryHelper.doFooter(writer, request, response);
    }

    /**
     * Prints a ready script, the layout styles, a loading spinner and the wall. Inside a hidden
     * container it then prints one span per video row.
     */
    private void doVideoBrowser(PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String title;
        String displayName;
        String mimetype;
        String location;
        long rowId;
        String size;
        String orderBy = "date_added DESC";

        // Jquery to show the images all of functionality once they have been loaded
        writer.println("<script type=\"text/javascript\">");
        // The container starts with display:none. Once its images have loaded, this script shows
        // it, hides the spinner, applies captify to the thumbnails and arranges the .item spans in
        // a masonry grid.
        writer.println("$(document).ready(function(){ $('#images-container').imagesLoaded( function(){$('#images-container').show(); $('#images-container').fadeIn('normal'); $('#loading').hide(); $('img.captify').captify({});$('#images-container').masonry({ itemSelector : '.item' });");
        // Alert on click if videos are not enabled
        if (!FeaturesAvailableHelper.isVideoEnabled(getServletContext())) {
            writer.println("$('.item').click(function() { alert(\"Please buy Full version\")      });");
        }
        // Closes the imagesLoaded callback first, then the ready handler.
        writer.println("}); });");        
        writer.println("</script>");
      	// Masonry styles
	    writer.println("<style>" +
	    			   ".item { width: 260px; margin: 10px; float: left; } " +
	    			   "body { background-color: #FFF;} " +
	    			   "#loading { width: 20px; height: 20px;  position:absolute;  top: 50%;  left: 50%;  margin-top: -10px; margin-left: -10px; }" +
	    			   "</style>");
        // Loading message while waiting for the images to be loaded
        writer.println("<div id=\"loading\"> <img src=\"loading.gif\" width=\"16\" height=\"16\" alt=\"A spinning circle graphic that represents page loading.\" > </div>");
        // Wall
        writer.println("<div id=\"wall\" class=\"images\" style=\"padding:0 150px 50px 150px;\">");
        // Notice above the wall telling the visitor to download each video and play it in a local
        // player.
        writer.println("<div style=\"margin: 25px 0;color:black;text-align:center;font-family:'trebuchet MS', arial, verdana, sans-serif;\"><h5>Due to limitations with the video formats we cannot provide an online player, download the video and play it with VLC, Quicktime, etc. Sorry :(</h5></div>");
        
        // Masonry container
        writer.println("<div id=\"images-container\" style=\"display:none;\">");
        // All video content
        Uri[] mediaUris = new Uri[] {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.INTERNAL_CONTENT_URI
        };
        // The type segment "video" is already part of this prefix. Row 7 on external storage
        // therefore gets base + "/media/db/fetch/video/external/7/thumb".
        String mediaFetcherAddr = CustomGalleryHelper.getBaseAddress(request) +
                "/media/db/fetch/video";

        StringBuilder entry = new StringBuilder();

        for (Uri contenturi : mediaUris) {
            Log.d(TAG, "Using contenturi: " + contenturi);
            // No selection is passed, so every video row is listed; the hidden-ids preference used
            // by the RSS feed is not applied here.
            Cursor cur = resolver.query(contenturi, null , null, null, orderBy);

            if (cur != null) {
                // determine whether the contenturi is for internal or external media,
                // and set the string for use when fetching content
                location = "";

                // As in the feed, the location comes from the URI path; an unrecognised URI is
                // logged and skipped.
                if (contenturi.toString().contains("/internal/")) {
                    location = "internal";
                } else if (contenturi.toString().contains("/external/")) {
                    location = "external";
                } else {
                    Log.w(TAG, "Unknown content uri location (not internal or external?): " + contenturi);
                    continue;
                }

                while (cur.moveToNext()) {
                    rowId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
                    title = cur.getString(cur.getColumnIndexOrThrow("title"));
                    displayName = cur.getString(cur.getColumnIndexOrThrow("_display_name"));
                    mimetype = cur.getString(cur.getColumnIndexOrThrow("mime_type"));
                    size = cur.getString(cur.getColumnIndexOrThrow("_size"));

                    entry.setLength(0);

                    String fullImage = mediaFetcherAddr + "/" + location + "/" + rowId;
                    String thumbnail = fullImage + "/thumb";
                    String videoDownload = fullImage + "/download";

                    String videoDownloadLink = "<a href=\"" + videoDownload +"\">";
                	// The feature check runs once per row. When it fails, the anchor gets the
                	// openpro class and a no-op href, so a click targets the dialog instead of the
                	// download URL.
                	if (!FeaturesAvailableHelper.isVideoEnabled(getServletContext())) {
                		videoDownloadLink =	"<a href=\"javascript:void(0)\" class=\"openpro\">";
                	}

                    // The display name goes inside a quoted alt attribute, so it is escaped first;
                    // a null name becomes the text "null" through concatenation.
                    writer.println("<span class=\"item\" style=\"padding:15px;\">" +
    			    			   videoDownloadLink +
    			    			   "<img width=\"250\" src=\"" + thumbnail + "\" class=\"captify\" alt=\"" + escapeHtml(displayName) + "\"/>" +
			    			   "</a>" +
	    			    	   "</span>");

                    writer.print(entry.toString());
                }
                cur.close();
            }
        }
        // Closes the masonry container, and the next line closes the wall div opened before the
        // notice.
        writer.println("</div>");

        writer.println("</div>");
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/html");
   }

    // Encodes a text value for use inside an HTML attribute
    private static String escapeHtml(String value) {
        // A null value passes through as null, not as an empty string.
        if (value == null) {
            return null;
        }
        // "&" goes first so the entities added afterwards are not escaped twice. For example, a
        // quote becomes "&quot;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    public ContentResolver getContentResolver() {
        return resolver;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        resolver = (ContentResolver) getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
        // doGet passes the context to the top bar helper, and the resolver runs the video queries
        // in doVideoBrowser.
        context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");
    }
}
