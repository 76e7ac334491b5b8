/*
 * Callback receiving start, failure message and string result of a request.
 */
package callbacks;

public interface RequestCallback {
  void onStarted();

  void onFailed(String message);

  void onCompleted(String result);
}
