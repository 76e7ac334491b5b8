/*
 * A callback for scroll changes, which passes the view with its new and previous x and y offsets.
 */
package com.melvovio.app.views;

public interface ObservableScrollViewListener {

    void onScrollChanged(ObservableScrollView observableScrollView, int x, int y, int oldx, int oldy);
}
