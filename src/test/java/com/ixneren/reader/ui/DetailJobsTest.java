/*
 * Runs book detail, comment and chapter-comment jobs against the local server's seed data under
 * Robolectric. Tests sign a user in through GlobalApp.setUser, open a detail page with openDetail,
 * and follow the activities it starts with AppDriver.follow. Server answers arrive on other
 * threads, so await pumps the main looper in a loop until a condition holds. serverComment checks
 * server state directly by fetching a topic's comments over HTTP. The static details list ties
 * every opened detail page to leaveDetailPages, which pauses them before a test moves to another
 * page and again after each test.
 */
package com.ixneren.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ixneren.reader.ui.util.AppDriver.follow;
import static com.ixneren.reader.ui.util.AppDriver.idle;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.reader.ui.dialog.BindMobileNumber;
import com.ixneren.reader.ui.util.AppDriver;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.CommentAdapter;
import com.ixneren.readerapi.comment.PostChapterCommentActivity;
import com.ixneren.readerapi.comment.view.ChapterCommentPopup;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.entity.BookRecentlyInfo;
import com.ixneren.readerapi.utils.CacheManager;
import com.mianfeia.book.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Book detail and comment jobs on the local server's seed books: book 10003 has eleven
 * seed comments, 10002 takes the posts, 10001's first chapter has one seed chapter comment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class)
public class DetailJobsTest {

    /**
     * The detail pages a test opened: paused when it opens a page over them and after it, as leaving them does, so they
     * stop listening for comments. A page left listening reloads on a thumb-up; if that reload is still out when the test
     * ends, the main looper's reset drops its answer and the shared comment worker waits for it for good.
     */
    private static final List<ActivityController<BookDetailActivity>> details = new ArrayList<ActivityController<BookDetailActivity>>();

    /**
     * Pumps the main looper before each test, so callbacks queued at start-up run first.
     */
    @Before
    public void deliverServiceConnections() {
        idle();
    }

    @After
    public void leaveDetailPages() {
        // Tests also call this before following a page. The list is cleared each time, so the
        // later call from @After does not pause the same pages twice, and the next test starts
        // with an empty list.
        for (ActivityController<BookDetailActivity> detail : details) {
            detail.pause();
        }
        details.clear();
    }

    /**
     * Polls up to 500 rounds, each with 20 ms of real sleep and 100 ms of simulated main-looper
     * time, so a condition gets about ten real seconds. The final call outside the loop turns a
     * timeout into a failed assertion with a message.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            AppDriver.idleFor(100);
        }
        assertTrue("no answer in time", done.call());
    }

    /**
     * Depth-first search for the first view of the given type whose text equals text. The cast to
     * TextView only happens when text is non-null, so other types such as ListView must be
     * searched with null text.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The nickname is built from the id, and the bind flag is 1 for a bound phone and 0 for none.
     * idle() delivers the user change before the test goes on.
     */
    private static void signIn(int id, boolean bound) {
        AccountData user = new AccountData();
        user.setId(id);
        user.setNickName("读者" + id);
        user.setIsBind(bound ? 1 : 0);
        GlobalApp.getInstance().setUser(user);
        idle();
    }

    /** Opens a book's detail and lays its whole list out, as scrolling down it would. */
    private static BookDetailActivity openDetail(String bookId, final String shown) throws Exception {
        // The page is added to details before waiting, so leaveDetailPages pauses it even when
        // awaitShown fails.
        ActivityController<BookDetailActivity> opened = Robolectric.buildActivity(BookDetailActivity.class,
                BookDetailActivity.buildIntentWithId(GlobalApp.getInstance(), bookId)).setup();
        details.add(opened);
        final BookDetailActivity detail = opened.get();
        awaitShown(detail, shown);
        return detail;
    }

    private static void awaitShown(BookDetailActivity detail, final String text) throws Exception {
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.book_detail_list_view);
        await(() -> {
            // A RecyclerView only creates rows for the area it is laid out in. Measuring and
            // laying it out at 1080 by 9000 on every poll makes rows far down the list exist, so
            // text in data that arrived late can be found.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 9000);
            return find(list, TextView.class, text) != null;
        });
    }

    /** The server's current page of a topic, as the user sees it (thumbupStatus is theirs). */
    private static JSONObject serverComment(String topicId, int userId, String content) throws Exception {
        // Reads the server address from the freebook.server system property and asks for the first
        // page (start=0, sort=0) as the given user, so thumbupStatus belongs to that user. The \\A
        // delimiter reads the whole body at once. Each content field is URL-decoded before the
        // comparison, and null is returned when no comment on that page matches.
        URL url = new URL(System.getProperty("freebook.server") + "/cx/comment/getComments?topicId=" + topicId
                + "&userId=" + userId + "&start=0&sort=0");
        try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            JSONArray data = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                if (content.equals(java.net.URLDecoder.decode(data.getJSONObject(i).getString("content"), "UTF-8"))) {
                    return data.getJSONObject(i);
                }
            }
        }
        return null;
    }

    @Test
    public void bookPassedToTheDetailPageKeepsItsScoreAndRank() {
        BookDetail book = new BookDetail();
        book.setTitle("山城夜雨");
        book.setScore(3);
        book.setRank(2);
        // Round-trips a BookDetail through a Parcel. setDataPosition(0) rewinds before reading;
        // without it, createFromParcel would read from the end of the written data.
        Parcel parcel = Parcel.obtain();
        book.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BookDetail copy = BookDetail.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("山城夜雨", copy.getTitle());
        assertEquals(3, copy.getScore());
        assertEquals(2, copy.getRank());
    }

    @Test
    public void bookDetailShowsCardCommentsOtherBooksAndRecordsRecentRead() throws Exception {
        signIn(9201, true);
        // The detail and the comments answer in either order; the count shows once both are in.
        BookDetailActivity detail = openDetail("10003", "11条");
        View root = detail.getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, "江湖小厨"));
        assertNotNull(find(root, TextView.class, "大家都在看"));
        assertNotNull(find(root, TextView.class, "查看更多评论"));
        assertNotNull(find(root, TextView.class, "作者其他作品"));
        assertNotNull(find(root, TextView.class, "山城夜雨"));
        // Opening the detail is enough to record the book under key 10003 in the recently_read
        // cache entry.
        BookRecentlyInfo recent = (BookRecentlyInfo) CacheManager.get(GlobalApp.getInstance()).getAsObject("recently_read");
        assertTrue(recent.getMap().containsKey("10003"));

        detail.findViewById(R.id.book_detail_to_read_view).performClick();
        // The start of the reader is awaited rather than checked at once, because it may only come
        // after a server answer.
        await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals(ReadActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookCommentsComeInPagesOfTenAndThumbupCountsOnServer() throws Exception {
        signIn(9202, true);
        BookDetailActivity detail = openDetail("10003", "查看更多评论");
        detail.findViewById(R.id.ll_book_comment_watch_more_view).performClick();
        // Pauses the detail page before the comment page's thumb-ups, so it does not reload on
        // them.
        leaveDetailPages();
        BookCommentActivity comments = follow(detail, BookCommentActivity.class);
        final RecyclerView hot = (RecyclerView) comments.findViewById(R.id.mRecyclerViewHot);
        final CommentAdapter adapter = (CommentAdapter) hot.getAdapter();
        // The adapter reports 11 items after the first load and 12 after one loadMore; after that
        // hasMore is false, so no pages are left.
        await(() -> adapter.getItemCount() == 11);
        assertTrue(adapter.hasMore());
        adapter.loadMore();
        await(() -> adapter.getItemCount() == 12);
        assertFalse(adapter.hasMore());

        hot.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Lays the list out at 1080 by 1920 so that row 0 exists; its text is the key for finding
        // the same comment on the server.
        hot.layout(0, 0, 1080, 1920);
        View row = hot.getChildAt(0);
        final String content = ((TextView) row.findViewById(R.id.etv)).getText().toString();
        // The server's count before the tap is the base: one tap must raise it by one with status
        // 1, and a second tap must restore it with status 0.
        final int before = serverComment("book_10003", 9202, content).getInt("thumbupCount");
        row.findViewById(R.id.rl_comment_Thumbup_view).performClick();
        await(() -> serverComment("book_10003", 9202, content).getInt("thumbupStatus") == 1);
        assertEquals(before + 1, serverComment("book_10003", 9202, content).getInt("thumbupCount"));
        // A second tap takes the thumb-up back.
        row.findViewById(R.id.rl_comment_Thumbup_view).performClick();
        await(() -> serverComment("book_10003", 9202, content).getInt("thumbupStatus") == 0);
        assertEquals(before, serverComment("book_10003", 9202, content).getInt("thumbupCount"));
    }

    @Test
    public void writingACommentNeedsABoundPhoneAndTenToTwoHundredCharacters() throws Exception {
        signIn(9203, false);
        final BookDetailActivity detail = openDetail("10002", "写书评");
        find(detail.getWindow().getDecorView(), TextView.class, "写书评").performClick();
        idle();
        // An unbound user tapping the write button gets the BindMobileNumber dialog and no new
        // activity. After signing in again as bound, the same tap starts
        // PostChapterCommentActivity.
        assertNotNull(detail.getFragmentManager().findFragmentByTag(BindMobileNumber.class.getName()));
        assertNull(shadowOf(detail).peekNextStartedActivity());

        signIn(9203, true);
        find(detail.getWindow().getDecorView(), TextView.class, "写书评").performClick();
        leaveDetailPages();
        final PostChapterCommentActivity post = follow(detail, PostChapterCommentActivity.class);
        EditText editor = (EditText) post.findViewById(R.id.chapter_comment_edit_view);
        // Nine characters is below the ten-character minimum, so posting leaves the page open.
        editor.setText("九个字的评论太短了");
        post.findViewById(R.id.chapter_comment_post_btn).performClick();
        idle();
        assertFalse(post.isFinishing());
        // 201 characters are set, but the editor keeps only 200, so the upper bound holds in the
        // editor itself.
        editor.setText(new String(new char[201]).replace('\0', '长'));
        assertEquals(200, editor.length());

        final String text = "灯塔守望者的那句欢迎回家真让人感动。";
        editor.setText(text);
        post.findViewById(R.id.chapter_comment_post_btn).performClick();
        // The page finishes once the post succeeds; the server then lists the text under
        // book_10002.
        await(post::isFinishing);
        assertNotNull(serverComment("book_10002", 9203, text));
        // The detail page reloads its comment preview after the post.
        awaitShown(detail, text);
    }

    private static ChapterCommentPopup openChapterComments(ReadActivity read) throws Exception {
        read.getZLWidget().performClick();
        AppDriver.idleFor(1000);
        read.findViewById(R.id.btn_more).performClick();
        idle();
        // Tapping the page widget and then the more button opens a popup; its list's third item,
        // position 2 with id 2, opens the comments. The popup shown last is returned as the
        // ChapterCommentPopup.
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(more.getContentView(), ListView.class, null);
        // download, bookmark, comment, share
        items.performItemClick(null, 2, 2);
        AppDriver.idleFor(1000);
        return (ChapterCommentPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void readersChapterCommentsListCountThumbupAndShowFromCacheOffline() throws Exception {
        signIn(9204, true);
        BookDetailActivity detail = openDetail("10001", "山城夜雨");
        detail.findViewById(R.id.book_detail_to_read_view).performClick();
        await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        leaveDetailPages();
        final ReadActivity read = follow(detail, ReadActivity.class);
        // Gives the reader's queued work two simulated seconds before the menu is opened.
        AppDriver.idleFor(2000);

        final String seed = "一杯热茶换一本诗集，好浪漫。";
        ChapterCommentPopup popup = openChapterComments(read);
        final ListView list = find(popup.getContentView(), ListView.class, null);
        // The text 听雨 appearing in the list marks the seed comment's row as loaded.
        await(() -> find(list, TextView.class, "听雨") != null);
        // The cached page and the server's page replace each other: no comment shows twice.
        java.util.Set<String> shown = new java.util.HashSet<String>();
        // Collects comment ids; a set the same size as the list proves that the cached and server
        // pages did not leave any comment in twice.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((com.ixneren.dbservice.entity.comment.CommentBean) list.getAdapter().getItem(i)).getCommentId());
        }
        assertEquals(list.getAdapter().getCount(), shown.size());

        View row = find(list, TextView.class, "听雨");
        // Climbs from the matched text view up to the list's direct child, the row, so the
        // thumb-up inside that row is the one clicked.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.rl_comment_Thumbup_view).performClick();
        // chapter_10001_1001 is the seeded topic of book 10001's first chapter; the seed text
        // picks out the comment in it.
        await(() -> serverComment("chapter_10001_1001", 9204, seed).getInt("thumbupStatus") == 1);
        popup.dismiss();
        idle();

        // Offline the popup shows the cached first page, its users and the thumb-up included.
        ConnectivityManager cm = (ConnectivityManager) GlobalApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the popup has to come from the cache filled on the online visit,
        // so the row's thumb-up count must read 1 after the tap above.
        shadowOf(cm).setActiveNetworkInfo(null);
        popup = openChapterComments(read);
        final ListView cached = find(popup.getContentView(), ListView.class, null);
        await(() -> find(cached, TextView.class, "听雨") != null);
        View cachedRow = find(cached, TextView.class, "听雨");
        while (cachedRow.getParent() != cached) {
            cachedRow = (View) cachedRow.getParent();
        }
        assertEquals("1", ((TextView) cachedRow.findViewById(R.id.comment_Thumbup_view)).getText().toString());
    }
}
