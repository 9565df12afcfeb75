/*
 * Runs the app for real use instead of checking it. main stores its arguments as system
 * properties, then has JUnit run the nested Phone class, because only a test runner sets up
 * Robolectric's sandbox and a test method takes no arguments. Phone fills a media store from the
 * folder, opens the main screen, presses the toggle and keeps the looper turning while Jetty
 * serves real requests, printing the screen's texts along the way. The exit code is 0 only if that
 * run succeeded.
 */
package com.daltetro.easygallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.daltetro.commons.androidutil.SharedPreferencesHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.mortbay.ijetty.IJettyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.media.MediaStoreProvider;

/**
 * The start: runs the app in its host, Robolectric, as a phone would. Arguments: a folder of
 * pictures and videos, the seconds to keep serving, and optionally the port to set in the app's
 * settings first.
 */
public class PhoneStart {

    public static void main(String[] args) {
        System.setProperty("phone.folder", args[0]);
        System.setProperty("phone.seconds", args[1]);
        // An empty property means no port was given, so the app's stored setting is left as it is.
        System.setProperty("phone.port", args.length > 2 ? args[2] : "");
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            // Failures are printed here because JUnitCore on its own reports nothing.
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {

        /**
         * File extensions, in lower case, that get added to the store; any other file is skipped.
         */
        private static final Map<String, String> MIME_TYPES = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
                "gif", "image/gif", "mp4", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm");

        private final Application app = RuntimeEnvironment.getApplication();

        @Test
        public void run() throws InterruptedException {
            // The phone's part: storage mounted, Wi-Fi associated, the media store filled
            PhoneHost.mountStorageAndJoinAccessPoint();
            // Registers the stub provider under the media authority, so the MediaStore URIs below
            // resolve to it.
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
            addMedia(new File(System.getProperty("phone.folder")));
            if (!System.getProperty("phone.port").isEmpty()) {
                SharedPreferencesHelper.saveStringValue(app, app.getString(R.string.pref_port_key), System.getProperty("phone.port"));
            }

            // The user's part: open the app, press the toggle
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            printScreen(activity);
            ServiceController<IJettyService> service = PhoneHost.pressToggleAndRunService(activity);
            // For example, 30 seconds sets the end 30000 ms from now.
            long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("phone.seconds"));
            printScreen(activity);
            // Jetty answers on its own threads, but broadcasts and the screen's timers run only
            // when the main looper is idled, which happens here every 100 ms.
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            activity.findViewById(R.id.startstop).performClick();
            // Destroying the controller is what stops Jetty.
            service.destroy();
            printScreen(activity);
        }

        private void addMedia(File folder) {
            File[] files = folder.listFiles();
            // Sorted so the store is filled in file-name order on every run.
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                // Takes the text after the last dot, in lower case: Photo.JPG gives jpg and so
                // image/jpeg, while a name with no dot is looked up whole and normally skipped.
                String mimetype = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                // Directories with a media-like name are skipped as well.
                if (mimetype == null || !file.isFile()) {
                    continue;
                }
                Uri contentUri = mimetype.startsWith("image/")
                        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("_display_name", name);
                // The name without its extension: Photo.JPG gives Photo.
                values.put("title", name.substring(0, name.lastIndexOf('.')));
                values.put("mime_type", mimetype);
                values.put("_size", file.length());
                // lastModified is in milliseconds, and this column takes seconds.
                values.put("date_added", file.lastModified() / 1000);
                // The printed URI shows where each file was placed in the store.
                System.out.println("Media store: " + app.getContentResolver().insert(contentUri, values) + " " + name);
            }
        }

        private static void printScreen(MainActivity activity) {
            // Prints one line: the toggle text in brackets, the info text, the two URL parts
            // joined, then the default password.
            System.out.println("[" + ((TextView) activity.findViewById(R.id.startstop)).getText() + "] "
                    + ((TextView) activity.findViewById(R.id.url_info_text)).getText() + " "
                    + ((TextView) activity.findViewById(R.id.url_left_text)).getText()
                    + ((TextView) activity.findViewById(R.id.url_main_text)).getText() + " "
                    + ((TextView) activity.findViewById(R.id.default_password)).getText());
        }
    }
}
