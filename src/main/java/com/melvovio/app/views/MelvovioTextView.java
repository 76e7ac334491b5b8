/*
 * Displays text in which hashtags, mentions, web URLs, phone numbers, emails and custom-prefixed
 * words become colored, clickable spans. Callers pick modes with setModeType, set colors, custom
 * patterns and the listener, then call setText(String). createLinkedText runs findMatches, which
 * maps each mode to a regex through getPattern, and wraps every match in a ClickableSpan colored
 * by getColorForMode. A span click passes the match to OnLinkClickListener and raises
 * clickHandled, which makes performClick skip the view's ordinary click once. Modes, colors and
 * custom patterns are read only inside setText, so later changes affect only text set afterwards.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import com.melvovio.app.utils.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MelvovioTextView extends LoopdTextView {

	/**
	 *         regex for user mentioning
	 */
	private static final String MENTION_PATTERN = "(?:^|\\s|$)@[\\p{L}0-9_]*";

	/**
	 *        regex for hashtagging
	 */
	private static final String HASHTAG_PATTERN = "(?:^|\\s|$)#[\\p{L}0-9_]*";

	/**
	 * Phone, email and URL come from android.util.Patterns and, unlike the hashtag and mention
	 * patterns, have no leading-whitespace group.
	 */
	private static final String PHONE_PATTERN = Patterns.PHONE.pattern();
	private static final String EMAIL_PATTERN = Patterns.EMAIL_ADDRESS.pattern();
	private static final String URL_PATTERN = Patterns.WEB_URL.pattern();

	/**
	 * The color for mentions
	 */
	private int mentionColor = Color.BLUE;

	/**
	 * The color for hashtags
	 */
	private int hashtagColor = Color.BLUE;

	/**
	 * The color for urls
	 */
	private int urlColor = Color.BLUE;

	/**
	 * The color for phones
	 */
	private int phoneColor = Color.BLUE;

	/**
	 * The color for emails
	 */
	private int emailColor = Color.BLUE;

	/**
	 * The color for custom patterns
	 */
	private int customColor = Color.BLUE;

	/**
	 * The custom pattern
	 */
	private ArrayList<String> customPatterns;

	/**
	 * The click listener
	 */
	private OnLinkClickListener clickListener;

	/**
	 * A flag to indicate if clicks have been handled
	 */
	private boolean clickHandled = false;

	/**
	 * The current mode(s)
	 */
	private List<Integer> modeTypes;

	public MelvovioTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MelvovioTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * modeType is one of the codes 0–5 used by getPattern, and start and end are offsets into the
	 * displayed text, with end exclusive.
	 */
	public interface OnLinkClickListener {

		/**
		 * A callback to be invoked when a link in the text is clicked
		 *
		 * @param context The current Context of the application
		 * @param modeType The modeType
		 * @param text The clicked text
		 * @param start The start index
		 * @param end The end index
		 */
		void onLinkClick(final Context context, final int modeType, final String text, final int start, final int end);
	}

	/**
	 * The enhanced text for giving color
	 *
	 * @param input The input String to parse color for
	 *
	 * @return The Spannable String containing the text data
	 */
	private SpannableString createLinkedText(final String input) {
		// Spans are laid over the unchanged input, so the offsets from findMatches index straight
		// into it.
		final SpannableString linked_text = new SpannableString(input);

		final List<LinkMatch> matches = findMatches(input);

		for (final LinkMatch match : matches) {
			// The color is captured now, so later setColorMode calls do not restyle spans that
			// already exist.
			final int color = getColorForMode(match.mode);
			final LinkMatch finalMatch = match;
			linked_text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View view) {
					if (clickListener != null) {
						// The flag is set before the listener runs so a later performClick can
						// tell this tap hit a link. Nothing is flagged when no listener is set.
						clickHandled = true;
						clickListener.onLinkClick(getContext().getApplicationContext(), finalMatch.mode, finalMatch.text, finalMatch.start, finalMatch.end);
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(color);
					// Clearing bgColor removes any background highlight from the link paint, while
					// the underline set by super stays.
					ds.bgColor = 0;
				}
			}, match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		return linked_text;
	}

	/**
	 * Gets a full regular expression from a custom pattern
	 *
	 * @return The built pattern
	 */
	private String getCustomRegularExpression() {
		// A null list, and also an empty one, gives "", which findMatches treats as "skip this
		// mode".
		if (customPatterns == null) {
			return "";
		}
		
		int patternSize = customPatterns.size();
		StringBuilder sb = new StringBuilder();
		
		// With more than one pattern the alternatives are wrapped in one group. For ["!", "%"] the
		// result is ((?:^|\s|$)![\p{L}0-9_]*|(?:^|\s|$)%[\p{L}0-9_]*).
		if (1 < patternSize) {
			sb.append("(");
		}

		for (int i = 0; i < patternSize; i++) {
			String tmpPattern = customPatterns.get(i);
			if (!StringUtil.isBlankOrNull(tmpPattern)) {
				// Each entry is inserted as raw regex, not quoted, so metacharacters in it keep
				// their regex meaning.
				if (1 < patternSize && sb.length() > 1) {
					sb.append("|");
				}
				sb.append("(?:^|\\s|$)" + tmpPattern +"[\\p{L}0-9_]*");
			}
		}
		if (1 < patternSize) {
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Find matches in the {@link android.widget.TextView}
	 *
	 * @param input The String to find matches in
	 *
	 * @return The {@link List} of matches
	 */
	private List<LinkMatch> findMatches(final String input) {
		final List<LinkMatch> matches = new LinkedList<LinkMatch>();
		// With no mode set there are no matches, and the text shows without links.
		if (modeTypes == null) {
			return matches;
		}

		for (int modeType : modeTypes) {
			String pattern = getPattern(modeType);

			if ("".equals(pattern)) {
				continue;
			}

			// Each mode is compiled and scanned on its own, so matches of different modes can
			// overlap and each one gets its own span.
			Pattern pattern_natural = Pattern.compile(pattern);
			Matcher matcher = pattern_natural.matcher(input);

			// Phone matches of 7 characters or fewer are dropped. For example, "555-123" (7) is
			// skipped while "555-1234" (8) is kept.
			if (3 == modeType) {
				while (matcher.find()) {
					if (matcher.group().length() > 7) {
						matches.add(new LinkMatch(matcher.start(), matcher.end(), matcher.group(), modeType));
					}
				}
			} else {
				while (matcher.find()) {
					final int start = matcher.start();
					final int end = matcher.end();
					matches.add(new LinkMatch(start, end, matcher.group(), modeType));
				}
			}
		}
		return matches;
	}

	/**
	 * Get pattern for current mode
	 *
	 * @param modeType
	 * 			The current mode
	 *
	 * @return the pattern associated with current mode
	 */
	private String getPattern(int modeType) {
		// Codes 0 to 5 map to hashtag, mention, URL, phone, email and custom. Any other code gives
		// "" and is skipped.
		switch (modeType) {
			case 0:
				return HASHTAG_PATTERN;
			case 1:
				return MENTION_PATTERN;
			case 2:
				return URL_PATTERN;
			case 3:
				return PHONE_PATTERN;
			case 4:
				return EMAIL_PATTERN;
			case 5:
				return getCustomRegularExpression();
			default:
				return "";
		}
	}

	/**
	 * Gets a color for the specified modeType
	 *
	 * @param modeType The modeType to get the color for
	 *
	 * @return The specific color
	 */
	private int getColorForMode(final int modeType) {
		// Uses the same codes as getPattern, and unknown codes fall back to blue.
		switch (modeType) {
			case 0:
				return hashtagColor;
			case 1:
				return mentionColor;
			case 2:
				return urlColor;
			case 3:
				return phoneColor;
			case 4:
				return emailColor;
			case 5:
				return customColor;
			default:
				return Color.BLUE;
		}
	}

	/**
	 * Set the color for the mention mode
	 *
	 * @param color The color to set
	 */
	public void setColorModeMention(final int color) {
		mentionColor = color;
	}

	/**
	 * Set the color for the hashtag mode
	 *
	 * @param color The color to set
	 */
	public void setColorModeHashtag(final int color) {
		hashtagColor = color;
	}

	/**
	 * Set the color for the url mode
	 *
	 * @param color The color to set
	 */
	public void setColorModeUrl(final int color) {
		urlColor = color;
	}

	/**
	 * Set the color for the email mode
	 *
	 * @param color The color to set
	 */
	public void setColorModeEmail(final int color) {
		emailColor = color;
	}

	/**
	 * Set the color for the phone mode
	 *
	 * @param color The color to set
	 */
	public void setColorModePhone(final int color) {
		phoneColor = color;
	}

	/**
	 * Set the color for the custom mode
	 *
	 * @param color The color to set
	 */
	public void setColorModeCustom(final int color) {
		customColor = color;
	}

	@Override
	public boolean performClick() {
		// A link tap was already handled, so this call is absorbed once: the flag resets and false
		// is returned without running the view's own click handling.
		if (clickHandled) {
			clickHandled = false;
			return false;
		} else {
			return super.performClick();
		}
	}

	/**
	 * Set the OnLinkClickListener
	 *
	 * @param clickListener The new OnLinkClickListener
	 */
	public void setClickListener(OnLinkClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Set your custom pattern for the custom mode
	 *
	 * @param customPattern The pattern that will be used to color the text
	 */
	public void setCustomPattern(ArrayList<String> customPattern) {
		// Used only when mode 5 is active, and only by setText calls made afterwards.
		this.customPatterns = customPattern;
	}

	/**
	 * Add a mode type to enhance the TextView mode
	 * It will add the possibility to use multiple modes
	 *
	 * @param modeType The mode to add
	 */
	public void setModeType(int modeType) {
		// Adds to whatever list is currently held, creating an ArrayList if there is none. A code
		// already present is not added twice.
		if (modeTypes == null) {
			modeTypes = new ArrayList<Integer>();
		}
		if (!modeTypes.contains(modeType))
			modeTypes.add(modeType);
	}

	/**
	 * Set the text to display, with its matches made clickable
	 *
	 * @param text The text to display
	 */
	public void setText(String text) {
		// createLinkedText returns a SpannableString, so this call resolves to TextView's
		// setText(CharSequence) and does not recurse into this method.
		setText(createLinkedText(text));
		// ClickableSpans only receive taps when LinkMovementMethod is installed.
		setMovementMethod(new LinkMovementMethod());
	}

	/**
	 * Replaces the mode list by reference, and null turns off all matching.
	 */
	public void setModeType(List<Integer> modeTypes) {
		this.modeTypes = modeTypes;
	}

	/**
	 * Holds one regex hit: the Matcher's inclusive start and exclusive end, the matched text, and
	 * its mode code.
	 */
	private static class LinkMatch {
		private int start;
		private int end;
		private String text;
		private int mode;
		public LinkMatch(int start, int end, String text, int mode) {
			this.start = start;
			this.end = end;
			this.text = text;
			this.mode = mode;
		}
	}
}
