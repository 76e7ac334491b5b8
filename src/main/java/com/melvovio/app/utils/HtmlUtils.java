package com.melvovio.app.utils;

/*
 * Small helpers for the HTML text of the synced rows.
 */
public class HtmlUtils {

	public static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
}
