/*
 * Holds one found link: its [start, end) character range and target URL.
 */
package com.melvovio.app.views;

class LinkMatch {
	int start;
	int end;
	String url;
}
