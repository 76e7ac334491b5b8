/*
 * Fetches a Uri over HTTP and returns its body as a stream. Each call turns the load option flags
 * into a cache rule, builds a request from the Uri text, runs it on the stored client, rejects
 * statuses of 300 and above, and wraps a successful body with a from-cache flag and its length.
 */
package app.image.network;

import android.net.Uri;

import java.io.IOException;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * Implementation of {@link Downloader} that loads a {@link Uri} from the network through an
 * HTTP call factory.
 */
public final class NetworkImageLoader implements Downloader {

  private final Call.Factory client;
  private final Cache cache;

  public NetworkImageLoader(OkHttpClient client) {
    this.client = client;
    this.cache = client.cache();
  }

  @Override
  public Response load(Uri uri, int loadOptions) throws IOException {
    CacheControl cacheControl;
    // Zero means no flags, so the request is sent without any cache rule.
    if (loadOptions == 0) {
      cacheControl = null;
    } else {
      // Derive the cache policy from the load option flags
      if (NetworkPolicy.isOfflineOnly(loadOptions)) {
        cacheControl = CacheControl.FORCE_CACHE;
      } else {
        CacheControl.Builder builder = new CacheControl.Builder();
        // Each flag test that is false adds one restriction to the rule; when both are true the
        // builder gets no calls before being built.
        if (!NetworkPolicy.shouldReadFromDiskCache(loadOptions)) {
          builder.noCache();
        }
        if (!NetworkPolicy.shouldWriteToDiskCache(loadOptions)) {
          builder.noStore();
        }
        cacheControl = builder.build();
      }
    }
    Request.Builder okHttpRequestBuilder =
        new Request.Builder().url(uri.toString());
    if (cacheControl != null) {
      okHttpRequestBuilder.cacheControl(cacheControl);
    }
    okhttp3.Response okHttpResponse = client.newCall(okHttpRequestBuilder.build()).execute();
    int resultCode = okHttpResponse.code();
    if (resultCode >= 300) { // any status of 300 or above is treated as a failure
      okHttpResponse.body().close(); // release the response body before failing
      throw new ResponseException(resultCode + " " + okHttpResponse.message(),
          loadOptions, resultCode);
    }
    // The response counts as served from cache when cacheResponse() returns non-null.
    boolean fromCache = okHttpResponse.cacheResponse() != null;
    ResponseBody responseBody = okHttpResponse.body();
    // The body is not closed here; its stream and length go to the caller, who must close the
    // stream.
    return new Response(responseBody.byteStream(), fromCache,
        responseBody.contentLength());
  }

  /** Closes the client's disk cache, if it has one. */
  @Override
  public void shutdown() {
    if (cache != null) {
      try {
        cache.close();
      } catch (IOException ignored) {
      }
    }
  }

}
