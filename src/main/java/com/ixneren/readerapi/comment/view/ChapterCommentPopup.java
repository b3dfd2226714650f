/*
 * Shows a popup that lists a book chapter's comments and offers a button to write one. Showing the
 * popup requests the first page from the shared CommentManager, which this object listens to. Each
 * doGotComments delivery replaces the adapter's rows, sorts them latest-first and clears the
 * list's loading footer. Scrolling to the end asks canLoadMore, which compares the server total
 * with the rows held, and onLoadMore then requests the next page starting at the current row
 * count. Dismissing undoes the registration, releases the adapter and clears the context.
 */
package com.ixneren.readerapi.comment.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.dbservice.entity.comment.CommentBean;
import com.ixneren.reader.ui.NightModeOverlay;
import com.ixneren.reader.ui.dialog.BindMobileNumber;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.comment.CommentManager;
import com.ixneren.readerapi.comment.PostChapterCommentActivity;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChapterCommentPopup extends PopupWindow implements PopupWindow.OnDismissListener, CommentManager.CommentListener, LoadMoreListView.LoadMoreListener {

    /**
     * Used for resources, inflation and starting activities; set to null in onDismiss, and the
     * write button casts it to Activity.
     */
    protected Context context;
    private static int state = 0;
    private LoadMoreListView commentListView;
    private LinearLayout commentLayout;
    private View splitLine;
    private CommentListAdapter adapter;
    private String bookId;
    private String chapterId;
    private int chapterIndex;
    /**
     * Rebuilt as chapter_<bookId>_<chapterId> in requestComments and in the write button handler
     * before each use.
     */
    private String chapterKey = "chapter_" + bookId + "_" + chapterId;
    /**
     * Text form of the logged-in user's id, read again on every request; empty when nobody is
     * logged in.
     */
    private String userId = "";
    /**
     * Row count at the last load-more, used as that request's start index.
     */
    private int loadedCount = 0;
    /**
     * Number of comments asked for in each request.
     */
    private int pageSize = 10;
    private int lastCommentId = 0;
    /**
     * Server total from the latest delivery; canLoadMore compares it with the rows the adapter
     * holds.
     */
    private int totalCount = 0;

    /**
     * Builds the content once: a FrameLayout of the popup's height holds the inflated list panel
     * and an optional dimming layer. It also registers with CommentManager and wires the list,
     * adapter and load-more listener.
     */
    public ChapterCommentPopup(Context context, String bookId, String chapterId, int chapterIndex) {
        super(context);

        this.context = context;

        // Focusable and outside-touchable with a transparent background, so a touch outside the
        // popup closes it.
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.bottom_popwin_ani_style);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));

        Pair<Integer, Integer> screenSize = DeviceUtils.getScreenSize();
        // Width is 90% of the screen width, rounded; height is 44%, truncated. A 1080x1920 screen
        // gives 972 by 844 (from 844.8).
        setWidth(Math.round(screenSize.first * 0.9f));
        setHeight((int) (screenSize.second * 0.44));

        this.bookId = bookId;
        this.chapterId = chapterId;
        this.chapterIndex = chapterIndex;

        FrameLayout container = new FrameLayout(this.context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getHeight()));

        View listView = LayoutInflater.from(context).inflate(R.layout.panel_chapter_comment_list_layout, null);
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With WRAP_CONTENT height and bottom gravity, a short list panel sits at the bottom of
        // the fixed-height container.
        lp1.gravity = Gravity.BOTTOM;
        container.addView(listView, lp1);

        setContentView(container);
        //写评论
        TextView writeCommentBtn = (TextView) listView.findViewById(R.id.to_write_comment_view);
        // Checks connectivity, then login, then phone binding, and only a bound user reaches the
        // post screen. The popup closes after the bind dialog or the post screen opens, but stays
        // open when offline or logged out.
        writeCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogService.getInstance().logSimple("2019", "1-5");
                if (!DeviceUtils.isOnline()) {
                    ToastUtil.showToast(R.string.txt_network_exception);
                    return;
                }
                AccountData user = GlobalApp.getInstance().getCurrentUser();
                if (user == null) {
                    ToastUtil.showMessage("请先登录！");
                    return;
                }
                if (!user.isBind()) {
                    // This cast needs the popup to have been built with an Activity context.
                    BindMobileNumber.newInstance(bookId).showInActivity((Activity) ChapterCommentPopup.this.context);
                } else {
                    chapterKey = "chapter_" + bookId + "_" + chapterId;
                    context.startActivity(PostChapterCommentActivity.newIntent(context, bookId, chapterId, chapterIndex, chapterKey));
                    // The transition override is applied only when the context is an Activity.
                    if (ChapterCommentPopup.this.context instanceof Activity) {
                        ((Activity) ChapterCommentPopup.this.context).overridePendingTransition(R.anim.anim_myself, R.anim.anim_myself);
                    }
                }
                dismiss();
            }
        });

        // When isDayMode() returns true, a full-size view filled with translucent black is added
        // after the panel. It stacks above the panel and dims the whole popup.
        if (NightModeOverlay.isDayMode()) {
            // 夜间模式，设置背景色
            TextView nightView = new TextView(this.context);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            nightView.setLayoutParams(lp);
            nightView.setBackgroundColor(Color.parseColor("#B3000000"));
            container.addView(nightView);
        }
        setOnDismissListener(this);

        // Pairs with removeListener in onDismiss.
        CommentManager.getInstance().addListener(this);

        commentListView = (LoadMoreListView) listView.findViewById(R.id.chapter_comment_list_view);
        commentLayout = (LinearLayout) listView.findViewById(R.id.ll_comment);
        splitLine = listView.findViewById(R.id.split_line);
        // The popup is both the list's load-more listener and the adapter's callback.
        commentListView.setListener(this);
        adapter = new CommentListAdapter(context, this.bookId, this.chapterId);
        adapter.setCallback(this);
        commentListView.setAdapter(adapter);
        // isScreenStatus() false selects the dark resources for the button, panel and divider;
        // true selects the light ones.
        if (!ReadSettings.getInstance().isScreenStatus()) {
            writeCommentBtn.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_555));
            writeCommentBtn.setBackgroundResource(R.drawable.menu_bg_91);
            commentLayout.setBackgroundResource(R.drawable.bg_net_state_dialog_night_bg);
            splitLine.setBackgroundColor(context.getResources().getColor(R.color.menu_title_color_night_555));
        } else {
            splitLine.setBackgroundColor(context.getResources().getColor(R.color.gray_white));
            writeCommentBtn.setBackgroundResource(R.drawable.white);
            writeCommentBtn.setTextColor(context.getResources().getColor(R.color.gray_999));
            commentLayout.setBackgroundResource(R.drawable.bg_net_state_dialog_bg);
        }
        this.state = 0;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Every show starts again from index 0, and only after the window is on screen.
        requestComments(0);
    }

    //request comments
    private void requestComments(int startIndex) {
        // Sends a time-type request for pageSize comments from startIndex. The key must split into
        // exactly three parts: chapter_12_345 does. An underscore inside either id changes the
        // count, and so does an empty chapterId, because split drops trailing empty strings. In
        // those cases nothing is sent.
        chapterKey = "chapter_" + bookId + "_" + chapterId;
        AccountData user = GlobalApp.getInstance().getCurrentUser();
        userId = user != null ? String.valueOf(user.getId()) : "";
        if (3 == chapterKey.split("_").length) {
            CommentManager.getInstance().requestComments(CommentConstants.FUN_TYPE.TIME_TYPE.value, chapterKey, userId, startIndex, pageSize, lastCommentId);
        }
    }

    @Override
    public void onDismiss() {
        // Removing the listener stops this popup from being registered with the shared manager
        // after it closes.
        CommentManager.getInstance().removeListener(this);
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        // With the adapter set to null, canLoadMore returns false from here on.
        context = null;
    }

    /**
     * Sorts in place ascending by thumbs-up count (hot) or by getDate() (time), then reverses, so
     * the largest or latest comes first. A null list or one with fewer than two items is left
     * untouched. An unknown sortType skips the sort but still reverses.
     */
    public void sortComments(int sortType, List<CommentBean> commentList) {
        if (commentList != null && 2 <= commentList.size()) {
            if (CommentConstants.SORT_TYPE.HOT_TYPE.value == sortType) {
                Collections.sort(commentList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByVotes((CommentBean) o1, (CommentBean) o2);
                    }

                    public int compareByVotes(CommentBean one, CommentBean other) {
                        // Difference of the counts: 3 against 7 gives -4, so 3 sorts before 7
                        // until the reverse puts 7 first.
                        return one.getThumbupCount() - other.getThumbupCount();
                    }
                });
            } else if (CommentConstants.SORT_TYPE.TIME_TYPE.value == sortType) {
                Collections.sort(commentList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByTime((CommentBean) o1, (CommentBean) o2);
                    }

                    public int compareByTime(CommentBean one, CommentBean other) {
                        return one.getDate().compareTo(other.getDate());
                    }
                });
            }
            Collections.reverse(commentList);
        }
    }

    @Override
    public void doGotComments(boolean isSuccess, int totalCount, List<CommentBean> commentList) {
        if (adapter != null && commentList != null) {
            // Every delivery is the whole list so far (cached first page, then the server's, and
            // later pages merged into the cache), so it replaces the rows rather than adding to them.
            adapter.setItems(commentList);
            this.totalCount = totalCount;
            // Sorting runs after setItems and works directly on adapter.dataList.
            sortComments(CommentConstants.SORT_TYPE.TIME_TYPE.value, adapter.dataList);
        }
        // Runs on every delivery, even with no adapter or list, so the list's loading flag is
        // cleared and another load-more can start.
        commentListView.removeLoadingFooter();
    }

    @Override
    public void doWriteComment(boolean isSuccess, int errCode, String errMsg) {
        // Any write result, success or not, reloads from the first page.
        requestComments(0);
    }

    @Override
    public void doPosted(boolean isSuccess, String postTotal, String postMaxTotal, String postMaxList, String postUserTotal) {

    }

    @Override
    public void doThumbupOrNoComment(boolean isSuccess, int errCode, String errMsg) {
        // Only a zero error code with a non-empty message shows a toast; any other result is
        // silent.
        if (0 == errCode && !TextUtils.isEmpty(errMsg)) {
            ToastUtil.showMessage(errMsg);
        }
    }

    @Override
    public boolean canLoadMore() {
        // With a total of 25 and 10 rows held, this returns true. It returns false at 25 rows, or
        // after dismiss.
        return adapter != null && totalCount > adapter.getCount();
    }

    @Override
    public void onLoadMore() {
        // The start index is the row count, so with 10 rows the next request asks for pageSize
        // items from index 10. An empty adapter requests nothing.
        if (adapter != null && adapter.getCount() > 0) {
            loadedCount = adapter.getCount();
            requestComments(loadedCount);
        }
    }
}
