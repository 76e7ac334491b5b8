/*
 * Callback that receives AsyncInputOperations and returns any result object.
 */
package app.askquestion;

import com.melvovio.app.utils.network.AsyncInputOperations;

public interface AsyncInputCallback {
    Object execute(AsyncInputOperations operations);
}
