package org.mortbay.ijetty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.daltetro.commons.androidutil.SharedPreferencesHelper;
import com.daltetro.easygallery.MainActivity;
import com.daltetro.easygallery.PhoneHost;
import com.daltetro.easygallery.R;
import com.daltetro.easygallery.component.SlowToggleButton;
import com.daltetro.easygallery.feature.Feature;
import com.daltetro.easygallery.feature.FeatureManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.media.MediaStoreProvider;

/**
 * The web console over HTTP, from the server that the main screen's toggle starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    /**
     * Holds the media files written by addMedia; JUnit deletes it after each test, so files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until startServer runs; a test that destroys the service itself and starts no other
     * sets it back to null, so the after-test hook does not destroy it twice.
     */
    private ServiceController<IJettyService> service;
    private int port;

    @Before
    public void setUpPhone() throws IOException {
        PhoneHost.mountStorageAndJoinAccessPoint();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The server listens on this port, and every URL the tests build or expect uses it.
        port = PhoneHost.useFreePort();
        // HttpURLConnection stores and sends cookies only through the default CookieHandler;
        // without it the session from login would be lost and each later GET would get the login
        // form. A new CookieManager for each test also drops the previous test's session.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @After
    public void stopServer() {
        // Null when the test failed before startServer, or when the test already destroyed the
        // service itself.
        if (service != null) {
            service.destroy();
        }
    }

    private MainActivity startServer() {
        // setup() takes the activity through create, start and resume, so its views, the toggle
        // included, exist before PhoneHost presses it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = PhoneHost.pressToggleAndRunService(activity);
        return activity;
    }

    /**
     * Writes a small file whose content is "bytes of " plus the name, so tests can compare the
     * served bytes, and inserts a row pointing at it. The id comes from the last segment of the
     * returned row URI, e.g. .../images/media/7 gives 7. A name with a folder, such as
     * "camera/one.jpg", needs that folder created first, and its display name and title become
     * just "one.jpg".
     */
    private long addMedia(Uri contentUri, String name, String mimetype, long dateAdded) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), ("bytes of " + name).getBytes(UTF_8));
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("title", file.getName());
        values.put("mime_type", mimetype);
        values.put("_size", file.length());
        values.put("date_added", dateAdded);
        return Long.parseLong(app.getContentResolver().insert(contentUri, values).getLastPathSegment());
    }

    private long addPicture(String name, long dateAdded) throws IOException {
        return addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/jpeg", dateAdded);
    }

    private void hide(long... ids) {
        List<String> uris = new ArrayList<String>();
        for (long id : ids) {
            uris.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id);
        }
        SharedPreferencesHelper.saveStringValue(app, app.getString(R.string.pref_hide_pictures_key), String.join(",", uris));
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    private HttpURLConnection post(String path, String form) throws IOException {
        HttpURLConnection connection = open(path);
        // Redirects are not followed, so tests can read the Location header the server answers
        // with.
        connection.setInstanceFollowRedirects(false);
        // Enabling output makes HttpURLConnection send a POST with the form as its body; the body
        // is written and closed before the caller reads any part of the response.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(UTF_8));
        }
        return connection;
    }

    private static byte[] bytes(HttpURLConnection connection) throws IOException {
        // getInputStream throws on error statuses such as 404, so this serves only successful
        // responses; tests check failures through getResponseCode.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private String get(String path) throws IOException {
        return new String(bytes(open(path)), UTF_8);
    }

    /**
     * Posts the login form and follows its redirect.
     */
    private String login(String password) throws IOException {
        // The user name is always admin. The redirect's Location goes straight into new URL, so it
        // has to be absolute. Fetching it sends the session cookie set by the form post, and a
        // wrong password lands on the page with the error text.
        HttpURLConnection form = post("/j_security_check", "j_username=admin&j_password=" + password);
        return new String(bytes((HttpURLConnection) new URL(form.getHeaderField("Location")).openConnection()), UTF_8);
    }

    private static int count(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so a part at the very end still
        // counts: "AxBx" split on "x" gives "A", "B" and "" for a count of 2, where the default
        // limit would drop "" and give 1. Pattern.quote keeps quotes, dots and the like literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void toggleStartsTheServerAndShowsItsAddress() throws IOException {
        MainActivity activity = startServer();

        SlowToggleButton toggle = activity.findViewById(R.id.startstop);
        assertTrue(toggle.isChecked());
        assertTrue(IJettyService.isRunning(app));
        assertEquals("http://", ((TextView) activity.findViewById(R.id.url_left_text)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.url_main_text)).getText().toString().endsWith(":" + port));
        assertEquals(app.getString(R.string.default_password), ((TextView) activity.findViewById(R.id.default_password)).getText().toString());
        // Before any login, the root answers with the login form.
        assertTrue(get("/").contains("j_security_check"));
    }

    @Test
    public void toggleStopsTheServer() throws IOException {
        MainActivity activity = startServer();

        // Robolectric only records the stop request, so the test checks that it was made and then
        // destroys the controller itself to run the service's shutdown.
        activity.findViewById(R.id.startstop).performClick();
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        service = null;

        assertFalse(((SlowToggleButton) activity.findViewById(R.id.startstop)).isChecked());
        assertFalse(IJettyService.isRunning(app));
        // A ConnectException shows that nothing listens on the port any more; any HTTP answer,
        // even an error, fails the test.
        try {
            open("/login").getResponseCode();
            fail("The server still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void loginTakesTheStoredPasswordInsteadOfTheDefault() throws IOException {
        // Stored before the server starts, so the password "photo" that the other tests log in
        // with must be refused here.
        SharedPreferencesHelper.saveStringValue(app, app.getString(R.string.pref_console_pwd_key), "secret");
        startServer();

        // A protected page requested without a session answers with the login form.
        String page = get("/gallery");
        assertTrue(page.contains("Enter the password you configured"));
        assertTrue(login("photo").contains("Your password is incorrect"));
        assertTrue(login("secret").contains("/media-rss/"));
    }

    @Test
    public void homePageLinksTheSections() throws IOException {
        startServer();

        String home = login("photo");
        assertTrue(home.contains("href=\"/gallery\""));
        assertTrue(home.contains("href=\"/video\""));
        assertTrue(home.contains("href=\"/multiple\""));
    }

    @Test
    public void galleryPageLoadsTheFeedAndLinksTheNonFlashGallery() throws IOException {
        startServer();
        login("photo");

        String gallery = get("/gallery");
        assertTrue(gallery.contains("feed: \"http://127.0.0.1:" + port + "/media-rss/\""));
        assertTrue(gallery.contains("href=\"http://127.0.0.1:" + port + "/galleria\""));
    }

    @Test
    public void feedLeavesOutHiddenPictures() throws IOException {
        // Only the hidden picture's row URI goes into the hidden list; the feed must link the
        // other picture by its full URL and put the hidden id in no media link.
        long shown = addPicture("shown.jpg", 2);
        long hidden = addPicture("hidden.jpg", 1);
        hide(hidden);
        startServer();
        login("photo");

        String feed = get("/media-rss/");
        assertTrue(feed.contains("<link>http://127.0.0.1:" + port + "/media/db/fetch/images/external/" + shown + "/full</link>"));
        assertFalse(feed.contains("/images/external/" + hidden + "/"));
    }

    @Test
    public void sharePageLinksTheChosenPicture() throws IOException {
        startServer();
        login("photo");

        // Row 5 does not exist, since nothing was inserted: the link is built from the query
        // parameters alone.
        String share = get("/share?mediatype=images&location=external&rowid=5");
        assertTrue(share.contains("href=\"http://127.0.0.1:" + port + "/media/db/fetch/images/external/5/download\""));
    }

    @Test
    public void videoPageLinksDownloadsOnlyWithTheVideoFeature() throws IOException {
        // Without the VIDEO feature the page must not link the download and must show the upgrade
        // link. The feature is enabled only after the first server is destroyed, and the second
        // server needs a new login.
        long video = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", 1);
        startServer();
        login("photo");
        String download = "/media/db/fetch/video/external/" + video + "/download";
        String free = get("/video");
        assertFalse(free.contains(download));
        assertTrue(free.contains("class=\"openpro\""));
        service.destroy();

        FeatureManager.enableFeature(app, Feature.VIDEO);
        startServer();
        login("photo");
        assertTrue(get("/video").contains("<a href=\"http://127.0.0.1:" + port + download + "\">"));
    }

    @Test
    public void photoManagerPagesThePicturesLeavingOutHiddenOnes() throws IOException {
        // 37 pictures dated 0 to 36; the last one added is hidden, leaving 36. The first page
        // holds 35 and links the next page at offset 35; the second holds the one remaining
        // picture and shows Next disabled.
        long hidden = 0;
        for (int i = 0; i < 37; i++) {
            hidden = addPicture("picture" + i + ".jpg", i);
        }
        hide(hidden);
        startServer();
        login("photo");

        String first = get("/multiple");
        assertEquals(35, count(first, "class=\"item\""));
        assertFalse(first.contains("id=\"" + hidden + "\""));
        assertTrue(first.contains("<a href=\"http://127.0.0.1:" + port + "/multiple?offset=35\">Next</a>"));
        String second = get("/multiple?offset=35");
        assertEquals(1, count(second, "class=\"item\""));
        assertTrue(second.contains(">Previous</a>"));
        assertTrue(second.contains("<span class=\"disabled_tnt_pagination\">Next</span>"));
    }

    @Test
    public void photoManagerZipsAndRemovesTheChosenPictures() throws IOException {
        // The feature is enabled before the server starts. "camera/one.jpg" shares the display
        // name of "one.jpg", so the zip must carry it as "2_one.jpg" rather than overwrite it. The
        // names are sorted so the check does not depend on entry order.
        FeatureManager.enableFeature(app, Feature.DOWNLOAD);
        long one = addPicture("one.jpg", 1);
        long two = addPicture("two.jpg", 2);
        addPicture("three.jpg", 3);
        folder.newFolder("camera");
        long sameName = addPicture("camera/one.jpg", 4);
        startServer();
        login("photo");

        HttpURLConnection zip = post("/multiple", "download=Download&images[]=" + one + "&images[]=" + two + "&images[]=" + sameName);
        assertEquals("application/zip", zip.getContentType());
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(zip.getInputStream())) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName() + "=" + new String(in.readAllBytes(), UTF_8));
            }
        }
        names.sort(null);
        assertEquals(List.of("2_one.jpg=bytes of camera/one.jpg", "one.jpg=bytes of one.jpg", "two.jpg=bytes of two.jpg"), names);

        // Removing deletes the picture's file from disk and its row, so the page then lists 4 - 1
        // = 3 items.
        HttpURLConnection remove = post("/multiple", "remove=Remove&images[]=" + one);
        assertTrue(remove.getHeaderField("Location").endsWith("/multiple?helper=Removed 1 images succesfully"));
        assertFalse(new File(folder.getRoot(), "one.jpg").exists());
        String page = get("/multiple");
        assertEquals(3, count(page, "class=\"item\""));
        assertFalse(page.contains("id=\"" + one + "\""));
    }

    @Test
    public void photoManagerWarnsWithoutPicturesAndForbidsWithoutTheDownloadFeature() throws IOException {
        startServer();
        login("photo");
        // Without the DOWNLOAD feature, a download request is redirected to the forbidden image,
        // even for an id that does not exist.
        HttpURLConnection forbidden = post("/multiple", "download=Download&images[]=1");
        assertTrue(forbidden.getHeaderField("Location").endsWith("/forbidden.jpg"));
        service.destroy();

        FeatureManager.enableFeature(app, Feature.DOWNLOAD);
        startServer();
        login("photo");
        // With the feature but no images[] field, the server redirects with a warning helper; the
        // page shows that message when fetched with the spaces percent-encoded.
        HttpURLConnection none = post("/multiple", "download=Download");
        assertTrue(none.getHeaderField("Location").endsWith("/multiple?helper=No images selected&helpermode=warning"));
        assertTrue(get("/multiple?helper=No%20images%20selected&helpermode=warning").contains("<div id=\"helper\" class=\"warning\">No images selected</div>"));
    }

    @Test
    public void allFeaturesUnlockThePhotoManagerAndTheVideosAndHideTheProLink() throws IOException {
        // ALL unlocks both the full download script and the video links, and it removes the
        // upgrade prompts.
        FeatureManager.enableFeature(app, Feature.ALL);
        long picture = addPicture("photo.jpg", 1);
        startServer();
        login("photo");

        String manager = get("/multiple");
        assertTrue(manager.contains("multiple-res/multiple-download.js"));
        assertFalse(manager.contains("Upgrade to <span>PRO</span>"));
        assertFalse(get("/video").contains("Please buy Full version"));
        assertEquals("application/zip", post("/multiple", "download=Download&images[]=" + picture).getContentType());
    }

    @Test
    public void mediaLinksServeTheirFiles() throws IOException {
        long picture = addPicture("photo.jpg", 1);
        startServer();
        login("photo");

        String link = "/media/db/fetch/images/external/" + picture;
        // The thumbnail of this non-image file comes back byte for byte equal to the file.
        assertArrayEquals("bytes of photo.jpg".getBytes(UTF_8), bytes(open(link + "/thumb")));
        HttpURLConnection download = open(link + "/download");
        assertEquals("image/jpeg", download.getContentType());
        assertEquals("attachment; filename=\"photo.jpg\"", download.getHeaderField("Content-Disposition"));
        assertArrayEquals("bytes of photo.jpg".getBytes(UTF_8), bytes(download));
        // An unknown row id and an unknown location both answer 404 instead of a file.
        assertEquals(404, open("/media/db/fetch/images/external/999/full").getResponseCode());
        assertEquals(404, open("/media/db/fetch/images/elsewhere/" + picture + "/full").getResponseCode());
    }

    @Test
    public void browserFilesOfThePagesAreServed() throws IOException {
        startServer();
        // These login images are served before any login; the files below are fetched after it.
        for (String image : new String[] {"top.png", "bottom.png", "Photos-icon.png", "Videos-icon.png", "manager.jpg"}) {
            assertEquals(image, 200, open("/login/" + image).getResponseCode());
        }
        login("photo");
        for (String file : new String[] {"jquery.min.1.5.2.js", "jquery.imagesloaded.js", "jquery.masonry.min.js", "cooliris/swfobject.js",
                "captify.tiny.js", "multiple-res/multiple-download.js", "multiple-res/multiple-download-limited.js",
                "multiple-res/multiple-download.css", "pro-dialog/pro-dialog.js", "pro-dialog/pro-dialog.css", "pro-dialog/market.png",
                "pro-dialog/starbucks.png", "loading.gif", "forbidden.jpg"}) {
            assertEquals(file, 200, open("/" + file).getResponseCode());
        }
        assertTrue(get("/galleria").contains("/media-rss/"));
    }
}
