/*
 * Turns a media link into one store row and streams that row's file, answering 404 whenever any
 * step fails. doGet splits the path and picks the content URI with getContentUri. It then looks
 * the row up by _id and checks that its file exists before setting headers and copying the bytes.
 * The resolver comes from a servlet context attribute in init, so init must run before any
 * request.
 */
package org.mortbay.ijetty.console;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the files behind the console's media links,
 * /media/db/fetch/&lt;images|video|audio&gt;/&lt;external|internal&gt;/&lt;rowid&gt; with /thumb, /full or
 * /download. The row is found through the resolver and its file (_data) is sent with its mime
 * type; /download sends it as an attachment named by _display_name.
 */
public class MediaFetchServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private ContentResolver resolver;

    @Override
    public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        // "", "db", "fetch", mediatype, location, rowid and the optional suffix
        String[] path = String.valueOf(request.getPathInfo()).split("/");
        // Path info /db/fetch/images/external/42/thumb splits into seven parts; a null path info
        // becomes the text null, a single part, and ends in 404.
        Uri contenturi = path.length >= 6 && "db".equals(path[1]) && "fetch".equals(path[2]) ? getContentUri(path[3], path[4]) : null;
        // The row id is bound as a selection argument; with no URI the query is skipped.
        Cursor cur = contenturi == null ? null : resolver.query(contenturi, null, "_id = ?", new String[] {path[5]}, null);
        if (cur == null || !cur.moveToFirst()) {
            if (cur != null) {
                cur.close();
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        File file = new File(cur.getString(cur.getColumnIndexOrThrow("_data")));
        String mimetype = cur.getString(cur.getColumnIndexOrThrow("mime_type"));
        String displayName = cur.getString(cur.getColumnIndexOrThrow("_display_name"));
        cur.close();
        // A row whose file is no longer on disk also answers 404 rather than an empty body.
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        response.setContentType(mimetype);
        response.setContentLengthLong(file.length());
        // Only the download suffix adds the attachment header; thumb, full or no suffix send the
        // same file inline.
        if (path.length > 6 && "download".equals(path[6])) {
            response.setHeader("Content-Disposition", "attachment; filename=\"" + displayName + "\"");
        }
        Files.copy(file.toPath(), response.getOutputStream());
    }

    /**
     * Location must be exactly internal or external, and mediatype must be images, video or audio;
     * any other word gives null, which doGet turns into 404.
     */
    private static Uri getContentUri(String mediatype, String location) {
        boolean internal = "internal".equals(location);
        if (!internal && !"external".equals(location)) {
            return null;
        }
        if ("images".equals(mediatype)) {
            return internal ? MediaStore.Images.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("video".equals(mediatype)) {
            return internal ? MediaStore.Video.Media.INTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals(mediatype)) {
            return internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        return null;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        resolver = (ContentResolver) getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
    }
}
