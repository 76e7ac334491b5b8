/*
 * Callback receiving start, failure message and string result of a task.
 */
package callbacks;

public interface TaskCallback {
  void onStarted();

  void onFailed(String message);

  void onCompleted(String result);
}
