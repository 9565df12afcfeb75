/*
 * Renders the console's login form as HTML on GET, using standard servlet form-based login: the
 * form posts to j_security_check with the fields j_username and j_password. The username is a
 * fixed hidden value, so the visitor types only the password. The hint under the title depends on
 * whether the password stored in the app's shared preferences still equals the built-in default.
 * Reading preferences needs the Android context, which init must store before doGet runs. An error
 * request parameter adds a red notice above the password field.
 */
package org.mortbay.ijetty.console;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private ContentResolver resolver;
    private Context context;

    @Override
    public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);
        
        PrintWriter writer = response.getWriter();

        // This page also loads jQuery, because the inline script printed by doContent uses it to
        // focus the password field once the document is ready.
        CustomGalleryHelper.doHeader(writer, request, response,
                new String[]{"login/view.css"},
                new String[]{"login/view.js", "jquery.min.1.5.2.js" });
        
        doContent(writer, request, response);

        CustomGalleryHelper.doFooter(writer, request, response);
    }

    private void doContent(PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	String loginH1 = "Please login - Remote Gallery 3D";
    	String passLabel = "Password (if you don't know, have a look on the main screen of the app)";
    	String userDefaultValue =  "admin";
    	String submitButtonLabel = "Submit";
    	String incorrectLogin = "Your password is incorrect. Please try again.";
    	String loginH2 = "To change the default password, go to <i>Settings</i> in the mobile application.";

    	// If the password is not the default, ask that it be the one the user configured
    	String passDefaultValue = getDefaultPassword();
    	// getStoredPassword falls back to the default when the preference key is absent. An app
    	// that never saved a password therefore counts as using the default, and the first hint
    	// stays.
    	if (!passDefaultValue.equals(getStoredPassword())) {
    		loginH2 = "Enter the password you configured in the mobile application.";
    	}
   
        writer.println(
"<script>$(document).ready(function() { $('#element_2').focus(); });</script><img id=\"top\" src=\"login/top.png\" alt=\"\">\n" +

"<div id=\"form_container\"><form id=\"form_141985\" class=\"appnitro\" method=\"post\" action=\"j_security_check\">" +
    "    \n" +
    "    <div class=\"form_description\">" +
    "        \n" +
    "        <h2>" + loginH1 + "</h2>" +
    "        \n" +
    "        <p>" + loginH2 + "        </p>" +
    "        \n" +
    "    </div>" +
    "     \n" +
    "    <ul>");

        // Only the presence of the parameter is tested, so any value, even the empty one in
        // "?error=", shows the notice.
        if (request.getParameter("error") != null) {
            writer.println(
"       <li style=\"margin-bottom:5px\"> " +        "        <p style=\"border:solid #F00 1px;margin:0;padding:6px;background-color:#f88080;font-style:bold\">" + incorrectLogin + "</p>" +
"       </li>");
         }

        // The hidden field sends the fixed username with every submit. The password input's id is
        // the element that the ready script above focuses.
        writer.println(
"          <input name=\"j_username\" type=\"hidden\" value=\"" + userDefaultValue + "\"/> \n" +
"        <li id=\"li_2\">\n" +
" <label class=\"description\" for=\"element_2\">" + passLabel + "</label>\n" +
"        <div>" +
"            \n" +
" <input id=\"element_2\" name=\"j_password\" class=\"element text small\" type=\"password\" maxlength=\"255\"/> \n" +
"        </div>" +
"         \n" +
" </li>" +
"        \n" +
" \n" +
"        <li class=\"buttons\">\n" +
" <input id=\"saveForm\" class=\"button_text\" type=\"submit\" name=\"submit\" value=\"" + submitButtonLabel + "\"/>\n" +
" </li>" +
"        \n" +
"    </ul>" +
"    \n" +
"</form>"
);

        CustomGalleryHelper.doCopyright(writer);

        writer.println("</div><img id=\"bottom\" src=\"login/bottom.png\" alt=\"\">");

    }

	/**
	 * Returns the fixed default. It serves both as the fallback in the preference read and as the
	 * value doContent compares against.
	 */
	private String getDefaultPassword() {
		return "photo";
	}

	private String getStoredPassword() {
        // Reads the app's default shared preferences through the context that init stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("org.mortbay.ijetty.pref.pwd", getDefaultPassword());
	}

    public ContentResolver getContentResolver() {
        return resolver;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        resolver = (ContentResolver) getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
        // getStoredPassword needs the context. The resolver is exposed only through
        // getContentResolver.
        context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");
    }
}
