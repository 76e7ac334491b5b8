package imageloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * Loads an image synchronously as a Bitmap, sized and cropped as asked (Glide underneath).
 * Must not be called on the main thread.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static Request with(Context context) {
        return new Request(context);
    }

    public static final class Request {
        private final Context context;
        private Object source;
        private int width;
        private int height;
        private boolean keepAspect;
        private boolean centerCrop;

        Request(Context context) {
            this.context = context;
        }

        public Request load(Uri uri) {
            source = uri;
            return this;
        }

        public Request load(File file) {
            source = file;
            return this;
        }

        /** The image is scaled to width x height. */
        public Request resize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Request override(int width, int height) {
            return resize(width, height);
        }

        /** The image is scaled to fit inside the size, keeping its aspect ratio. */
        public Request keepAspect() {
            keepAspect = true;
            return this;
        }

        /** The image is scaled to fill the size and cropped in the centre. */
        public Request centerCrop() {
            centerCrop = true;
            return this;
        }

        public Request asBitmap() {
            return this;
        }

        public Bitmap get() throws ExecutionException, InterruptedException {
            RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap().load(source);
            if (width > 0 && height > 0) {
                builder = builder.override(width, height);
            }
            if (centerCrop) {
                builder = builder.centerCrop();
            } else if (keepAspect) {
                builder = builder.fitCenter();
            }
            return builder.submit().get();
        }
    }
}
