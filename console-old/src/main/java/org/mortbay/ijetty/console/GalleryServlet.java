/*
 * Serves an HTML page that embeds a Flash media wall fed by the server's media RSS feed, with a
 * link to a non-Flash gallery for browsers without Flash. doGet writes the page in a fixed order
 * through CustomGalleryHelper: the header with this page's stylesheets and scripts, the dialog
 * markup, the opening of the top bar, the wall setup, the closing of the bar, a translation widget
 * and the footer. init reads the Android Context and ContentResolver from servlet context
 * attributes, so it must run before doGet passes context on.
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

public class GalleryServlet extends HttpServlet
{
    private Context context;
    private ContentResolver resolver;
    private static final long serialVersionUID = 1L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);
        PrintWriter out = response.getWriter();
        CustomGalleryHelper.doHeader(out, request, response, new String[] { "cooliris/styles.css",
            "pro-dialog/pro-dialog.css" },
            new String[] { "cooliris/swfobject.js", "http://apis.google.com/js/plusone.js", "jquery.min.1.5.2.js",
                "pro-dialog/pro-dialog.js" });
        CustomGalleryHelper.doProDialog(out);
        // The wall markup is written between doTopBarStart and doTopBarEnd, so these two calls
        // must stay paired around it; the last argument says whether the pro version is available.
        CustomGalleryHelper.doTopBarStart(out, request, response, context, false,
            FeaturesAvailableHelper.isProVersion(getServletContext()));
        doCoolirisInitialization(out, request, response);
        CustomGalleryHelper.doTopBarEnd(out);
        CustomGalleryHelper.doTranslationWidget(out, true, false);
        CustomGalleryHelper.doFooter(out, request, response);
    }

    /**
     * Derives three addresses from the request's base address: a base B gives the feed
     * B/media-rss/, the player B/cooliris/cooliris.swf and the fallback gallery B/galleria.
     */
    private static void doCoolirisInitialization(PrintWriter out, HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        String serverAddr = CustomGalleryHelper.getBaseAddress(request);
        String mediaRssAddr = serverAddr + "/media-rss/";
        String coolirisAddr = serverAddr + "/cooliris/cooliris.swf";
        String nonFlashGalleryAddr = serverAddr + "/galleria";
        // The script calls swfobject.embedSWF to replace the element with id wall by the player,
        // at full width and 83% height, handing it the feed address through flashvars; when Flash
        // is unavailable, the wall div keeps its own content, which links to the non-Flash
        // gallery.
        out
            .println("<style type=\"text/css\" media=\"screen\">   html, body, body.sidebars { width:100%; height:100%; margin:0; padding:0;} </style><!--[if IE]><style type=\"text/css\" media=\"screen\">   html {  height: 100%; overflow:hidden; } body, body.sidebars { height:100%; margin:0; padding:0; }   #wall { height:100%; margin-top: 0;}</style><![endif]--> <script>\n"
                + "var flashvars = {       feed: \""
                + mediaRssAddr
                + "\",        showItemEmbed: false,       showEmbed: false};var params = { allowFullScreen: \"true\",               allowscriptaccess: \"always\" };swfobject.embedSWF(\""
                + coolirisAddr
                + "\",   \"wall\", \"100%\", \"83%\", \"9.0.0\", \"\", flashvars, params);\n"
                + "</script><div id=\"wall\"><h3>Sorry, this nice gallery needs flash. We have a non-flash version <a href=\""
                + nonFlashGalleryAddr
                + "\">here</a>, it is still in beta so expect some problems :(</h3><p><a href=\"http://www.adobe.com/go/getflashplayer\"><img src=\"http://www.adobe.com/images/shared/download_buttons/get_flash_player.gif\" "
                + "alt=\"Get Adobe Flash player\" /></a></p></div>");
    }

    /**
     * Returns the resolver captured in init; it is null before init has run or when the attribute
     * is absent.
     */
    public ContentResolver getContentResolver()
    {
        return resolver;
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // Both attributes are cast without a check, so a missing attribute leaves the field null
        // and an attribute of another type throws ClassCastException here.
        resolver = (ContentResolver)getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
        context = (Context)getServletContext().getAttribute("org.mortbay.ijetty.context");
    }
}
