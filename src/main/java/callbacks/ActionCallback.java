/*
 * Callback receiving start, failure message and completion without a result.
 */
package callbacks;

public interface ActionCallback {
  void onStarted();

  void onFailed(String message);

  void onCompleted();
}
