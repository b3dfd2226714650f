/*
 * Drives paging for a comment list. On every scroll callback it checks whether the last adapter
 * item is on screen. It calls the adapter's loadMore when loading more is enabled, the list holds
 * more items than the adapter's threshold, and no load is already running. Only a
 * LinearLayoutManager or a subclass is checked; any other layout manager is ignored.
 */
package com.ixneren.reader.ui.view.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ixneren.reader.ui.adapter.BaseCommentAdapter;

public class ScrollLoadListener extends RecyclerView.OnScrollListener {

    private RecyclerView recyclerView;

    public ScrollLoadListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        BaseCommentAdapter adapter = (BaseCommentAdapter) recyclerView.getAdapter();
        if (layoutManager == null) {
            throw new RuntimeException("you should call setLayoutManager() first!!");
        }

        if (layoutManager instanceof LinearLayoutManager) {
            int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            // Example: with 20 items and a threshold of 10, showing position 19 calls loadMore.
            // The isLoading check keeps later scroll events at that position from calling it again
            // while a load runs.
            if (adapter.loadMoreEnabled && adapter.getItemCount() > adapter.getLoadMoreThreshold() && (adapter.getItemCount() - 1 == lastVisibleItem) && !adapter.isLoading()) {
                adapter.loadMore();
            }
        }
    }
}
