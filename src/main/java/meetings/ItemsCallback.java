/*
 * Receives a batch of loaded list items and a flag for further pages.
 */
package meetings;

import java.util.List;

public interface ItemsCallback {

    void onItemsLoaded(List<ListItem> ci, boolean morePages);

}
