/*
 * Shows news as a vertical list: loadNews asks the view model from the base class for page 1 when
 * the device is online, and otherwise shows an error and the empty state. showNews receives the
 * list and installs a fresh adapter. Each row shows a title, an image and a relative time, and
 * tapping a row opens NewsDetailFragment with the item's fields passed as intent extras. Binding
 * writes the formatted time back onto the News item, and openDetail passes that value as "time",
 * so the detail time depends on the row having been bound.
 */
package news

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvovio.app.utils.NavigationUtils
import com.melvovio.app.utils.AnalyticsTracker
import com.melvovio.app.utils.NetworkState
import com.melvovio.app.utils.DateFormatter
import image.ImageUtil
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.views.MelvovioTextView
import com.melvovio.sisglobalforum20197935.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import appsettings.AppPrefs

class NewsListFragment : BaseListFragment() {

    override fun loadNews() {
        // Only page 1 is ever requested here; offline, nothing is loaded.
        if (NetworkState.isNetworkConnected()) getViewModel().loadPage(1)
        else {
            showError(AppPrefs.getRawString("checkin_label_no_internet"))
            showEmptyState()
        }
    }

    override fun showNews(news: ArrayList<News>) {
        // Each call replaces both the layout manager and the adapter, so the whole list is
        // rebound.
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = NewsAdapter(news)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)


        val args = arguments
        // The page view is tracked only when a launcherid argument was supplied.
        if (args != null && args.containsKey("launcherid")) {
            AnalyticsTracker.trackPageView("launcher", args.getString("launcherid", null))
        }
        loadNews()
    }

    private inner class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: MelvovioTextView = view.findViewById(R.id.tvTitle)
        val time: TextView = view.findViewById(R.id.tvTime)
        val image: ImageView = view.findViewById(R.id.ivNews)
    }

    private inner class NewsAdapter(private val news: ArrayList<News>) : RecyclerView.Adapter<NewsViewHolder>() {

        /**
         * Parses server dates in this pattern as GMT; one instance per adapter, used only from
         * onBindViewHolder.
         */
        private var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

        /**
         * There is a single view type, so every row uses the big item layout.
         */
        private val viewType: Int = 1

        /**
         * Screen width in pixels, passed to image loading so images fit the width.
         */
        private val imageWidth = resources.displayMetrics.widthPixels

        private fun openDetail(item: News) {
            val intent = Intent()
            intent.putExtra("id", item.id)
            intent.putExtra("newsTitle", item.body)
            intent.putExtra("desc", item.description)
            // "time" carries item.thumbnail, which onBindViewHolder fills with the formatted date;
            // for a blank date it keeps whatever the item already held.
            intent.putExtra("time", item.thumbnail)
            intent.putExtra("image", item.imageUrl)
            NavigationUtils.startBaseActivityForClass(
                activity, intent, NewsDetailFragment::class.java, AppPrefs.getRawString("news_title_detail")
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.layout_news_item_big, parent, false)
            return NewsViewHolder(view)
        }

        override fun getItemViewType(position: Int): Int {
            return viewType
        }

        override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {

            val item = news[position]


            if (StringUtil.isBlankOrNull(item.body)) {
                holder.title.visibility = View.GONE
            } else {
                holder.title.visibility = View.VISIBLE
                holder.title.text = item.body
            }

            if (StringUtil.isBlankOrNull(item.imageUrl)) {
                holder.image.visibility = View.GONE
            } else {
                holder.image.visibility = View.VISIBLE
                ImageUtil.showImageResizedPlaceholder(holder.image, item.imageUrl, 0, imageWidth, R.drawable.form_picture)
            }
            if (StringUtil.isBlankOrNull(item.date)) {
                holder.time.visibility = View.GONE
            } else {
                holder.time.visibility = View.VISIBLE
                // Unparseable dates fall back to the current time
                val date: Date = try {
                    // Example: "2019-05-02 14:00:00" is read as 14:00 GMT and then shown relative
                    // to now.
                    dateFormat.parse(item.date)
                } catch (e: Exception) {
                    Date()
                }
                val formattedTime = DateFormatter.formatTimeAgo(date.time)
                holder.time.text = formattedTime
                // Writes the formatted values back to the shared News item so openDetail can pass
                // them on.
                item.updateTimeAgo(formattedTime)
                item.thumbnail = DateFormatter.formatMillis(date.time)
            }
            // Keeps the item in the tag so the click listener reads the row's current item instead
            // of a captured one.
            holder.itemView.tag = item
            holder.itemView.setOnClickListener { v -> openDetail(v.tag as News) }
        }

        override fun getItemCount(): Int {
            return news.size
        }
    }
}
