/*
 * Base for fragments that show a RecyclerView found at R.id.recyclerView in the current view, or
 * null when there is no view. Subclasses supply the no-content view. hideContent sets that view to
 * GONE and showContent sets it to VISIBLE, and both do nothing when it is null.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.views.NoContentView;
import com.melvovio.sisglobalforum20197935.R;

public abstract class RecyclerFragment  extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public RecyclerView getRecyclerView() {
        if (getView() == null) {
            return null;
        }

        return (RecyclerView) getView().findViewById(R.id.recyclerView);
    }

    public abstract NoContentView getNoContentView();

    protected void hideContent() {
        ViewGroup noContentView = getNoContentView();
        if(noContentView != null)
            noContentView.setVisibility(View.GONE);
    }

    protected void showContent() {
        ViewGroup noContentView = getNoContentView();
        if(noContentView != null)
            noContentView.setVisibility(View.VISIBLE);
    }
}
