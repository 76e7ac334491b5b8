/*
 * Declares a single no-argument callback, to be run when something is dismissed.
 */
package app.callback;

public interface DismissListener {

    void onDismiss();
}
