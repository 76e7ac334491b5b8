package com.melvovio.app.utils;

/** Holds a text value, returned by toString */
public class TextHolder {
	private String text;

	@Override
	public String toString() {
		return text;
	}
}
