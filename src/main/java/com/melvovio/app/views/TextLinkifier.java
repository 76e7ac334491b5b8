/*
 * Finds web URLs, e-mail addresses and map addresses in text, wraps them in URLSpans, and turns
 * HTML strings into clickable link text for TextViews. linkifyTextView and htmlToLinkedText call
 * linkify, which calls linkifySpannable. linkifySpannable strips existing URLSpans and collects
 * LinkMatch ranges through gatherMatches and findAddresses. It then drops overlapping ranges in
 * removeOverlaps and adds one span per remaining range. htmlToLinkedText puts the HTML's own
 * anchors back after that pass, because the pass deletes them. All members are static and share no
 * mutable state.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLinkifier {

	public static final Linkify.MatchFilter notAfterAtSignFilter = new Linkify.MatchFilter() {
		@Override
		public final boolean acceptMatch(final CharSequence s, final int start, final int end) {
			if (start == 0)
				return true;
			if (s.charAt(start - 1) == '@')
				return false;

			return true;
		}
	};

	static {
		// Phone number filters, created but never used
		new Linkify.MatchFilter() {
			@Override
			public final boolean acceptMatch(final CharSequence s, final int start, final int end) {
				int digitCount = 0;
				for (int i = start; i < end; i++) {
					if (Character.isDigit(s.charAt(i))) {
						digitCount++;
						if (digitCount >= 5) {
							return true;
						}
					}
				}
				return false;
			}
		};

		new Linkify.TransformFilter() {
			@Override
			public final String transformUrl(final Matcher match, final String url) {
				return Patterns.digitsAndPlusOnly(match);
			}
		};
	}

	/**
	 * Sets a LinkMovementMethod on the TextView if it has none yet
	 * and its links are clickable.
	 */
	public static final void enableLinkMovement(TextView text) {
		MovementMethod m = text.getMovementMethod();
		if (m == null || !(m instanceof LinkMovementMethod)) {
			// The link movement method is installed only when the view's links are clickable;
			// otherwise the current movement method is kept.
			if (text.getLinksClickable()) {
				text.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	/**
	 * A mask of 0 adds nothing. A Spannable argument gets its spans added in place, so the caller
	 * sees the links on the object it passed.
	 */
	public static final void linkify(Context c,CharSequence text, int mask) {
		if (mask == 0) {
			return;
		}

		if (text instanceof Spannable) {
			linkifySpannable((Spannable) text, mask, c);
		} else {
			linkifySpannable(SpannableString.valueOf(text), mask, c);
		}
	}

	/**
	 * Scans the whole text with the pattern and keeps each match the filter accepts, or every
	 * match when the filter is null. Each kept match is recorded as a LinkMatch with its [start,
	 * end) range and a URL that has a scheme added by addSchemeIfMissing.
	 */
	private static final void gatherMatches(ArrayList<LinkMatch> matches,
			Spannable s, Pattern pattern, String[] schemes,
			Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
		Matcher m = pattern.matcher(s);

		while (m.find()) {
			int start = m.start();
			int end = m.end();

			if (matchFilter == null || matchFilter.acceptMatch(s, start, end)) {
				LinkMatch spec = new LinkMatch();
				String url = addSchemeIfMissing(
						m.group(0),
						schemes,
						m,
						transformFilter);

				spec.url = url;
				spec.start = start;
				spec.end = end;

				matches.add(spec);
			}
		}
	}


	/**
	 * Converts the received html to a spannable with links.
	 * Returns null if the received html is null.
	 * @param context context for the link spans
	 * @param html the html text
	 * @param mask the kind of links to find, e.g. Linkify.WEB_URLS
	 * @return the linked text
	 */

	public static Spannable htmlToLinkedText(Context context,String html, int mask){
		if (html==null)
			return null;

		AppConstants.Logger.logWithTag("VALID HTML", html);
		// Quote entities are turned back into real quotes only when the text has anchors, so that
		// an href quoted with entities parses as an attribute.
		if (html.contains("a href")) {
			if (html.contains("&quot;"))
				html = html.replaceAll("&quot;", "\"");
			if (html.contains("&#34;"))
				html = html.replaceAll("&#34;", "\"");
		}

		// Html.fromHtml collapses raw newlines, so they become <br> to keep the line breaks.
		String convertedText = html.replace("\n", "<br>");
		Spanned text;
		if (Build.VERSION.SDK_INT >= 24)
			text = Html.fromHtml(convertedText, Html.FROM_HTML_MODE_LEGACY);
		else
			text = Html.fromHtml(convertedText);

		// The anchors are read before linkify runs, because linkifySpannable removes every URLSpan
		// from the buffer. The positions stay valid because the buffer is a copy of the same text.
		URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);

		SpannableString buffer = new SpannableString(text);
		linkify(TCApplication.getInstance(), buffer, mask);

		// Each original anchor returns over its old range as a DefensiveURLSpan, on top of the
		// spans the pattern pass added.
		for (URLSpan span : currentSpans) {
			int end = text.getSpanEnd(span);
			int start = text.getSpanStart(span);
			buffer.setSpan(new DefensiveURLSpan(context,span.getURL()), start, end, 0);
		}

		return buffer;
	}

	private static final void applyUrlSpan(String url, int start,
			int end, Spannable s) {
		s.setSpan(new URLSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Calls WebView.findAddress repeatedly on the text that is left, and uses offset to map each
	 * hit back to the full string. Example: "at 1 Main St ok" with the address "1 Main St" at
	 * index 3 and length 9 gives start 3, end 12 and offset 12. The search then continues on "
	 * ok". Each hit becomes a geo: query URL.
	 */
	private static final void findAddresses(ArrayList<LinkMatch> matches,
			Spannable s) {
		String content = s.toString();
		int offset = 0;
		try {
			while (true) {
				String address = WebView.findAddress(content);

				if (address == null) {
					break;
				}
				int indexOfAddress = content.indexOf(address);
				if (indexOfAddress < 0) {
					break;
				}

				LinkMatch spec = new LinkMatch();
				int length = address.length() + indexOfAddress;

				spec.start = indexOfAddress + offset;
				offset += length;
				spec.end = offset;

				content = content.substring(length);

				String escapedAddress;
				try {
					escapedAddress = URLEncoder.encode(address, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					// If encoding fails, only this address is skipped; content has already moved
					// past it, so the loop still advances.
					continue;
				}

				spec.url = "geo:0,0?q=" + escapedAddress;
				matches.add(spec);
			}
		} catch (UnsupportedOperationException ex) {
			// findAddress is not supported here; no addresses are added.
		}
	}

	/**
	 * Sorts by start and, for equal starts, puts the longer range first. Adjacent overlapping
	 * pairs are then resolved: a range inside its neighbour goes, otherwise the shorter one goes,
	 * and equal lengths keep both. Example: [0,10) and [5,20) overlap, and the 10-long one is
	 * removed.
	 */
	private static final void removeOverlaps(ArrayList<LinkMatch> matches) {
		Collections.sort(matches, new Comparator<LinkMatch>() {
			@Override
			public final int compare(LinkMatch a, LinkMatch b) {
				int diff = a.start - b.start;
				if (diff != 0) {
					return diff;
				} else {
					diff = b.end - a.end;
					return diff != 0 ? diff : 0;
				}
			}
		});

		int len = matches.size();
		int op = 0;

		while (op < len - 1) {
			LinkMatch a = matches.get(op);
			LinkMatch b = matches.get(op + 1);
			int remove = -1;

			if ((a.start <= b.start) && (a.end > b.start)) {
				if (b.end <= a.end) {
					remove = op + 1;
				} else if ((a.end - a.start) > (b.end - b.start)) {
					remove = op + 1;
				} else if ((a.end - a.start) < (b.end - b.start)) {
					remove = op;
				}

				if (remove != -1) {
					matches.remove(remove);
					len--;
					// After a removal the index stays put, so the surviving entry is compared with
					// its new neighbour.
					continue;
				}
			}

			op++;
		}
	}

	/**
	 * Returns false for mask 0. Otherwise it reads the view's text as a plain string, so existing
	 * spans are lost, then sets new text and link colour according to whether the text holds
	 * escaped markup, anchors or neither. The return value says whether links were applied.
	 */
	public final static boolean linkifyTextView(TextView textView,int mask){
		if (mask == 0) {
			return false;
		}	

		String html = textView.getText() != null ? textView.getText().toString() : "";
		html = html.replace("\n", "<br/>");
		html = html.replace("\u009d", "");
		textView.setText(html);
		Context c = textView.getContext();
		CharSequence text = textView.getText();

		if (textView.getText().toString().contains("a href=") || textView.getText().toString().contains("&lt;")) {

			// Escaped markup is decoded once with fromHtml, and the decoded HTML string is then
			// rendered and linked by htmlToLinkedText.
			if(textView.getText().toString().contains("&lt;") ){
				Spanned span;
				if (Build.VERSION.SDK_INT >= 24)
					span = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
				else
					span = Html.fromHtml(html);
				text = span.toString();
				enableLinkMovement(textView);
				textView.setText(htmlToLinkedText(c, text.toString(), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES));
				textView.setLinkTextColor(Color.BLUE);
				return true;
			}else{

				if (text instanceof Spannable) {

					Spannable s = (Spannable) text;
					// The caller's mask only decides whether links exist at all. When they do, the
					// rendered text is always linked with web and e-mail patterns.
					if(linkifySpannable(s, mask, c)){
						enableLinkMovement(textView);
						textView.setText(htmlToLinkedText(c, s.toString(),Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES));	
						textView.setLinkTextColor(Color.BLUE);
						return true;
					}else{
						return false;
					}	
				}else {
					SpannableString s = SpannableString.valueOf(text);
					if(linkifySpannable(s, mask, c)){
						enableLinkMovement(textView);
						textView.setText((SpannableString) htmlToLinkedText(c, s.toString(),Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES));	
						textView.setLinkTextColor(Color.BLUE);
						return true;
					}else{
						// No links found: show the rendered html
						Spanned span;
						if (Build.VERSION.SDK_INT >= 24)
							span = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
						else
							span = Html.fromHtml(html);
						enableLinkMovement(textView);
						textView.setText(span);
						textView.setLinkTextColor(Color.BLUE);
						return false;
					}	
				}
			}
		} else {
			// Text with no anchors or escaped markup is rendered and linked directly. If the
			// rendering is blank, the view's current text is kept instead.
			enableLinkMovement(textView);
			Spannable linked = htmlToLinkedText(c, textView.getText().toString(), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			textView.setText(StringUtil.isBlankOrNull(linked.toString()) ? textView.getText() : linked, TextView.BufferType.SPANNABLE);
			textView.setLinkTextColor(Color.BLUE);
			return true;
		}
	}

	/**
	 * Returns false for mask 0 or when no link survives removeOverlaps, and true after the
	 * remaining ranges have been spanned.
	 */
	private static boolean linkifySpannable(Spannable text,int mask, Context c) {
		if (mask == 0) {
			return false;
		}
		URLSpan[] old = text.getSpans(0, text.length(), URLSpan.class);

		// Old URLSpans are removed first, so running this again never stacks duplicate links.
		for (int i = old.length - 1; i >= 0; i--) {
			text.removeSpan(old[i]);
		}

		// Collect web URLs, e-mail addresses and map addresses according to the mask
		ArrayList<LinkMatch> matches = new ArrayList<LinkMatch>();

		if ((mask & Linkify.WEB_URLS) != 0) {
			gatherMatches(matches,text,Patterns.WEB_URL,new String[] {"http://", "https://", "rtsp://"},
					notAfterAtSignFilter,null);
		}

		if ((mask & Linkify.EMAIL_ADDRESSES) != 0) {
			gatherMatches(matches,text,Patterns.EMAIL_ADDRESS,new String[] { "mailto:" },null,null);
		}

		if ((mask & Linkify.MAP_ADDRESSES) != 0) {
			findAddresses(matches, text);
		}

		removeOverlaps(matches);
		if (matches.size() == 0) {
			return false;
		}
		for (LinkMatch match : matches) {
			applyUrlSpan(match.url, match.start,match.end, text);
		}

		return true;
	}

	private static final String addSchemeIfMissing(String url, String[] schemes,
			Matcher match, Linkify.TransformFilter filter) {
		boolean hasScheme = false;

		url = filter != null ? filter.transformUrl(match, url) : url;

		for (int index = 0; index<schemes.length; index++) {
			String scheme = schemes[index];
			if (url.regionMatches(true, 0, scheme, 0, scheme.length())) {
				hasScheme = true;
				if (!url.regionMatches(false, 0, scheme, 0, scheme.length())) {
					url = scheme + url.substring(scheme.length());
				}
				break;
			}
		}

		if (!hasScheme && schemes.length > 0) {
			url = schemes[0] + url;
		}

		return url;
	}
}
