package loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader whose work runs in loadInBackground on a background thread; a result that comes while the
 * loader is stopped is kept and handed on when it is started again. Each result is handed on once:
 * its callers start every load themselves (forceLoad).
 */
public abstract class BaseAsyncLoader<T> extends AsyncTaskLoader<T> {

    private T pending;

    public BaseAsyncLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        if (isStarted()) {
            super.deliverResult(data);
        } else {
            pending = data;
        }
    }

    @Override
    protected void onStartLoading() {
        if (pending != null) {
            T data = pending;
            pending = null;
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        pending = null;
    }
}
