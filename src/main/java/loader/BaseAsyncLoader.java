package loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader whose work runs in loadInBackground on a background thread; it keeps the last result and
 * hands it on again when the loader is started anew.
 */
public abstract class BaseAsyncLoader<T> extends AsyncTaskLoader<T> {

    private T result;

    public BaseAsyncLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        result = null;
    }
}
