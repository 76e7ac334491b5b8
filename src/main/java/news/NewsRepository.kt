/*
 * Fetches news feed entries from the server, keeps a local news table in step for the activity
 * feed, and reads single entries and the tab list back from the database. fetchNews posts the
 * event id, a feed type and the resolved language. It then maps each returned JSON object onto a
 * News, filters the list and sorts it newest first. For type 1 it also upserts the raw array into
 * the news table that getNewsById reads. getNewsTabs builds type codes, labels and links from the
 * event's social row, and its codes 1 and 3 are the ones fetchNews turns into request types.
 */
package news

import android.util.Pair
import appsettings.AppPrefs
import com.melvovio.app.utils.AppConstants
import com.melvovio.app.utils.AppSettingsUtils
import com.melvovio.app.utils.DateFormatter
import com.melvovio.app.utils.EventManager
import com.melvovio.app.utils.JsonSyncParser2
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.ServerApi
import app.database.AppDatabase
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

class NewsRepository {
    /**
     * Type 1 sends type news and type 3 sends type twitter; any other value sends no type
     * parameter. A null response returns an empty list. A parse error partway through is logged,
     * and the entries read so far are returned, still sorted.
     */
    fun fetchNews(type: Int): ArrayList<News> {
        val newsList = ArrayList<News>()
        val nvps: ArrayList<NameValuePair> = ArrayList<NameValuePair>()
        nvps.add(BasicNameValuePair("eventid", EventManager.getInstance().eventId))
        if (1 == type) {
            nvps.add(BasicNameValuePair("type", "news"))
        } else if (3 == type) {
            nvps.add(BasicNameValuePair("type", "twitter"))
        }
        nvps.add(
            BasicNameValuePair(
                "lang",
                AppSettingsUtils.resolveLanguage(EventManager.getInstance().eventId)
            )
        )

        val json = ServerApi.postPlain("getNews/complete", nvps)
        if (json != null) {
            try {
                val jsonObject = JSONObject(json)
                val jsonArray = jsonObject.optJSONArray("data")
                if (jsonArray != null) {
                    val jsize: Int = jsonArray.length()
                    if (0 < jsize) {
                        var j = 0
                        var x: Int
                        // Runs once for each index from 0 to jsize minus 1; the guard above keeps
                        // it from running on an empty array.
                        do {
                            x = j++
                            val jsonEntry: JSONObject = jsonArray.optJSONObject(x)

                            val news_id: String = jsonEntry.optString("id") ?: continue
                            val news = News(news_id)
                            // Fields are stored under names other than their JSON keys: title
                            // holds id_str, body holds title, summary holds source and url holds
                            // from_user. NewsFragment's openTweet builds the tweet address from
                            // url and title.
                            news.title = jsonEntry.optString("id_str")
                            news.date = jsonEntry.optString("date")
                            news.body = jsonEntry.optString("title")
                            news.content = jsonEntry.optString("content")
                            news.imageUrl = jsonEntry.optString("imageurl")
                            news.summary = jsonEntry.optString("source")
                            news.subtype = jsonEntry.optString("subtype")
                            news.link = jsonEntry.optString("url", "")
                            news.authorName = jsonEntry.optString("authorName")
                            news.authorImage = jsonEntry.optString("authorImage")
                            news.loggingPath = jsonEntry.optString("loggingPath")
                            news.url = jsonEntry.optString("from_user")

                            // The activity feed leaves out tweets
                            if ((!(1 == type) || !("twitter" == news.summary))) {
                                newsList.add(news)
                            }
                        } while (x + 1 < jsize)
                    }
                    // Only the activity feed is persisted, and the upsert receives the whole raw
                    // array rather than the filtered list. Each pair names a table column and the
                    // JSON key it is filled from, matching the txt, image and datum columns that
                    // getNewsById reads.
                    if (jsize > 0 && 1 == type) {
                        AppDatabase.beginTransaction()
                        try {
                            val fields = ArrayList<Pair<String, String>>()
                            fields.add(Pair<String, String>("txt", "content"))
                            fields.add(Pair<String, String>("image", "imageurl"))
                            fields.add(Pair<String, String>("datum", "date"))

                            JsonSyncParser2.upsertRecordsWithPairs("news", jsonArray, fields)
                            // Reached only if the upsert does not throw, while endTransaction in
                            // finally runs in every case.
                            AppDatabase.setTransactionSuccessful()
                        } catch (e: Exception) {
                            AppConstants.Logger.log(
                                "News",
                                "Error while parsing news data : " + e.localizedMessage
                            )
                        } finally {
                            AppDatabase.endTransaction()
                        }
                    }
                }
            } catch (e: Exception) {
                AppConstants.Logger.log("News", "Error while parsing news " + e.localizedMessage)
            }
        }
        // Sorting also runs after a failed or empty response, so callers always get the order
        // defined by NewsComparator.
        Collections.sort<News>(newsList, NewsComparator())
        return newsList
    }

    /**
     * Builds a News from the stored row, using empty strings for missing columns. formattedDate
     * stays empty when there is no datum column. Otherwise it is the event date, five spaces, then
     * the event time, and an unparsable datum is formatted as the current moment.
     */
    fun getNewsById(id: String): News {
        val item: DataRow = AppDatabase.getFirstMatch("news", "id =?", arrayOf(id))
        var formatTime = ""
        if (item.containsKey("datum")) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"))
            var pubDate: Date
            try {
                pubDate = dateFormat.parse(item.getString("datum", false))
            } catch (e: Exception) {
                pubDate = Date()
            }
            formatTime =
                (DateFormatter.formatEventDate(null, Date(pubDate.time)) + "     "
                        + DateFormatter.formatEventTime(null, Date(pubDate.time)))
        }
        val news = News(id)
        news.date = item.getOrDefault("datum", "", false)
        news.body = item.getOrDefault("title", "", false)
        news.content = item.getOrDefault("txt", "", false)
        news.imageUrl = item.getOrDefault("image", "", false)
        news.loggingPath = item.getOrDefault("loggingpath", "", false)
        news.formattedDate = formatTime
        return news
    }

    /**
     * Each Triple holds a tab's type code, its label and a source string. The general feed (1)
     * always comes first, then twitter (3), facebook (2) and instagram (4), each added only when
     * the event's social row has its key.
     */
    fun getNewsTabs(): ArrayList<Triple<Int, String, String>> {
        val list: ArrayList<Triple<Int, String, String>> = java.util.ArrayList<Triple<Int, String, String>>()
        // News feed tab first, followed by Twitter, Facebook and Instagram
        //by default Add News feed tabs
        list.add(
            Triple(
                1,
                AppPrefs.getRawString("activityfeed_channel_general"),
                ""
            )
        )
        val social: DataRow =
            AppDatabase.getRowWhere("social", "eventid", EventManager.getInstance().eventId)
        //Add Twitter if defined
        if (social.containsKey("twitter") || social.containsKey("twithash")) {
            list.add(
                Triple(
                    3,
                    AppPrefs.getRawString("news_label_twitter"),
                    social.getOrDefault("twithash", "", false)
                )
            )
        }
        //Add facebook if defined
        if (social.containsKey("facebookurl")) {
            list.add(
                Triple(
                    2,
                    AppPrefs.getRawString("news_label_facebook"),
                    social.getOrDefault("facebookurl", "", false)
                )
            )
        }
        //Add Instagram if defined
        if (social.containsKey("instagramurl")) {
            list.add(
                Triple(
                    4,
                    AppPrefs.getRawString("news_label_instagram"),
                    social.getOrDefault("instagramurl", "", false)
                )
            )
        }
        return list
    }

    /**
     * Orders by date text, descending: o2 comes before o1 when its text is greater. In the stored
     * year-first format, text order matches time order, so the newest entry comes first. A null o1
     * date is compared as 0, which sorts below text starting with a higher digit, so that item
     * goes after o2. A null item or a null o2 date returns -1.
     */
    internal class NewsComparator : Comparator<News?> {
        override fun compare(o1: News?, o2: News?): Int {

            if (o1 != null && o2 != null) {

                if (o2.date != null) {
                    return o2.date!!.compareTo(o1.date ?: "0")
                }
            }
            return -1
        }
    }
}
