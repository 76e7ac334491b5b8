/*
 * Shows one news item's title, time, HTML description and picture, and lets the user share it from
 * the options menu. The data comes either straight from the fragment arguments or, when the
 * showDataFromDB flag is set, from NewsDetailViewModel's newsDetail after loadNews. bindNews keeps
 * the title, description and image URL as view tags, and shareNews reads them back, so a share
 * only has content once binding has run. On API 23 and above the share item first checks storage
 * permissions, and a grant reported to onRequestPermissionsResult resumes the share. Pending share
 * work is held in shareHelper until onDestroy clears it.
 */
package news

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProviders
import appsettings.AppPrefs
import media.ImageItem
import com.melvovio.app.BaseFragment
import com.melvovio.app.utils.NavigationUtils
import com.melvovio.app.utils.AnalyticsTracker
import com.melvovio.app.utils.EventManager
import image.ImageUtil
import com.melvovio.app.utils.LauncherModules
import com.melvovio.app.utils.ServerUrls
import com.melvovio.app.utils.ShareUtils
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.views.ExpandableHtmlDescriptionView
import com.melvovio.app.views.HtmlDescriptionView
import com.melvovio.sisglobalforum20197935.R
import io.reactivex.disposables.CompositeDisposable
import androidx.core.content.ContextCompat
import gallery.ImageGallery
import newsdetail.NewsDetailViewModel

class NewsDetailFragment : BaseFragment() {

    /**
     * Collects the disposables handed to ShareUtils.fetchAndShare; onDestroy clears them so
     * pending image fetches end with the fragment.
     */
    private val shareHelper = CompositeDisposable()
    /**
     * Set from the "id" argument in onViewCreated and used for page-view and share tracking; stays
     * null when that argument is missing.
     */
    private var newsId: String? = null

    private fun shareNews() {
        // Returns silently when there is no view, because every piece of share content is read
        // from view tags.
        val view = view ?: return

        val ivPicture = view.findViewById<ImageView>(R.id.ivPicture)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDescription: ExpandableHtmlDescriptionView = view.findViewById(R.id.description)
        // bindNews fills these tags; a field that was never bound (null argument or blank value)
        // leaves its tag null.
        val title: String? = tvTitle.tag as String?
        val description: String? = tvDescription.tag as String?
        val image: String? = ivPicture.tag as String?

        var shareUrl = ""
        val shareText: String
        if (title == null) {
            shareText = ""
        }
        else {
            shareUrl = ServerUrls.webappUrl(activity)
            // Example: title "Keynote" and description "Room A" give "Keynote \nRoom A"; with no
            // description the text is just "Keynote".
            shareText = if (description == null) {
            title} else {
                "$title \n$description"
            }
        }
        // Without an image URL the text is shared directly; with one, fetchAndShare loads the
        // image first and registers its work in shareHelper.
        if (image == null) {
            ShareUtils.shareImageWithText(activity, AppPrefs.getRawString("session_action_share"), shareText, shareUrl)
        } else {
            ShareUtils.fetchAndShare(0, activity, title, shareText, image, shareHelper)
        }

        // Tracking runs right after either share call and is skipped when newsId is null.
        newsId?.let {
            AnalyticsTracker.trackAction("share", "newsitem", it)
        }
    }

    /**
     * A null argument leaves its view untouched, while a blank non-null value hides it; this lets
     * the database path and the argument path use the same binder.
     */
    private fun bindNews(view: View, newsTitle: String?, time : String?, desc: String?, image: String?) {
        if (newsTitle != null) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
            if (StringUtil.isBlankOrNull(newsTitle)) {
                tvTitle.visibility = View.GONE
            } else {
                // Builds a bold face from the current typeface so its other font attributes are
                // kept.
                tvTitle.typeface = Typeface.create(tvTitle.typeface, Typeface.BOLD)
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = newsTitle
                // shareNews reads this tag as the share title.
                tvTitle.tag = newsTitle
            }
        }
        if (time != null) {
            val tvTime: TextView = view.findViewById(R.id.tvTime)
            if (StringUtil.isBlankOrNull(time)) {
                tvTime.visibility = View.GONE
            } else {
                tvTime.visibility = View.VISIBLE
                tvTime.text = time
            }
        }

        if (desc != null) {
            val tvDescription: HtmlDescriptionView = view.findViewById(R.id.description)
            val desc: String? = desc
            if (StringUtil.isBlankOrNull(desc)) {
                tvDescription.visibility = View.GONE
            } else {
                tvDescription.visibility = View.VISIBLE
                tvDescription.setHtml(desc)
                // The HTML string itself, not the rendered text, is stored and becomes the shared
                // description.
                tvDescription.tag = desc
            }
        }


        if (image != null) {
            val ivPicture = view.findViewById<ImageView>(R.id.ivPicture)
            val image: String? = image
            if (image != null && image.isNotEmpty()) {
                ivPicture.visibility = View.VISIBLE
                val width = resources.displayMetrics.widthPixels
                // shareNews uses this tag to decide whether to fetch and share an image.
                ivPicture.tag = image
                // The gallery is wired up only above API 18; on older levels the picture is shown
                // but does nothing when tapped.
                if (18 < Build.VERSION.SDK_INT) {
                    // Tapping the picture opens it in a zoomable full-screen gallery
                    ivPicture.setOnClickListener {
                        // The gallery gets a one-item list holding this image and opens at
                        // position 0.
                        val listItems = ArrayList<ImageItem>()
                        listItems.add(ImageItem(image, null))
                        val builder = ImageGallery.Builder<ImageItem>(context, listItems) { imageView, item ->
                            ImageUtil.loadImageWithPlaceholder(imageView, item.imageUrl, R.drawable.placeholder_image)
                        }.setSpacing(ViewUtils.dpToPx(1))
                            .setStartPosition(0)
                            .setZoomable(true)
                            .setCloseOnTap(true)
                        builder.show()
                    }
                }
                // Loads the image sized to the screen width in pixels, with a placeholder until it
                // arrives.
                ImageUtil.showImageResizedPlaceholder(ivPicture, image, 0, width, R.drawable.placeholder_image)
            } else {
                ivPicture.visibility = View.GONE
            }
        }

        // Runs on every bind, even when all fields were null, and tints the background with the
        // navbarColor preference.
        view.findViewById<View>(R.id.viewBackground).setBackgroundColor(AppPrefs.getInt("navbarColor"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is not called and the share item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The share item is added only when social sharing is enabled for the current event id.
        if (LauncherModules.isSocialShareEnabled("1", EventManager.getInstance().getEventId())) {
            // 434 is the id of the share menu item
            val item = menu.add(Menu.NONE, 434, Menu.NONE, AppPrefs.getRawString("news_action_share"))
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // activity!! throws if the fragment is detached while the menu is created.
            item.setIcon(ViewUtils.loadMultiplyTintedDrawable(activity!!, R.drawable.icon_share, AppPrefs.getInt("navigationColor")))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_news_detail, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes pending share fetches so they cannot reach a destroyed fragment.
        shareHelper.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val itemId = item.itemId
        if (itemId == 434) {
            // Below API 23 these permissions are granted at install time, so the share starts at
            // once.
            if (23 <= Build.VERSION.SDK_INT) {
                // Sharing needs storage access; 717 is the permission request code
                val writePermission: Int = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                // 0 is the value of PackageManager.PERMISSION_GRANTED.
                if (writePermission == 0) {
                    val readPermission: Int = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE)
                    if (readPermission == 0) {
                        shareNews()
                    } else {
                        // Both permissions are requested together whenever either one is missing.
                        ActivityCompat.requestPermissions(activity!!,  arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 717)

                    }
                } else {
                    ActivityCompat.requestPermissions(activity!!,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                        717)

                }
            } else {
                shareNews()
            }
        }
        // The super result is returned for the share item too.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only grantResults[0] is checked, which is the write permission, the first entry in the
     * requested array; a denial simply drops the share.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 717) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                shareNews()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        if (args != null) {
            // An absent or empty id sends the user back without binding anything.
            val id = args.getString("id")
            if (id == null || id.isEmpty()) {
                NavigationUtils.goBack(this)
            } else {
                newsId = args.getString("id")
                // Defaults to false, so the item is bound straight from the arguments unless the
                // flag is set.
                val showDataFromDb = args.getBoolean("showDataFromDB", false)
                AnalyticsTracker.trackPageView("newsitem", newsId)
                if (showDataFromDb) {
                    val viewModel: NewsDetailViewModel = ViewModelProviders.of(this)[NewsDetailViewModel::class.java]

                    // Time always comes from the arguments; title, description and image come from
                    // the loaded item's body, description and imageUrl.
                    viewModel.newsDetail.observe(viewLifecycleOwner) {
                        val time = arguments!!.getString("time")
                        bindNews(view, it.body,  time, it.description, it.imageUrl)
                    }

                    // newsId was just set from the non-empty id, so the load always runs and its
                    // result reaches the observer above.
                    val id = newsId ?: return
                    viewModel.loadNews(id)
                } else {
                    val newsTitle = args.getString("newsTitle")
                    val time = args.getString("time")
                    val desc = args.getString("desc")
                    val image = args.getString("image")
                    bindNews(view, newsTitle, time, desc, image)
                }
            }
        } else {
            // Missing arguments also navigate back.
            NavigationUtils.goBack(this)
        }
    }

    companion object {
    }
}
