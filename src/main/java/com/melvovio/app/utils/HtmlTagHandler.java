/*
 * Turns the list and strike-through tags that Html.fromHtml hands to a TagHandler into spans. An
 * opening tag leaves a zero-width mark at the current end, and the closing tag swaps the latest
 * mark of that class for a real span covering the text added since. newLine keeps each list item
 * on its own line.
 */
package com.melvovio.app.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BulletSpan;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/*
 * Handles the tags Html.fromHtml leaves out: list items get a bullet on a line of their own,
 * struck-through text (s, strike, del) is struck through.
 */
public class HtmlTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
			newLine(output);
		} else if (tag.equalsIgnoreCase("li")) {
			if (opening) {
				newLine(output);
				start(output, new BulletSpan(10));
			} else {
				end(output, BulletSpan.class, new BulletSpan(10));
				newLine(output);
			}
		} else if (tag.equalsIgnoreCase("s") || tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("del")) {
			if (opening) {
				start(output, new StrikethroughSpan());
			} else {
				end(output, StrikethroughSpan.class, new StrikethroughSpan());
			}
		}
	}

	private static void newLine(Editable output) {
		// Empty output gets no newline, so a list at the very start adds no blank line.
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append("\n");
		}
	}

	private static void start(Editable output, Object mark) {
		int len = output.length();
		// The SPAN_MARK_MARK flag is what tells an open mark from a finished span, which uses
		// SPAN_EXCLUSIVE_EXCLUSIVE instead.
		output.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
	}

	private static <T> void end(Editable output, Class<T> kind, Object span) {
		int len = output.length();
		T[] marks = output.getSpans(0, len, kind);
		T mark = null;
		// Searching from the end pairs a closing tag with the innermost open mark.
		for (int i = marks.length - 1; i >= 0; i--) {
			if (output.getSpanFlags(marks[i]) == Spannable.SPAN_MARK_MARK) {
				mark = marks[i];
				break;
			}
		}
		if (mark == null) {
			return;
		}
		int where = output.getSpanStart(mark);
		output.removeSpan(mark);
		// An empty element such as <s></s> leaves no span.
		if (where != len) {
			output.setSpan(span, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
