package requests;

import com.melvovio.app.utils.network.AsyncInputOperations;

/**
 * Does the work of one loader request in the background and returns its result.
 */
public interface RequestHandler {

    Object handleRequest(AsyncInputOperations operations);

}
