/*
 * Renders an image-picking page for the device's external image store and acts on the form it
 * posts: the chosen images are either returned as one zip download or deleted. doGet writes the
 * shared page chrome through CustomGalleryHelper, with the image wall from doDownloadImageFrontent
 * in the middle. That wall shows 35 images per page, newest first, leaving out ids hidden in
 * preferences. doPost reads the ticked ids from images[] and ends with a redirect to /multiple.
 * The redirect's helper and helpermode parameters are what doDownloadImageFrontent prints as a
 * banner. Both request methods use the resolver and context that init reads from servlet context
 * attributes, so init must run first.
 */
package org.mortbay.ijetty.console;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadImageFrontendServlet extends HttpServlet
{
    /**
     * Android context handed to CustomGalleryHelper for the top bar and for the list of hidden
     * media ids; null until init has run.
     */
    private Context context;
    /**
     * Resolver behind every media query and delete in this servlet; set in init from a servlet
     * context attribute, so it stays null if that attribute is absent.
     */
    private ContentResolver resolver;
    private static final long serialVersionUID = 1L;
    /**
     * Page size: the query asks for this many rows, and only a page that comes back with exactly
     * this many gets a working Next link.
     */
    private static final int PAGINATION_NUM_ITEMS = 35;
    private static final String TAG = "DownloadImageFrontendServlet";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);
        // The random number appended below gives the script URL a new query string on each
        // request, so a browser cache does not reuse an older copy; without the photo manager the
        // limited script is loaded instead.
        String jsFile = "multiple-res/multiple-download.js?app=";
        if (!FeaturesAvailableHelper.isPhotoManagerEnabled(getServletContext()))
            jsFile = "multiple-res/multiple-download-limited.js?app=";
        jsFile += new Random().nextInt();
        PrintWriter out = response.getWriter();
        // Each helper writes to the same writer, so this order of calls is the order of the HTML:
        // header, top bar start, image wall, top bar end, translation widget, footer.
        CustomGalleryHelper.doHeader(out, request, response,
            new String[] { "cooliris/styles.css", "multiple-res/multiple-download.css", "pro-dialog/pro-dialog.css" },
            new String[] { "cooliris/swfobject.js", "http://apis.google.com/js/plusone.js", "jquery.min.1.5.2.js",
                "jquery.imagesloaded.js", "jquery.masonry.min.js", jsFile, "pro-dialog/pro-dialog.js" });
        CustomGalleryHelper.doProDialog(out);
        CustomGalleryHelper.doTopBarStart(out, request, response, context, true,
            FeaturesAvailableHelper.isProVersion(getServletContext()));
        doDownloadImageFrontent(out, request, response);
        CustomGalleryHelper.doTopBarEnd(out);
        CustomGalleryHelper.doTranslationWidget(out, true, false);
        CustomGalleryHelper.doFooter(out, request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        if (FeaturesAvailableHelper.isPhotoManagerEnabled(getServletContext()))
        {
            // Each value is used as a row _id of the external image store, both for the zip query
            // and for the delete URIs.
            String[] images = request.getParameterValues("images[]");
            // Nothing ticked: convertToCsv cannot handle an empty array, so the request stops here
            // with a warning banner.
            if (images == null || images.length == 0)
            {
                String eOut = "/multiple?helper=No images selected&helpermode=warning";
                response.sendRedirect(eOut);
                return;
            }
            Uri contenturi = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The pressed submit button decides the action: the form names its buttons download
            // and remove, and a browser sends only the name of the button that was pressed.
            String download = request.getParameter("download");
            if (download != null && download != "")
            {
                try
                {
                    // The whole archive is built before the response is touched, so a failure
                    // while reading files can still become a redirect instead of a half-written
                    // download.
                    byte[] zippedImages = zipImages(images, contenturi);
                    ServletOutputStream sos = response.getOutputStream();
                    response.setContentType("application/zip");
                    response.setHeader("Content-Disposition", "attachment; filename=\"download.zip\"");
                    sos.write(zippedImages);
                    sos.flush();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // The exception message becomes the banner text, with helpermode set to error.
                    String eOut = "/multiple?helper=Error downloading the images: " + e.getMessage()
                        + "&helpermode=error";
                    response.sendRedirect(eOut);
                }
            }
            String remove = request.getParameter("remove");
            if (remove != null && remove != "")
            {
                // Each id costs one provider call; the number in the message is the count of ids
                // received.
                deleteImages(images, contenturi);
                String out = "/multiple?helper=Removed " + images.length + " images succesfully";
                response.sendRedirect(out);
            }
        }
        else
        {
            // Photo manager off: no action runs, and the browser is redirected to an image
            // instead.
            response.sendRedirect("/forbidden.jpg");
        }
    }

    /**
     * Builds an in-memory zip with one entry per matching row, named by its display name and
     * filled from the file at its _data path; returns null when the query gives no cursor. Ids
     * with no row are skipped silently, and the whole archive sits in one byte array, so memory
     * grows with the total size of the chosen files.
     */
    private byte[] zipImages(String[] images, Uri contenturi) throws java.io.IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos);
        byte[] buffer = new byte[2048];
        // The ids come from the request, so they are bound as arguments instead of being put into the SQL
        String[] placeholders = new String[images.length];
        Arrays.fill(placeholders, "?");
        // For three ids the selection reads _id IN (?,?,?), and the id strings themselves are
        // passed as the selection arguments.
        String selection = MediaStore.Images.ImageColumns._ID + " IN (" + convertToCsv(placeholders) + ")";
        Cursor cur = resolver.query(contenturi, null, selection, images, null);
        if (cur == null)
        {
            return null;
        }
        // Pictures of different folders may share a name: the later ones get a number in front
        Set<String> entryNames = new HashSet<String>();
        try
        {
            while (cur.moveToNext())
            {
                String displayname = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                String data = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                String entryName = displayname;
                // add returns false while a name is taken, so three rows named a.jpg become a.jpg,
                // 2_a.jpg and 3_a.jpg; if 2_a.jpg was already added for a real file, the counter
                // moves on to 3.
                for (int copy = 2; !entryNames.add(entryName); copy++)
                {
                    entryName = copy + "_" + displayname;
                }
                // A missing or unreadable file throws here and ends the whole archive; doPost
                // turns that into an error redirect.
                FileInputStream fis = new FileInputStream(data);
                BufferedInputStream bis = new BufferedInputStream(fis);
                try
                {
                    ZipEntry zipEntry = new ZipEntry(entryName);
                    zos.putNextEntry(zipEntry);
                    int readByte = -1;
                    // Copies in 2048-byte chunks; the count returned by read bounds each write, so
                    // the last, shorter chunk adds no stale bytes.
                    while ((readByte = bis.read(buffer)) != -1)
                    {
                        zos.write(buffer, 0, readByte);
                    }
                    zos.closeEntry();
                }
                finally
                {
                    // These run even when copying fails, so a failed entry does not leave its file
                    // open.
                    bis.close();
                    fis.close();
                }
            }
            zos.flush();
            baos.flush();
        }
        finally
        {
            cur.close();
            // Closing the zip stream writes the archive's central directory; toByteArray is called
            // only after this, so the returned bytes form a complete zip.
            zos.close();
        }
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Joins the values with commas, so {"?","?"} gives "?,?"; the array must not be empty, because
     * cutting the trailing comma would then call substring(0, -1) and throw.
     */
    private String convertToCsv(String[] images)
    {
        String csv = "";
        for (String image : images)
        {
            csv += image + ",";
        }
        csv = csv.substring(0, csv.length() - 1);
        return csv;
    }

    /**
     * Deletes by appending each id to the content URI as a path segment and calling delete with no
     * selection; the returned row counts are not read.
     */
    private void deleteImages(String[] images, Uri contenturi)
    {
        for (String idImage : images)
        {
            Uri uri = Uri.withAppendedPath(contenturi, idImage);
            resolver.delete(uri, null, null);
        }
    }

    /**
     * Writes the image wall: the action form, an optional banner, one thumbnail per image on the
     * requested page, and Previous/Next links, all inside the wall div.
     */
    private void doDownloadImageFrontent(PrintWriter out, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        Uri[] mediaUris = new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI };
        String baseUrl = CustomGalleryHelper.getBaseAddress(request);
        String imagesFetcherAddr = baseUrl + "/media/db/fetch/images";
        String multipleUrl = baseUrl + "/multiple?offset=";
        out
            .println("<div id=\"loading\"> <img src=\"loading.gif\" width=\"16\" height=\"16\" alt=\"A spinning circle graphic that represents page loading.\" > </div>");
        out.println("<div id=\"wall\" class=\"images\" style=\"padding:0 150px 0 150px;\">");
        out
            .println("<center><form name=\"imageSubmit\" method=\"post\" id=\"image-form\"><input type=\"submit\" name=\"download\" id=\"downloadButton\" class=\"myButton\" style=\"margin:10px\" value=\"Download selected photos\" /><input type=\"submit\" name=\"remove\" id=\"removeButton\" class=\"myRedButton\" style=\"margin:10px\" value=\"Remove selected photos\" /></form></center>");
        String helper = request.getParameter("helper");
        // The banner text and mode come straight from the URL, for example from doPost's
        // redirects, so both are HTML-encoded; helpermode becomes the banner's CSS class and
        // defaults to info.
        if (helper != null && helper != "")
        {
            out.println("<center>");
            String helperMode = "info";
            String helperModeParam = request.getParameter("helpermode");
            if (helperModeParam != null && helperModeParam != "")
            {
                helperMode = helperModeParam;
            }
            out.println("<div id=\"helper\" class=\"" + TextUtils.htmlEncode(helperMode) + "\">"
                + TextUtils.htmlEncode(helper) + "</div>");
            out.println("</center>");
        }
        out.println("<div id=\"images-container\" style=\"display:none;\">");
        // A missing or non-numeric offset leaves the first page, offset 0.
        int offset = 0;
        String offsetStr = request.getParameter("offset");
        if (offsetStr != null && offsetStr != "")
        {
            try
            {
                offset = Integer.parseInt(offsetStr);
            }
            catch (NumberFormatException nfe)
            {
                Log.w(TAG, "Wrong offset query parameter string");
            }
        }
        int numLimitedRecords = 0;
        StringBuilder entry = new StringBuilder();
        for (Uri contenturi : mediaUris)
        {
            // Rows whose _id appears in the hidden-ids list from CustomGalleryHelper are excluded.
            String selection = MediaStore.Images.ImageColumns._ID + " NOT IN ("
                + CustomGalleryHelper.getMediaIdsToHideFromPrefsInCSV(context) + ")";
            Log.d(TAG, "Using contenturi: " + contenturi + ", selection: " + selection);
            // The sort-order string also carries the paging: with offset 35 it reads date_added
            // DESC LIMIT 35 OFFSET 35, which is the second page of newest-first images.
            Cursor cur = resolver.query(contenturi, null, selection, null, MediaStore.Images.ImageColumns.DATE_ADDED
                + " DESC LIMIT " + PAGINATION_NUM_ITEMS + " OFFSET " + offset);
            if (cur != null)
            {
                String location = null;
                // The location word becomes part of each fetch URL; a URI naming neither store is
                // skipped.
                if (contenturi.toString().contains("/internal/"))
                {
                    location = "internal";
                }
                else if (contenturi.toString().contains("/external/"))
                {
                    location = "external";
                }
                else
                {
                    Log.w(TAG, "Unknown content uri location (not internal or external?): " + contenturi);
                    continue;
                }
                while (cur.moveToNext())
                {
                    Long rowid = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                    String title = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE));
                    String displayname = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                    String mimeType = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE));
                    String size = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE));
                    entry.setLength(0);
                    // For row 42 of the external store this gives
                    // <base>/media/db/fetch/images/external/42, and the thumbnail adds /thumb; the
                    // img element's id is the row id.
                    String fullImage = imagesFetcherAddr + "/" + location + "/" + rowid;
                    String thumbnail = fullImage + "/thumb";
                    String originalDownload = fullImage + "/download";
                    out.println("<span class=\"item\" style=\"padding:10px;\"><img width=\"120\" id=\"" + rowid + "\" src=\""
                        + thumbnail + "\" alt=\"" + TextUtils.htmlEncode(String.valueOf(displayname)) + "\"/></span>");
                    out.print(entry.toString());
                }
                // The number of rows on this page; with a single content URI this is simply the
                // page's count.
                numLimitedRecords = cur.getCount();
                cur.close();
            }
        }
        out.println("</div>");
        out.println("</div>");
        // With offset 50, Previous points to 15 and Next to 85; with offset 35, 35 - 35 is not
        // above 0, so Previous points to 0.
        int nextOffset = offset + PAGINATION_NUM_ITEMS;
        int prevOffset = 0;
        if (offset - PAGINATION_NUM_ITEMS > 0)
        {
            prevOffset = offset - PAGINATION_NUM_ITEMS;
        }
        out.println("<center><div id=\"tnt_pagination\" style=\"display:none;margin-bottom:20px;\">");
        // Previous is a link on every page except the first.
        if (offset != 0)
        {
            out.println("<a href=\"" + multipleUrl + prevOffset + "\">Previous</a>");
        }
        else
        {
            out.println("<span class=\"disabled_tnt_pagination\">Previous</span>");
        }
        // Next is a link only when this page came back full with 35 rows; fewer rows means the
        // store has nothing past this page.
        if (numLimitedRecords == PAGINATION_NUM_ITEMS)
        {
            out.println("<a href=\"" + multipleUrl + nextOffset + "\">Next</a>");
        }
        else
        {
            out.println("<span class=\"disabled_tnt_pagination\">Next</span>");
        }
        out.println("</div></center>");
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/html");
    }

    /**
     * Exposes the resolver set in init; null before init.
     */
    public ContentResolver getContentResolver()
    {
        return resolver;
    }

    /**
     * Reads the resolver and the Android context from servlet context attributes, which must be
     * set before the servlet is initialised.
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        resolver = (ContentResolver)getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
        context = (Context)getServletContext().getAttribute("org.mortbay.ijetty.context");
    }
}
