/*
 * Shows the app's change log: getLogDialog builds a dialog whose message is the whole text of a
 * raw resource, as read by readLog.
 */
package com.daltetro.commons;

import android.app.AlertDialog;
import android.content.Context;

import com.daltetro.easygallery.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The change log: the text of res/raw/changelog in a dialog.
 */
public class ChangeLog {

    private final Context context;

    public ChangeLog(Context context) {
        this.context = context;
    }

    public AlertDialog getLogDialog() {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.changelog_title)
                .setMessage(readLog())
                .setPositiveButton(R.string.changelog_ok_button, null)
                .create();
    }

    private String readLog() {
        try (InputStream in = context.getResources().openRawResource(R.raw.changelog);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream as one token; an empty resource has no token and yields "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            throw new IllegalStateException("Can't read the change log", e);
        }
    }
}
