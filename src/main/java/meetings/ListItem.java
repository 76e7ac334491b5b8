/*
 * Abstract list entry; each subclass reports an integer view type.
 */
package meetings;

public abstract class ListItem {

    public abstract int getViewType();

}
