package image

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.database.AppDatabase
import appsettings.AppPrefs
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.AppConstants
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future

object ImageUtil {

    /** Told whether an image shown in a view arrived. */
    interface ImageCallback {
        fun onSuccess()
        fun onError()
    }

    /** Gets a loaded bitmap, or null when it could not be loaded. */
    fun interface BitmapCallback {
        fun onBitmapLoaded(bitmap: Bitmap?)
    }

    /** Gets a loaded drawable, or null when it could not be loaded. */
    fun interface DrawableCallback {
        fun onLoaded(drawable: Drawable?)
    }

    /**
     * Key pieces for StringUtil.prefetchAll and the cipher specification of EncryptionUtils:
     * hidden values of the original build that were not supplied with these sources, so they are
     * empty here (the signature check then fails closed and preferences stay unencrypted).
     */
    @JvmField
    var apiKey = ""

    @JvmStatic
    fun getCipherSpec(): String = ""

    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun context(): Context = TCApplication.getInstance().applicationContext

    private fun isLocalPath(path: String): Boolean = path.startsWith("/") || path.startsWith("file:")

    private fun downloadBitmap(url: String): Bitmap {
        val futureBitmap: Future<Bitmap> = Glide.with(TCApplication.getInstance().applicationContext)
                .asBitmap()
                .load(url).submit()
        return futureBitmap.get()
    }

    /**
     * Stores the image at [url] in the app's image folder, unless it is already there,
     * and returns the path of the stored file, or an empty string on failure.
     */
    @JvmStatic
    @Synchronized
    fun cacheImage(url: String): String {
        try {
            val path = TCApplication.getInstance().filesDir.toString() + "/images"
            val directory = File(path)
            directory.mkdirs()
            var resultFile: File
            if (url.endsWith(".png")) {
                resultFile = File(directory, Integer.toString(url.hashCode()) + ".png")
            } else {
                resultFile = File(directory, Integer.toString(url.hashCode()) + ".jpeg")
            }
            if (resultFile.exists()) {
                return resultFile.absolutePath
            } else {
                resultFile.createNewFile()

                var out: FileOutputStream? = null
                val imagePath: String
                try {
                    val downloadImage = downloadBitmap(url)
                    out = FileOutputStream(resultFile)
                    if (url.endsWith(".png")) {
                        downloadImage.compress(Bitmap.CompressFormat.PNG, 100, out)
                    } else {
                        downloadImage.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    }

                    imagePath = resultFile.absolutePath

                } catch (e: IOException) {
                    AppConstants.Logger.logWithTag("ImageUtil", "Error while writing into the image file: " + e.message)
                    try {
                        out?.close()
                    } catch (closeError: IOException) {
                        // the failure has already been logged
                    }
                    resultFile.delete()
                    return ""
                } catch (e: Throwable) {
                    try {
                        out?.close()
                    } catch (closeError: IOException) {
                        // the original error is rethrown below
                    }
                    resultFile.delete()
                    throw e
                }
                out?.close()
                return imagePath
            }
        } catch (e: Exception) {
            AppConstants.Logger.logWithTag("ImageUtil",
                    "Error while getting file from Url : " + e.message)
        }

        return ""
    }

    @JvmStatic
    fun loadImageResized(imageView: ImageView, url: String, placeholder: Int, width: Int, height: Int) {
        Glide.with(TCApplication.getInstance().applicationContext)
                .load(url)
                .centerCrop()
                .placeholder(placeholder)
                .override(width, height)
                .into(imageView)
    }

    @JvmStatic
    fun loadImageWithPlaceholder(imageView: ImageView, url: String, placeholder: Int) {
        Glide.with(TCApplication.getInstance().applicationContext)
                .load(url)
                .placeholder(placeholder)
                .into(imageView)
    }

    @JvmStatic
    fun loadImageWithPlaceholders(imageView: ImageView, url: String, placeholder: Int, errorRes: Int, fallbackRes: Int) {
        Glide.with(TCApplication.getInstance().applicationContext)
                .load(url)
                .placeholder(placeholder)
                .error(errorRes)
                .fallback(fallbackRes)
                .into(imageView)
    }

    // ---- showing images in views ----

    private fun request(url: String?): RequestBuilder<Drawable> =
            Glide.with(context()).load(if (url != null && isLocalPath(url)) File(url.removePrefix("file://")) else url)

    private fun listener(callback: ImageCallback?): RequestListener<Drawable> = object : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            callback?.onError()
            return false
        }

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            callback?.onSuccess()
            return false
        }
    }

    @JvmStatic
    fun showImage(imageView: ImageView?, url: String?) {
        if (imageView == null || url.isNullOrBlank()) return
        request(url).into(imageView)
    }

    @JvmStatic
    fun showImageWithPlaceholder(imageView: ImageView?, url: String?, placeholder: Int) {
        if (imageView == null) return
        if (url.isNullOrBlank()) {
            if (placeholder != 0) imageView.setImageResource(placeholder)
            return
        }
        request(url).placeholder(placeholder).error(placeholder).into(imageView)
    }

    /** Shows the image centre-cropped, the placeholder while it loads or when there is none. */
    @JvmStatic
    fun showImageCroppedSimple(imageView: ImageView?, url: String?, placeholder: Int) {
        if (imageView == null) return
        if (url.isNullOrBlank()) {
            if (placeholder != 0) imageView.setImageResource(placeholder)
            return
        }
        request(url).centerCrop().placeholder(placeholder).error(placeholder).into(imageView)
    }

    /** Shows the image scaled down to fit within [width] x [height], keeping its proportions. */
    @JvmStatic
    fun showImageScaled(imageView: ImageView?, url: String?, width: Int, height: Int) {
        if (imageView == null || url.isNullOrBlank()) return
        request(url).override(size(width), size(height)).fitCenter().into(imageView)
    }

    /** Shows the image centre-cropped to [height] x [width]. */
    @JvmStatic
    fun showImageResized(imageView: ImageView?, url: String?, height: Int, width: Int) {
        if (imageView == null || url.isNullOrBlank()) return
        request(url).override(size(width), size(height)).centerCrop().into(imageView)
    }

    /** A height or width of 0 or less keeps that side as the image has it. */
    @JvmStatic
    fun showImageResizedPlaceholder(imageView: ImageView?, url: String?, height: Int, width: Int, placeholder: Int) {
        if (imageView == null) return
        if (url.isNullOrBlank()) {
            if (placeholder != 0) imageView.setImageResource(placeholder)
            return
        }
        var r = request(url).placeholder(placeholder).error(placeholder)
        r = if (height > 0 && width > 0) r.override(width, height).centerCrop() else r.override(size(width), size(height)).fitCenter()
        r.into(imageView)
    }

    /** Sizes the view to the width its layout gives it and the height that keeps the image's proportions. */
    @JvmStatic
    fun showImageLayoutSized(url: String?, imageView: ImageView?) {
        if (imageView == null || url.isNullOrBlank()) return
        imageView.adjustViewBounds = true
        val params = imageView.layoutParams
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            imageView.layoutParams = params
        }
        request(url).fitCenter().into(imageView)
    }

    /** Shows the image within [width] x [height] with corners rounded by [radius] px and [margin] px around it. */
    @JvmStatic
    fun showImageRounded(imageView: ImageView?, url: String?, width: Int, height: Int, radius: Int, margin: Int) {
        if (imageView == null || url.isNullOrBlank()) return
        if (margin > 0) imageView.setPadding(margin, margin, margin, margin)
        var r = request(url).override(size(width), size(height)).fitCenter()
        if (radius > 0) r = r.transform(RoundedCorners(radius))
        r.into(imageView)
    }

    @JvmStatic
    fun showImageFromUri(imageView: ImageView?, uri: Uri?) {
        if (imageView == null || uri == null) return
        Glide.with(context()).load(uri).into(imageView)
    }

    @JvmStatic
    fun showImageFromUriResized(imageView: ImageView?, uri: Uri?, height: Int, width: Int) {
        if (imageView == null || uri == null) return
        Glide.with(context()).load(uri).override(size(width), size(height)).fitCenter().into(imageView)
    }

    /** Shows a local picture no larger than [width] x [height], turned upright as its EXIF data says. */
    @JvmStatic
    fun showImageFromFile(imageView: ImageView?, path: String?, width: Int, height: Int) {
        if (imageView == null || path.isNullOrBlank()) return
        Glide.with(context()).load(File(path)).override(size(width), size(height)).fitCenter().into(imageView)
    }

    @JvmStatic
    fun showImageWithCallback(imageView: ImageView?, url: String?, callback: ImageCallback?) {
        if (imageView == null || url.isNullOrBlank()) {
            callback?.onError()
            return
        }
        request(url).listener(listener(callback)).into(imageView)
    }

    @JvmStatic
    fun showImageWithCallback(imageView: ImageView?, url: String?, height: Int, width: Int, callback: ImageCallback?) {
        if (imageView == null || url.isNullOrBlank()) {
            callback?.onError()
            return
        }
        request(url).override(size(width), size(height)).centerCrop().listener(listener(callback)).into(imageView)
    }

    /** Fetches the image into Glide's cache so that it shows at once later. */
    @JvmStatic
    fun preloadImage(url: String?, callback: ImageCallback?) {
        if (url.isNullOrBlank()) {
            callback?.onError()
            return
        }
        request(url).listener(listener(callback)).preload()
    }

    private fun size(px: Int): Int = if (px > 0) px else Target.SIZE_ORIGINAL

    // ---- bitmaps ----

    private fun deliver(callback: BitmapCallback?, bitmap: Bitmap?) {
        if (callback == null) return
        if (Looper.myLooper() == Looper.getMainLooper()) callback.onBitmapLoaded(bitmap)
        else mainHandler.post { callback.onBitmapLoaded(bitmap) }
    }

    /**
     * Loads the bitmap at [url] (web address or local path) on the calling thread, storing a
     * copy of web images in the image folder first. Null when it can't be had.
     */
    @JvmStatic
    fun loadBitmap(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        return try {
            val path = if (isLocalPath(url)) url.removePrefix("file://") else cacheImage(url)
            if (path.isEmpty()) null else BitmapFactory.decodeFile(path)
        } catch (e: Exception) {
            AppConstants.Logger.logWithTag("ImageUtil", "Error while loading bitmap: " + e.message)
            null
        }
    }

    /** Loads the bitmap at [url] and hands it to [callback] on the main thread (null on failure). */
    @JvmStatic
    fun loadBitmap(url: String?, callback: BitmapCallback?) = loadScaledBitmap(url, 0, 0, callback)

    @JvmStatic
    fun loadBitmap(url: String?, height: Int, width: Int, callback: BitmapCallback?) =
            loadScaledBitmap(url, width, height, callback)

    /** Loads the bitmap at [url] no larger than [width] x [height] (0 keeps the image's size). */
    @JvmStatic
    fun loadScaledBitmap(url: String?, width: Int, height: Int, callback: BitmapCallback?) {
        if (url.isNullOrBlank()) {
            deliver(callback, null)
            return
        }
        val source: Any = if (isLocalPath(url)) File(url.removePrefix("file://")) else url
        var r = Glide.with(context()).asBitmap().load(source)
        if (width > 0 || height > 0) r = r.override(size(width), size(height)).fitCenter()
        r.into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                deliver(callback, resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                deliver(callback, null)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }

    /**
     * Loads the bitmap at [path] (local file or web address) off the main thread. A local picture
     * taken sideways is turned upright and written back over the file. [callback] runs on the
     * main thread.
     */
    @JvmStatic
    fun loadBitmapAsync(path: String?, callback: BitmapCallback?) {
        executor.execute {
            var bitmap: Bitmap? = null
            try {
                if (!path.isNullOrBlank() && isLocalPath(path)) {
                    val file = path.removePrefix("file://")
                    bitmap = BitmapFactory.decodeFile(file)
                    if (bitmap != null && isRotated(file)) {
                        val upright = fixImageOrientation(bitmap, file)
                        bitmap = upright
                        FileOutputStream(file).use { out ->
                            upright?.compress(if (file.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, out)
                        }
                    }
                } else {
                    bitmap = loadBitmap(path)
                }
            } catch (e: Exception) {
                AppConstants.Logger.logWithTag("ImageUtil", "Error while loading bitmap: " + e.message)
            }
            deliver(callback, bitmap)
        }
    }

    /** The stored copy of the image at [url] as a drawable, or null; runs on the calling thread. */
    @JvmStatic
    fun createDrawable(url: String?): Drawable? {
        val bitmap = loadBitmap(url) ?: return null
        return BitmapDrawable(context().resources, bitmap)
    }

    /** Loads the image at [url] off the main thread and hands it to [callback] on the main thread. */
    @JvmStatic
    fun loadDrawable(url: String?, callback: DrawableCallback?) {
        executor.execute {
            val drawable = createDrawable(url)
            mainHandler.post { callback?.onLoaded(drawable) }
        }
    }

    /** Draws [view] as it is laid out now into a bitmap; null when it has no size yet. */
    @JvmStatic
    fun captureViewBitmap(view: View?): Bitmap? {
        if (view == null || view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    // ---- files ----

    private fun exifRotation(path: String): Int = try {
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: IOException) {
        0
    }

    /** True when the picture at [path] is stored turned and needs rotating to show upright. */
    @JvmStatic
    fun isRotated(path: String?): Boolean = !path.isNullOrBlank() && exifRotation(path) != 0

    /** [bitmap] turned upright as the EXIF data of the file at [path] says. */
    @JvmStatic
    fun fixImageOrientation(bitmap: Bitmap?, path: String?): Bitmap? {
        if (bitmap == null || path.isNullOrBlank()) return bitmap
        val degrees = exifRotation(path)
        if (degrees == 0) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** The file at [path] as base64 text (no line breaks), or an empty string. */
    @JvmStatic
    fun encodeImageBase64(path: String?): String {
        if (path.isNullOrBlank()) return ""
        return try {
            Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)
        } catch (e: IOException) {
            AppConstants.Logger.logWithTag("ImageUtil", "Error while reading image: " + e.message)
            ""
        }
    }

    /** Reads the picture at [source], scales it to [width] x [height] and writes it to [target]. */
    @JvmStatic
    fun resizeAndSave(source: String?, target: String?, format: Bitmap.CompressFormat, quality: Int, width: Int, height: Int): Boolean {
        if (source.isNullOrBlank() || target.isNullOrBlank() || width <= 0 || height <= 0) return false
        return try {
            val bitmap = BitmapFactory.decodeFile(source) ?: return false
            val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
            val bytes = ByteArrayOutputStream()
            scaled.compress(format, quality, bytes)
            FileOutputStream(target).use { it.write(bytes.toByteArray()) }
            true
        } catch (e: IOException) {
            AppConstants.Logger.logWithTag("ImageUtil", "Error while resizing image: " + e.message)
            false
        }
    }

    /** The file system path behind a content or file [uri], or null when it has none. */
    @JvmStatic
    fun getFilePathFromUri(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if ("file".equals(uri.scheme, true)) return uri.path
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val index = c.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (index >= 0) c.getString(index) else null
                } else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** The MediaStore images Uri of a document [uri] ("image:ID"), so its path can be looked up. */
    @JvmStatic
    fun toMediaUri(context: Context, uri: Uri?): Uri? {
        if (uri == null) return null
        val last = uri.lastPathSegment ?: return uri
        val id = last.substringAfterLast(':').toLongOrNull() ?: return uri
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    }

    // ---- downloads run by the appearance update ----

    private fun cacheAll(urls: List<String?>) {
        for (url in urls) {
            if (!url.isNullOrBlank()) cacheImage(url)
        }
    }

    /** Stores the banner images of the event's ads. */
    @JvmStatic
    fun downloadAdImages(eventId: String?) {
        if (eventId.isNullOrBlank()) return
        cacheAll(AppDatabase.queryWhere("ad", "eventid", eventId).map { it.getHtml("image") })
    }

    /** Stores the floor plan images of the event's maps. */
    @JvmStatic
    fun downloadMapImages(eventId: String?) {
        if (eventId.isNullOrBlank()) return
        cacheAll(AppDatabase.queryWhere("map", "eventid", eventId).map { it.getHtml("imageurl") })
    }

    /** Stores the map marker icon. */
    @JvmStatic
    fun downloadMarkerIcons() {
        cacheAll(listOf(AppPrefs.getString("navigationMarker")))
    }

    /** Stores the launcher tile icons. */
    @JvmStatic
    fun downloadLauncherIcons() {
        cacheAll(AppDatabase.queryAll("launchers").map { it.getHtml("icon") })
    }

}
