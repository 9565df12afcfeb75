/*
 * Decides which gallery features are on from Boolean attributes of the servlet context. ALL marks
 * the pro version and turns on every feature; without it, each feature needs its own attribute set
 * to true. A missing attribute counts as false.
 */
package org.mortbay.ijetty.console;

import javax.servlet.ServletContext;

public class FeaturesAvailableHelper {
	public static boolean isVideoEnabled(ServletContext ctxt) {
		Boolean video = (Boolean) ctxt.getAttribute("VIDEO");
		return FeaturesAvailableHelper.isProVersion(ctxt) || (video != null && video);
	}
	
	public static boolean isPhotoBrowserEnabled(ServletContext ctxt) {
		Boolean picture = (Boolean) ctxt.getAttribute("PICTURE");
		return FeaturesAvailableHelper.isProVersion(ctxt) || (picture != null && picture);
	}
	
	public static boolean isPhotoManagerEnabled(ServletContext ctxt) {
		Boolean download = (Boolean) ctxt.getAttribute("DOWNLOAD");
		return FeaturesAvailableHelper.isProVersion(ctxt) || (download != null && download);
	}
	
	public static boolean isProVersion(ServletContext ctxt) {
		Boolean all = (Boolean) ctxt.getAttribute("ALL");
		return all != null && all;
	}
}
