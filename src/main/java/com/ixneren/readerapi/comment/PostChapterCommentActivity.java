/*
 * Shows a full-screen, bottom-anchored editor for writing a book or chapter comment and posts it
 * through CommentManager. onCreate reads the topic, book, chapter, task, sort and function type
 * from the launching Intent and validates them. It also sizes the sheet to 80% of the real screen
 * height and registers for layout changes and CommentManager callbacks. The sheet slides in once
 * the window gains focus, shrinks while the soft keyboard takes space, and every finish goes
 * through an exit animation. After a post, CommentManager callbacks refresh chapter comments,
 * report task progress and close the screen.
 */
package com.ixneren.readerapi.comment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.EarnIntegralItem;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.dbservice.entity.comment.CommentBean;
import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.reader.ui.dialog.SampleConfirmDialog;
import com.ixneren.reader.ui.util.AdClickReporter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralManager;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("SetTextI18n")
public class PostChapterCommentActivity extends AnalyticsSupportedActivity implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, CommentManager.CommentListener {
    private static final String TAG = PostChapterCommentActivity.class.getSimpleName();

    /**
     * Used only for the counter text; nothing in this class cuts input at this length.
     */
    private static final int MAX_LEN = 200;
    private EditText mEditText;
    private TextView mCountView;
    private FrameLayout.LayoutParams mLayoutLp;
    private View mLayout;
    private FrameLayout flChildLayoutComment;
    private TextView chapterCommentCancelBtn;
    private TextView chapterCommentPostBtn;
    private Animation mInAnimation;
    private Animation mBgInAnimation;
    private View mBgView;

    /**
     * Sheet geometry set in onCreate: mHeight is 80% of the real screen height, and mTopDistance
     * is the rest, used as the top margin.
     */
    private int mTopDistance;
    private int mHeight;
    private int mScreenHeight;

    private View mRootView;

    private String mBookId;
    /**
     * Holds -1 when the Intent has no task; only positive ids trigger task reporting in doPosted.
     */
    private int mTaskId;

    private String mChapterId;

    private String mUserId = "";
    private int mPageSize = 10;

    private int mIsBookOrChapterComment = CommentConstants.COMMENT_TYPE.BOOK_TYPE.value;

    private int mSortType = CommentConstants.SORT_TYPE.HOT_TYPE.value;
    private int mIsDetailOrHot = CommentConstants.FUN_TYPE.DETAIL_TYPE.value;

    /**
     * Book-comment entry point: sortType and detailOrHot come from the caller, and no chapterId is
     * set.
     */
    public static Intent newIntent(Context context, String bookId, int taskId, int bookOrChapterComment, int sortType, int detailOrHot, String mTopicId) {
        Intent intent = new Intent(context, PostChapterCommentActivity.class);
        intent.putExtra("topicId", mTopicId);
        intent.putExtra("bookId", bookId);
        intent.putExtra("taskId", taskId);
        intent.putExtra("commentType", bookOrChapterComment);
        intent.putExtra("sortType", sortType);
        intent.putExtra("detailOrHot", detailOrHot);
        return intent;
    }

    /**
     * Chapter-comment entry point: fixes the comment type to chapter and the sort to time. With no
     * detailOrHot extra, mIsDetailOrHot keeps its DETAIL default.
     */
    public static Intent newIntent(Context context, String bookId, String chapterId, int taskId, String mTopicId) {
        Intent intent = new Intent(context, PostChapterCommentActivity.class);
        intent.putExtra("topicId", mTopicId);
        intent.putExtra("bookId", bookId);
        intent.putExtra("chapterId", chapterId);
        intent.putExtra("taskId", taskId);
        intent.putExtra("commentType", CommentConstants.COMMENT_TYPE.CHAPTR_TYPE.value);
        intent.putExtra("sortType", CommentConstants.SORT_TYPE.TIME_TYPE.value);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置全屏显示
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_FULLSCREEN
                | localLayoutParams.flags);
        getWindow().setAttributes(localLayoutParams);
        setContentView(R.layout.act_post_chapter_comment_layout);

        mScreenHeight = getHasVirtualKey();

        // Example: a real height of 2000 px gives mHeight 1600 and mTopDistance 400.
        mHeight = (int) (mScreenHeight * 0.8);
        mTopDistance = mScreenHeight - mHeight;

        mTopicId = getIntent().getStringExtra("topicId");
        mBookId = getIntent().getStringExtra("bookId");
        mTaskId = getIntent().getIntExtra("taskId", -1);
        mIsBookOrChapterComment = getIntent().getIntExtra("commentType", CommentConstants.COMMENT_TYPE.BOOK_TYPE.value);
        // A missing sort extra falls back to TIME, not to the field's HOT default.
        mSortType = getIntent().getIntExtra("sortType", CommentConstants.SORT_TYPE.TIME_TYPE.value);
        if (CommentConstants.COMMENT_TYPE.BOOK_TYPE.value == mIsBookOrChapterComment) {
            mIsDetailOrHot = getIntent().getIntExtra("detailOrHot", CommentConstants.FUN_TYPE.DETAIL_TYPE.value);
            if (TextUtils.isEmpty(mBookId)) {
                ToastUtil.showToast(R.string.comment_param_error);
                finish();
                return;
            }
        } else if (CommentConstants.COMMENT_TYPE.CHAPTR_TYPE.value == mIsBookOrChapterComment) {
            mChapterId = getIntent().getStringExtra("chapterId");
            // A chapter comment is rejected only when both ids are empty; either one alone is
            // accepted.
            if (TextUtils.isEmpty(mBookId) && TextUtils.isEmpty(mChapterId)) {
                ToastUtil.showToast(R.string.comment_param_error);
                finish();
                return;
            }
        }

        mBgView = findViewById(R.id.chapter_comment_bg_view);
        // The dim background starts transparent and becomes opaque only when the fade-in started
        // by doShow ends.
        mBgView.setAlpha(0f);

        mLayout = findViewById(R.id.chapter_comment_edit_ll);
        // Kept hidden so doShow can tell the sheet has not been shown yet and play the slide-in.
        mLayout.setVisibility(View.GONE);
        mLayoutLp = (FrameLayout.LayoutParams) mLayout.getLayoutParams();
        mLayoutLp.height = mHeight;
        mLayoutLp.topMargin = mTopDistance;
        mLayout.requestLayout();

        mEditText = (EditText) findViewById(R.id.chapter_comment_edit_view);
        mEditText.addTextChangedListener(textWatcher);

        mCountView = (TextView) findViewById(R.id.chapter_comment_txt_count_view);
        flChildLayoutComment = (FrameLayout) findViewById(R.id.fl_child_layout_comment);
        mCountView.setText("0" + "/" + MAX_LEN);

        mRootView = getWindow().getDecorView();
        // Calls possiblyResizeChildOfContent on every layout pass of the window, so the sheet
        // follows the soft keyboard; onPause removes it again when finishing.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        chapterCommentCancelBtn = (TextView) findViewById(R.id.chapter_comment_cancel_btn);
        chapterCommentCancelBtn.setOnClickListener(this);

        chapterCommentPostBtn = (TextView) findViewById(R.id.chapter_comment_post_btn);
        chapterCommentPostBtn.setOnClickListener(this);

        // Paired with removeListener in onDestroy; this registration is what lets doWriteComment
        // and doPosted reach the screen.
        CommentManager.getInstance().addListener(this);

        // isScreenStatus returning false selects the night colours.
        if (!ReadSettings.getInstance().isScreenStatus()) { // 夜间模式
            //Night
            flChildLayoutComment.setBackgroundResource(R.drawable.bg_chapter_comment_night);
            mLayout.setBackgroundColor(getResources().getColor(R.color.menu_item_bg_color_night));
            mEditText.setHintTextColor(getResources().getColor(R.color.menu_title_color_night_555));
            chapterCommentCancelBtn.setTextColor(getResources().getColor(R.color.menu_title_color_night_555));
            chapterCommentPostBtn.setTextColor(getResources().getColor(R.color.menu_item_font_size_defalut));
        } else { // 白天模式
            flChildLayoutComment.setBackgroundResource(R.drawable.bg_chapter_comment);
            mLayout.setBackgroundColor(getResources().getColor(R.color.re_comment_back));
            mEditText.setHintTextColor(getResources().getColor(R.color.black_33));
            chapterCommentCancelBtn.setTextColor(getResources().getColor(R.color.gray_666));
            chapterCommentPostBtn.setTextColor(getResources().getColor(R.color.write_comment));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CommentManager.getInstance().removeListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can be gained more than once; doShow's visibility check keeps the entrance from
        // replaying. doShow runs 100 ms after focus is gained.
        if (hasFocus) {
            mLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doShow();
                }
            }, 100);
        }
    }

    // 必须重写 父类中有这个方法
    @Override
    public String getPageId() {
        return null;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private void doShow() {
        if (mLayout.getVisibility() != View.VISIBLE) {
            // Both animations are loaded on the first show and reused afterwards.
            if (mInAnimation == null) {
                mInAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.push_bottom_in);
            }
            if (mBgInAnimation == null) {
                mBgInAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.umeng_socialize_fade_in);
                mBgInAnimation.setDuration(200);
                mBgInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mBgView.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            mLayout.setVisibility(View.VISIBLE);
            mLayout.setAnimation(mInAnimation);
            mBgView.startAnimation(mBgInAnimation);

            // The field is focused and the keyboard requested 400 ms after the sheet is made
            // visible.
            mEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEditText.requestFocus();
                    DeviceUtils.showSoftInput(PostChapterCommentActivity.this, mEditText);
                }
            }, 400);
        }
    }

    private void doFinish() {
        // views are not set up yet when onCreate bails out on bad parameters
        if (mLayout == null) {
            super.finish();
            return;
        }

        // Slides the sheet out, hides both views when the animation ends, and only then calls the
        // real finish.
        Animation inAnimation = AnimationUtils.loadAnimation(this,
                R.anim.push_bottom_out);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBgView.setVisibility(View.GONE);
                mLayout.setVisibility(View.GONE);
                PostChapterCommentActivity.super.finish();
                overridePendingTransition(R.anim.anim_myself, R.anim.anim_myself);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLayout.startAnimation(inAnimation);
    }

    @Override
    protected boolean shouldStatusBarTranslucent() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers an onCreate that returned before the views were found. Detaching
        // here stops layout and text callbacks reaching a finishing screen.
        if (isFinishing() && mEditText != null) {
            mEditText.removeTextChangedListener(textWatcher);
            mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    protected boolean isCanSwipeBack() {
        return false;
    }

    @Override
    protected void overridePendingTransition() {
        overridePendingTransition(R.anim.anim_myself, R.anim.push_bottom_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chapter_comment_cancel_btn:
                LogService.getInstance().logWithDid(mBookId, "2004", "4-120");
                onBackPressed();
                break;
            case R.id.chapter_comment_post_btn:
                // 发送评论
                postComment();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The trimmed text decides: anything typed asks for confirmation, and confirming calls
        // finish, which goes through the exit animation.
        String strTrim = mEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(strTrim)) {

            SampleConfirmDialog.newInstance(getString(R.string.comment_give_up_input_title), getString(R.string.comment_give_up_input),
                    getString(R.string.txt_cancel), getString(R.string.txt_sure), getResources().getColor(R.color.gray_cc), getResources().getColor(R.color.gray_cc),
                    new SampleConfirmDialog.ConfirmListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                            finish();
                        }
                    }).show(PostChapterCommentActivity.this);
        } else {
            super.onBackPressed();
        }
    }

    private synchronized void postComment() {
        String content = mEditText.getText().toString().trim();
        // Checks run in order: empty, shorter than 10 characters after trimming, offline, not
        // logged in; each stops with its own toast. Example: "  hello  " trims to 5 characters and
        // is rejected as too short.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showToast(R.string.comment_not_input);
            return;
        } else if (content.length() < 10) {
            ToastUtil.showToast(R.string.comment_input_is_short);
            return;
        }
        if (!DeviceUtils.isOnline()) {
            ToastUtil.showToast(R.string.live_no_net);
            return;
        }

        if (GlobalApp.getInstance().getUser_2() == null) {
            ToastUtil.showMessage("请先登录！");
            return;
        }

        DeviceUtils.hideSoftInput(this, mEditText);
        // The loading indicator stays until doWriteComment dismisses it.
        showLoading(getString(R.string.comment_posting));
        userId = String.valueOf(GlobalApp.getInstance().getUser_2().getId());
        // Every post from this screen uses parent id "0" and the current account id.
        parentCommentId = "0";
        CommentManager.getInstance().postComment(mIsDetailOrHot, mSortType, mTopicId, userId, parentCommentId, content);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Counts the raw length including spaces, so the counter can read higher than what
            // postComment measures after trimming.
            mCountView.setText(s.length() + "/" + MAX_LEN);
        }
    };

    @Override
    public void onGlobalLayout() {
        possiblyResizeChildOfContent();
    }

    private int mUsableHeightPrevious = -1;

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // The first layout pass only records the height; the sheet is resized only when a later
        // pass reports a different height.
        if (mUsableHeightPrevious == -1) { // first time
            mUsableHeightPrevious = usableHeightNow;
        } else if (usableHeightNow != mUsableHeightPrevious) {
            // height changed
            int systemHeight = getNoHasVirtualKey();
            // trueHeight is the space taken from the display, such as the keyboard. Example with
            // no navigation gap: display height 2000 and mHeight 1600. When the keyboard leaves
            // 1200 usable, trueHeight is 800 and the sheet becomes 800; when it closes, usable
            // returns to 2000 and the sheet goes back to 1600.
            int trueHeight = systemHeight - usableHeightNow;
            mLayoutLp.height = mHeight - trueHeight;
            mLayout.requestLayout();
            mUsableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * Every finish goes through doFinish, including the one from the confirm dialog and the one
     * from bad parameters in onCreate.
     */
    @Override
    public void finish() {
        doFinish();
    }

    /**
     * Returns the full physical screen height in pixels through Display.getRealMetrics, called by
     * reflection, or 0 if the call fails. Despite its name, the local variable holds a height, not
     * a density.
     */
    private int getHasVirtualKey() {
        int dpi = 0;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        @SuppressWarnings("rawtypes")
        Class c;
        try {
            c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            dpi = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dpi;
    }

    /**
     * Display.getHeight reports the height available to apps, leaving out system decorations such
     * as a navigation bar. The gap between this value and getHasVirtualKey is that area.
     */
    public int getNoHasVirtualKey() {
        Display display = getWindowManager().getDefaultDisplay();
        return display.getHeight();
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        this.mRootView.getWindowVisibleDisplayFrame(r);
        // Subtracts that decoration gap from the visible frame, so the result compares with
        // getNoHasVirtualKey on the same basis.
        int heightDifference = getHasVirtualKey() - getNoHasVirtualKey();
        if (heightDifference == 0) {
            return (r.bottom - r.top);
        } else {
            return (r.bottom - r.top) - heightDifference;
        }
    }

    /**
     * This initializer runs at construction, before onCreate sets mBookId. The value actually used
     * is the topicId extra read in onCreate, and getChapterComments later replaces it.
     */
    private String mTopicId = "book_" + mBookId;
    private String userId = "";
    private String parentCommentId = "0";

    private void getChapterComments(int startIndex) {
        // Rebuilds the chapter topic from the ids; for example, book 12 and chapter 34 give
        // "chapter_12_34".
        mTopicId = "chapter_" + mBookId + "_" + mChapterId;
        AccountData user = GlobalApp.getInstance().getUser_2();
        // Without a logged-in account with a positive id, mUserId keeps its previous value, which
        // starts out empty.
        if (null != user && 0 < user.getId()) {
            mUserId = String.valueOf(user.getId());
        }
        String[] topicIds = mTopicId.split("_");

        // Requests only when the topic splits into exactly three parts. An id containing "_" adds
        // parts. An empty chapter id yields "chapter_12_", and split drops the trailing empty
        // part, leaving two.
        if (3 == topicIds.length) {
            CommentManager.getInstance().requestComments(CommentConstants.FUN_TYPE.TIME_TYPE.value, mTopicId, mUserId, startIndex, mPageSize, mSortType);
        }

    }

    @Override
    public void doGotComments(boolean success, int totalNum, List<CommentBean> comments) {
    }

    /**
     * When isHot is 0, chapter comments are reloaded from the first page and a non-empty commentId
     * string is toasted; otherwise it is toasted unconditionally. Either way, loading is dismissed
     * and the screen closes, whatever success is.
     */
    @Override
    public void doWriteComment(boolean success, int isHot, String commentId) {
        if (0 == isHot) {
            if (CommentConstants.COMMENT_TYPE.CHAPTR_TYPE.value == mIsBookOrChapterComment) {
                getChapterComments(0);
            }

            if (!TextUtils.isEmpty(commentId)) {
                ToastUtil.showToast(commentId);
            }

        } else {
            ToastUtil.showToast(commentId);
        }
        dismissLoading();
        finish();
    }

    /**
     * Task progress is reported only for a successful post whose topic prefix and ids match this
     * screen. The screen must also have been launched from a task (mTaskId > 0) whose item is
     * neither closed nor finished. Book and chapter posts pass different codes to AdClickReporter.
     */
    @Override
    public void doPosted(boolean success, String bookId, String chapterId, String commentId, String topiceId) {
        if (success) {
            if (topiceId.startsWith("book_")) {
                if (mBookId.equals(bookId)) {
                    if (mTaskId > 0) {//被任务发起的评论
                        EarnIntegralItem mItem = EarnIntegralManager.getInstance().getItem(String.valueOf(mTaskId));
                        if (null != mItem && !EarnIntegralItem.isColse(mItem.getStatus()) && !EarnIntegralItem.isFinish(mItem.getStatus())
                                ) {
                            AdClickReporter.report(mTaskId, 0, 11, String.valueOf(mTaskId), mItem);
                        }
                    }
                }
            } else if (topiceId.startsWith("chapter_")) {
                if (TextUtils.equals(mBookId, bookId) && TextUtils.equals(mChapterId, chapterId)) {
                    if (mTaskId > 0) {//被任务发起的评论
                        EarnIntegralItem mItem = EarnIntegralManager.getInstance().getItem(String.valueOf(mTaskId));
                        if (null != mItem && !EarnIntegralItem.isColse(mItem.getStatus()) && !EarnIntegralItem.isFinish(mItem.getStatus())
                                ) {
                            AdClickReporter.report(mTaskId, 0, 10, String.valueOf(mTaskId), mItem);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void doThumbupOrNoComment(boolean success, int code, String commentId) {

    }
}
