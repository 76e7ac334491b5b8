package image

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.AppConstants
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Future

object ImageUtil {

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

    fun loadImageResized(imageView: ImageView, url: String, placeholder: Int, width: Int, height: Int) {
        Glide.with(TCApplication.getInstance().applicationContext)
                .load(url)
                .centerCrop()
                .placeholder(placeholder)
                .override(width, height)
                .into(imageView)
    }

    fun loadImageWithPlaceholder(imageView: ImageView, url: String, placeholder: Int) {
        Glide.with(TCApplication.getInstance().applicationContext)
                .load(url)
                .placeholder(placeholder)
                .into(imageView)
    }

    fun loadImageWithPlaceholders(imageView: ImageView, url: String, placeholder: Int, errorRes: Int, fallbackRes: Int) {
        Glide.with(TCApplication.getInstance().applicationContext)
                .load(url)
                .placeholder(placeholder)
                .error(errorRes)
                .fallback(fallbackRes)
                .into(imageView)
    }

}
