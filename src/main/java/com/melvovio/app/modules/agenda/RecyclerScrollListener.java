package com.melvovio.app.modules.agenda;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the header of the section at the top of the agenda list pinned while the list scrolls.
 */
public class RecyclerScrollListener extends RecyclerView.OnScrollListener {

    private final HeaderItemDecoration headerDecoration;

    public RecyclerScrollListener(RecyclerView recyclerView, HeaderItemDecoration.StickyHeaderInterface headers) {
        headerDecoration = new HeaderItemDecoration(recyclerView, headers);
        recyclerView.addItemDecoration(headerDecoration);
    }
}
