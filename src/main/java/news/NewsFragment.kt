/*
 * Shows a vertical list of tweets. On creation it logs an analytics action when a typeid argument
 * is present, then asks the loader for feed type 3, the code that NewsRepository.fetchNews turns
 * into a twitter request, or shows a no-internet message when offline. The list passed to showNews
 * is bound through NewsAdapter. Each row shows the url-decoded content and a relative time, and a
 * tap on the row or its text opens the tweet in an external browser.
 */
package news

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import appsettings.AppPrefs
import com.melvovio.app.utils.AnalyticsTracker
import com.melvovio.app.utils.AppConstants
import com.melvovio.app.utils.DateFormatter
import com.melvovio.app.utils.IntentHelper
import com.melvovio.app.utils.NetworkState
import com.melvovio.app.utils.PrefsHelper.LoginStore
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.views.LoopdTextView
import com.melvovio.app.views.MelvovioTextView
import com.melvovio.sisglobalforum20197935.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class NewsFragment : BaseListFragment() {
    
    override fun loadNews() {
        // When offline the loader is never called, so the loading state is ended here instead.
        if (NetworkState.isNetworkConnected()) {
            getLoader().load(3)
        } else {
            showMessage(AppPrefs.getRawString("checkin_label_no_internet"))
            hideLoading()
        }
    }

    override fun showNews(news: ArrayList<News>) {
        // Each call installs a fresh layout manager and a new adapter over the given list, so a
        // reload replaces the rows rather than adding to them.
        getRecyclerView().setLayoutManager(
            LinearLayoutManager(
                getContext(),
                RecyclerView.VERTICAL,
                false
            )
        )
        getRecyclerView().setAdapter(NewsAdapter(news))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments: Bundle? = getArguments()
        // Tracking needs the typeid key, but the feed loads whether or not that key is present.
        if ((arguments != null) && arguments.containsKey("typeid")) {
            AnalyticsTracker.trackAction("twitter", "news", arguments.getString("typeid"))
        }
        loadNews()
    }

    //News ViewHolder and Adapter
    private inner class NewsViewHolder(view: View) : RecyclerView.ViewHolder(
        view!!
    ) {
        /**
         * Holds the two views a row binds: the tweet text and its relative publish time.
         */
        val titleView: MelvovioTextView = view.findViewById<MelvovioTextView>(R.id.tvTitle)
        val timeView: LoopdTextView

        init {
            timeView = view.findViewById<LoopdTextView>(R.id.tvTime)
        }
    }

    private inner class NewsAdapter(private val newsList: ArrayList<News>) :
        RecyclerView.Adapter<NewsFragment.NewsViewHolder>() {
        /**
         * One formatter serves every bind. Dates arrive as text in year-month-day
         * hour:minute:second form and are read as GMT, so the relative time does not shift with
         * the device time zone.
         */
        private val dateFormat: SimpleDateFormat = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.ENGLISH
        )

        init {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"))
        }

        /**
         * Builds the tweet address from the twitter host, the from_user value kept in url, the
         * /status/ segment and the tweet id kept in title. For example, url abc and title 42 give
         * the path abc/status/42. The login-store flag is set first, and nothing opens if the
         * fragment has no context, as when it is detached.
         */
        private fun openTweet(item: News) {
            LoginStore.setSkipNextLogoutDefault(true)
            val urlAddr =
                ("https://twitter.com/" + item.url + "/status/" + item.title)
            AppConstants.Logger.log("News : Twitter", "Opening url : " + urlAddr)
            val context: Context? = this@NewsFragment.getContext()
            if (context != null) {
                IntentHelper.openInExternalBrowser(context, urlAddr)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): NewsViewHolder {
            val inflater: LayoutInflater = LayoutInflater.from(parent.getContext())
            val view: View = inflater.inflate(R.layout.layout_news_item_big, parent, false)
            return NewsViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: NewsViewHolder,
            position: Int
        ) {
            // Rows are recycled, so each branch sets visibility and the tag again. The click
            // listeners read the item back from the tag rather than capturing it, so a reused row
            // opens its current item.
            val item: News = newsList.get(position)

            if (StringUtil.isBlankOrNull(item.content)) {
                holder.titleView.setVisibility(View.GONE)
            } else {
                holder.titleView.setVisibility(View.VISIBLE)
                holder.titleView.setTag(item)
                holder.titleView.setModeType(2)
                holder.titleView.setModeType(0)
                holder.titleView.setModeType(4)
                holder.titleView.setText(StringUtil.urlDecode(item.content))
                holder.titleView.setText(StringUtil.urlDecode(item.content))
                holder.titleView.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View?) {
                        val item: News = v!!.getTag() as News
                        openTweet(item)
                        return
                    }
                })
            }
            if (StringUtil.isBlankOrNull(item.date)) {
                holder.timeView.setVisibility(View.GONE)
            } else {
                holder.timeView.setVisibility(View.VISIBLE)
                var pubDate: Date
//parse date
                try {
                    // An unparsable date falls back to the current instant, so formatTimeAgo
                    // measures from the moment of binding instead of the bind failing.
                    pubDate = dateFormat.parse(item.date)
                } catch (e: Exception) {
                    pubDate = Date()
                }
                holder.timeView.setText(DateFormatter.formatTimeAgo(pubDate.time))
            }

            // The whole row opens the tweet as well
            holder.itemView.setTag(item)
            // The row and its text view both open the same tweet, so taps still work when the text
            // view is hidden for blank content.
            holder.itemView.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    val item: News = v.getTag() as News
                    openTweet(item)
                }
            })
        }

        override fun getItemCount(): Int {
            return this.newsList.size
        }
    }
}
