/*
 * Serves the console's home page as HTML on GET. doGet writes the shared header with the login
 * stylesheet and script, then the page body, then the shared footer, all through one response
 * writer. The body is a fixed table of three link tiles that lead to the photo gallery, the video
 * list and the photo manager. init reads a content resolver and an Android context from servlet
 * context attributes; the servlet lifecycle runs init before any request reaches doGet.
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

public class HomeServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private ContentResolver resolver;
    @SuppressWarnings("unused")
    private Context context;

    @Override
    public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        // Content type and status are set before getWriter is called, because the writer takes its
        // encoding from the content type and the status cannot change once output is committed.
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);
        
        PrintWriter writer = response.getWriter();

        // Header, content and footer print to the same writer one after another, so moving a call
        // moves its block in the HTML document.
        CustomGalleryHelper.doHeader(writer, request, response,
                new String[]{"login/view.css"},
                new String[]{"login/view.js"});
        
        doContent(writer, request, response);

        CustomGalleryHelper.doFooter(writer, request, response);
    }

    /**
     * Static because it uses no servlet state. It prints the framed form container, the title and
     * the first two tiles in one println, then the photo manager tile, and then closes the row,
     * the table and the form.
     */
    private static void doContent(PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	String headerHomePage = "";
        writer.println(
     "<img id=\"top\" src=\"login/top.png\" alt=\"\">\n" +
     "        <div id=\"form_container\">" + 
     "            <form class=\"appnitro\">                \n" +
     "                <div class=\"form_description\">                    \n" +
     "                    <h2>Remote Gallery 3D</h2>                    \n" +
     "                    <p>                    </p>                    \n\n" +
     "                    <p>" + headerHomePage + 
     "                    </p>" +
     "                    \n" +
     "                </div>" +
     "                \n" +
     "                <table border=\"0\" bordercolor=\"#FFCC00\" style=\"background-color:#FFFFFF\" width=\"100%\" cellpadding=\"3\" cellspacing=\"3\">" +
     "                \n" +
     "                <tr>" +
     "                    \n" +
     "                    <td class=\"sections\">" +
     "                        <center><a href=\"/gallery\"><img src=\"login/Photos-icon.png\"></img><br>" +
     "                        <h3 style=\"text-decoration:none;color:#000;\">Browse photos</h3></a>" +
     "                        <center>" +
     "                    </td>" + 
     "                    \n" +     
     "                    <td class=\"sections\">" +
     "                        <center><a href=\"/video\"><img src=\"login/Videos-icon.png\"></img><br>" +
     "                        <h3 style=\"text-decoration:none;color:#000;\">Browse videos</h3></a>" +
     "                        <center>" +
     "                    </td>");

        // Add the photo manager section
        writer.println("                    <td class=\"sections\">                        <center><a href=\"/multiple\"><img src=\"login/manager.jpg\"></img><br>                        <h3 style=\"text-decoration:none;color:#000;\">Photo manager</h3></a>                        <center>                    </td>");
        
        // The row and table opened by the first println are closed here, after the third tile, so
        // any new tile must be printed before this call.
        writer.println(
     "                </tr>" +
     "                </table>                \n" +
     "\n\n" +
     "</form>");

        CustomGalleryHelper.doCopyright(writer);

        writer.println("</div><img id=\"bottom\" src=\"login/bottom.png\" alt=\"\">");
    }

    public ContentResolver getContentResolver() {
        return resolver;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // These keys must already be stored in the servlet context by the hosting application; if
        // a key is absent, getAttribute returns null and the field stays null.
        resolver = (ContentResolver) getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
        context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");
    }
}
