/*
 * Pairs an integer code with a display label; both are set once in the constructor and only read
 * afterwards.
 */
package com.melvovio.app.utils;

public class ListItem {
	private int code;
	private String label;
	
	public ListItem(int code, String label) {
		super();
		this.code = code;
		this.label = label;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getLabel() {
		return label;
	}
}
