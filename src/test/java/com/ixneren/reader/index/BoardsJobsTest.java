package com.ixneren.reader.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ixneren.reader.ui.util.AppDriver.idle;
import static com.ixneren.reader.ui.util.AppDriver.idleFor;
import static com.ixneren.reader.ui.util.AppDriver.shownTab;
import static com.ixneren.reader.ui.util.AppDriver.startMainFrame;
import static com.ixneren.reader.ui.util.AppDriver.tab;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import com.ixneren.reader.index.adapter.BoardAdapter;
import com.ixneren.reader.index.fragment.BookRankingsFragment;
import com.ixneren.reader.index.fragment.BookStoreFragment;
import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.index.fragment.RankingsFragment;
import com.ixneren.reader.ui.BoardActivity;
import com.ixneren.reader.ui.BookDetailActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.util.AppDriver;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.readerapi.utils.CacheManager;
import com.mianfeia.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Jobs from the main frame on the local server: the boutique boards, a channel page,
 * the book store, the rankings and the book stacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class)
public class BoardsJobsTest {

    @Before
    public void deliverServiceConnections() {
        idle();
        // The store and ranking managers outlive a test's activities, which are never destroyed:
        // fresh managers keep earlier tests' pages from hearing this test's results.
        IndexDataManager.getInstance().quitThread();
        RankingManager.getInstance().quitThread();
    }

    /** Lets the workers and the local server answer until the condition holds (10 s at most). */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            idleFor(100);
        }
        assertTrue(condition.call());
    }

    private static List<Integer> viewTypes(RecyclerView list) {
        List<Integer> types = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    /** The texts shown in a view, in layout order. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap on the text, delivered to the nearest view that listens for clicks. */
    private static void tap(View root, String text) {
        View view = withText(root, text);
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls the list to its end as a finger would, so its scroll listener sees it come to rest there. */
    private static void scrollToEnd(RecyclerView list) {
        list.smoothScrollBy(0, 100000);
        idleFor(2000);
    }

    private static Intent started(Activity from, Class<? extends Activity> type) {
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Follows the detail page a tapped book started: it stays open and shows the server's detail of that book. */
    private static void detailShows(Activity from, String name, String author, String intro) throws Exception {
        final BookDetailActivity detail = AppDriver.follow(from, BookDetailActivity.class);
        await(() -> texts(detail.getWindow().getDecorView()).contains("[" + name + "][" + author + "]"));
        assertTrue(texts(detail.getWindow().getDecorView()).contains("[简介][" + intro));
        assertFalse(detail.isFinishing());
    }

    /** The page the pager shows, or null before it has pages. */
    private static Fragment currentPage(View parent, int pagerId) {
        ViewPager pager = (ViewPager) parent.findViewById(pagerId);
        return pager.getAdapter().getCount() == 0 ? null
                : ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static String pageTexts(View parent, int pagerId) {
        Fragment page = currentPage(parent, pagerId);
        return page == null || page.getView() == null ? "" : texts(page.getView());
    }

    @Test
    public void boutiqueTabShowsEveryBoardTypeAndChangeBatchSwapsExchangeBooks() throws Exception {
        FrameActivity frame = startMainFrame();
        tab(frame, FragmentTabIndex.BOUTIQUE).performClick();
        final RecyclerView list = (RecyclerView) shownTab(frame).getView().findViewById(R.id.tab_competitive_list_view);
        await(() -> list.getAdapter().getItemCount() > 0);

        // Each board type of the server's channel 0 has its own row type; hidden titles stay out
        // and the list ends in the load-more footer of its last book board.
        assertEquals(Arrays.asList(BoardAdapter.VIEW_TYPE_CAROUSEL,
                BoardAdapter.VIEW_TYPE_TITLE, BoardAdapter.VIEW_TYPE_TXT_TAGS,
                BoardAdapter.VIEW_TYPE_TITLE, 2, 2, 2, 2,
                BoardAdapter.VIEW_TYPE_TITLE, 12, 12,
                BoardAdapter.VIEW_TYPE_SPECIAL, 6, 6, 6,
                BoardAdapter.VIEW_TYPE_TITLE, BoardAdapter.VIEW_TYPE_SCROLL_BOOKS,
                BoardAdapter.VIEW_TYPE_TITLE, BoardAdapter.VIEW_TYPE_SEARCH_RESULT, 14, 14,
                BoardAdapter.VIEW_TYPE_TITLE, BoardAdapter.VIEW_TYPE_SMALL_BANNER, 8,
                BoardAdapter.VIEW_TYPE_THREE_PLUS_THREE, 15,
                BoardAdapter.VIEW_TYPE_TITLE, BoardAdapter.VIEW_TYPE_IMAGE_TAG,
                BoardAdapter.VIEW_TYPE_TITLE, BoardAdapter.VIEW_TYPE_LIST_BOOK, 1,
                BoardAdapter.VIEW_TYPE_LOAD_MORE), viewTypes(list));
        assertEquals("[江湖小厨][林知秋][武侠][0.8万]", texts(row(list, 9)));

        // The tags' "换一换" asks the server for the tag board again; it starts one tag further on.
        final String tags = texts(row(list, 2));
        tap(row(list, 1), "换一换");
        await(() -> !texts(row(list, 2)).equals(tags));
        assertEquals(tags.length(), texts(row(list, 2)).length());

        // "换一批" asks the server for the exchange board's next batch.
        tap(row(list, 8), "换一批");
        await(() -> texts(row(list, 9)).startsWith("[星海拾遗]"));
        assertTrue(texts(row(list, 10)).startsWith("[江湖小厨]"));

        // A book opens its detail page; the special's client://channel_2 opens that channel.
        row(list, 9).performClick();
        detailShows(frame, "星海拾遗", "周远航", "一艘货运飞船");
        tap(row(list, 11), "江湖夜话");
        assertEquals(2, started(frame, BoardActivity.class).getIntExtra("flag", -1));
    }

    @Test
    public void boardLinksGoWhereTheirKindSends() throws Exception {
        FrameActivity frame = startMainFrame();
        String server = System.getProperty("freebook.server");
        // readBook: fetches the book's first chapter from the server, then opens the reader.
        BoardHelper.handleUrl(frame, "readBook:10003,江湖小厨,林知秋");
        final Intent[] reader = new Intent[1];
        await(() -> reader[0] != null || (reader[0] = started(frame, com.ixneren.reader.ui.ReadActivity.class)) != null);
        BoardHelper.handleUrl(frame, "client://channel_3");
        assertEquals(3, started(frame, BoardActivity.class).getIntExtra("flag", -1));
        BoardHelper.handleUrl(frame, "client://make_money");
        assertEquals("FrameActivity.SearchFragment", started(frame, FrameActivity.class).getStringExtra("other_activity"));
        BoardHelper.handleUrl(frame, server + "/h5/book?bookId=10002");
        assertEquals("10002", started(frame, BookDetailActivity.class).getStringExtra("extra_book_id"));
        BoardHelper.handleUrl(frame, server + "/h5/myVip");
        assertNotNull(started(frame, com.ixneren.reader.monthly.MonthlyActivity.class));
        BoardHelper.handleUrl(frame, server + "/h5/category?id=12");
        assertEquals(server + "/h5/category?id=12", started(frame, StartNewWebActivity.class).getStringExtra("url"));
        // An unknown client page and an empty link open nothing.
        BoardHelper.handleUrl(frame, "client://channel_9");
        BoardHelper.handleUrl(frame, "");
        assertEquals(null, shadowOf(frame).getNextStartedActivity());
    }

    @Test
    public void channelPageFromMoreLoadsNextPagesUntilNoMoreAndOpensItsBooks() throws Exception {
        FrameActivity frame = startMainFrame();
        tab(frame, FragmentTabIndex.BOUTIQUE).performClick();
        final RecyclerView boutique = (RecyclerView) shownTab(frame).getView().findViewById(R.id.tab_competitive_list_view);
        await(() -> boutique.getAdapter().getItemCount() > 0);
        tap(row(boutique, 3), "更多");
        BoardActivity channel = AppDriver.follow(frame, BoardActivity.class);
        final RecyclerView list = (RecyclerView) channel.findViewById(R.id.board_list_view);
        await(() -> list.getAdapter().getItemCount() > 0);
        final BoardAdapter adapter = (BoardAdapter) list.getAdapter();
        assertEquals(17, adapter.getFooterBoard().getId());
        final int shown = adapter.getItemCount();

        // The last board's next page comes in below it; the page after that is empty: no more.
        scrollToEnd(list);
        await(() -> adapter.getItemCount() == shown + 1 && adapter.isFooterLoadable());
        assertTrue(texts(row(list, shown - 1)).startsWith("[星海拾遗]"));
        scrollToEnd(list);
        await(() -> !adapter.isFooterLoadable() && !adapter.isFooterLoading());
        assertEquals(shown + 1, adapter.getItemCount());
        // A book of the channel's grid opens its own detail page.
        row(list, 5).performClick();
        detailShows(channel, "江湖小厨", "林知秋", "一个只会做菜的少年");
    }

    @Test
    public void bookStoreTabFiltersSecondLevelCategoriesAndOpensBook() throws Exception {
        FrameActivity frame = startMainFrame();
        tab(frame, FragmentTabIndex.BOOK_STACKS).performClick();
        final View store = shownTab(frame).getView();
        assertTrue(shownTab(frame) instanceof BookStoreFragment);
        await(() -> pageTexts(store, R.id.tab_ranks_pager).contains("[星海拾遗]"));
        assertTrue(texts(store.findViewById(R.id.title_classification_recycler_view)).contains("[男生][女生]"));

        tap(store.findViewById(R.id.second_classification_recycler_view), "武侠");
        final Fragment wuxia = currentPage(store, R.id.tab_ranks_pager);
        await(() -> wuxia.getView() != null && texts(wuxia.getView()).contains("[江湖小厨]"));
        // Its only book is still being written: "完结" finds none, "连载" finds it again.
        tap(wuxia.getView(), "完结");
        await(() -> texts(wuxia.getView()).contains("[暂无数据]"));
        tap(wuxia.getView(), "连载");
        await(() -> texts(wuxia.getView()).contains("[江湖小厨]"));
        tap(wuxia.getView(), "江湖小厨");
        assertNotNull(started(frame, BookDetailActivity.class));

        // 都市 has no third categories: its books show all the same.
        tap(store.findViewById(R.id.title_classification_recycler_view), "女生");
        await(() -> pageTexts(store, R.id.tab_ranks_pager).contains("[山城夜雨]"));
    }

    @Test
    public void rankingsTabSwitchesListsAndEndsPaging() throws Exception {
        FrameActivity frame = startMainFrame();
        tab(frame, FragmentTabIndex.MAKE_MONEY).performClick();
        assertTrue(shownTab(frame) instanceof BookRankingsFragment);
        final View rankings = shownTab(frame).getView();
        await(() -> pageTexts(rankings, R.id.tab_ranks_pager).length() > 0);
        final com.ixneren.reader.index.fragment.BookRankingsChildFragment child =
                (com.ixneren.reader.index.fragment.BookRankingsChildFragment) currentPage(rankings, R.id.tab_ranks_pager);
        final RecyclerView list = (RecyclerView) child.getView().findViewById(R.id.tab_ranks_recycler_view);
        await(() -> list.getAdapter().getItemCount() == 4);
        assertTrue(texts(row(list, 0)).startsWith("[星海拾遗]"));

        tap(child.getView().findViewById(R.id.tab_ranks_left_recycler_view), "新书榜");
        await(() -> list.getAdapter().getItemCount() == 3 && texts(row(list, 0)).startsWith("[江湖小厨]"));
        row(list, 1).performClick();
        assertNotNull(started(frame, BookDetailActivity.class));

        // The next page of a two-book list is empty: the footer tells all is shown and stops paging.
        assertTrue(child.hasMoreData());
        child.showLoadingFooter();
        child.loadMore(child.getLastItem());
        await(() -> !child.hasMoreData() && !child.isLoadingData());
        assertEquals("[已全部显示]", texts(row(list, 2)));
    }

    @Test
    public void bookStacksPageShowsEachGroupsBannersAndCategories() throws Exception {
        Intent next = shadowOf(AppDriver.startSplash(AppDriver.launcherIntent())).getNextStartedActivity();
        ActivityController<FrameActivity> controller = Robolectric.buildActivity(FrameActivity.class, next).setup();
        idle();
        controller.newIntent(new Intent().putExtra("other_activity", "FrameActivity.RankingsFragment"));
        FrameActivity frame = controller.get();
        final View stacks = frame.getSupportFragmentManager().findFragmentByTag(RankingsFragment.class.getName()).getView();
        final RecyclerView grid = (RecyclerView) stacks.findViewById(R.id.tab_ranks_list_view);
        await(() -> grid.getAdapter().getItemCount() > 0);
        assertTrue(texts(stacks.findViewById(R.id.tab_ranks_left_list_view)).contains("[男生][女生]"));
        // Two ranking banners, a spacer, then the group's categories.
        assertEquals(Arrays.asList(1, 1, 0, 2, 2), viewTypes(grid));
        assertEquals("[科幻]", texts(row(grid, 3)));

        ListView groups = (ListView) stacks.findViewById(R.id.tab_ranks_left_list_view);
        groups.performItemClick(null, 1, 1);
        idle();
        assertEquals("[都市]", texts(row(grid, 3)));
        row(grid, 3).performClick();
        assertTrue(started(frame, StartNewWebActivity.class).getStringExtra("url").endsWith("/h5/category?id=11"));
    }

    @Test
    public void boardListIsReadFromCacheForFiveMinutesAfterAFetch() throws Exception {
        final BoardAdapter adapter = new BoardAdapter(GlobalApp.getInstance(), null, 3, "cache-test");
        BoardPresenter.BoardCallback callback = new BoardPresenter.BoardCallback() {
            @Override
            public BoardAdapter getAdapter() {
                return adapter;
            }

            @Override
            public void setLoading(boolean isLoading) {
            }
        };
        BoardPresenter first = new BoardPresenter(3, callback);
        first.startThread();
        await(() -> adapter.getFooterBoard() != null && adapter.getFooterBoard().getId() == 20);

        // Within five minutes of its fetch the presenter reads its cache; a new one fetches again.
        CacheManager.getInstance(GlobalApp.getInstance()).put("Board_3", "{\"code\":0,\"data\":[{\"flag\":1,\"id\":99,\"name\":\"cached\","
                + "\"showCount\":1,\"show\":0,\"list\":[{\"bookid\":\"10001\",\"newBookName\":\"cached book\"}]}]}");
        first.startThread();
        await(() -> adapter.getFooterBoard().getId() == 99);
        BoardPresenter second = new BoardPresenter(3, callback);
        second.startThread();
        await(() -> adapter.getFooterBoard().getId() == 20);
        first.quitThread();
        second.quitThread();
        adapter.release();
    }
}
