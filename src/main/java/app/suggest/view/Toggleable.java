/*
 * Declares a paired setter and getter for an enabled state.
 */
package app.suggest.view;

public interface Toggleable {
    void setEnabled(boolean enabled);
    boolean isEnabled();
}
