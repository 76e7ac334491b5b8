/*
 * Declares a single callback that receives an integer index when one is selected.
 */
package app.callback;

public interface IndexListener {

    void onIndexSelected(int index);
}
