/*
 * Forwards lifecycle events to a BackgroundObserver by direct calls: ON_RESUME runs addListener,
 * ON_PAUSE runs removeListener, and other events are ignored. With a MethodCallsLogger present,
 * each call runs only if the logger approves it.
 */
package com.melvovio.app.utils;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class BackgroundTaskUtil_BackgroundObserver_LifecycleAdapter implements GeneratedAdapter {
  final BackgroundTaskUtil.BackgroundObserver observer;

  BackgroundTaskUtil_BackgroundObserver_LifecycleAdapter(BackgroundTaskUtil.BackgroundObserver observer) {
    this.observer = observer;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
      boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // The observer has no ON_ANY handlers, so that pass does nothing.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("addListener", 1)) {
        observer.addListener();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_PAUSE) {
      if (!hasLogger || logger.approveCall("removeListener", 1)) {
        observer.removeListener();
      }
      return;
    }
  }
}
