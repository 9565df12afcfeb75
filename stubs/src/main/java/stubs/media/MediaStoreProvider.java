/*
 * Keeps rows in an unnamed in-memory SQLite database, with one table per volume and media type.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the phone's media store, which the host (Robolectric) lacks: a ContentProvider
 * for the authority "media" over SQLite. content://media/&lt;external|internal&gt;/&lt;images|video|audio&gt;/media
 * holds one row per file, with the columns the console reads. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] VOLUMES = {"external", "internal"};
    private static final String[] TYPES = {"images", "video", "audio"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String volume : VOLUMES) {
                    for (String type : TYPES) {
                        db.execSQL("CREATE TABLE " + volume + "_" + type + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER)");
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table behind content://media/&lt;volume&gt;/&lt;type&gt;/media[/&lt;id&gt;].
     */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"media".equals(path.get(2))) {
            throw new IllegalArgumentException("Unknown media URI " + uri);
        }
        return path.get(0) + "_" + path.get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
    }

    /**
     * Deletes the row of content://media/.../media/&lt;id&gt; and, as the real store does, its file.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The last path segment is taken as the row id and the selection is ignored, whereas the
        // platform store honours a selection.
        String[] id = {uri.getLastPathSegment()};
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query(table(uri), new String[] {"_data"}, "_id = ?", id, null, null, null);
        while (cursor.moveToNext()) {
            new File(cursor.getString(0)).delete();
        }
        cursor.close();
        return db.delete(table(uri), "_id = ?", id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The platform store updates media rows, but this stub always throws.
        throw new UnsupportedOperationException("Media rows are not updated");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
