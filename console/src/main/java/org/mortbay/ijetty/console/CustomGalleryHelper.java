/*
 * Static helpers that write the shared pieces of an HTML page to a servlet's PrintWriter, plus
 * readers for the list of hidden media kept in the device's default shared preferences. A page is
 * built by calling the writers in order: doHeader opens the document, head and body; doTopBarStart
 * writes the navigation and sharing bar; the caller's own content follows; doTopBarEnd,
 * doTranslationWidget or doCopyright come after it; doFooter closes body and html. None of the
 * writers flush or close the writer, so the caller keeps ownership of it.
 * getMediaIdsToHideFromPrefsInCSV builds on getUrisToHideFromPrefsInCSV, keeping only the last
 * path segment of each stored URI.
 */
package org.mortbay.ijetty.console;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomGalleryHelper {

	/**
	 * Used in the page title, in the home link of the top bar and inside SHARE_TEXT_TWITTER.
	 */
	public final static String APP_NAME = "Remote Gallery 3D";
	/**
	 * Destination url shared on the social networks
	 */
	public static final String SHARE_URL = "https://market.android.com/details?id=com.example.remotegallery";

	/**
	 * Twitter's default text when a user shares to their tweet
	 */
	public static final String SHARE_TEXT_TWITTER = APP_NAME + ": show the images of your #android phone into your pc/tv in one click!" ;

	/**
	 * Must come first, since it writes the doctype and the opening head and body tags. req and
	 * resp are not read. Scripts are written before stylesheets, in array order. Each URL is
	 * inserted verbatim into its attribute.
	 */
	public static void doHeader(PrintWriter out, HttpServletRequest req,
			HttpServletResponse resp, String[] cssUrlsCollection,
			String[] scriptUrlsCollection) throws ServletException,
			IOException {
		out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		out.println("<html xmlns='http://www.w3.org/1999/xhtml' xml:lang='en' lang='en'>");
		out.println("<head>");
		out.println("    <title>"+APP_NAME+"</title>");
		out.println("    <meta name='viewport' content='width=device-width,minimum-scale=1.0,maximum-scale=1.0'/>");
		out.println("    <META http-equiv='Pragma' content='no-cache'/>");
		out.println("    <META http-equiv='Cache-Control' content='no-cache,no-store'/>");

		// A null array skips its whole group, so a caller can pass null when there are no scripts
		// or no stylesheets.
		if (scriptUrlsCollection != null) {
			for (String url : scriptUrlsCollection) {
				out.println("    <script src=\"" + url + "\"></script>");
			}
		}

		if (cssUrlsCollection != null) {
			for (String url : cssUrlsCollection) {
				out.println("    <link rel=\"stylesheet\" href=\"" + url + "\">");
			}
		}

		out.println("</head>");
		out.println("<body>");
	}

	/**
	 * ctxt, req and resp are not read; the output depends only on the two flags.
	 */
	public static void doTopBarStart(PrintWriter out, HttpServletRequest req,
			HttpServletResponse resp, Context ctxt, boolean proLinkOpensDialog, boolean isProVersion) throws ServletException,
			IOException {
		String sPhotos = "Photos";
		String sVideos = "Videos";
		String sManager = "Photo Manager";
		// Opens the div with id top, which stays open until the last println of this method.
		out.println("<div id=\"top\"><div id=\"crumb\">" +
				"  <a class=\"back\" href=\"/\" style=\"color:#FFF;\">"+APP_NAME+"&nbsp;&nbsp;&nbsp;&nbsp;|</a> " +
				" <a class=\"back\" href=\"/gallery\">"+sPhotos+"</a>" +
				"  <a class=\"back\" href=\"/video\">"+sVideos+"</a>");
		out.println("  <a class=\"back\" href=\"/multiple\">"+sManager+"</a><span class=\"new\">New!</span>");
		// The commented-out Photos link is sent to the browser inside an HTML comment. This
		// println also closes the crumb div and writes the sharing button div, which points every
		// widget at SHARE_URL.
		out.println("  <!--<a class=\"back active\" href=\"\">Photos</a>--></div>" +
				"<div id=\"btn\" class=\"btn\"> " +
				"   <g:plusone size=\"medium\" href=\""+SHARE_URL+"\"></g:plusone> " +
				"   \n\n \n" +  
				"<a href=\"http://twitter.com/share\" class=\"twitter-share-button\" " +
				"data-url=\""+SHARE_URL+"\" " +
				"data-text=\""+SHARE_TEXT_TWITTER+"\" " +
				"data-count=\"none\" style=\"margin-right:24px\">Tweet</a> " +
				"   <script type=\"text/javascript\" src=\"http://platform.twitter.com/widgets.js\"></script> " +
				"   \n\n " +
				"   <iframe src=\"http://www.facebook.com/plugins/like.php?href="+SHARE_URL+"&amp;layout=button_count&amp;show_faces=false&amp;width=170&amp;action=like&amp;font&amp;colorscheme=light&amp;height=21\" scrolling=\"no\" frameborder=\"0\" style=\"border:none; overflow:hidden; width:120px; height:21px;\" allowtransparency=\"true\">" +
				"    </iframe>" +
		"</div>");

		// The upgrade button appears only for the free version. With proLinkOpensDialog true, it
		// is an anchor with no href that carries the class openpro for page script to act on. With
		// false, it is a link that opens the store page in a new tab.
		if (!isProVersion) {
			if (proLinkOpensDialog) {
				out.println(
					"<div class=\"btn\" style=\"margin-top:5px;margin-right:70px;cursor:pointer;\"> " +
					"   <a class=\"buy green openpro\" >Upgrade to <span>PRO</span></a>" +
					"</div>");
			} else {
				out.println(
						"<div class=\"btn\" style=\"margin-top:5px;margin-right:70px;cursor:pointer;\"> " +
						"   <a class=\"buy green\" target=\"_blank\" href=\"http://market.android.com/details?id=com.example.remotegallerypro\">Upgrade to <span>PRO</span></a>" +
				"</div>");
			}
		}

		// Closes the top div, so the bar is complete when this method returns and the caller's
		// content follows the marker.
		out.println("</div>\n<!-- Begin preview-body -->\n");
	}

	/**
	 * Writes nothing; callers still call it at the point where the top bar's content ends.
	 */
	public static void doTopBarEnd(PrintWriter out) throws ServletException,
	IOException {
	}



	/**
	 * Footer with the translation widget visible and centered, followed by the developer credit.
	 */
	public static void doCopyright(PrintWriter out) {
		out.println("<div id=\"footer\">");
		doTranslationWidget(out, false, true);
		out.println("Developed by <a href=\"http://www.gallery-dev.example\" target=\"_blank\">gallery-dev.example</a>");
		out.println("</div>");
	}
	
	/**
	 * Writes the overlay and dialog box markup on every call; the image paths are relative to the
	 * current page.
	 */
	public static void doProDialog(PrintWriter out)
			throws ServletException, IOException {
		out.println(
			"<div id=\"dialog-overlay\"></div>" +
			"<div id=\"dialog-box\">" +
			"    <div class=\"dialog-content\">" +
			"        <div id=\"dialog-message\"></div>" +
			"       <h2>The FREE version is limited</h2>" +
			"       <h3>Please <a target=\"_blank\" href=\"http://market.android.com/details?id=com.example.remotegallerypro\">download</a> the full version to use this feature and much more:</h3>" +
			"       <ul>" +
			"           <li>Hide your private photos!</li>" +
			"           <li>Download or delete multiple photos at once</li>" +
			"           <li>Browse your videos</li>" +
			"           <li>All your photos available in the awesome 3D gallery</li>" +
			"           <li>And much more coming...</li>" +
			"       </ul>" +
			"       <div style=\"margin-top:50px\">" +
			"       <center>" +
			"           <h4>It is just a coffee, and you support our hard work<h4>" +
			"           <table CELLPADDING=\"5px\">" +
			"               <tr>" +
			"                   <td ><a target=\"_blank\" href=\"http://market.android.com/details?id=com.example.remotegallerypro\"><img src=\"pro-dialog/market.png\" /></a></td>" +
			"                   <td><h1>=</h1></td>" +
			"                   <td><img src=\"pro-dialog/starbucks.png\" height=\"120px\"/> </td>" +
			"               </tr>" +
			"           </table>" +
			"       <center>" +
			"       </div>" +
			"       <a href=\"#\" id=\"close\" class=\"button\">Close</a>" +
			"    </div>" +
			"</div>");
	}
	
	public static void doFooter(PrintWriter out, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * centeredTranslate prepends a style block that centers the button. hidden adds an inline
	 * display:none to the wrapper div. The script tags are written in either case.
	 */
	public static void doTranslationWidget(PrintWriter out, boolean hidden, boolean centeredTranslate) {
		if (centeredTranslate) {
			out.println(
				"<style type=\"text/css\">" +
				"#translate-this " +
				"{" +
				"text-align: center;" +
				"margin-bottom:8px;" +
				"}" +
				"#translate-this .translate-this-button " +
				"{" +
				"    float: none !important;" +
				"margin: 0 auto;" +
				"}" +
				"</style>");
		}

		// For hidden true, the style attribute is appended straight after the div's id attribute.
		// For false, the empty string leaves only the id.
		String translateClass = hidden ? "style=\"display:none;\"" : "";

		out.println(
			"<!-- Begin TranslateThis Button --><div id=\"translate-this\"" + translateClass + ">" +
		    " <a href=\"http://translateth.is/\" class=\"translate-this-button\">Translate</a>" +
		    "</div>" +
		    "<script type=\"text/javascript\" src=\"http://www.google.com/jsapi\"></script>\n" +
		    "<script type=\"text/javascript\" src=\"http://x.translateth.is/translate-this.js\"></script>" +
		    "<script type=\"text/javascript\">\nTranslateThis();\n</script>" +
		    "<!-- End TranslateThis Button -->");
	}

	/**
	 * Returns the address of the server of the local network
	 * @param req
	 * @return Returns the address of the server of the local network in the format
	 * http(s)://local_address:port
	 * @throws ServletException
	 * @throws IOException
	 */
	public static String getBaseAddress(HttpServletRequest req)throws ServletException, IOException {
		// Only a scheme equal to https, ignoring case, keeps https; any other scheme becomes http.
		String serverPath = req.getScheme().equalsIgnoreCase("https") ? "https" : "http";
		serverPath += "://" + req.getLocalAddr() + ":" + req.getLocalPort();
		return serverPath;
	}


	/**
	 * Returns a comma separated value of media ids to hide
	 * from UI
	 * @param ctxt
	 * @return List of ids in CSV format or empty string if there is nothing
	 */
	public static String getMediaIdsToHideFromPrefsInCSV(Context ctxt) {
		String uris = getUrisToHideFromPrefsInCSV(ctxt);
		String[] urisCSVSplitted = uris.split(",");
		String ret = "";
		for (String uri : urisCSVSplitted) {
			// Trimming removes the space that follows each comma. A trailing slash adds no empty
			// segment, because String.split drops trailing empty strings.
			String[] uriSplitted = uri.trim().split("/");
			// An entry made only of slashes splits to an empty array, and this guard skips it. An
			// empty preference splits to one empty entry, which adds a lone comma.
			if (uriSplitted.length > 0) {
				ret += uriSplitted[uriSplitted.length - 1] + ",";
			}
		}

		// Drops a single trailing comma, so "12,40," becomes "12,40" and a lone "," becomes the
		// empty string that the javadoc promises.
		if (!ret.equals("")) {
			if (ret.substring(ret.length() - 1).equals(",")) {
				ret = ret.substring(0, ret.length() - 1);
			}
		}

		return ret;
	}
	/**
	 * Returns a comma separated value of URIs to hide
	 * from UI
	 * @param ctxt
	 * @return List of URIs in CSV format or empty string if there is nothing
	 */
	public static String getUrisToHideFromPrefsInCSV(Context ctxt)  {
		// Reads the fixed key from the default shared preferences. When the key is absent, it
		// returns an empty string, so callers never get null.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctxt);
		return preferences.getString("com.daltetro.easygallery.hide.uris", "");
	}
}
