/*
 * Base for paged RecyclerView adapters: the data rows in items are followed by one footer row
 * whose look follows a four-value footer state. Subclasses supply the data row holders, their
 * binding and onLoadMore, while callers move the footer through showHasMore, showLoading,
 * showNoMore and showLoadError. Each real state change posts a full refresh onto the attached
 * RecyclerView, and loadMore does nothing while the state is loading.
 */
package com.ixneren.reader.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表适配器：数据行之后跟一行“加载更多”，滑到底时（ScrollLoadListener）调 loadMore
 */
public abstract class BaseCommentAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Chosen far from 0, which data rows get from the default getItemViewType unless a subclass
     * overrides it, so footer and data types do not clash in onCreateViewHolder.
     */
    private static final int TYPE_FOOTER = Integer.MAX_VALUE;

    private static final int STATE_HAS_MORE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_NO_MORE = 2;
    private static final int STATE_LOAD_ERROR = 3;

    /**
     * 数据，子类可直接换成与页面共用的列表
     */
    protected List<T> items = new ArrayList<T>();
    /**
     * When false, or while items is empty, no footer row is counted and getItemCount equals
     * items.size().
     */
    public boolean loadMoreEnabled = true;
    private boolean hasMore;
    /**
     * Starts as no-more, so a footer bound before any show call reads the no-more text without a
     * spinner.
     */
    private int footerState = STATE_NO_MORE;
    /**
     * Set only while attached; footer refreshes are posted through it and skipped when it is null.
     */
    private RecyclerView recyclerView;
    /**
     * 底部状态多在滑动回调里改变，那时 RecyclerView 不许刷新，所以投递到下一帧
     */
    private Runnable footerRefresh = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract void onLoadMore();

    /**
     * 替换数据：在原列表上清空再加入，与页面共用的列表跟着变
     */
    public void setItems(List<T> list) {
        // No notify is sent here or in addItems, so the caller must refresh the adapter after
        // changing data.
        items.clear();
        addItems(list);
    }

    public void addItems(List<T> list) {
        // A null list is ignored and the current rows stay.
        if (list != null) {
            items.addAll(list);
        }
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean isLoading() {
        return footerState == STATE_LOADING;
    }

    /**
     * 数据行不超过这个数时不加载下一页
     */
    public int getLoadMoreThreshold() {
        return 0;
    }

    public void loadMore() {
        // Scroll callbacks that arrive while a page is loading are dropped here, and the footer
        // retry click goes through the same check.
        if (!isLoading()) {
            onLoadMore();
        }
    }

    public void showHasMore() {
        // showHasMore and showNoMore also update hasMore; showLoading and showLoadError leave it
        // as it was.
        hasMore = true;
        setFooterState(STATE_HAS_MORE);
    }

    public void showLoading() {
        setFooterState(STATE_LOADING);
    }

    public void showNoMore() {
        hasMore = false;
        setFooterState(STATE_NO_MORE);
    }

    public void showLoadError() {
        setFooterState(STATE_LOAD_ERROR);
    }

    private void setFooterState(int state) {
        // 状态不变不刷新：刷新后的布局会再触发滑动回调，避免反复加载
        if (footerState == state) {
            return;
        }
        footerState = state;
        // Without a RecyclerView the new state is only stored and shows the next time the footer
        // is bound.
        if (recyclerView != null) {
            recyclerView.post(footerRefresh);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Drops a refresh still queued so notifyDataSetChanged does not run after detaching.
        recyclerView.removeCallbacks(footerRefresh);
        this.recyclerView = null;
    }

    private boolean hasFooter() {
        return loadMoreEnabled && !items.isEmpty();
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index items.size(); e.g. 5 items give rows 0 to 4 as data and row 5
        // as footer, and with no footer that index is never asked for.
        return position == items.size() ? TYPE_FOOTER : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new FooterHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading_more_layout, parent, false));
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            ((FooterHolder) holder).bind();
        } else {
            onBindItemViewHolder(holder, position);
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView;
        private View progressView;

        FooterHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.item_load_more_view);
            progressView = itemView.findViewById(R.id.item_load_more_pg);
            itemView.setOnClickListener(this);
        }

        void bind() {
            // Spinner shows for has-more and loading; the text reads no-more or load-fail for
            // those two states and the loading text for the other two.
            progressView.setVisibility(footerState == STATE_LOADING || footerState == STATE_HAS_MORE ? View.VISIBLE : View.GONE);
            textView.setText(footerState == STATE_NO_MORE ? R.string.txt_no_more
                    : footerState == STATE_LOAD_ERROR ? R.string.txt_load_fail : R.string.txt_loading);
        }

        @Override
        public void onClick(View v) {
            // 加载失败时点击重试
            if (footerState == STATE_LOAD_ERROR) {
                loadMore();
            }
        }
    }
}
