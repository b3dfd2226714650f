/*
 * Shows the book's comments through the time listener of CommentRequestManager, always requesting
 * with the time fun type whatever sort the constructor picks. Its setup, registration, paging and
 * teardown follow HotCommentView step for step. It differs in a few places: loadComments shows no
 * loading indicator, a thumb-up result only shows a toast, and the composer receives a fixed fun
 * type of 2. onCommentResult replaces or appends pages and switches between the list and the empty
 * view. refresh() unregisters both listeners, cancels tagged requests and sets activity and
 * adapter to null, after which the view must not be used.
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
import java.util.List;

public class TimeCommentView extends BaseHandlerView implements CommentAdapter.OnLoadMoreListener,
        CommentRequestManager.TimeCommentListener, CommentManager.CommentListener {
    private static final String TAG = "BookCommentViewForTime";

    private boolean loaded = false;
    private Activity activity;
    private View rootView;
    private RecyclerView recyclerView;
    private CommentAdapter adapter;
    private EmptyView emptyView;
    SwipeRefreshLayout refreshLayout;
    private TextView writeCommentView;

    private int commentType = CommentConstants.COMMENT_TYPE.BOOK_TYPE.value;
    /**
     * Default only; the constructor overwrites it when its argument is 0 or 1.
     */
    private int sortType = CommentConstants.SORT_TYPE.HOT_TYPE.value;
    private int funType = CommentConstants.FUN_TYPE.DETAIL_TYPE.value;
    private String bookKey = "book_";
    private String bookId = "";
    private String userId = "";
    private int loadedCount = 0;
    private int offset = 0;
    private int pageSize = 10;
    private List<CommentBean> comments = new ArrayList<>();

    public TimeCommentView(Activity activity, String bookId, int sortType) {
        super("热度排序");
        // A sortType of 0 selects hot and 1 selects time; any other value keeps the default and
        // the title passed to super.
        if (sortType == 0) {
            setTitle("热度排序");
            this.sortType = CommentConstants.SORT_TYPE.HOT_TYPE.value;
        } else if (1 == sortType) {
            setTitle("时间排序");
            this.sortType = CommentConstants.SORT_TYPE.TIME_TYPE.value;
        }
        this.activity = activity;
        // Expects an account to exist at construction, because its id is read without a null
        // check.
        this.userId = String.valueOf(GlobalApp.getInstance().getAccountData().getId());
        this.bookId = bookId;
        this.commentType = CommentConstants.COMMENT_TYPE.BOOK_TYPE.value;
        rootView = LayoutInflater.from(activity).inflate(R.layout.wgt_book_comment_for_time_layout, null);
        recyclerView = (RecyclerView) findViewById(R.id.mRecyclerViewForTime);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.setOnScrollListener(new ScrollLoadListener(recyclerView));
        // The adapter gets the resolved sort type, so its own fun type follows the constructor
        // argument and not the time fun type used for requests.
        adapter = new CommentAdapter(this.activity, comments, this.sortType, this);
        recyclerView.setAdapter(adapter);

        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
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
                // The checks run in order: offline, no account (login toast), unbound mobile
                // number (bind dialog), and only then the composer.
                if (!DeviceUtils.isOnline()) {
                    ToastUtil.showResToast(R.string.txt_network_exception);
                    return;
                } else {
                    AccountData accountData = GlobalApp.getInstance().getAccountData();
                    if(accountData != null && accountData.getId() > 0){
                        userId = String.valueOf(accountData.getId());
                    }else if(accountData == null){
                        ToastUtil.showToast("请先登录！");
                        return;
                    }
                    // Reached only with a non-null account, because the null case returned above.
                    if (!accountData.isBind()) {
                        BindMobileNumber.newInstance(TimeCommentView.this.bookId).showInActivity(TimeCommentView.this.activity);
                    } else {
                        bookKey = "book_" + TimeCommentView.this.bookId;
                        // Defaults to "-1" unless an active item of type "6" supplies a value. The
                        // value must be numeric, because Integer.valueOf parses it.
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
                        // Passes the fixed value 2 as the fun type and the resolved sortType as
                        // the sort.
                        TimeCommentView.this.activity.startActivity(PostChapterCommentActivity.newIntent(TimeCommentView.this.activity, TimeCommentView.this.bookId, Integer.valueOf(pack).intValue(), commentType, TimeCommentView.this.sortType, 2, bookKey));
                        if (TimeCommentView.this.activity instanceof Activity) {
                            TimeCommentView.this.activity.overridePendingTransition(R.anim.anim_myself, R.anim.anim_myself);
                        }
                    }
                }
            }

        });
        // Registers as a time listener, so only time-type results reach onCommentResult here;
        // refresh() removes both registrations.
        CommentRequestManager.getInstance().addTimeListener(this);
        CommentManager.getInstance().addListener(this);
        onInit();
    }

    /**
     * An empty bookId shows a toast and sends nothing. Otherwise it requests the first page
     * (offset stays 0) with the time fun type, without touching the activity's loading indicator.
     */
    private void loadComments() {
        if (TextUtils.isEmpty(bookId)) {
            ToastUtil.showToast(getContentView().getContext().getString(R.string.comment_param_error));
            return;
        }
        bookKey = "book_" + bookId;
        this.userId = String.valueOf(GlobalApp.getInstance().getAccountData().getId());
        CommentRequestManager.getInstance().requestComments(CommentConstants.FUN_TYPE.TIME_TYPE.value, bookKey, userId, offset, pageSize, sortType);
    }

    /**
     * Clears hasMore, then reloads only if rows are already shown.
     */
    public void reload() {
        adapter.setHasMore(false);
        if (comments.size() == 0) {
        } else {
            loadComments();
        }
    }

    /**
     * The next page starts at the current row count, so 10 loaded rows request offset 10.
     */
    @Override
    public void onLoadMore() {
        if (!adapter.hasMore()) {
            adapter.showNoMore();
            return;
        }
        adapter.showLoading();
        CommentRequestManager.getInstance().requestComments(CommentConstants.FUN_TYPE.TIME_TYPE.value, bookKey, userId, comments.size(), pageSize, sortType);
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

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * After this, activity and adapter are null and no callbacks arrive, so the view must not be
     * reused.
     */
    @Override
    public void refresh() {
        activity = null;
        if (adapter != null){
            adapter = null;
        }
        CommentRequestManager.getInstance().removeTimeListener(this);
        CommentManager.getInstance().removeListener(this);
        ApiRequests.cancelRequest(getTag());
    }

    @Override
    protected void release() {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    public void doGotComments(boolean success, int code, List<CommentBean> commentBeans) {

    }

    /**
     * A code of 0 reloads the first page, so a newly written comment can appear.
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
     * Only shows a non-empty message. The list is not re-sorted, so a liked row stays where it is.
     */
    @Override
    public void doThumbupOrNoComment(boolean success, int code, String message) {

        if (!TextUtils.isEmpty(message)){
            ToastUtil.showToast(message);
        }
    }

    private String getTag() {
        return TimeCommentView.class.getSimpleName();
    }


    /**
     * Dismisses the loading indicator first. A null result while more pages were expected shows a
     * load-error footer and stops. A null result or null list ends paging and shows the NO_NET
     * empty view when nothing is loaded. A full page (at least 10 items) keeps paging open, and a
     * shorter page closes it.
     */
    @Override
    public void onCommentResult(boolean isReplace, CommentItem data) {
        ((BookCommentActivity)activity).dismissLoading();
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
        }else{
            adapter.showNoMore();
        }
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }
}
