/*
 * setViewPager must be called before anything else that reads the pager: it registers the inner
 * PageListener, which then drives all later state. notifyDataSetChanged rebuilds one TextView per
 * adapter page inside tabsContainer, so child i is always the tab for page i. While the pager
 * scrolls, the listener stores the page position and fraction, scrolls the strip and redraws, and
 * onDraw slides the indicator between neighbouring tabs. Every event is then forwarded to the
 * optional delegate listener.
 */
package com.melvovio.app.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import appsettings.AppPrefs;
import com.melvovio.app.utils.ViewUtils;

/**
 * Tab strip for a ViewPager: one text tab per page title, in a horizontally scrolling row, with an
 * indicator line under the selected tab that follows the pager while it scrolls. Tapping a tab
 * selects its page. applyTheme colours the strip and its container with the topTab appearance
 * values.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * The only child of this scroll view; scrollToTab, updateTabStyles and onDraw all index its
	 * children by page position.
	 */
	private final LinearLayout tabsContainer;
	private final PageListener pageListener = new PageListener();
	private ViewPager.OnPageChangeListener delegatePageListener;
	private ViewPager pager;

	private int tabCount;
	/**
	 * Position and fraction come from onPageScrolled and decide where onDraw places the indicator.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	/**
	 * Remembers the last requested scroll so that scrollToTab skips repeated identical scrollTo
	 * calls.
	 */
	private int lastScrollX = 0;

	private final Paint rectPaint = new Paint();
	/**
	 * These defaults hold until setIndicatorColor, setTextColor or applyTheme replace them.
	 */
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int textColor = 0xFF666666;
	private boolean shouldExpand = false;

	private final int indicatorHeight;
	private final int underlineHeight;
	private final int tabPadding;
	private final int scrollOffset;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// fillViewport stretches the container to the strip's width, which the weighted tabs of
		// shouldExpand need; setWillNotDraw(false) makes sure onDraw runs for the lines.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		tabPadding = dp(16);
		scrollOffset = dp(52);
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
	}

	private int dp(int value) {
		// The cast truncates, e.g. 3 dp at density 1.5 gives 4.5 and becomes 4 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// An adapter is required because notifyDataSetChanged reads its page count and titles.
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		// removed first so that setting the same pager again does not add the listener twice
		pager.removeOnPageChangeListener(pageListener);
		pager.addOnPageChangeListener(pageListener);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		tabCount = adapter.getCount();
		for (int i = 0; i < tabCount; i++) {
			CharSequence title = adapter.getPageTitle(i);
			// A null title becomes an empty tab, so the tab count still matches the page count.
			addTab(i, title == null ? "" : title.toString());
		}
		updateTabStyles();
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		// Posted because tab positions are only known after layout; before it, getLeft would be 0.
		post(new Runnable() {
			@Override
			public void run() {
				scrollToTab(currentPosition, 0);
			}
		});
	}

	private void addTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the pager item changes here; bold styling follows through onPageSelected.
				pager.setCurrentItem(position);
			}
		});
		// With shouldExpand, width 0 and weight 1 share the row equally among all tabs.
		LinearLayout.LayoutParams params = shouldExpand
				? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		tabsContainer.addView(tab, position, params);
	}

	private void updateTabStyles() {
		// The pager's item is used rather than currentPosition, which follows the scroll and may
		// lag behind the selection.
		int selected = pager == null ? 0 : pager.getCurrentItem();
		for (int i = 0; i < tabCount; i++) {
			View v = tabsContainer.getChildAt(i);
			if (v instanceof TextView) {
				TextView tab = (TextView) v;
				tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tab.setTextColor(textColor);
				if (!isInEditMode()) {
					ViewUtils.applyFont(tab);
				}
				// Passing the tab's own typeface keeps the font that applyFont set and changes
				// only bold or normal.
				tab.setTypeface(tab.getTypeface(), i == selected ? Typeface.BOLD : Typeface.NORMAL);
				tab.setSelected(i == selected);
			}
		}
	}

	/**
	 * Scrolls the strip so that the tab at position, moved on by offset pixels, sits scrollOffset
	 * from the left edge (the first tab stays at the edge).
	 */
	public void scrollToTab(int position, int offset) {
		if (tabCount == 0 || position < 0 || position >= tabsContainer.getChildCount()) {
			return;
		}
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		// Example: tab 2 at left 300 with offset 0 scrolls to 300 minus scrollOffset; tab 0 with
		// offset 0 scrolls to 0.
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	/**
	 * Colours the strip and the container around it from the topTab appearance values and lays the
	 * tabs flat under the activity's bar.
	 */
	public void applyTheme(Activity activity, View container) {
		int backgroundColor = AppPrefs.getInt("topTabBackgroundcolor");
		int tabTextColor = AppPrefs.getInt("topTabTextColor");
		if (container != null) {
			container.setBackgroundColor(backgroundColor);
		}
		// The indicator shares the text colour, and setIndicatorColor also derives the underline
		// from it.
		setIndicatorColor(tabTextColor);
		setTextColor(tabTextColor);
		if (activity instanceof AppCompatActivity) {
			ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			if (bar != null) {
				// Zero elevation removes the bar's shadow so the bar and strip read as one
				// surface.
				bar.setElevation(0);
			}
		}
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		// Without a pager the flag waits and takes effect when setViewPager rebuilds the tabs.
		if (pager != null) {
			notifyDataSetChanged();
		}
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		// the underline is the indicator colour at a tenth of its opacity
		this.underlineColor = Color.argb(0x1A, Color.red(indicatorColor), Color.green(indicatorColor), Color.blue(indicatorColor));
		invalidate();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		updateTabStyles();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		final int height = getHeight();

		rectPaint.setColor(underlineColor);
		// The underline spans the container's full width, including tabs scrolled out of view.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

		// the indicator slides from the current tab towards the next one while the pager scrolls
		View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab == null) {
			return;
		}
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Example: offset 0.25, current tab 0 to 100, next tab 100 to 260 gives a line from 25 to
		// 140.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		rectPaint.setColor(indicatorColor);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// position is the page at the left of the visible area and positionOffset runs from 0
			// towards 1.
			currentPosition = position;
			currentPositionOffset = positionOffset;
			View tab = tabsContainer.getChildAt(position);
			if (tab != null) {
				// The strip scrolls by the same fraction of the current tab's width, e.g. 0.5 of
				// 120 px is 60 px.
				scrollToTab(position, (int) (positionOffset * tab.getWidth()));
			}
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// When scrolling stops, the strip snaps exactly to the selected tab, dropping any
				// leftover fractional offset.
				scrollToTab(pager.getCurrentItem(), 0);
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Restyles every tab so that only the newly selected one is bold and selected.
			updateTabStyles();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	}
}
