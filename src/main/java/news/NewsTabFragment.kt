/*
 * Shows a row of tabs over swipeable pages, with the tab list supplied by NewsTabViewModel.
 * onViewCreated reads the launcher and type ids from the arguments, links the TabLayout to the
 * ViewPager, then observes the view model's tabs and asks it to load them. Each list it delivers
 * goes to setupTabs, which installs a TabPagerAdapter and swaps every tab for a styled TextView.
 * Each tab is a Triple: the first value picks the page kind and icon, the second is the title, and
 * the third is a URL. The ids read here are shared with the inner adapter, which copies them into
 * every page it builds.
 */
package news

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import appsettings.AppPrefs
import com.google.android.material.tabs.TabLayout
import com.melvovio.app.BaseFragment
import com.melvovio.sisglobalforum20197935.R
import viewmodel.NewsTabViewModel
import app.web.WebFragment

import java.util.ArrayList

class NewsTabFragment : BaseFragment() {
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout

    private var launcherId: String? = null
    private var typeId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both ids stay null when there are no arguments or the keys are absent, and pages then
        // get no id extras.
        launcherId = arguments?.getString("launcherid", null)
        typeId = arguments?.getString("typeid", null)

        viewPager = view.findViewById(R.id.viewPager)
        tabLayout = view.findViewById(R.id.viewTab)

        // Linking before any adapter exists is enough. The TabLayout rebuilds its tabs from the
        // adapter's count and titles once setupTabs assigns one, so getTabAt works there.
        tabLayout.setupWithViewPager(viewPager)

        val vm = ViewModelProviders.of(this).get(NewsTabViewModel::class.java)
        // Bound to viewLifecycleOwner so tab updates stop once this view is destroyed; loadTabs
        // comes after so its result reaches this observer.
        vm.getTabs().observe(viewLifecycleOwner) {
            setupTabs(it)
        }
        vm.loadTabs()
        tabLayout.setBackgroundColor(AppPrefs.getInt("navbarColor"))
    }

    /**
     * Runs on every tab list the view model emits, replacing the pager's adapter and restyling
     * every tab from the new list.
     */
    private fun setupTabs(tabs: ArrayList<Triple<Int, String, String>>) {
        @Suppress("DEPRECATION")
        val adapter = TabPagerAdapter(childFragmentManager, tabs)
        viewPager.adapter = adapter

        // Selected tabs are drawn fully opaque and unselected ones at 60% opacity, matching the
        // initial dimming below.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.alpha = 1.0f
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.alpha = 0.6f
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        val textColor = AppPrefs.getInt("navigationColor")
        tabLayout.setSelectedTabIndicatorColor(textColor)
        context?.let { ctx ->
            tabs.forEachIndexed { index, item ->
                val tab = TextView(ctx.applicationContext)
                tab.gravity = Gravity.CENTER_VERTICAL
                tab.setTypeface(tab.typeface, Typeface.BOLD)
                tab.isAllCaps = true
                tab.setTextColor(textColor)
                tab.text = item.second
                // The first value picks a left icon, e.g. Triple(4, "Instagram", url) gets the
                // Instagram icon with 24 px padding; other values get text only.
                when (item.first) {
                    2 -> {
                        tab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_facebook, 0, 0, 0)
                        tab.compoundDrawablePadding = 24
                    }
                    4 -> {
                        tab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_instagram, 0, 0, 0)
                        tab.compoundDrawablePadding = 24
                    }
                    3 -> {
                        tab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_twitter, 0, 0, 0)
                        tab.compoundDrawablePadding = 24
                    }
                }
                // Index 0 is the left drawable; it is null for tabs without an icon, so the tint
                // is skipped for them.
                tab.compoundDrawables[0]?.setColorFilter(PorterDuffColorFilter(textColor, PorterDuff.Mode.MULTIPLY))
                tabLayout.getTabAt(index)?.customView = tab
                // The first tab starts selected, so only later tabs begin dimmed.
                if (index > 0) {
                    tabLayout.getTabAt(index)?.customView?.alpha = 0.6f
                }
            }
        }
    }

    private inner class TabPagerAdapter(
        fm: FragmentManager,
        val tabs: ArrayList<Triple<Int, String, String>>
    ) : FragmentPagerAdapter(fm) {

        override fun getPageTitle(position: Int): CharSequence {
            return tabs[position].second
        }

        /**
         * Types 2 and 4 build a SocialFeedFragment given the type, URL and showCloseMenu=false;
         * type 3 builds a WebFragment given only the URL. Any other type builds a NewsListFragment
         * with just the ids.
         */
        override fun getItem(position: Int): Fragment {
            return when (tabs[position].first) {
                2 -> {
                    val fragment = SocialFeedFragment()
                    val bundle = Bundle()
                    // typeId is forwarded only when launcherId is non-null; a typeId alone is
                    // dropped.
                    launcherId?.let {
                        bundle.putString("launcherid", launcherId)
                        bundle.putString("typeid", typeId)
                    }
                    bundle.putInt("type", tabs[position].first)
                    bundle.putString("url", tabs[position].third)
                    bundle.putBoolean("showCloseMenu", false)
                    fragment.arguments = bundle
                    // Every page gets lockTitle() before it is returned, whatever its type.
                    fragment.lockTitle()
                    fragment
                }
                4 -> {
                    val fragment = SocialFeedFragment()
                    val bundle = Bundle()
                    launcherId?.let {
                        bundle.putString("launcherid", launcherId)
                        bundle.putString("typeid", typeId)
                    }
                    bundle.putString("url", tabs[position].third)
                    bundle.putInt("type", tabs[position].first)
                    bundle.putBoolean("showCloseMenu", false)
                    fragment.arguments = bundle
                    fragment.lockTitle()
                    fragment
                }
                3 -> {
                    val fragment = WebFragment<WebFragment<*>>()
                    val bundle = Bundle()
                    launcherId?.let {
                        bundle.putString("launcherid", launcherId)
                        bundle.putString("typeid", typeId)
                    }
                    bundle.putString("url", tabs[position].third)
                    fragment.arguments = bundle
                    fragment.lockTitle()
                    fragment
                }
                else -> {
                    val fragment = NewsListFragment()
                    val bundle = Bundle()
                    launcherId?.let {
                        bundle.putString("launcherid", launcherId)
                        bundle.putString("typeid", typeId)
                    }
                    fragment.arguments = bundle
                    fragment.lockTitle()
                    fragment
                }
            }
        }

        /**
         * One page per tab entry, so the TabLayout creates exactly as many tabs as setupTabs
         * styles.
         */
        override fun getCount(): Int {
            return tabs.size
        }
    }
}
