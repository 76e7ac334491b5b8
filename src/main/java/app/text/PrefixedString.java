/*
 * Wraps a string with an optional prefix flag: a nonzero flag makes the display value drop the
 * first character, while equality and hashing use the full stored value.
 */
package app.text;

import java.io.Serializable;

public class PrefixedString implements Serializable {
	
	private char hasPrefix = 0;
	private String value;
	
	public PrefixedString(String value) {
		this.value = value;
	}
	
	public PrefixedString(String value, char hasPrefix) {
		this(value);
		this.hasPrefix = hasPrefix;
	}
	
	public String getDisplayValue() {
		// Any nonzero char counts, whatever it is; e.g. "#abc" with '#' displays "abc", and an
		// empty value with a prefix set throws.
		if (hasPrefix != 0) {
			return value.substring(1);
		} else {
			return value;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		PrefixedString comparedWithString = (PrefixedString) obj;
		if (value != null && comparedWithString != null) {
			// The prefix flag is ignored, so the same string compares equal with or without it.
			return value.equals(comparedWithString.getValue());
		} else {
			return false;
		}
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		// equals() allows a null value, so hash it as 0 instead of throwing
		if (value == null) return 0;
		return value.hashCode();
	}
	
}
