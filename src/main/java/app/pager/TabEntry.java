/*
 * Mutable tab description: a fragment, its title, a selection flag and a tag. The fields are
 * public, and the setters only assign them, so TabPagerAdapter can read and change them by
 * position.
 */
package app.pager;

import com.melvovio.app.BaseFragment;

public class TabEntry {
    public BaseFragment fragment;
    public String title;
    public boolean selected;
    public String tag;

    /**
     * Leaves selected false and tag null.
     */
    public TabEntry(BaseFragment fragment, String title) {
        this.fragment = fragment;
        this.title = title;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public TabEntry(BaseFragment fragment, String title, boolean selected, String tag) {
        this.fragment = fragment;
        this.title = title;
        this.selected = selected;
        this.tag = tag;
    }
}
