package com.melvovio.app.utils;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Forwards a click only if the same view was not clicked within the given interval.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private final long minIntervalMillis;
    private Map<View, Long> lastClickTimes;

    public DebouncedClickListener(long minIntervalMillis) {
        this.minIntervalMillis = minIntervalMillis;
        this.lastClickTimes = new WeakHashMap<>();
    }

    @Override
    public void onClick(View v) {
        Long lastClickTime = lastClickTimes.get(v);
        long now = SystemClock.uptimeMillis();

        // every click restarts the interval, also an ignored one
        lastClickTimes.put(v, now);

        if(lastClickTime == null || (now - lastClickTime) > minIntervalMillis) {
            onDebouncedClick(v);
        }
    }

    public abstract void onDebouncedClick(View v);
}
