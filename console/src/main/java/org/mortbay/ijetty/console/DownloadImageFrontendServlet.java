/*
 * Serves a page for picking images from the device's external image store and acts on the form it
 * posts: the chosen images come back as one zip or are deleted. doGet wraps the image wall from
 * doDownloadImageFrontent in page chrome from CustomGalleryHelper. The wall shows 35 images per
 * page, newest first, leaving out ids hidden in preferences. doPost takes the ticked ids from
 * images[] and ends with a redirect to /multiple, whose helper and helpermode parameters become a
 * banner on the page. The resolver and context come from servlet context attributes in init, so
 * init must run before either request method.
 */
package org.mortbay.ijetty.console;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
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

public class DownloadImageFrontendServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "DownloadImageFrontendServlet";


	/**
	 * Used for every query and delete; null until init has run, or if the attribute is missing.
	 */
	private ContentResolver resolver;
	/**
	 * Passed to CustomGalleryHelper for the top bar and the hidden-ids list.
	 */
	private Context context;
	/**
	 * Rows per page; a page with exactly this many rows enables the Next link.
	 */
	private static final int PAGINATION_NUM_ITEMS = 35;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		resp.setContentType("text/html");
		resp.setStatus(HttpServletResponse.SC_OK);

		// The random query value changes the script URL on every request, so a cached copy is not
		// reused.
		String multipleJs = FeaturesAvailableHelper.isPhotoManagerEnabled(getServletContext()) ? "multiple-res/multiple-download.js?app=" + new Random().nextInt() : "multiple-res/multiple-download-limited.js?app=" + new Random().nextInt();

		PrintWriter out = resp.getWriter();
		// All helpers share one writer, so this call order is the order of the HTML.
		CustomGalleryHelper.doHeader(out, req, resp,
				new String[] { "cooliris/styles.css", "multiple-res/multiple-download.css", "pro-dialog/pro-dialog.css"},
				new String[] { "cooliris/swfobject.js", "http://apis.google.com/js/plusone.js", "jquery.min.1.5.2.js", "jquery.imagesloaded.js", "jquery.masonry.min.js", multipleJs, "pro-dialog/pro-dialog.js"});


		CustomGalleryHelper.doProDialog(out);
		CustomGalleryHelper.doTopBarStart(out, req, resp, context, true, FeaturesAvailableHelper.isProVersion(getServletContext()));
		doDownloadImageFrontent(out, req, resp);
		CustomGalleryHelper.doTopBarEnd(out);
		CustomGalleryHelper.doTranslationWidget(out, true, false);
		CustomGalleryHelper.doFooter(out, req, resp);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (FeaturesAvailableHelper.isPhotoManagerEnabled(getServletContext())) {
			// Each value is treated as an _id in the external image store.
			String[] images = req.getParameterValues("images[]");
			// Stopping here matters, because convertToCsv fails on an empty array.
			if (images == null || images.length == 0) { //No images
				resp.sendRedirect("/multiple?helper=No images selected&helpermode=warning");
				return;
			}

			Uri contenturi = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;



			// A browser sends only the name of the pressed submit button, download or remove, so
			// the parameter present picks the action.
			String download = req.getParameter("download");
			if (download != null && download != "") {
				try {
					// The archive is finished before the response is touched, so an error can
					// still be answered with a redirect.
					byte[] zip = zipImages(images, contenturi);
					ServletOutputStream sos = resp.getOutputStream();
					resp.setContentType("application/zip");
					resp.setHeader("Content-Disposition", "attachment; filename=\"download.zip\"");
					sos.write(zip);
					sos.flush();
				} catch (Exception e) {
					e.printStackTrace();
					// The exception message becomes the error banner's text.
					resp.sendRedirect("/multiple?helper=Error downloading the images: "+e.getMessage() +"&helpermode=error");
				}
			}

			String remove = req.getParameter("remove");
			if (remove != null && remove != "") {
				// One delete call per id; the message counts the ids received.
				deleteImages(images, contenturi);
				resp.sendRedirect("/multiple?helper=Removed "+images.length+" images succesfully");
			}
		} else {
			// With the photo manager off, neither action runs.
			resp.sendRedirect("/forbidden.jpg");
		}
	}

	/**
	 * Zips the files of the rows matching the given ids in memory, one entry per row named by its
	 * display name, and returns null when the query gives no cursor. Ids without a row are
	 * skipped, and the whole archive is held in one byte array.
	 */
	private byte[] zipImages(String[] imagesIds, Uri contenturi) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);

		byte[] bytes = new byte[2048];
		// One bound placeholder per requested id
		String[] placeholders = new String[imagesIds.length];
		Arrays.fill(placeholders, "?");
		// Three ids give _id IN (?,?,?), with the ids bound as the selection arguments.
		String selection = MediaStore.Images.ImageColumns._ID + " IN ("+convertToCsv(placeholders)+")";

		Cursor cur = resolver.query(contenturi, null, selection, imagesIds, null);
		if (cur == null) {
			return null;
		}

		// Pictures of different folders may share a name: the later ones get a number in front
		Set<String> entryNames = new HashSet<String>();
		try {
			while (cur.moveToNext()) {
				String displayname = cur.getString(cur
						.getColumnIndexOrThrow(ImageColumns.DISPLAY_NAME));
				String data = cur.getString(cur
						.getColumnIndexOrThrow(ImageColumns.DATA));

				String entryName = displayname;
				// Three rows named a.jpg become a.jpg, 2_a.jpg and 3_a.jpg, because add returns
				// false while a name is already taken.
				for (int copy = 2; !entryNames.add(entryName); copy++) {
					entryName = copy + "_" + displayname;
				}

				// A missing file throws here and aborts the whole zip; doPost turns that into an
				// error redirect.
				FileInputStream fis = new FileInputStream(data);
				BufferedInputStream bis = new BufferedInputStream(fis);
				try {
					zos.putNextEntry(new ZipEntry(entryName));

					int bytesRead;
					// The count returned by read limits each write, so the final, shorter chunk
					// carries no stale bytes.
					while ((bytesRead = bis.read(bytes)) != -1) {
						zos.write(bytes, 0, bytesRead);
					}
					zos.closeEntry();
				} finally {
					bis.close();
					fis.close();
				}
			}

			zos.flush();
			baos.flush();
		} finally {
			cur.close();
			// Closing writes the zip's central directory, and the bytes are taken only after it,
			// so the archive is complete.
			zos.close();
		}
		baos.close();

		return baos.toByteArray();
	}

	/**
	 * {"?","?"} gives "?,?"; an empty array would make substring(0, -1) throw.
	 */
	private String convertToCsv(String[] imagesIds) {
		String csv = "";
		for (String str : imagesIds) {
			csv += str + ",";
		}
		return csv.substring(0, csv.length() - 1);
	}

	/**
	 * Each id is appended to the content URI as a path segment and deleted without a selection.
	 */
	private void deleteImages(String[] imagesIds, Uri contenturi) {
		for (String str : imagesIds) {
			Uri uri = Uri.withAppendedPath(contenturi, str);
			resolver.delete(uri, null, null);
		}
	}

	/**
	 * Replaces & first so that the entities added afterwards are not encoded twice: a<b becomes
	 * a&lt;b, not a&amp;lt;b. Quotes are encoded too, because results go into attribute values. A
	 * null argument throws, which is why callers wrap the display name in String.valueOf.
	 */
	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Writes the image wall: the action form, an optional banner, the thumbnails of the requested
	 * page, and the Previous/Next links.
	 */
	private void doDownloadImageFrontent(PrintWriter out, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		Uri[] IMAGE_URIS = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI };

		String baseUrl = CustomGalleryHelper.getBaseAddress(req);
		String imagesFetcherAddr = baseUrl + "/media/db/fetch/images";
		String multipleUrl = baseUrl + "/multiple?offset=";

		//Loading
		out.println(
			"<div id=\"loading\"> <img src=\"loading.gif\" width=\"16\" height=\"16\" alt=\"A spinning circle graphic that represents page loading.\" > </div>"
		);
		out.println("<div id=\"wall\" class=\"images\" style=\"padding:0 150px 0 150px;\">");
		out.println("<center><form name=\"imageSubmit\" method=\"post\" id=\"image-form\"><input type=\"submit\" name=\"download\" id=\"downloadButton\" class=\"myButton\" style=\"margin:10px\" value=\"Download selected photos\" /><input type=\"submit\" name=\"remove\" id=\"removeButton\" class=\"myRedButton\" style=\"margin:10px\" value=\"Remove selected photos\" /></form></center>");

		String helper = req.getParameter("helper");
		// Both banner values come from the URL, so both are escaped; helpermode becomes the CSS
		// class and defaults to info.
		if (helper != null && helper != "") {
			out.println("<center>");
			String helperMode = "info";
			String tmpHelperMode = req.getParameter("helpermode");
			if (tmpHelperMode != null && tmpHelperMode != "") {
				helperMode = tmpHelperMode;
			}
			out.println("<div id=\"helper\" class=\"" + escapeHtml(helperMode) + "\">"+escapeHtml(helper)+"</div>");
			out.println("</center>");
		}



		out.println("<div id=\"images-container\" style=\"display:none;\">");

		String strOffset = req.getParameter("offset");
		// A missing or unparsable offset means the first page.
		int offset = 0;
		if (strOffset != null && strOffset != "") {
			try {
				offset = Integer.parseInt(strOffset);
			} catch (NumberFormatException nfe) {
				Log.w(TAG, "Wrong offset query parameter string");
			}
		}

		int numLimitedRecords = 0;
		StringBuilder sb = new StringBuilder();
		for (Uri contenturi : IMAGE_URIS) {
			// Ids in the hidden-ids list from CustomGalleryHelper are excluded from the page.
			String selection = MediaStore.Images.ImageColumns._ID + " NOT IN ("+CustomGalleryHelper.getMediaIdsToHideFromPrefsInCSV(context)+")";
			Log.d(TAG, "Using contenturi: " + contenturi
					+ ", selection: " + selection);
			// Paging rides on the sort string: offset 70 gives date_added DESC LIMIT 35 OFFSET 70,
			// the third page.
			Cursor cur = resolver.query(contenturi, null, selection, null,
					MediaStore.Images.ImageColumns.DATE_ADDED + " DESC LIMIT " + PAGINATION_NUM_ITEMS +" OFFSET "+offset);
			// A URI that yields no cursor adds nothing, and the row count stays at its previous
			// value.
			if (cur == null) {
				continue;
			}

			String location = "";
			// The location word goes into every fetch URL; a URI naming neither store is skipped.
			if (contenturi.toString().contains("/internal/")) {
				location = "internal";
			} else if (contenturi.toString().contains("/external/")) {
			location = "external";
			} else {
			Log.w(TAG, "Unknown content uri location (not internal or external?): "
						+ contenturi);
				continue;
			}

			while (cur.moveToNext()) {
				Long rowId = cur.getLong(cur
						.getColumnIndexOrThrow(ImageColumns._ID));
				String title = cur.getString(cur
						.getColumnIndexOrThrow(ImageColumns.TITLE));
				String displayname = cur.getString(cur
						.getColumnIndexOrThrow(ImageColumns.DISPLAY_NAME));
				String mimetype = cur.getString(cur
						.getColumnIndexOrThrow(ImageColumns.MIME_TYPE));
				String bytesize = cur.getString(cur
						.getColumnIndexOrThrow(ImageColumns.SIZE));

				sb.setLength(0);
				// Row 42 in the external store gives <base>/media/db/fetch/images/external/42,
				// plus /thumb for the img source.
				String fullImage = imagesFetcherAddr + "/" + location + "/"
				+ rowId;
				String thumbnail = fullImage + "/thumb"; // use the thumbnail
				String originalDownload = fullImage + "/download";

				out.println("<span class=\"item\" style=\"padding:10px;\"><img width=\"120\" id=\"" + rowId + "\" src=\""+thumbnail+"\" alt=\"" + escapeHtml(String.valueOf(displayname)) + "\"/></span>");

				out.print(sb.toString());
			}
			// The rows on this page; Next depends on this value.
			numLimitedRecords = cur.getCount();
			cur.close();
		}

		out.println("</div>");
		out.println("</div>");


		//Pagination
		int nextOffset = offset + PAGINATION_NUM_ITEMS;
		// Offset 50 gives Previous 15 and Next 85; offset 35 gives Previous 0, since 35 - 35 is
		// not above 0.
		int prevOffset = (offset - PAGINATION_NUM_ITEMS) > 0 ? (offset - PAGINATION_NUM_ITEMS) : 0;
		//If we return the number of items and we have reached the pagination limit we enabled next button
		out.println("<center><div id=\"tnt_pagination\" style=\"display:none;margin-bottom:20px;\">");
		if (offset != 0) {
			out.println("<a href=\""+multipleUrl + prevOffset+"\">Previous</a>" );
		} else {
			out.println("<span class=\"disabled_tnt_pagination\">Previous</span>" );
		}
		// A short page means nothing lies beyond it, so Next is disabled.
		if (numLimitedRecords == PAGINATION_NUM_ITEMS) {
			out.println("<a href=\""+multipleUrl + nextOffset+"\">Next</a>" );
		} else {
			out.println("<span class=\"disabled_tnt_pagination\">Next</span>" );
		}
		out.println("</div></center>");
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("text/html");
	}


	/**
	 * Returns the resolver set in init; null before init.
	 */
	public ContentResolver getContentResolver() {
		return resolver;
	}

	/**
	 * The attributes read here must be in place before the servlet is initialised.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		resolver = (ContentResolver) getServletContext().getAttribute(
		"org.mortbay.ijetty.contentResolver");
		context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");

	}
}
