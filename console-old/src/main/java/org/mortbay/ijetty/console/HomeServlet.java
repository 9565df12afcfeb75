/*
 * Serves the landing page: a form-styled panel with three tiles linking to the photo gallery, the
 * video list and the photo manager. doGet sets an HTML 200 response, then writes the shared header
 * with the login stylesheet and script, then the panel from doContent, then the shared footer. The
 * panel sits between the top and bottom images that the login page also uses. init copies the
 * Android Context and ContentResolver from servlet context attributes, and getContentResolver
 * exposes the resolver.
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

public class HomeServlet extends HttpServlet
{
    private Context context;
    private ContentResolver resolver;
    private static final long serialVersionUID = 1L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);
        PrintWriter out = response.getWriter();
        // Only the login stylesheet and script are requested and no jQuery is loaded, so the
        // markup below must not depend on it.
        CustomGalleryHelper.doHeader(out, request, response, new String[] { "login/view.css" }, new String[] {
            "login/view.js" });
        doContent(out, request, response);
        CustomGalleryHelper.doFooter(out, request, response);
    }

    /**
     * Static because it uses no servlet state, only the writer it is given.
     */
    private static void doContent(PrintWriter out, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String headerHomePage = "";
        // This first println opens the image header, the container, the form, the description
        // block, the table and its row with the photo and video tiles; the row stays open until
        // the next two println calls, so their order matters.
        out
            .println("<img id=\"top\" src=\"login/top.png\" alt=\"\">\n"
                + "        <div id=\"form_container\">"
                + "            <form class=\"appnitro\">                \n"
                + "                <div class=\"form_description\">                    \n"
                + "                    <h2>Remote Gallery 3D</h2>                    \n"
                + "                    <p>                    </p>                    \n\n"
                + "                    <p>"
                + headerHomePage
                + "                    </p>                    \n"
                + "                </div>                \n"
                + "                <table border=\"0\" bordercolor=\"#FFCC00\" style=\"background-color:#FFFFFF\" width=\"100%\" cellpadding=\"3\" cellspacing=\"3\">                \n"
                + "                <tr>                    \n"
                + "                    <td class=\"sections\">                        <center><a href=\"/gallery\"><img src=\"login/Photos-icon.png\"></img><br>                        <h3 style=\"text-decoration:none;color:#000;\">Browse photos</h3></a>                        <center>                    </td>                    \n"
                + "                    <td class=\"sections\">                        <center><a href=\"/video\"><img src=\"login/Videos-icon.png\"></img><br>                        <h3 style=\"text-decoration:none;color:#000;\">Browse videos</h3></a>                        <center>                    </td>");
        // Third tile in the same row, linking to the photo manager.
        out
            .println("                    <td class=\"sections\">                        <center><a href=\"/multiple\"><img src=\"login/manager.jpg\"></img><br>                        <h3 style=\"text-decoration:none;color:#000;\">Photo manager</h3></a>                        <center>                    </td>");
        out.println("                </tr>                </table>                \n\n\n</form>");
        CustomGalleryHelper.doCopyright(out);
        out.println("</div><img id=\"bottom\" src=\"login/bottom.png\" alt=\"\">");
    }

    public ContentResolver getContentResolver()
    {
        return resolver;
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        resolver = (ContentResolver)getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
        // Same lookup as the other console servlets: the attributes are cast without a check, so
        // an absent one leaves the field null.
        context = (Context)getServletContext().getAttribute("org.mortbay.ijetty.context");
    }
}
