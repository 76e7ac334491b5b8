/*
 * Serves a list of TabEntry objects to a FragmentPagerAdapter. The page count, fragment and title
 * come straight from the entry at each position, and the selection flag and tag can be read or set
 * by position. The constructor stores the given list itself, not a copy, so entries the caller
 * changes show through.
 */
package app.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
	private List<TabEntry> items;

	public TabPagerAdapter(List<TabEntry> list, FragmentManager fm) {
		super(fm);
		items = list;
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the fragment instance stored in the entry, not a new one. A position outside the
		// list makes List.get throw IndexOutOfBoundsException.
		TabEntry entry = items.get(position);
		return entry.fragment;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Selection is kept only on the TabEntry and has no effect on the pager itself.
	 */
	public boolean isItemSelected(int position) {
		TabEntry entry = items.get(position);
		return entry.selected;
	}

	public void setItemSelected(int position, boolean selected) {
		TabEntry entry = items.get(position);
		entry.setSelected(selected);
	}

	public String getItemTag(int position) {
		TabEntry entry = items.get(position);
		return entry.tag;
	}

	public void setItemTag(int position, String tag) {
		TabEntry entry = items.get(position);
		entry.setTag(tag);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		TabEntry entry = items.get(position);
		return entry.title;
	}
}
