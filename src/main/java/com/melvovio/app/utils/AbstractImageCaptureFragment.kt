/*
 * Lets a subclass fragment get a photo from the camera or from a document picker, save a JPEG copy
 * in the app's external pictures directory, and receive a resized bitmap through onImageLoaded.
 * Control runs from showImageSourceOptions to handleSourceChoice, then a permission check
 * (possibly via onRequestPermissionsResult), then a start method that launches an external
 * activity. The result comes back in onActivityResult, which loads and saves the image on a worker
 * thread and then scales it and calls back on the main thread. The lateinit fields carry state
 * between these steps, so a start method must run on this instance before its result is handled.
 */
package com.melvovio.app.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import appsettings.AppPrefs
import com.melvovio.app.BaseFragment
import com.melvovio.app.utils.AppConstants.Logger
import com.melvovio.app.views.DialogFactory
import com.melvovio.sisglobalforum20197935.R
import imageloading.ImageLoader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

abstract class AbstractImageCaptureFragment : BaseFragment() {
    /**
     * Set by both start methods and used in onActivityResult as the name of the saved copy in the
     * pictures directory.
     */
    private lateinit var tmpPictureName: String
    /**
     * For the camera, the FileProvider URI the camera app writes to; for the gallery, it is
     * overwritten with the picked document's URI.
     */
    private lateinit var captureImgUri: Uri
    private lateinit var capturedImgFile: File
    /**
     * Assigned on the worker thread and read in the main-thread handler; the handler message is
     * sent only after the assignment, which orders the two.
     */
    private lateinit var capturedBitmap: Bitmap
    private lateinit var reScaledBitmap: Bitmap

    /**
     * The target width for the final image
     */
    open fun getTargetWidth() = 0

    /**
     * The target height for the final image
     */
    open fun getTargetHeight() = 0

    /**
     * Callback when the image is loaded
     * @param imageFile The destination image file stored at the app's storage
     * @param bitmap The bitmap loaded
     */
    abstract fun onImageLoaded(imageFile: File, bitmap: Bitmap)

    /**
     * Brings the longer side to 1500 px and keeps the aspect ratio, scaling up as well as down.
     * For example, 4000x3000 gives 1500x1125, 3000x4000 gives 1125x1500, and 1000x800 is enlarged
     * to 1500x1200. Square images take the width branch.
     */
    private fun scaleToMaxSide(capturedImage: Bitmap): Bitmap {
        val width = capturedImage.width
        val height = capturedImage.height
        val scaledImage = if (capturedImage.width >= capturedImage.height) {
            scaleByWidth(capturedImage, width, height)
        } else {
            scaleByHeight(capturedImage, width, height)
        }
        return scaledImage
    }

    private fun getPicturesDir(): File? {
        return activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    }

    private fun getFileProviderAuthority(): String {
        return "${context!!.packageName}.fileprovider"
    }

    /**
     * Returns null for a URI with no authority. Otherwise it decodes the stream and stores the
     * bitmap in MediaStore through saveBitmapToUri, returning that new content URI. Only
     * FileNotFoundException is caught, and the stream is closed in every case.
     */
    private fun resolveImageUri(context: Context, rawUri: Uri): Uri? {
        if (rawUri.authority == null) {
            return null
        }

        val contentResolver: ContentResolver = context.contentResolver
        var stream: InputStream? = null

        try {
            stream = contentResolver.openInputStream(rawUri)
            val bitmap = BitmapFactory.decodeStream(stream)
            return saveBitmapToUri(context, bitmap)
        } catch (e: FileNotFoundException) {
            Logger.error("TC: AF", "Error while getting image URI : ${e.message}")
        } finally {
            try {
                stream?.close()
            } catch (e: IOException) {
                Logger.error("TC: AF", "Error while getting image URI : ${e.message}")
            }
        }
        return null
    }

    private fun scaleByHeight(capturedImage: Bitmap, width: Int, height: Int): Bitmap {
        val targetDimension = 1500F
        val scale = targetDimension / height
        // Fractional sizes are truncated later by toInt, for example 3000 * 0.375 = 1125.0.
        val targetWidth = width * scale
        return getScaledImage(targetDimension, targetWidth, capturedImage)!!
    }

    private fun scaleByWidth(capturedImage: Bitmap, width: Int, height: Int): Bitmap {
        val targetDimension = 1500F
        val scale = targetDimension / width
        val targetHeight = height * scale
        // Argument order is height first, matching getScaledImage's parameter order.
        return getScaledImage(targetHeight, targetDimension, capturedImage)!!
    }

    private fun getScaledImage(targetHeight: Float, targetWidth: Float, capturedImage: Bitmap): Bitmap? {
        // Filtering is turned off, so the scaled pixels are not bilinear-filtered.
        return Bitmap.createScaledBitmap(capturedImage, targetWidth.toInt(), targetHeight.toInt(), false)
    }

    /**
     * Produces a name like tmp_<epoch millis>.jpg, unique per millisecond.
     */
    private fun createTmpFileName(): String {
        return "tmp_" + System.currentTimeMillis().toString() + ".jpg"
    }

    /**
     * Delegates straight to scaleToMaxSide, so getTargetWidth and getTargetHeight do not affect
     * this step.
     */
    private fun scaleToTarget(capturedImage: Bitmap): Bitmap {
        return scaleToMaxSide(capturedImage)
    }

    /**
     * Stores the bitmap in the device's media store and returns its content URI
     */
    private fun saveBitmapToUri(context: Context, bitmap: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // insertImage writes the bitmap itself to the media store and returns its content URI as a
        // string.
        val path = MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "Title", null)
        return Uri.parse(path)
    }

    /**
     * Starts the native camera capture
     */
    private fun startCameraCapture(activity: Activity) {
        PrefsHelper.LoginStore.setSkipNextLogout(activity, true)

        try {
            tmpPictureName = createTmpFileName()
            // getUriForFile throws IllegalArgumentException unless a FileProvider with this
            // authority covers the pictures directory.
            val photoFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), tmpPictureName)
            captureImgUri =
                FileProvider.getUriForFile(activity, getFileProviderAuthority(), photoFile)
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // With EXTRA_OUTPUT set, the camera app writes the full image to photoFile, which
            // onActivityResult later reads back through captureImgUri.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureImgUri)
            takePictureIntent.putExtra("return-data", true)
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // 283: camera capture request
            activity.startActivityForResult(takePictureIntent, 283)
        } catch (e: ActivityNotFoundException) {
            // When no app handles image capture, the error is only printed and no result will
            // arrive.
            e.printStackTrace()
        }
    }

    /**
     * Starts the native gallery
     */
    private fun startGalleryPicker(activity: Activity) {
        PrefsHelper.LoginStore.setSkipNextLogout(activity, true)

        // The name is fixed now because onActivityResult needs it to name the saved copy.
        tmpPictureName = createTmpFileName()
        val intent = Intent()
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "image/*")
        // The persistable flag is what allows takePersistableUriPermission to succeed when the
        // result is handled.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.action = Intent.ACTION_OPEN_DOCUMENT
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        // 282: gallery pick request
        activity.startActivityForResult(intent, 282)
    }

    protected fun startCameraIfPermitted() {
        // A result of 0 means PERMISSION_GRANTED. When the permission is missing, request code 121
        // is checked again in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                activity!!,
                "android.permission.CAMERA"
            ) != 0
        ) {
            ActivityCompat.requestPermissions(
                activity!!, arrayOf("android.permission.CAMERA"), 121
            )
        } else {
            startCameraCapture(activity!!)
        }
    }

    protected fun startGalleryIfPermitted() {
        if (ContextCompat.checkSelfPermission(
                activity!!,
                "android.permission.READ_EXTERNAL_STORAGE"
            ) != 0
        ) {
            ActivityCompat.requestPermissions(
                activity!!, arrayOf("android.permission.READ_EXTERNAL_STORAGE"), 122
            )
        } else {
            startGalleryPicker(activity!!)
        }
    }

    /**
     * Writes a JPEG at quality 50. If the file already exists, createNewFile returns false and
     * FileOutputStream then overwrites it. IO errors propagate to the caller, and the stream is
     * closed in finally.
     */
    protected fun saveBitmapToFile(destinationFile: File, bitmap: Bitmap) {
        destinationFile.createNewFile()
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos)
        val bitmapData = bos.toByteArray()
        val fos = FileOutputStream(destinationFile)
        try {
            fos.write(bitmapData)
            fos.flush()
        } finally {
            fos.close()
        }
    }

    /**
     * Runs on the worker threads started by onActivityResult. With the default zero targets it
     * decodes the full image: ImageDecoder on API 28+, otherwise BitmapFactory on a stream that
     * use closes. A failed BitmapFactory decode returns null, which the callers turn into an
     * exception with !!.
     */
    fun loadBitmap(context: Context, imageUri: Uri): Bitmap? {
        // Only when a subclass returns positive values for both targets does ImageLoader load the
        // image with a center crop.
        if (getTargetWidth() > 0 && getTargetHeight() > 0) {
            return ImageLoader.with(context)
                .load(imageUri)
                .asBitmap()
                .override(getTargetHeight(), getTargetWidth())
                .centerCrop()
                .get()
        }
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(
                        context.contentResolver,
                        imageUri
                    )
                )
            }
            else -> {
                context.contentResolver.openInputStream(imageUri).use {
                    BitmapFactory.decodeStream(it)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results return here, which also skips the super call.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // Captured from camera
        if (requestCode == 283) {
            val mainLooper = Looper.getMainLooper()

            // The handler runs on the main looper, so scaling and onImageLoaded execute on the
            // main thread after the worker finishes.
            val handler = object : Handler(mainLooper) {
                override fun handleMessage(message: Message) {
                    super.handleMessage(message)
                    reScaledBitmap = scaleToTarget(capturedBitmap)
                    onImageLoaded(capturedImgFile, reScaledBitmap)
                }
            }

            val thread = object : Thread() {
                override fun run() {
                    // requireContext throws if the fragment was detached while the camera was
                    // open.
                    capturedBitmap = loadBitmap(requireContext(), captureImgUri)!!
                    // The copy is saved next to the camera's output under the same tmpPictureName,
                    // so it replaces that file at quality 50.
                    capturedImgFile = File(getPicturesDir(), tmpPictureName)
                    saveBitmapToFile(capturedImgFile, capturedBitmap)
                    handler.sendEmptyMessage(1)
                }
            }

            thread.start()
        }

        // Select from gallery
        if (requestCode == 282 && data != null && data.data != null) {
            captureImgUri = data.data!!

            // This keeps read access to the picked document beyond this result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                context!!.contentResolver.takePersistableUriPermission(
                    captureImgUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            val mainLooper = Looper.getMainLooper()

            val handler = object : Handler(mainLooper) {
                override fun handleMessage(message: Message) {
                    super.handleMessage(message)
                    reScaledBitmap = scaleToTarget(capturedBitmap)
                    onImageLoaded(capturedImgFile, reScaledBitmap)
                }
            }

            val thread = object : Thread() {
                override fun run() {
                    // URIs from that photos provider are first copied into MediaStore by
                    // resolveImageUri and loaded from the new URI, while all other URIs are loaded
                    // directly. If the context is null or resolution yields null, !! throws on the
                    // worker thread.
                    if (data.data!!.scheme == ContentResolver.SCHEME_CONTENT && data.data.toString()
                            .startsWith("content://com.google.android.apps.photos.content")
                    ) {
                        val resolvedUri = context?.let { resolveImageUri(it, data.data!!) }
                        capturedBitmap = context?.let { ctx -> resolvedUri?.let { loadBitmap(ctx, it) } }!!
                    } else {
                        capturedBitmap = context?.let { loadBitmap(it, captureImgUri) }!!
                    }

                    // The copy uses the name chosen in startGalleryPicker, in the app's own
                    // pictures directory.
                    capturedImgFile = File(getPicturesDir(), tmpPictureName)
                    saveBitmapToFile(capturedImgFile, capturedBitmap)
                    handler.sendEmptyMessage(1)
                }
            }

            thread.start()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds the source list from choice codes 129 and 120, not the request codes. The gallery
     * option appears only when the allow_import_from_camera_roll resource is true.
     */
    protected fun showImageSourceOptions() {
        val availableActions = ArrayList<ListItem>()

        // 129: take a picture with the camera
        availableActions.add(
            ListItem(
                129,
                AppPrefs.getRawString("photosharer_action_take_picture")
            )
        )

        if (resources.getBoolean(R.bool.allow_import_from_camera_roll)) {
            // 120: pick an image from the gallery
            availableActions.add(
                ListItem(
                    120,
                    AppPrefs.getRawString("photosharer_action_open_gallery")
                )
            )
        }

        // With a single option, such as the camera only, the choice is made directly without
        // showing a dialog.
        if (availableActions.size == 1) {
            handleSourceChoice(availableActions[0].code)
        } else {
            DialogFactory.showListDialog(context!!, availableActions) { code, _ ->
                handleSourceChoice(code)
            }
        }
    }

    /**
     * Codes other than 120 and 129 are ignored, and nothing starts while the fragment has no
     * activity.
     */
    private fun handleSourceChoice(requestCode: Int) {
        when (requestCode) {
            120 -> {
                if (activity != null) {
                    startGalleryIfPermitted()
                }
            }

            129 -> {
                if (activity != null) {
                    startCameraIfPermitted()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The permission is checked again instead of reading grantResults. If the fragment has
        // lost its activity, activity ?: return exits without starting anything.
        when (requestCode) {
            122 -> {
                if (ContextCompat.checkSelfPermission(
                        activity ?: return,
                        "android.permission.READ_EXTERNAL_STORAGE"
                    ) == 0
                ) {
                    startGalleryPicker(activity ?: return)
                }
            }
            121 -> {
                if (ContextCompat.checkSelfPermission(
                        activity ?: return,
                        "android.permission.CAMERA"
                    ) == 0
                ) {
                    startCameraCapture(activity ?: return)
                }
            }
        }
    }
}
