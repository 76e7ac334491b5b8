/*
 * List-style row view that inflates a layout with a text, a right icon, a left icon, an unread
 * count, a title and a separator, then fills it according to which constructor is used. Every
 * constructor runs initViews only when the text is non-null and non-empty; otherwise the row stays
 * empty and the public view fields stay null, so the methods that use them must not be called.
 * hideSeparator and setSeparatorColor return the same cell for chaining.
 */
package com.melvovio.app.views;

import appsettings.AppPrefs;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ViewUtils;

import uk.co.chrisjenx.calligraphy.R;

public class Cell extends LinearLayout {

	/**
	 * Set in initViews; null when the constructor got empty or null text.
	 */
	public TextView text, unreadCount;
	public ImageView icon;

	public Cell(Context context, String text) {
		super(context);
		if (text != null && !text.equals("")) {
			initViews();

			this.text.setText(text);

			// This variant takes no drawable, so the right icon is hidden.
			ImageView imageView= (ImageView)findViewById(R.id.icon);
			imageView.setVisibility(GONE);

		}

	}

	public Cell(Context context, String text, Drawable resource) {
		super(context);
		if (text != null && !text.equals("")) {
			initViews();

			this.text.setText(text);
			this.text.setTextColor(AppPrefs.getInt("textcolor"));
			((ImageView) findViewById(R.id.icon)).setImageDrawable(resource);
		}

	}


	/**
	 * Sets only the text, leaving the icons and text colour as the layout and initViews leave
	 * them.
	 */
	public Cell(Context context, String text, boolean a) {
		super(context);
		if (text != null && !text.equals("")) {
			initViews();

			this.text.setText(text);
		}

	}

	public Cell(Context context, Spanned text) {
		super(context);
		if (text != null && !text.equals("")) {
			initViews();

			// The incoming text is flattened with toString, which drops any spans it carried, and
			// its markup is parsed again as HTML; API 24 and up pass the legacy-mode flag, older
			// versions use the one-argument form.
			Spanned html;
			if (Build.VERSION.SDK_INT>=24){
				html= Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_LEGACY) ;
			}else{
				html= Html.fromHtml(text.toString());
			}

			findViewById(R.id.icon).setVisibility(View.GONE);

			String hText=text.toString();

			// The raw string is checked for a closing anchor tag, so only text with links gets the
			// link handling below.
			if(!hText.contains("</a>")){
				this.text.setText(html);
				this.text.setTextColor(AppPrefs.getInt("textcolor"));
			}else{
				// The movement method is set before setText so the TextView stores the text as a
				// spannable, which the SpannableString cast below relies on; it also makes the
				// links respond to taps.
				this.text.setMovementMethod(LinkMovementMethod.getInstance());
				this.text.setText(html);
				this.text.setTextColor(AppPrefs.getInt("textcolor"));
				this.text.setLinkTextColor(Color.BLUE);
				this.text.setLinksClickable(true);

				// replace the link spans so that a missing browser does not crash the app
				SpannableString current = (SpannableString) this.text.getText();
				URLSpan[] spans = current.getSpans(0, current.length(), URLSpan.class);

				for (URLSpan span : spans) {
					int start = current.getSpanStart(span);
					int end = current.getSpanEnd(span);
					current.removeSpan(span);
					// Each replacement covers the same range as the span it removes, e.g. a link
					// over characters 4 to 9 stays on 4 to 9.
					current.setSpan(new DefensiveURLSpan(context,span.getURL()), start, end, 0);
				}
			}

		}

	}

	public Cell(Context context, Spanned text, Drawable resource) {
		super(context);
		if (text != null && !text.equals("")) {
			initViews();
			this.text.setText(text);
			this.text.setTextColor(AppPrefs.getInt("textcolor"));
			((ImageView) findViewById(R.id.icon)).setImageDrawable(resource);
		}

	}


	public Cell(Context context, Spanned text, Drawable resource, boolean left) {
		super(context);
		if (text != null && !text.equals("")) {
			initViews();
			this.text.setText(text);
			this.text.setTextColor(AppPrefs.getInt("textcolor"));

			// With left true the drawable goes to the left icon and the right icon is hidden; with
			// left false a null drawable hides the right icon instead of leaving it empty.
			if (left) {
				findViewById(R.id.icon).setVisibility(GONE);
				ImageView left_icon = ((ImageView) findViewById(com.melvovio.sisglobalforum20197935.R.id.left_icon));
				left_icon.setVisibility(VISIBLE);
				left_icon.setImageDrawable(resource);
			} else {
				if (resource == null) {
					findViewById(R.id.icon).setVisibility(GONE);
				} else {
					ImageView imageView = ((ImageView) findViewById(R.id.icon));
					imageView.setImageDrawable(resource);
				}
			}
		}

	}

	public Cell(Context context, String text, Drawable resource, boolean left) {
		super(context);
		if (text != null && !text.equals("")) {
			initViews();
			this.text.setText(text);
			this.text.setTextColor(AppPrefs.getInt("textcolor"));

			// Same icon placement as the Spanned variant with the left flag.
			if (left) {
				findViewById(R.id.icon).setVisibility(GONE);
				ImageView left_icon = ((ImageView) findViewById(com.melvovio.sisglobalforum20197935.R.id.left_icon));
				left_icon.setVisibility(VISIBLE);
				left_icon.setImageDrawable(resource);
			} else {
                                if(resource==null){
                                        findViewById(R.id.icon).setVisibility(GONE);
                                }else{
                                        ImageView imageView = ((ImageView) findViewById(R.id.icon));
				        imageView.setImageDrawable(resource);
                                }
	        	}
		}

	}


	public Cell(Context context, String text, Drawable resource1, Drawable resource2) {
		super(context);
		if (text != null && !text.equals("")) {
			initViews();
			this.text.setText(text);
			this.text.setTextColor(AppPrefs.getInt("textcolor"));

			// resource1 fills the left icon and resource2 the right one; each null drawable hides
			// its view.
			if (resource1 != null) {
				ImageView left_icon = ((ImageView) findViewById(com.melvovio.sisglobalforum20197935.R.id.left_icon));
				left_icon.setVisibility(VISIBLE);
				left_icon.setImageDrawable(resource1);
			} else {
				findViewById(com.melvovio.sisglobalforum20197935.R.id.left_icon).setVisibility(GONE);
			}

			if (resource2 != null) {
				ImageView icon = ((ImageView) findViewById(R.id.icon));
				icon.setVisibility(VISIBLE);
				icon.setImageDrawable(resource2);
			} else {
				findViewById(R.id.icon).setVisibility(GONE);
			}
		}

	}

	/**
	 * Inflates the row layout with this cell as parent, applies the app fonts to all children,
	 * then caches the child views; it must run before any child view is looked up.
	 */
	private void initViews() {
		inflate(getContext(), com.melvovio.sisglobalforum20197935.R.layout.cell_info, this);
		ViewUtils.applyFontsRecursively(this);
		text = (TextView) findViewById(R.id.text);
		text.setTextColor(AppPrefs.getInt("textcolor"));
		findViewById(com.melvovio.sisglobalforum20197935.R.id.innerwrapper).setBackgroundDrawable(
				ViewUtils.getDefaultBackground());
		icon = (ImageView) findViewById(R.id.icon);
		unreadCount = (TextView) findViewById(com.melvovio.sisglobalforum20197935.R.id.txtvwUnreadCount);
	}

	public Cell hideSeparator() {
		// Any exception, such as from a layout without the separator view, is swallowed so chained
		// calls still get the cell back.
		try {
			findViewById(com.melvovio.sisglobalforum20197935.R.id.sep).setVisibility(View.GONE);
		} catch (Exception e) {
		}
		return this;
	}

	public Cell setSeparatorColor() {
		try {
			findViewById(com.melvovio.sisglobalforum20197935.R.id.sep).setBackgroundColor(
					Color.parseColor("#f4f6f8"));
		} catch (Exception e) {
		}
		return this;
	}

	public void setMaxLines(final int lines) {
		// A value of 0 leaves the line limit untouched and adds no listener.
		if (lines == 0)
			return;
		text.setMaxLines(lines);

		// The listener is never removed, so it re-checks the text on each global layout pass of
		// the view tree.
		text.getViewTreeObserver().addOnGlobalLayoutListener(

				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (text.getLineCount() > lines) {
							int lineEndIndex = text.getLayout()
									.getLineEnd(lines - 1);
							String text = Cell.this.text.getText()
									.subSequence(0, lineEndIndex - 3) + "...";
							Cell.this.text.setText(text);
						}
					}
				});
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		// Clickable cells are reported to accessibility services as enabled buttons.
		setAccessibilityDelegate(new AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View host,
					AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setClassName(Button.class.getName());
				info.setEnabled(true);
			}
		});
	}

	public void setText(String mystring) {
		text.setText(mystring);
	}

	public void setTitle(String title) {
		TextView titleTV = (TextView) findViewById(R.id.title);
		titleTV.setVisibility(VISIBLE);
		titleTV.setTextColor(AppPrefs.getInt("textcolor"));
		titleTV.setText(title);
	}

	/**
	 * A left drawable shows the left icon but leaves the right icon as it is; a right drawable
	 * shows the right icon and hides the left one.
	 */
	public void setIconDrawable(Drawable resource, boolean isLeft) {
		if (isLeft) {
			ImageView left_icon = ((ImageView) findViewById(com.melvovio.sisglobalforum20197935.R.id.left_icon));
			left_icon.setImageDrawable(resource);
			findViewById(com.melvovio.sisglobalforum20197935.R.id.left_icon).setVisibility(VISIBLE);
		} else {
			ImageView icon = ((ImageView) findViewById(R.id.icon));
			icon.setImageDrawable(resource);
			findViewById(R.id.icon).setVisibility(VISIBLE);
			findViewById(com.melvovio.sisglobalforum20197935.R.id.left_icon).setVisibility(GONE);
		}

	}



/**
 * Keeps its own context and url because onClick edits the url and launches from the context given
 * at construction, not from the clicked widget.
 */
@SuppressLint("ParcelCreator")
private static class DefensiveURLSpan extends URLSpan {
	Context context;
	String url;
	public DefensiveURLSpan(Context context,String url) {
		super(url);
		this.context=context;
		this.url=url;
	}
	@Override public void onClick(View widget) {
		try {
			// The flag is set before the launch attempt, so it stays set even when no activity is
			// found.
			PrefsHelper.LoginStore.setSkipNextLogout(context,true);
			Intent i = new Intent(Intent.ACTION_VIEW);

			// Double quotes are stripped and the stored url is overwritten, e.g. a quoted "abc"
			// becomes abc; later clicks reuse the cleaned value.
			url=url.replace("\"","");
			i.setData(Uri.parse(url));
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
		}


	}
}


}
