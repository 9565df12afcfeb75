/*
 * Hosts the web console in an embedded Jetty server that lives as long as the service does.
 * onStartCommand builds the server once, from the intent's port and the console password, starts
 * it, sets the shared running flag and broadcasts. onDestroy clears the flag and stops the server.
 * newServer puts the content resolver, the service and each feature switch into the servlet
 * context, then puts the whole context behind newSecurityHandler's form login. Any failure to
 * start is shown in a toast and ends the service.
 */
package org.mortbay.ijetty;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.daltetro.commons.androidutil.SharedPreferencesHelper;
import com.daltetro.easygallery.R;
import com.daltetro.easygallery.feature.Feature;
import com.daltetro.easygallery.feature.FeatureManager;

import java.util.EnumSet;

import javax.servlet.SessionTrackingMode;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.mortbay.ijetty.console.DownloadImageFrontendServlet;
import org.mortbay.ijetty.console.GalleryServlet;
import org.mortbay.ijetty.console.HomeServlet;
import org.mortbay.ijetty.console.LoginServlet;
import org.mortbay.ijetty.console.MediaFetchServlet;
import org.mortbay.ijetty.console.MediaRssServlet;
import org.mortbay.ijetty.console.ShareMediaServlet;
import org.mortbay.ijetty.console.VideoServlet;
import org.mortbay.ijetty.util.IJettyToast;

/**
 * Runs the web console on the port of the start intent, behind a form login for the user admin.
 * Sends org.mortbay.ijetty.iJettyIsStarted once listening; stopService stops it.
 */
public class IJettyService extends Service {

    private static final String TAG = IJettyService.class.getSimpleName();

    private static final String __STARTED_ACTION = "org.mortbay.ijetty.iJettyIsStarted";

    /**
     * Static so it outlives instances and can be read without a binding; volatile so readers on
     * other threads see each write.
     */
    private static volatile boolean running;

    /**
     * Null whenever no server exists; onStartCommand relies on that to ignore repeated start
     * requests.
     */
    private Server server;

    /**
     * True from the started broadcast until the server stops.
     */
    public static boolean isRunning(Context context) {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (server == null) {
            try {
                // A missing or non-numeric port extra throws here and ends up in the catch below,
                // the same as a bind failure.
                server = newServer(Integer.parseInt(intent.getStringExtra(DefaultIJettyFacade.__PORT)), getConsolePassword(intent));
                // start() is what binds the port, so a port already in use fails here.
                server.start();
                // Set only after start returns, so neither the broadcast nor isRunning reports a
                // server that failed to bind.
                running = true;
                sendBroadcast(new Intent(__STARTED_ACTION));
            } catch (Exception e) {
                Log.e(TAG, "The server did not start", e);
                IJettyToast.reallyShowServiceToast(this, R.string.jetty_not_started);
                // Cleared so the null check above lets a later start command build a fresh server.
                server = null;
                stopSelf();
            }
        }
        // Not sticky: if the service is killed it is not recreated with a null intent, which has
        // no port to read.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before stopping, so isRunning turns false even if stop throws.
        running = false;
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "The server did not stop", e);
        }
        server = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The password stored in the settings, else the one of the start intent.
     */
    private String getConsolePassword(Intent intent) {
        String stored = SharedPreferencesHelper.getStringValue(this, getString(R.string.pref_console_pwd_key));
        // When the setting is empty, the password carried by the start intent is used instead.
        return stored.equals("") ? intent.getStringExtra(DefaultIJettyFacade.__CONSOLE_PWD) : stored;
    }

    private Server newServer(int port, String password) {
        // SESSIONS keeps the form login's state between requests; SECURITY adds the handler slot
        // that setSecurityHandler fills below.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        context.setContextPath("/");
        // Cookie-only tracking keeps session ids out of URLs.
        context.getSessionHandler().setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
        // Placed in the servlet context so code running inside it can reach the media store and
        // the service.
        context.setAttribute("org.mortbay.ijetty.contentResolver", getContentResolver());
        context.setAttribute("org.mortbay.ijetty.context", this);
        // One Boolean per feature, keyed by the enum constant's name and read only here, so a
        // feature enabled later takes effect only once the server is rebuilt.
        for (Feature f : Feature.values()) {
            context.setAttribute(f.name(), FeatureManager.isFeatureEnabled(this, f));
        }

        // The empty pattern matches only the context root.
        context.addServlet(HomeServlet.class, "");
        context.addServlet(LoginServlet.class, "/login");
        context.addServlet(GalleryServlet.class, "/gallery");
        context.addServlet(VideoServlet.class, "/video");
        context.addServlet(DownloadImageFrontendServlet.class, "/multiple");
        context.addServlet(MediaRssServlet.class, "/media-rss/*");
        context.addServlet(ShareMediaServlet.class, "/share");
        context.addServlet(MediaFetchServlet.class, "/media/*");
        // The console's browser files
        context.setBaseResource(Resource.newClassPathResource("/webconsole"));
        context.setWelcomeFiles(new String[] {"index.html"});
        // The catch-all default servlet serves the console files for any path that no pattern
        // above claims.
        context.addServlet(DefaultServlet.class, "/");
        context.setSecurityHandler(newSecurityHandler(password));

        Server server = new Server(port);
        server.setHandler(context);
        return server;
    }

    /**
     * Form login of the user admin for every path but the login page with its images and script, and
     * the browser's icon (a request that would otherwise become the page to go to after login).
     */
    private static ConstraintSecurityHandler newSecurityHandler(String password) {
        UserStore users = new UserStore();
        // A single account named admin with role user, checked against what the login form posts.
        users.addUser("admin", new Password(password), new String[] {"user"});
        HashLoginService loginService = new HashLoginService("console");
        loginService.setUserStore(users);

        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setLoginService(loginService);
        // Requests without a login go to /login and failed logins to /login?error=true; false
        // makes these redirects instead of internal forwards.
        security.setAuthenticator(new FormAuthenticator("/login", "/login?error=true", false));
        Constraint loggedIn = new Constraint(Constraint.__FORM_AUTH, "user");
        loggedIn.setAuthenticate(true);
        // By default every path needs a logged-in user with role user.
        security.addConstraintMapping(newConstraintMapping("/*", loggedIn));
        for (String open : new String[] {"/login/*", "/jquery.min.1.5.2.js", "/favicon.ico"}) {
            security.addConstraintMapping(newConstraintMapping(open, new Constraint()));
        }
        return security;
    }

    private static ConstraintMapping newConstraintMapping(String pathSpec, Constraint constraint) {
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec(pathSpec);
        mapping.setConstraint(constraint);
        return mapping;
    }
}
