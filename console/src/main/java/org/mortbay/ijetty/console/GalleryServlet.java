/*
 * Servlet for the gallery page. init reads the Android ContentResolver and Context that the server
 * shares as servlet context attributes. Each GET writes a whole HTML page by calling the
 * CustomGalleryHelper writers in their required order: header, pro dialog, top bar, the Flash
 * wall, top bar end, hidden translation widget, footer. The wall's feed and movie URLs are
 * absolute and are built from the local address the request arrived on, so they point back at this
 * server.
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

public class GalleryServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	

    /**
     * Both fields are set only in init. resolver is exposed only through getContentResolver, and
     * context is passed on to doTopBarStart, which does not read it.
     */
    private ContentResolver resolver;
    private Context context;


    /**
     * @see HttpServlet#doGet(HttpServletRequest request,
     *      HttpServletResponse response)
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The content type is set before getWriter, so the writer is created for text/html.
        resp.setContentType("text/html");
        resp.setStatus(HttpServletResponse.SC_OK);
        PrintWriter out = resp.getWriter();
        // The head loads swfobject.js, which the script in doCoolirisInitialization calls.
        // Removing it from this array would break the wall.
        CustomGalleryHelper.doHeader(out, req, resp, 
        		new String[] { "cooliris/styles.css", "pro-dialog/pro-dialog.css"}, 
        		new String[] { "cooliris/swfobject.js", "http://apis.google.com/js/plusone.js", "jquery.min.1.5.2.js","pro-dialog/pro-dialog.js"});
        // Written before the top bar. Because doTopBarStart gets false for proLinkOpensDialog,
        // this page's upgrade button opens the store link rather than this dialog.
        CustomGalleryHelper.doProDialog(out);
        CustomGalleryHelper.doTopBarStart(out, req, resp, context, false, FeaturesAvailableHelper.isProVersion(getServletContext()));
        doCoolirisInitialization(out, req, resp);
        CustomGalleryHelper.doTopBarEnd(out);
        // The widget here is hidden and not centered.
        CustomGalleryHelper.doTranslationWidget(out, true, false);
        CustomGalleryHelper.doFooter(out, req, resp);
    }

    private static void doCoolirisInitialization(PrintWriter out, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	String serverPath = CustomGalleryHelper.getBaseAddress(req);
    	String rssAddr = serverPath+"/media-rss/";
    	String coolirisAddr = serverPath+"/cooliris/cooliris.swf";
    	String nonFlashGalleryAddr = serverPath+"/galleria";
        out.println(
           	"<style type=\"text/css\" media=\"screen\">"+
           	"   html, body, body.sidebars { width:100%; height:100%; margin:0; padding:0;} "+
        	"</style>"+
        	"<!--[if IE]><style type=\"text/css\" media=\"screen\">"+
    		"   html {  height: 100%; overflow:hidden; }"+
    		" body, body.sidebars { height:100%; margin:0; padding:0; }"+
    		"   #wall { height:100%; margin-top: 0;}"+
    		"</style><![endif]--> " +
            "<script>\n" +
            "var flashvars = {" +
            "       feed: \""+rssAddr+"\", " +
            "       showItemEmbed: false," +
            "       showEmbed: false"+
            "};" +
            "var params = { allowFullScreen: \"true\"," +
            "               allowscriptaccess: \"always\" };" +
            "swfobject.embedSWF(\""+coolirisAddr+"\"," +
            "   \"wall\", \"100%\", \"83%\", \"9.0.0\", \"\", flashvars, params);\n" +
            "</script>" +
            "<div id=\"wall\">" +
            "<h3>Sorry, this nice gallery needs flash. We have a non-flash version <a href=\""+nonFlashGalleryAddr+"\">here</a>, " +
            "it is still in beta so expect some problems :(</h3><p><a href=\"http://www.adobe.com/go/getflashplayer\">" +
            "<img src=\"http://www.adobe.com/images/shared/download_buttons/get_flash_player.gif\" alt=\"Get Adobe Flash player\" /></a></p>" +
    		"</div>");
    }

    public ContentResolver getContentResolver() {
        return resolver;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Attributes missing from the context give null here, and init still succeeds. An
        // attribute of another type fails the cast with a ClassCastException.
        resolver = (ContentResolver) getServletContext().getAttribute(
                "org.mortbay.ijetty.contentResolver");
        context = (Context) getServletContext().getAttribute(
        "org.mortbay.ijetty.context");

    }
}
