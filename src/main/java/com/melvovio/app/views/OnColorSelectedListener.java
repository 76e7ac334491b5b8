/*
 * A callback that hands a chosen color, as an int, to its implementer.
 */
package com.melvovio.app.views;

public interface OnColorSelectedListener {
    void onColorSelected(int color);
}
