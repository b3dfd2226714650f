/*
 * Shows the book's comments ordered by thumb-up count or by creation time, chosen by the
 * constructor argument, with a button that opens the comment composer. The constructor inflates
 * the layout, connects the RecyclerView to a CommentAdapter over the shared comments list, and
 * registers with CommentRequestManager as a hot listener and with CommentManager. It then calls
 * onInit for the first request. Pages arrive in onCommentResult, which replaces or appends items,
 * sets the footer state and switches between the list and the empty view. refresh() unregisters
 * both listeners, cancels requests tagged with the class name and sets activity and adapter to
 * null. After refresh() the view must not be used again.
 */
package com.ixneren.reader.ui.view;

import android.app.Activity;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.EarnIntegralItem;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.dbservice.entity.comment.CommentBean;
import com.ixneren.dbservice.entity.comment.CommentItem;
import com.ixneren.reader.ui.BookCommentActivity;
import com.ixneren.reader.ui.dialog.BindMobileNumber;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.widget.ScrollLoadListener;
import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralManager;
import com.ixneren.readerapi.comment.CommentManager;
import com.ixneren.readerapi.comment.CommentRequestManager;
import com.ixneren.readerapi.comment.PostChapterCommentActivity;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 热度排序
 */
public class HotCommentView extends BaseHandlerView implements CommentAdapter.OnLoadMoreListener, CommentRequestManager.HotCommentListener, CommentManager.CommentListener {
    /**
     * Makes onInit issue the first request only once.
     */
    private boolean loaded = false;
    private Activity activity;
    private View rootView;
    private RecyclerView recyclerView;
    private CommentAdapter adapter;
    private EmptyView emptyView;
    SwipeRefreshLayout refreshLayout;
    private TextView writeCommentView;

    /**
     * Not changed in the shown code. It is passed as the fun type when the composer is opened.
     */
    private int funType = CommentConstants.FUN_TYPE.HOT_TYPE.value;
    private int sortType = CommentConstants.SORT_TYPE.HOT_TYPE.value;
    private int commentType;
    /**
     * "book_" followed by bookId; it is rebuilt before each request and each post.
     */
    private String bookKey = "book_";
    private String bookId = "";
    private String userId = "";
    /**
     * Stays 0 in the shown code, so loadComments always asks for the first page. Later pages use
     * comments.size() instead.
     */
    private int offset = 0;
    /**
     * A page with at least this many items (10) means more may follow.
     */
    private int pageSize = 10;
    private List<CommentBean> comments = new ArrayList<>();

    public HotCommentView(Activity activity, String bookId, int sortType) {
        super("热度排序");
        // A sortType of 0 selects hot and 1 selects time. Any other value keeps the field's hot
        // default and the title passed to super.
        if (sortType == 0) {
            setTitle("热度排序");
            this.sortType = CommentConstants.SORT_TYPE.HOT_TYPE.value;
        } else if (1 == sortType) {
            setTitle("时间排序");
            this.sortType = CommentConstants.SORT_TYPE.TIME_TYPE.value;
        }
        this.activity = activity;
        // Expects getAccountData() to return an account here, because its id is read without a
        // check.
        this.userId = String.valueOf(GlobalApp.getInstance().getAccountData().getId());
        this.bookId = bookId;
        commentType = CommentConstants.COMMENT_TYPE.BOOK_TYPE.value;
        rootView = LayoutInflater.from(activity).inflate(R.layout.wgt_book_comment_for_hot_layout, null);
        recyclerView = (RecyclerView) findViewById(R.id.mRecyclerViewHot);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        // A change duration of 0 lets rebound rows redraw without the default change animation,
        // for example after a thumb-up or a re-sort.
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.setOnScrollListener(new ScrollLoadListener(recyclerView));
        adapter = new CommentAdapter(this.activity, comments, this.sortType, this);
        recyclerView.setAdapter(adapter);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        // Clicking the empty view does nothing, whatever its type.
        emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType emptyViewType) {
                switch (emptyViewType) {
                    default:
                        break;
                }
            }
        });
        writeCommentView = (TextView) findViewById(R.id.tvWriteComment);
        writeCommentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order: offline shows a toast; no account shows a login toast.
                // An account whose mobile number is not bound opens BindMobileNumber. Only a bound
                // account opens the composer.
                if (!DeviceUtils.isOnline()) {
                    ToastUtil.showResToast(R.string.txt_network_exception);
                    return;
                } else {
                    AccountData accountData = GlobalApp.getInstance().getAccountData();
                    if (accountData != null && accountData.getId() > 0) {
                        userId = String.valueOf(accountData.getId());
                    } else if (accountData == null) {
                        ToastUtil.showToast("请先登录！");
                        return;
                    }
                    // accountData cannot be null here because the null case returned above. An
                    // account with id 0 or less keeps the earlier userId.
                    if (!accountData.isBind()) {
                        BindMobileNumber.newInstance(HotCommentView.this.bookId).showInActivity(HotCommentView.this.activity);
                    } else {
                        bookKey = "book_" + HotCommentView.this.bookId;
                        // pack starts at "-1". The first non-null item with type "6" and status
                        // "1" supplies it. Integer.valueOf then parses it, so "-1" becomes -1, and
                        // a non-numeric pack would throw NumberFormatException.
                        String pack = "-1";
                        List<EarnIntegralItem> list = EarnIntegralManager.getInstance().getAllItems();
                        if (list != null) {
                            for (EarnIntegralItem item : list) {
                                if (item != null) {
                                    if ("6".equalsIgnoreCase(item.getType()) && "1".equalsIgnoreCase(item.getStatus())) {
                                        pack = item.getPack();
                                        break;
                                    }
                                }
                            }
                        }
                        HotCommentView.this.activity.startActivity(PostChapterCommentActivity.newIntent(HotCommentView.this.activity, HotCommentView.this.bookId, Integer.valueOf(pack).intValue(), commentType, HotCommentView.this.sortType, funType, bookKey));
                        if (HotCommentView.this.activity instanceof Activity) {
                            HotCommentView.this.activity.overridePendingTransition(R.anim.anim_myself, R.anim.anim_myself);
                        }
                    }
                }
            }

        });
        // Both registrations are removed again in refresh().
        CommentRequestManager.getInstance().addHotListener(this);
        CommentManager.getInstance().addListener(this);
        onInit();
    }

    /**
     * An empty bookId shows a parameter-error toast and sends no request. The activity's loading
     * indicator appears only while the list is empty, so existing rows stay visible during a
     * reload.
     */
    private void loadComments() {
        if (TextUtils.isEmpty(bookId)) {
            ToastUtil.showToast(getContentView().getContext().getString(R.string.comment_param_error));
            return;
        }
        bookKey = "book_" + bookId;
        this.userId = String.valueOf(GlobalApp.getInstance().getAccountData().getId());
        if (comments.isEmpty()) {
            ((BookCommentActivity) activity).showLoading();
        }
        CommentRequestManager.getInstance().requestComments(CommentConstants.FUN_TYPE.HOT_TYPE.value, bookKey, userId, offset, pageSize, sortType);
    }

    /**
     * Does nothing below 2 items. Otherwise it sorts ascending by thumb-up count or by createTime
     * string comparison, then reverses to get descending order. For example, counts [3, 10, 5]
     * sort to [3, 5, 10] and reverse to [10, 5, 3]. Time order follows the strings lexically, so
     * it matches real time only for same-format timestamps. The adapter is notified in every case.
     */
    public void sortComments(final int sortType) {
        if (comments != null && 2 <= comments.size()) {
            if (CommentConstants.SORT_TYPE.HOT_TYPE.value == sortType) {
                Collections.sort(comments, new Comparator() {
                    public int compare(Object object1, Object object2) {// 实现接口中的方式
                        return compareByHot((CommentBean) object1, (CommentBean) object2);
                    }

                    public int compareByHot(CommentBean first, CommentBean second) {// 按热度排序
                        return first.getThumbupCount() - second.getThumbupCount();
                    }
                });
            } else if (CommentConstants.SORT_TYPE.TIME_TYPE.value == sortType) {
                Collections.sort(comments, new Comparator() {
                    public int compare(Object object1, Object object2) {// 实现接口中的方式
                        return compareByTime((CommentBean) object1, (CommentBean) object2);
                    }

                    public int compareByTime(CommentBean first, CommentBean second) {// 按时间排序
                        return first.getCreateTime().compareTo(second.getCreateTime());
                    }
                });
            }
            Collections.reverse(comments);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears hasMore first. A request is sent only when rows already exist; an empty list does
     * nothing.
     */
    public void reload() {
        adapter.setHasMore(false);
        if (comments.size() == 0) {
        } else {
            loadComments();
        }
    }


    /**
     * Without more pages, it only shows the no-more footer. Otherwise it shows the loading footer
     * and asks for pageSize items starting at the current row count; for example, 20 rows give
     * offset 20 and size 10.
     */
    @Override
    public void onLoadMore() {
        if (!adapter.hasMore()) {
            adapter.showNoMore();
            return;
        }
        adapter.showLoading();
        CommentRequestManager.getInstance().requestComments(CommentConstants.FUN_TYPE.HOT_TYPE.value, bookKey, userId, comments.size(), pageSize, sortType);
    }


    @Override
    protected void onInit() {
        if (!loaded) {
            loaded = true;
            loadComments();
        }
    }

    @Override
    protected View getContentView() {
        return rootView;
    }

    @Override
    protected void loadData() {

    }

    /**
     * Always false in this class.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Tears the view down rather than reloading it. Once this runs, loadComments, onLoadMore and
     * onCommentResult would use the nulled activity or adapter.
     */
    @Override
    public void refresh() {
        activity = null;
        if (adapter != null) {
            adapter = null;
        }
        CommentRequestManager.getInstance().removeHotListener(this);
        CommentManager.getInstance().removeListener(this);
        ApiRequests.cancelRequest(getTag());
    }

    @Override
    protected void release() {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    /**
     * Does nothing; pages are applied in onCommentResult.
     */
    @Override
    public void doGotComments(boolean success, int code, List<CommentBean> commentBeans) {
    }

    /**
     * Only a code of 0 reloads, and that reload fetches the first page again at offset 0.
     */
    @Override
    public void doWriteComment(boolean success, int code, String message) {
        if (code == 0) {
            loadComments();
        }
    }

    @Override
    public void doPosted(boolean success, String postId, String bookId, String content, String postTime) {

    }

    /**
     * A successful thumb-up (code 0) re-sorts by the view's sort type, so the touched row may move. Any
     * non-empty message is toasted whatever the code.
     */
    @Override
    public void doThumbupOrNoComment(boolean success, int code, String message) {
        if (code == 0) {
            this.sortComments(this.sortType);
        }
        if (!TextUtils.isEmpty(message)) {
            ToastUtil.showToast(message);
        }
    }

    /**
     * The tag under which this view's requests are cancelled in refresh().
     */
    private String getTag() {
        return HotCommentView.class.getSimpleName();
    }


    /**
     * Hides the activity's loading indicator first, whatever the result. A null result while more
     * pages were expected shows a load-error footer and stops. A null result or null list marks no
     * more pages and shows the NO_NET empty view only if nothing has been loaded. Otherwise
     * isReplace chooses between replacing and appending. A short page ends paging; for example, 7
     * items against a page size of 10 shows no-more.
     */
    @Override
    public void onCommentResult(boolean isReplace, CommentItem data) {
        ((BookCommentActivity) activity).dismissLoading();
        if (data == null) {
            if (adapter.hasMore()) {
                adapter.showLoadError();
                return;
            }
            adapter.showNoMore();
        }
        if (data == null || data.getData() == null) {
            adapter.showNoMore();
            if (comments.size() == 0) {
                emptyView.show(EmptyView.EmptyViewType.NO_NET);
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (isReplace) {
            adapter.setItems(data.getData());
        } else {
            adapter.addItems(data.getData());
        }
        if (data.getData().size() >= pageSize){
            adapter.showHasMore();
        } else {
            adapter.showNoMore();
        }
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }
}
