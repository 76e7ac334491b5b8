package app.suggest.view;

public interface Refreshable {

    /**
     * Refreshes the content.
     */
    public void refresh();

    /**
     * Resets the items to their original state.
     */
    public void reset();

}
