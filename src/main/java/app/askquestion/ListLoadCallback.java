/*
 * Receives loaded rows and a flag telling whether loading has finished.
 */
package app.askquestion;

import com.melvovio.app.utils.DataRow;

import java.util.List;

public interface ListLoadCallback {
    void onListLoaded(List<DataRow> list, boolean finished);
}
