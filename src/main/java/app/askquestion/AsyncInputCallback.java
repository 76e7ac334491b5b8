package app.askquestion;

import com.melvovio.app.modules.askaquestion.AsyncInputOperations;

public interface AsyncInputCallback {
    Object execute(AsyncInputOperations operations);
}
