package org.alvenex.android.scroll;

import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener of the contact list. It keeps the number of rows before the end at which more
 * would be loaded; the contact list holds the whole roster, so nothing is loaded.
 */
public class PagingScrollListener extends RecyclerView.OnScrollListener {
    private int visibleThreshold;

    public void setVisibleThreshold(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }
}
