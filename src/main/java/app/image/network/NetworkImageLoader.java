/*
 * Fetches a Uri over HTTP and returns its body as a stream. Each call turns the load option flags
 * into a cache rule, builds a request from the Uri text, runs it on the stored client, rejects
 * statuses of 300 and above, and wraps a successful body with a from-cache flag and its length.
 */
package app.image.network;

import android.net.Uri;

import java.io.IOException;

import v5.cvbnmmmmmmmnbvc_2;
import v5.weporicvyjjtpon_2;

import vb.pqwpoepqmxmcvnk_2;
import vb.pwoiewvmewrweoi_2;
import vb.sviapqwqwpteorp_2;
import vb.urwoiwwqwpeowwx_2;
import vb.wergeegkjgrgern_2;
import vb.woxcmvbeorowrrw;

/**
 * Implementation of {@link weporicvyjjtpon_2} that loads a {@link Uri} from the network through an
 * HTTP call factory.
 */
public final class NetworkImageLoader implements weporicvyjjtpon_2 {

  private final sviapqwqwpteorp_2.begkelgelgbkewg_2 client;

  public NetworkImageLoader(woxcmvbeorowrrw client) {
    this.client = client;
    client.ergbrbfbfbbbbfb();
  }

  @Override
  public weporicvyjjtpon_2.begkelgelgbkewg_2 begkelgelgbkewg(Uri uri, int loadOptions) throws IOException {
    wergeegkjgrgern_2 cacheControl;
    // Zero means no flags, so the request is sent without any cache rule.
    if (loadOptions == 0) {
      cacheControl = null;
    } else {
      // Derive the cache policy from the load option flags
      if (cvbnmmmmmmmnbvc_2.wergeegkjgrgern(loadOptions)) {
        cacheControl = wergeegkjgrgern_2.nqwpnvnnwpnvwvq;
      } else {
        wergeegkjgrgern_2.begkelgelgbkewg_2 builder = new wergeegkjgrgern_2.begkelgelgbkewg_2();
        // Each flag test that is false adds one restriction to the rule; when both are true the
        // builder gets no calls before being built.
        if (!cvbnmmmmmmmnbvc_2.sviapqwqwpteorp(loadOptions)) {
          builder.wergergesddfbwq();
        }
        if (!cvbnmmmmmmmnbvc_2.kvnkasjvnaksdsj(loadOptions)) {
          builder.wergeegkjgrgern();
        }
        cacheControl = builder.begkelgelgbkewg();
      }
    }
    pqwpoepqmxmcvnk_2.begkelgelgbkewg_2 okHttpRequestBuilder =
        new pqwpoepqmxmcvnk_2.begkelgelgbkewg_2().skjfnskeroirteq(uri.toString());
    if (cacheControl != null) {
      okHttpRequestBuilder.ergbrbfbfbbbbfb(cacheControl);
    }
    pwoiewvmewrweoi_2 okHttpResponse = client.newCall(okHttpRequestBuilder.begkelgelgbkewg()).execute();
    int resultCode = okHttpResponse.kvnkasjvnaksdsj();
    if (resultCode >= 300) { // any status of 300 or above is treated as a failure
      okHttpResponse.ergbrbfbfbbbbfb().close(); // release the response body before failing
      throw new weporicvyjjtpon_2.ergbrbfbfbbbbfb_2(resultCode + " " + okHttpResponse.vrtpouuwuuvpqpw(),
          loadOptions, resultCode);
    }
    // The response counts as served from cache when sviapqwqwpteorp() returns non-null.
    boolean fromCache = okHttpResponse.sviapqwqwpteorp() != null;
    urwoiwwqwpeowwx_2 responseBody = okHttpResponse.ergbrbfbfbbbbfb();
    // The body is not closed here; its stream and length go to the caller, who must close the
    // stream.
    return new weporicvyjjtpon_2.begkelgelgbkewg_2(responseBody.byteStream(), fromCache,
        responseBody.contentLength());
  }

}
