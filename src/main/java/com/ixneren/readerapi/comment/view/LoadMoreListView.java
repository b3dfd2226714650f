/*
 * Extends ListView to fire a load-more callback when scrolling stops with the last row visible.
 * The list listens to its own scroll events: onScroll caches the item count. When scrolling goes
 * idle at the end, onScrollStateChanged asks the LoadMoreListener whether more exists, adds a
 * progress footer and calls onLoadMore. The loading flag blocks further requests until the owner
 * calls removeLoadingFooter, which removes the footer and clears the flag.
 */
package com.ixneren.readerapi.comment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mianfeia.book.R;

/**
 * 加载更多的ListView
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * 加载更多监听
     */
    private LoadMoreListener listener;
    /**
     * 上下文
     */
    Context context;
    /**
     * foot视图
     */
    View footerView;
    /**
     * 是否正在读取
     */
    private boolean loading;
    /**
     * 数据总数
     */
    private int totalItemCount;
    /**
     * 进度条
     */
    ProgressBar progressBar;
    /**
     * 更多
     */
    TextView loadMoreText;

    /**
     * Every constructor runs initView, so the footer and scroll listener exist however the view is
     * created.
     */
    public LoadMoreListView(Context context) {
        super(context);
        initView(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // The footer is inflated once without a parent, so the same view can be added and removed
        // on each load.
        footerView = LayoutInflater.from(this.context).inflate(R.layout.item_loading_more_layout, null, false);
        progressBar = (ProgressBar) footerView.findViewById(R.id.item_load_more_pg);
        loadMoreText = (TextView) footerView.findViewById(R.id.item_load_more_view);
        setOnScrollListener(this);
    }

    /**
     * remove LoadingFooter
     */
    public void removeLoadingFooter(){
        // The owner must call this after each load, whether it succeeded or failed; otherwise
        // loading stays true and no further load starts.
        removeFooterView(footerView);
        loading = false;
    }
    /**
     * 设置监听
     */
    public void setListener(LoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // totalItemCount comes from onScroll and counts the footer and any headers. With 10 rows
        // and no footer, a last visible position of 9 equals 10 - 1 and the check passes.
        if (scrollState == SCROLL_STATE_IDLE && (totalItemCount - 1 == getLastVisiblePosition())) {
            // 未开始读取
            if (listener != null && listener.canLoadMore() && !loading) {
                // The flag and footer are set before onLoadMore, so a reply that calls
                // removeLoadingFooter during that call still clears them.
                loading = true;
                addFooterView(footerView);
                listener.onLoadMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Cached because onScrollStateChanged does not receive the item count.
        this.totalItemCount = totalItemCount;
    }

    /**
     * 加载更多监听
     */
    public interface LoadMoreListener {
        /**
         * 是否可以加载更多
         */
         boolean canLoadMore();

        /**
         * 加载更多
         */
         void onLoadMore();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the scroll listener on detach; onAttachedToWindow sets it again, and the load
        // listener is kept so a reattached view still loads more.
        setOnScrollListener(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setOnScrollListener(this);
    }
}
