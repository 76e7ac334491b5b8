/*
 * Prefetches appearance images and draws a plain navigation bar bitmap. updateSplashImages reads
 * image rows from the appearance table and then the eventappearance table, skips tablet-only
 * controls on phones, and hands each stored value to ImageUtil.loadBitmap. It then requests ad and
 * map images for the master event, or for the current event when none is given, followed by marker
 * and launcher icons. createNavBarBitmap sizes a bitmap to screen width by action bar height and
 * fills it with the navbarColor value from AppPrefs.
 */
package appsettings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.AppConstants
import com.melvovio.app.utils.EventManager
import image.ImageUtil
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.MiscUtils
import com.melvovio.sisglobalforum20197935.R
import app.database.AppDatabase

class AppearanceUpdater {
    fun updateSplashImages(masterEventId: String?) {
        val rows = AppDatabase.queryWhere("appearance", "type = 'image' AND appid", AppConstants.appId)
        // The tablet flag comes from a resource boolean, so it follows whichever resource
        // qualifier set the device matches.
        val isTablet = TCApplication.getInstance().applicationContext
            .resources
            .getBoolean(R.bool.tablet)
        for (row in rows) {
            var download = true

            // Avoid iPad images to be downloaded on phone.
            if (!isTablet) {
                // Control names are compared ignoring case; any of the three tablet names clears
                // the flag, while on tablets no row is skipped.
                if (row.getValueOrDefault("controlname", "", false)
                        .equals("splashscreenipadportrait", ignoreCase = true)
                ) download =
                    false
                if (row.getValueOrDefault("controlname", "", false)
                        .equals("splashscreenipadlandscape", ignoreCase = true)
                ) download = false
                if (row.getValueOrDefault("controlname", "", false)
                        .equals("tabletHeaderImage", ignoreCase = true)
                ) download = false
            }
            // The iPhone 5 splash is always downloaded
            if (row.getValueOrDefault("controlname", "", false)
                    .equals("splashscreeniPhone5", ignoreCase = true)
            ) download =
                true
            if (download) {
                // Download images via cached filesystem
                if (row.hasValue("value")) {
                    val fname = row.getValue("value", false)
                    ImageUtil.loadBitmap(fname)
                }
            }
        }
        // Event rows are fetched by type alone, with no app id term, and get the same tablet
        // filter but not the iPhone 5 override.
        val evtRows = AppDatabase.queryWhere("eventappearance", "type", "image")
        for (row in evtRows) {
            var download = true

            // Avoid iPad images to be downloaded on phone.
            if (!isTablet) {
                if (row.getValueOrDefault("controlname", "", false)
                        .equals("splashscreenipadportrait", ignoreCase = true)
                ) download =
                    false
                if (row.getValueOrDefault("controlname", "", false)
                        .equals("splashscreenipadlandscape", ignoreCase = true)
                ) download = false
                if (row.getValueOrDefault("controlname", "", false)
                        .equals("tabletHeaderImage", ignoreCase = true)
                ) download = false
            }
            if (download) {
                // Download images via cached filesystem
                if (row.hasValue("value")) {
                    val fname = row.getValue("value", false)
                    ImageUtil.loadBitmap(fname)
                }
            }
        }
        // A null or blank masterEventId falls back to the current event id; for masterEventId ""
        // both the ad and map downloads use EventManager's eventId.
        ImageUtil.downloadAdImages(
            if (StringUtil.isBlankOrNull(masterEventId)) EventManager.getInstance().eventId else masterEventId
        )
        ImageUtil.downloadMapImages(
            if (StringUtil.isBlankOrNull(masterEventId)) EventManager.getInstance().eventId else masterEventId
        )
        ImageUtil.downloadMarkerIcons()
        ImageUtil.downloadLauncherIcons()
    }

    fun createNavBarBitmap(context: Context): Bitmap {
        val screenWidth = context.resources.displayMetrics.widthPixels
        val script = TypedValue()
        var mActionBarHeight = 0
        // The resolved data is a complex dimension and has to be converted with the display
        // metrics to get pixels.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, script, true)) {
            mActionBarHeight =
                TypedValue.complexToDimensionPixelSize(script.data, context.resources.displayMetrics)
        }
        // Covers both an unresolved attribute and one that resolved to zero pixels, using a 48dp
        // height instead.
        if (mActionBarHeight == 0) {
            mActionBarHeight = MiscUtils.dpToPx(48f, context)
        }
        val r = Rect(0, 0, screenWidth, mActionBarHeight)
        // draw
        val icon_bg =
            Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888)
        val c = Canvas(icon_bg)

        // color
        val navColor = AppPrefs.getInt("navbarColor")
        val cp = Paint()
        cp.color = navColor
        // The rectangle spans the whole bitmap, so every pixel gets the nav color.
        c.drawRect(r, cp)

        return icon_bg
    }
}
