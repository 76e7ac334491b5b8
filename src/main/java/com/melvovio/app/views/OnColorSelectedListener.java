/*
 * A callback that hands the toolbar menu width, as an int, to its implementer, which resizes the nav bar logo.
 */
package com.melvovio.app.views;

public interface OnColorSelectedListener {
    void onNavBarLogoResize(int size);
}
