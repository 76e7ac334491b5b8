/*
 * Callback receiving start, failure message and the url of an uploaded file.
 */
package callbacks;

public interface UploadCallback {
  void onStart();

  void onError(String message);

  void onSuccess(String url);
}
