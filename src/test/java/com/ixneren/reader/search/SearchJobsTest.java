/*
 * Drives the search screens under Robolectric against the local server's seed books. The tests
 * cover opening search from the boutique tab's bar, suggestions, submitting a keyword, results and
 * detail pages, the recommendation fallback, hot-book de-duplication, the thirty-entry history
 * stored in CacheManager, and the search bar's keyword rotation. Because the server answers on
 * worker threads, each step that waits on data goes through await, which polls the main looper.
 * find walks the view tree to locate widgets by type and exact text.
 */
package com.ixneren.reader.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ixneren.reader.ui.util.AppDriver.follow;
import static com.ixneren.reader.ui.util.AppDriver.idle;
import static com.ixneren.reader.ui.util.AppDriver.shownTab;
import static com.ixneren.reader.ui.util.AppDriver.startMainFrame;
import static com.ixneren.reader.ui.util.AppDriver.tab;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.ui.BookDetailActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.widget.SearchBar;
import com.ixneren.readerapi.utils.CacheManager;
import com.mianfeia.book.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Search jobs from the main frame's search bar, against the local server's seed books.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class)
public class SearchJobsTest {
    /**
     * The rotation must show one of these words, in any order; the tests check only membership.
     */
    private static final List<String> SEED_HOT_WORDS = Arrays.asList("星海拾遗", "林知秋", "武侠");

    @Before
    public void deliverServiceConnections() {
        idle();
    }

    /** Idles the main looper until the condition holds (the server answers on worker threads). */
    static void await(Callable<Boolean> done) throws Exception {
        // The loop runs at most 500 rounds. Each round sleeps 20 ms so the workers can answer,
        // then runs the main looper for 100 ms through AppDriver.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            com.ixneren.reader.ui.util.AppDriver.idleFor(100);
        }
        assertTrue("no answer in time", done.call());
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // The walk is depth-first, parent before children, and returns the first match. With null
        // text it takes the first view of the type; with text it casts to TextView, so text may
        // only be passed with TextView types. The match must equal the whole text, not a part of
        // it.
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

    static boolean shows(android.app.Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text) != null;
    }

    /**
     * The bar is looked up inside the shown tab's view, so the boutique tab is selected first; the
     * result is null when no SearchBar is there.
     */
    private static SearchBar searchBar(FrameActivity frame) {
        tab(frame, FragmentTabIndex.BOUTIQUE).performClick();
        idle();
        return find(shownTab(frame).getView(), SearchBar.class, null);
    }

    @Test
    public void typedKeywordSuggestsFindsSeedBookAndOpensItsDetail() throws Exception {
        FrameActivity frame = startMainFrame();
        searchBar(frame).performClick();
        final SearchActivity home = follow(frame, SearchActivity.class);
        // The test waits for the search home to show seed data before it types.
        await(() -> shows(home, "林知秋"));

        EditText input = find(home.findViewById(R.id.title_bar_view), EditText.class, null);
        input.setText("山城");
        final ListView suggestions = (ListView) home.findViewById(R.id.search_mind_view);
        // Setting the text starts the suggestion lookup, and the list turns visible only once the
        // suggestions have arrived.
        await(() -> suggestions.getVisibility() == View.VISIBLE);
        assertEquals("山城夜雨", ((SearchMindItem) suggestions.getAdapter().getItem(0)).getText());

        // The results open as a second SearchActivity, started from the home page.
        home.findViewById(R.id.title_right_view).performClick();
        final SearchActivity results = follow(home, SearchActivity.class);
        await(() -> shows(results, "共搜索到1本相关书籍"));
        // The submitted keyword becomes the newest history entry.
        assertEquals("山城", SearchManager.getInstance().getSearchHistory().get(0));

        ((RecyclerView) results.findViewById(R.id.search_recycler_view)).getChildAt(0).performClick();
        final BookDetailActivity detail = follow(results, BookDetailActivity.class);
        await(() -> shows(detail, "山城夜雨"));
        assertTrue(shows(detail, "林知秋"));
    }

    @Test
    public void keywordWithoutHitsRecommendsTheHomePagesBooks() throws Exception {
        // The activity is built straight from createIntent, with no main frame behind it.
        final SearchActivity home = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.createIntent(GlobalApp.getInstance())).setup().get();
        await(() -> shows(home, "江湖小厨"));
        find(home.findViewById(R.id.title_bar_view), EditText.class, null).setText("无此书名");
        home.onInputSubmit("无此书名");

        final SearchActivity results = follow(home, SearchActivity.class);
        await(() -> shows(results, results.getString(R.string.txt_search_title_recommend)));
        // A keyword with no hits shows the recommendation title and five recommended books from
        // the home page.
        assertEquals(5, ((RecyclerView) results.findViewById(R.id.search_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void hotBooksAreListedOnceWhenTheSearchPageOpensAgain() throws Exception {
        // The search page opens twice, so a second load of hot books must not append duplicates;
        // the set and list sizes agree only if every title is distinct.
        for (int i = 0; i < 2; i++) {
            final SearchActivity home = Robolectric.buildActivity(SearchActivity.class,
                    SearchActivity.createIntent(GlobalApp.getInstance())).setup().get();
            await(() -> shows(home, "江湖小厨"));
        }
        List<String> titles = new ArrayList<String>();
        for (com.ixneren.readerapi.entity.BookDetail book : SearchManager.getInstance().getHotBooks()) {
            titles.add(book.getTitle());
        }
        assertEquals(new java.util.HashSet<String>(titles).size(), titles.size());
    }

    @Test
    public void historyKeepsThirtyNewestFirstAndClears() throws Exception {
        SearchManager search = SearchManager.getInstance();
        // Clearing first keeps history left by earlier tests out of the counts.
        search.clearSearchHistory();
        // The inclusive bound adds 31 keywords, one past the cap, so the oldest entry, 历史0, is
        // dropped.
        for (int i = 0; i <= 30; i++) {
            search.addSearchHistory("历史" + i);
        }
        List<String> history = search.getSearchHistory();
        assertEquals(30, history.size());
        assertEquals("历史30", history.get(0));
        assertFalse(history.contains("历史0"));

        // A repeated keyword moves to the front and evicts nothing.
        search.addSearchHistory("历史5");
        assertEquals(30, history.size());
        assertEquals("历史5", history.get(0));
        // After 历史0 was evicted, 历史1 is the oldest entry. The list fetched earlier is expected to
        // follow these changes, so the test relies on the manager handing out its live list.
        assertEquals("历史1", history.get(29));
        // The same order is mirrored in the cache under "search_history".
        JSONArray stored = CacheManager.get(GlobalApp.getInstance()).getJSONArray("search_history");
        assertEquals(30, stored.length());
        assertEquals("历史5", stored.getString(0));

        search.clearSearchHistory();
        assertTrue(history.isEmpty());
        assertEquals(0, CacheManager.get(GlobalApp.getInstance()).getJSONArray("search_history").length());
    }

    @Test
    public void leavingSearchRotatesTheSearchBarKeyword() throws Exception {
        final List<String> shown = new ArrayList<String>();
        // The listener records each keyword the rotation shows; the finally block removes it so
        // that it does not outlive this test on the shared manager.
        SearchManager.KeywordListener listener = shown::add;
        SearchManager.getInstance().addKeywordListener(listener);
        try {
            // The count is taken before the frame starts, so only new sidebar requests count as
            // its reply.
            final int sidebars = backend.LocalServer.recordedCount("/cx/itf/mySidebar");
            FrameActivity frame = startMainFrame();
            // The sidebar reply hands the server's hot words to the rotation.
            await(() -> backend.LocalServer.recordedCount("/cx/itf/mySidebar") > sidebars && !shown.isEmpty());
            // These extra idle rounds let any keyword posts still pending reach the bar before its
            // hint is read.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(20);
                idle();
            }
            TextView hint = find(searchBar(frame), TextView.class, null);
            // The last keyword recorded is the one the hint must show.
            String first = shown.get(shown.size() - 1);
            assertTrue(SEED_HOT_WORDS.contains(first));
            assertEquals(first, hint.getHint().toString());

            ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class,
                    SearchActivity.createIntent(GlobalApp.getInstance())).setup();
            search.get().onLeftClick();
            // Backing out and destroying the search page must move the bar on to a different hot
            // word.
            search.pause().stop().destroy();

            String next = shown.get(shown.size() - 1);
            assertNotEquals(first, next);
            assertTrue(SEED_HOT_WORDS.contains(next));
            assertEquals(next, hint.getHint().toString());
        } finally {
            SearchManager.getInstance().removeKeywordListener(listener);
        }
    }
}
