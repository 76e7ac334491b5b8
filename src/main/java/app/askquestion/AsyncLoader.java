/*
 * Runs the supplied callback's execute step on the loader's background thread, passing it the
 * stored input operations, and casts whatever it returns to the result type T without a check.
 */
package app.askquestion;

import android.content.Context;

import com.melvovio.app.utils.network.AsyncInputOperations;

import loader.BaseAsyncLoader;

public class AsyncLoader<T> extends BaseAsyncLoader<T> {
    private AsyncInputCallback dataSource;
    private AsyncInputOperations inputOperations;

    public AsyncLoader(Context context, AsyncInputCallback loader, AsyncInputOperations operations) {
        super(context);
        this.dataSource = loader;
        this.inputOperations = operations;
    }

    @Override
    public T loadInBackground() {
        return (T) this.dataSource.execute(this.inputOperations);
    }
}
