/*
 * Builds a WebView that consumes touch events for a short window after a double tap, so the page
 * does not react to it, and that consumes events from every pointer except the first. A
 * GestureDetector fed from onTouchEvent records a flag and a timestamp through its listener.
 * onTouchEvent compares the elapsed time with the system double-tap timeout.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class NoDoubleTapWebview extends WebView {

  private GestureDetector              gestureDetector;
  private AtomicBoolean                doubleTapDetected = new AtomicBoolean(false);
  private AtomicLong                   lastDoubleTapTime = new AtomicLong(0);

  public NoDoubleTapWebview(Context context, AttributeSet attrs) {
    super(context, attrs);
    gestureDetector = new GestureDetector(context, new DoubleTapListener());
  }

  public NoDoubleTapWebview(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    gestureDetector = new GestureDetector(context, new DoubleTapListener());
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    final int action = ev.getAction();
    // Takes the pointer index from the action bits; a second finger going down (action 0x0105)
    // gives index 1.
    int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    int pointerId = ev.getPointerId(pointerIndex);
    if (pointerId == 0) {
      gestureDetector.onTouchEvent(ev);
      if (doubleTapDetected.get()) {
        long timeSinceDoubleTap = System.currentTimeMillis() - lastDoubleTapTime.get();
        // Within the timeout the event is consumed; once the timeout has passed, the flag is
        // cleared and events reach the WebView again.
        if (timeSinceDoubleTap <= ViewConfiguration.getDoubleTapTimeout()) {
          return true;
        } else {
          doubleTapDetected.set(false);
        }
      }
      return super.onTouchEvent(ev);
    } else {
      return true; // ignore events from any pointer other than the first one
    }
  }

  private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      doubleTapDetected.set(true);
      lastDoubleTapTime.set(System.currentTimeMillis());
      return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      doubleTapDetected.set(true);
      lastDoubleTapTime.set(System.currentTimeMillis());
      return true;
    }
  }

}
