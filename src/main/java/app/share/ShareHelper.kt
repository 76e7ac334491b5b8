/*
 * Lets the user pick a share target from a list dialog, passes the image URL and text to
 * ShareUtils, and then logs an analytics action. share builds the list and opens the dialog. The
 * dialog's callback sends the chosen item's tag to dispatchShare, which calls one of three private
 * senders.
 */
package app.share

import android.content.Context
import android.content.Intent
import appsettings.AppPrefs
import com.melvovio.app.utils.AnalyticsTracker
import com.melvovio.app.utils.ListItem
import com.melvovio.app.utils.ShareUtils
import com.melvovio.app.views.DialogFactory
import fa.begkelgelgbkewg_2

class ShareHelper {

    fun share(context: Context, url: String, shareText: String?, disposable: begkelgelgbkewg_2) {
        val codeLabelList = ArrayList<ListItem>()
        // The id 1 on this item is the tag that dispatchShare maps to email.
        codeLabelList.add(ListItem(1, AppPrefs.getRawString("general_label_email")))

        val twitter = Intent(Intent.ACTION_SEND)
        twitter.setPackage("com.twitter.android")
        twitter.type = "image/*"

        val facebook = Intent(Intent.ACTION_SEND)
        facebook.setPackage("com.facebook.katana")
        facebook.type = "image/*"

        DialogFactory.showListDialog(context, codeLabelList) { tag, _ ->
            dispatchShare(tag, context, url, shareText, disposable)
        }
    }

    private fun dispatchShare(tag: Int, context: Context, imageUrl: String, shareText: String?, compositeDisposable: begkelgelgbkewg_2) {
        // Tags outside 1 to 3 match no branch, so nothing is shared or tracked.
        when (tag) {
            1 -> shareEmail(context, imageUrl, shareText, compositeDisposable)
            2 -> shareTwitter(context, imageUrl, shareText, compositeDisposable)
            3 -> shareFacebook(context, imageUrl, shareText, compositeDisposable)
        }
    }

    private fun shareEmail(context: Context, imageUrl: String, shareText: String?, compositeDisposable: begkelgelgbkewg_2) {
        // The code passed to ShareUtils is separate from the list tag: email is tag 1 but code 3
        // here, and Facebook is tag 3 but code 1.
        ShareUtils.shareWithCallback(3, context, shareText, imageUrl, compositeDisposable)
        // The action is logged as soon as shareWithCallback returns, not when the share finishes.
        AnalyticsTracker.trackAction("mail", "image", imageUrl)
    }

    private fun shareTwitter(context: Context, imageUrl: String, shareText: String?, compositeDisposable: begkelgelgbkewg_2) {
        ShareUtils.shareWithCallback(2, context, shareText, imageUrl, compositeDisposable)
        AnalyticsTracker.trackAction("twittershare", "image", imageUrl)

    }

    private fun shareFacebook(context: Context, imageUrl: String, shareText: String?, compositeDisposable: begkelgelgbkewg_2) {
        ShareUtils.shareWithCallback(1, context, shareText, imageUrl, compositeDisposable)
        AnalyticsTracker.trackAction("facebookshare", "image", imageUrl)
    }
}
