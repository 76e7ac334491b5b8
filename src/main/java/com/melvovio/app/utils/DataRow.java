/*
 * Holds one query row as a map from column name to string value, filled from a Cursor or by put.
 * Readers differ in how they treat the stored text. getHtml turns newlines into line breaks, drops
 * U+009D and parses the HTML into plain text. getRawText does the same preprocessing but does not
 * parse. getSpanned and getSpannedText return trimmed styled text. Most of the short accessors
 * near the end forward to getValue, getValueOrDefault or hasValue. Equality and hashing use only
 * the unescaped "id" column.
 */
package com.melvovio.app.utils;

import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import java.util.HashMap;

import androidx.lifecycle.MutableLiveData;

/*
 * Stores the columns of a query row as hashmap
 */
public class DataRow {
	/**
	 * Column name to value; a null value and a missing key both read as absent in hasValue.
	 */
	public HashMap<String, String> values;
	/** The same map as values (callers reach the columns under both names). */
	public HashMap<String, String> fields;

	/**
	 * fields is set to the same map object, so a put through either name is seen through the
	 * other; assigning a new map to just one of them would split them.
	 */
	public DataRow() {
		values = new HashMap<String, String>();
		fields = values;
	}

	public DataRow(Cursor c) {
		this();
		// Each column name becomes one key, so two columns with the same name end up as a single
		// entry.
		for (String col : c.getColumnNames()) {
			values.put(col,
					c.getString(c.getColumnIndex(col)));
		}
	}

	public static MutableLiveData<DataRow> toLiveData(DataRow row) {
		MutableLiveData<DataRow> liveData = new MutableLiveData<>();

		// A null row leaves the LiveData with no value, so observers are not called until
		// something is set later.
		if (row != null) {
			liveData.setValue(row);
		}

		return liveData;
	}

	public String getHtml(String key) {
		String ret = null;
		if (key == null) return ret;
		try {
			if (values.containsKey(key)) {
				ret = values.get(key);

				// Html.fromHtml collapses plain newlines, so they become br tags first to survive
				// parsing; for example "a &amp; b\nc" comes out as "a & b" and "c" on two lines. A
				// null stored value throws here, and the catch returns null.
				ret = ret.replace("\n", "<br/>");
				// strip the stray U+009D control character
				ret = ret.replace("\u009D", "");

				if (ret == null || ret.equalsIgnoreCase(""))
					return null;

				ret = Html.fromHtml(ret, null, new HtmlTagHandler()).toString();
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String getRawText(String key) {
		String ret = null;
		if (key == null) return ret;
		try {
			if (values.containsKey(key)) {
				ret = values.get(key);

				// Same preprocessing as getHtml but without parsing, so "x\ny" is returned as
				// "x<br/>y", with any entities left escaped.
				ret = ret.replace("\n", "<br/>");
				// strip the stray U+009D control character
				ret = ret.replace("\u009D", "");

				if (ret == null || ret.equalsIgnoreCase(""))
					return null;
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	@Override
	public boolean equals(Object compared) {
		if (compared instanceof DataRow) {
			DataRow castedItem = (DataRow) compared;
			// Two rows are equal only when both have a usable id (see hasValue) and their
			// unescaped ids match.
			if (castedItem.hasValue("id") && hasValue("id")) {
				return castedItem.getHtml("id")
						.equals(this.getHtml("id"));
			} else {
				return false;
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Matches equals: the hash comes from the same unescaped id, and rows without one all hash
		// to 0.
		String id = hasValue("id") ? getHtml("id") : null;
		return id == null ? 0 : id.hashCode();
	}

	public String getHtmlOrDefault(String key, String def) {
		if (getHtml(key) == null) {
			return def;
		} else {
			// getHtml runs again here, so the text is parsed twice when a value is present.
			return getHtml(key);
		}

	}

	public KeyValue getField(String key){
		return new KeyValue(key);
	}

	public String getRaw(String key) {
		return values.get(key);
	}

	/**
	 * Result is in the same order as keys; an unset key gives null in its slot.
	 */
	public String[] getHtmlValues(String... keys) {
		String[] result = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			result[i] = getHtml(keys[i]);
		}
		return result;
	}

	public String toString() {
		// Prefers name, then label, then title. Because the test is containsKey, a key that is
		// present with a null value returns null rather than falling through to the next one.
		if (values.containsKey("name")) {
			return values.get("name");
		} else if (values.containsKey("label")) {
			return values.get("label");
		} else if (values.containsKey("title")) {
			return values.get("title");
		} else {
			return values.toString();
		}
	}

	/**
	 * Null, the empty string and the literal text "null" all count as no value.
	 */
	public boolean hasValue(String key) {
		if (values.containsKey(key)) {
			if (values.get(key) == null) {
				return false;
			} else if (values.get(key).equals("")) {
				return false;
			} else if (values.get(key).equals("null")) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	public Spanned getSpanned(String key, String def) {
		// A missing or null value yields the default as unstyled text; otherwise the HTML is
		// parsed with HtmlTagHandler and trimmed.
		if (!values.containsKey(key) || values.get(key) == null) {
			return new SpannedString(def);
		} else {
			String ret = values.get(key);
			// strip the stray U+009D control character
			ret = ret.replace("\u009D", "");

			if (Build.VERSION.SDK_INT >= 24) {
				return StringUtil.trimSpanned(Html.fromHtml(ret, null, new HtmlTagHandler()));
			} else {
				return StringUtil.trimSpanned(Html.fromHtml(ret, null, new HtmlTagHandler()));
			}
		}
	}


	public String getValue(String key, boolean html) {
		String ret = null;

		if (key == null) return ret;

		// With html false the stored string is returned exactly as stored, including a null value;
		// with html true it goes through getHtml.
		if (!values.containsKey(key)) {
			return null;
		} else {
			if (html)
				return getHtml(key);
			else
				return values.get(key);
		}
	}

	public String getValueOrDefault(String key, String def, boolean html) {
		if (getValue(key, html) == null) {
			return def;
		} else {
			return getValue(key, html);
		}

	}

	public Spanned getSpannedText(String key) {
		if (!values.containsKey(key)) {
			return null;
		} else if (values.get(key) == null) {
			return null;
		} else {
			// Unlike getSpanned, this parses without HtmlTagHandler and returns null instead of a
			// default.
			return StringUtil.trimSpanned(Html.fromHtml(HtmlUtils.nullToEmpty(values.get(key)
					.replace("\u009D", ""))));
		}

	}

	// The accessors below are the names the callers use for the ones above: one-argument
	// getters give the HTML-unescaped value (getValue(key, true)); a boolean argument says
	// whether to unescape; the has-forms tell whether the column holds a value.

	public String get(String key) {
		return getValue(key, true);
	}

	public String getString(String key) {
		return getValue(key, true);
	}

	public String getValue(String key) {
		return getValue(key, true);
	}

	public String getUnescaped(String key) {
		return getValue(key, true);
	}

	public String getString(String key, boolean html) {
		return getValue(key, html);
	}

	public String getText(String key, boolean html) {
		return getValue(key, html);
	}

	public String getUrl(String key, boolean html) {
		return getValue(key, html);
	}

	public String getStringOrFlag(String key, boolean html) {
		return getValue(key, html);
	}

	public String getString(String key, String def) {
		return getValueOrDefault(key, def, true);
	}

	public String getValue(String key, String def) {
		return getValueOrDefault(key, def, true);
	}

	public String getOrDefault(String key, String def) {
		return getValueOrDefault(key, def, true);
	}

	public String getStringOrDefault(String key, String def) {
		return getValueOrDefault(key, def, true);
	}

	public String getValueOrDefault(String key, String def) {
		return getValueOrDefault(key, def, true);
	}

	public String getOr(String key, String def) {
		return getValueOrDefault(key, def, true);
	}

	public String getValueOr(String key, String def) {
		return getValueOrDefault(key, def, true);
	}

	public String getString(String key, String def, boolean html) {
		return getValueOrDefault(key, def, html);
	}

	public String getOrDefault(String key, String def, boolean html) {
		return getValueOrDefault(key, def, html);
	}

	public String getValue(String key, String def, boolean html) {
		return getValueOrDefault(key, def, html);
	}

	public String getTextOrDefault(String key, String def, boolean html) {
		return getValueOrDefault(key, def, html);
	}

	public boolean has(String key) {
		return hasValue(key);
	}

	public boolean hasKey(String key) {
		return hasValue(key);
	}

	public boolean containsKey(String key) {
		return hasValue(key);
	}

	public boolean hasColumn(String key) {
		return hasValue(key);
	}

	public boolean hasColumnValue(String key) {
		return hasValue(key);
	}

	public boolean exists(String key) {
		return hasValue(key);
	}

	public void putValue(String key, String value) {
		put(key, value);
	}

	/** The values of the given columns that are set, separated by spaces. */
	public String joinValues(String... keys) {
		// Unset or empty values are skipped so no double spaces appear; first "John", an unset
		// middle and last "Doe" give "John Doe".
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			String value = getValue(key, true);
			if (value != null && value.length() > 0) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(value);
			}
		}
		return sb.toString();
	}

	public class KeyValue {
		private String value;

		public KeyValue(String key) {
			// Only the raw value is kept; the results of the two calls after it are discarded.
			value = DataRow.this.getRaw(key);
			DataRow.this.getSpannedText(key);
			DataRow.this.getHtml(key);
		}

		public String getValue() {
			return value;
		}

	}

}
