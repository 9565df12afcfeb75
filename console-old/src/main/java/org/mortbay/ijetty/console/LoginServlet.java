/*
 * Serves the login form for container form authentication: the page posts a fixed user name and
 * the typed password to j_security_check. doContent picks the hint text by comparing the stored
 * password preference with the default. It shows an error box when the request carries an error
 * parameter. The stored password is read through the Android Context that init takes from a
 * servlet context attribute, so init must run before any GET.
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

public class LoginServlet extends HttpServlet
{
    private Context context;
    private ContentResolver resolver;
    private static final long serialVersionUID = 1L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);
        PrintWriter out = response.getWriter();
        // jQuery is loaded because the page's script uses $(document).ready to focus the password
        // field.
        CustomGalleryHelper.doHeader(out, request, response, new String[] { "login/view.css" }, new String[] {
            "login/view.js", "jquery.min.1.5.2.js" });
        doContent(out, request, response);
        CustomGalleryHelper.doFooter(out, request, response);
    }

    private void doContent(PrintWriter out, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String loginH1 = "Please login - Remote Gallery 3D";
        String passLabel = "Password (if you don't know, have a look on the main screen of the app)";
        String userDefaultValue = "admin";
        String submitButtonLabel = "Submit";
        String incorrectLogin = "Your password is incorrect. Please try again.";
        String loginH2 = "To change the default password, go to <i>Settings</i> in the mobile application.";
        // Once the user has set an own password, the hint no longer talks about the default one
        String passDefaultValue = getDefaultPassword();
        // getStoredPassword falls back to the default when nothing is stored, so a fresh install
        // takes the default-password hint.
        if (!passDefaultValue.equals(getStoredPassword()))
            loginH2 = "Enter the password you configured in the mobile application."; 

        // The ready handler focuses element_2, the password input written further down; the form
        // posts j_username and j_password to j_security_check, the standard servlet form-login
        // target.
        out.println("<script>$(document).ready(function() { $('#element_2').focus(); });</script><img id=\"top\" src=\"login/top.png\" alt=\"\">\n"
            + "<div id=\"form_container\"><form id=\"form_141985\" class=\"appnitro\" method=\"post\" action=\"j_security_check\">    \n"
            + "    <div class=\"form_description\">        \n"
            + "        <h2>"
            + loginH1
            + "</h2>        \n"
            + "        <p>"
            + loginH2
            + "        </p>        \n"
            + "    </div>     \n"
            + "    <ul>");
        String error = request.getParameter("error");
        // Any value, even an empty one, shows the message; only the parameter's absence hides it.
        if (error != null)
            out.println(""
                + "       <li style=\"margin-bottom:5px\">         <p style=\"border:solid #F00 1px;margin:0;padding:6px;background-color:#f88080;font-style:bold\">"
                + incorrectLogin + "</p>       </li>");
        // The user name goes in a hidden field with a fixed value, so the visitor types only the
        // password; maxlength caps that input at 255 characters.
        out.println("          <input name=\"j_username\" type=\"hidden\" value=\"" + userDefaultValue 
            + "\"/> \n "
            + "       <li id=\"li_2\">\n <label class=\"description\" for=\"element_2\">" + passLabel
            + "</label>\n"
            + "        <div>            \n <input id=\"element_2\" name=\"j_password\" class=\"element text small\" type=\"password\" maxlength=\"255\"/> \n"
            + "        </div>         \n </li>"
            + "        \n \n "
            + "       <li class=\"buttons\">\n <input id=\"saveForm\" class=\"button_text\" type=\"submit\" name=\"submit\" value=\""
            + submitButtonLabel
            + "\"/>\n"
            + " </li>"
            + "        \n    </ul>    \n"
            + "</form>");
        CustomGalleryHelper.doCopyright(out);
        out.println("</div><img id=\"bottom\" src=\"login/bottom.png\" alt=\"\">");
    }

    /**
     * Returns the value that getStoredPassword uses as its fallback and that doContent uses as the
     * base for comparison.
     */
    private String getDefaultPassword()
    {
        return "photo";
    }

    private String getStoredPassword()
    {
        // Needs the Context set in init; it reads the app's default shared preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key yields the default, so doContent treats an unset password the same as the
        // default one.
        String storedPass = preferences.getString("org.mortbay.ijetty.pref.pwd", getDefaultPassword());
        return storedPass;
    }

    public ContentResolver getContentResolver()
    {
        return resolver;
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // The resolver is only handed out through getContentResolver; the Context is what
        // getStoredPassword needs to read preferences.
        resolver = (ContentResolver)getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
        context = (Context)getServletContext().getAttribute("org.mortbay.ijetty.context");
    }
}
