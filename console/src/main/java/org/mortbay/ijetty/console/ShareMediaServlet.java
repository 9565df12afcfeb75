/*
 * Renders a share page for one media item on GET. doContent rebuilds the item's fetch URL from the
 * mediatype, location and rowid request parameters, which are the same ones the feed's share links
 * carry. The page shows the thumbnail, linked to the full-size image, next to a download link and
 * suggestions for sharing or editing the image online. Each parameter is HTML-escaped before it
 * goes into the page. init stores the resolver and context from servlet context attributes, but
 * the page itself is built from request data alone.
 */
package org.mortbay.ijetty.console;

import android.content.ContentResolver;
import android.content.Context;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShareMediaServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private ContentResolver resolver;
    @SuppressWarnings("unused")
    private Context context;

    @Override
    public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        // Set before getWriter, so the writer follows this content type, and before anything is
        // written, so the status still applies.
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);
        
        PrintWriter writer = response.getWriter();

        CustomGalleryHelper.doHeader(writer, request, response,
                new String[]{"login/view.css"},
                new String[]{"login/view.js"});
        
        doContent(writer, request, response);

        CustomGalleryHelper.doFooter(writer, request, response);
    }

    /**
     * Static because it needs only the request and the writer. The item URL follows the feed's
     * layout, base + "/media/db/fetch/" + type + "/" + location + "/" + id; for mediatype=images,
     * location=external and rowid=42 it ends in ".../images/external/42". An absent parameter
     * makes escapeHtml return null, and string concatenation turns that into the text "null" in
     * the path.
     */
    private static void doContent(PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	// Get the image URL
        String image = CustomGalleryHelper.getBaseAddress(request) +
        		"/media/db/fetch/" + 
        		escapeHtml(request.getParameter("mediatype")) + "/" + escapeHtml(request.getParameter("location")) + "/" +
        		escapeHtml(request.getParameter("rowid"));
        
        // Thumbnail, full-size and download links are suffixes on the same item URL, matching the
        // suffixes used in the feed items.
        String thumb = image + "/thumb";
        String imageHighRes = image + "/full";
        String imageHighResDownload = image + "/download";
        
        // This block fills the right-hand table cell. Its download link uses the item URL with the
        // download suffix.
        String sharePhotoInstructions = 
         "<h2><a href=\"" + imageHighResDownload + "\">Download</a> in High-Resolution</h2> " 
        +"                         <h3 style=\"margin-top:30px;\">Share your picture</h3> "        
        +"                         <p>"
        +"Once dowloaded, upload your image to <a href=\"http://www.facebook.com\">facebook</a>, <a href=\"http://twitpic.com/upload/\">twitpic</a>, <a href=\"http://www.flickr.com/photos/upload/\">flickr</a>, etc.<br>"
        +"                         </p>"
		+" <h3 style=\"margin-top:30px;\">Edit online your picture</h3>"        
        +"<p>Once dowloaded, edit the image with <a href=\"http://www.picnik.com/app#/in/upload\">picnik</a> (crop, resize, red eyes, etc.) or <a href=\"http://www.rollip.com/start\">rollip</a> (really cool effects!)</p>";
      
        // A single table row holds two cells: the thumbnail, linked to the full-size image, and
        // the instructions.
        writer.println(
    	     "<img id=\"top\" src=\"login/top.png\" alt=\"\">\n" +
    	     "        <div id=\"form_container\">" + 
    	     "            <form class=\"appnitro\">" +
    	     "                <table border=\"0\" bordercolor=\"#FFCC00\" style=\"background-color:#FFFFFF\" width=\"100%\" cellpadding=\"3\" cellspacing=\"3\">" +
    	     "                <tr>" +
    	     "                    \n" +
    	     "                    <td>" +
			 "                        <center><a href=\"" + imageHighRes + "\"><img src=\"" + thumb + "\"></img></a><br>" +
    	     "                        <center>" +
    	     "                    </td>" + 
    	     "                    \n" +   
    	     "                    <td style=\"padding-left:20px\">" +
    	     sharePhotoInstructions +
    	     "                    </td>" +
    	     "                    \n" +
    	     "                </tr>" +
    	     "                \n" +
    	     "                </table>" +
    	     "</form>"
    	          );
        
        CustomGalleryHelper.doCopyright(writer);

        writer.println("</div><img id=\"bottom\" src=\"login/bottom.png\" alt=\"\">");
    }

    // Escapes a request value for safe use inside HTML
    private static String escapeHtml(String value) {
        // A null parameter passes through as null, not as an empty string.
        if (value == null) {
            return null;
        }
        // "&" is replaced first so the entities added afterwards are not escaped again. For
        // example, "<" becomes "&lt;" and not "&amp;lt;".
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
        // This page reads neither field while it is built. The resolver stays reachable through
        // getContentResolver.
        context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");
    }
}
