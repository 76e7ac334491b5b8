/*
 * AsyncTaskLoader whose background work is one call. loadInBackground hands the operations given
 * at construction to the RequestHandler and returns whatever that produces as an Object. It adds
 * no caching or delivery logic of its own.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.melvovio.app.utils.network.AsyncInputOperations;

import requests.RequestHandler;

/**
 * Loader that hands its request to a RequestHandler on a background thread.
 */
public class AgendaLoader<T> extends AsyncTaskLoader<Object> {

    private final RequestHandler handler;
    private final AsyncInputOperations operations;

    public AgendaLoader(Context context, RequestHandler handler, AsyncInputOperations operations) {
        super(context);
        this.handler = handler;
        this.operations = operations;
    }

    @Override
    public Object loadInBackground() {
        return handler.handleRequest(operations);
    }
}
