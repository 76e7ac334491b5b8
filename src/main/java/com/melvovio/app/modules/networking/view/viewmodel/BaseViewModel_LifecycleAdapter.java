/*
 * Forwards lifecycle events from the owner to a BaseViewModel. Only ON_STOP is acted on, by
 * calling onFragmentStop, and calls flagged onAny are ignored.
 */
package com.melvovio.app.modules.networking.view.viewmodel;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class BaseViewModel_LifecycleAdapter implements GeneratedAdapter {
    final BaseViewModel viewModel;

    BaseViewModel_LifecycleAdapter(BaseViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            // With a logger, the method runs only if the logger approves the call. Without one, it
            // always runs.
            if (!hasLogger || logger.approveCall("onFragmentStop", 1)) {
                this.viewModel.onFragmentStop();
            }
        }
    }
}
