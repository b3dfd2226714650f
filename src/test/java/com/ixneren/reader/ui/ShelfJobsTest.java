/*
 * Robolectric tests that drive the app's main frame against its database service. Each test saves
 * books and groups as JSON through GlobalApp.getDbService(), starts the frame with shelfFrame,
 * then clicks views and dialogs. It checks both the database and the shelf fragment's private
 * "books" list, which is read by reflection. Work that finishes later is awaited with waitFor,
 * which re-checks a condition between AppDriver.idle calls. Most tests tag their ids or file names
 * with a prefix such as "s5-", and mine filters the shelf by that prefix, so other rows in the
 * shared database do not disturb the checks.
 */
package com.ixneren.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.dbservice.entity.SOURCE_TYPE;
import com.ixneren.reader.index.fragment.BookShelfFragment;
import com.ixneren.reader.ui.dialog.AddShelfGroupDialog;
import com.ixneren.reader.ui.dialog.DeleteShelfBookDialog;
import com.ixneren.reader.ui.dialog.MoveShelfBookDialog;
import com.ixneren.reader.ui.dialog.InvalidDialog;
import com.ixneren.reader.ui.util.AppDriver;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ShelfBookCache;
import com.ixneren.reader.ui.view.BaseHandlerView;
import com.ixneren.reader.ui.view.ShelfBooksGroupLayout;
import com.ixneren.reader.ui.view.ShelfFloatMenuWidget;
import com.ixneren.reader.ui.view.TabIndicateViewPage;
import com.ixneren.file.FileEntry;
import com.ixneren.reader.ui.dialog.SampleConfirmDialog;
import com.ixneren.readerapi.entity.BookRecentlyInfo;
import com.ixneren.readerapi.entity.ReadIntent;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.reader.book.DownloadBookDialog;
import com.mianfeia.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs from the main frame: the shelf, its update check, adding and opening books,
 * edit mode, groups, the float menu, local import and recently read, on the real DB service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class)
public class ShelfJobsTest {

    /**
     * A condition that waitFor polls. It may throw, so lambdas can query the database service or
     * walk views without catching anything.
     */
    interface Check {
        boolean done() throws Exception;
    }

    @Before
    public void deliverServiceConnections() {
        // The device has its external storage mounted (opening books and import need it).
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Runs before each test, after storage is marked mounted. It is the same call waitFor
        // makes between checks.
        AppDriver.idle();
    }

    /**
     * Polls up to 200 times with a 25 ms sleep after each idle, about five seconds of sleeping in
     * all. The condition is evaluated on every round and once more in the final assertion, so it
     * must give the same answer when asked twice.
     */
    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 200 && !check.done(); i++) {
            AppDriver.idle();
            Thread.sleep(25);
        }
        // Re-checks after the loop, so a condition that turns true on the last round still passes;
        // otherwise the test fails with "timed out".
        assertTrue("timed out", check.done());
    }

    /** A last-read time after every book saved before, rank 0 the newest, so the test's books head the shelf. */
    static long readAt(int rank) {
        // Scales the millisecond clock by 1000 and steps back 1,000,000 per rank, which is 1000 ms
        // of clock. With the clock at T, rank 0 gives T*1000 and rank 3 gives T*1000 - 3,000,000,
        // so a higher rank means an older read.
        return System.currentTimeMillis() * 1000 - rank * 1_000_000L;
    }

    /**
     * Builds the book, saves it once and returns the in-memory object. A caller that changes more
     * fields afterwards, such as the update count or book type, has to save it again, as the tests
     * do.
     */
    static ShelfBook book(String id, String name, long lastRead, String groupId) throws Exception {
        ShelfBook book = new ShelfBook();
        book.setBookId(id);
        book.setBookName(name);
        book.setLastReadTime(lastRead);
        book.setGroupId(groupId);
        GlobalApp.getDbService().saveBook(JsonUtils.toJson(book));
        return book;
    }

    static ShelfBook dbBook(String id) throws Exception {
        // Reads the current row back from the database, so the test sees what the app wrote rather
        // than its own copy. The tests pass the result to items(...).indexOf, so those lookups
        // rely on ShelfBook equality.
        return JsonUtils.parseObject(GlobalApp.getDbService().queryBookJson(id), ShelfBook.class);
    }

    static BookShelfFragment shelf(FrameActivity frame) {
        // The cast fails if the frame is not showing the shelf tab.
        return (BookShelfFragment) AppDriver.shownTab(frame);
    }

    static List<IBook> items(FrameActivity frame) {
        // Re-reads the fragment's private field on every call, so a waitFor lambda sees a list the
        // fragment has replaced. Renaming that field breaks every test here.
        return ReflectionHelpers.getField(shelf(frame), "books");
    }

    /** The shelf items among the given ids (books by id, groups by group id), in shelf order. */
    static List<String> mine(FrameActivity frame, String prefix) {
        // Collects top-level ids only. A group contributes its own group id, and the books inside
        // it are not listed separately.
        List<String> ids = new ArrayList<>();
        for (IBook item : items(frame)) {
            // Anything neither a book nor a group maps to "", which matches only an empty prefix.
            String id = item instanceof ShelfBook ? ((ShelfBook) item).getBookId()
                    : item instanceof ShelfBookGroup ? ((ShelfBookGroup) item).getGroupId() : "";
            // Example: with s1-a, group s1-g holding s1-c, and s1-b on the shelf, the result is
            // [s1-a, s1-g, s1-b], which is three items, not four.
            if (id.startsWith(prefix)) {
                ids.add(id);
            }
        }
        return ids;
    }

    static FrameActivity shelfFrame(String prefix, int expected) throws Exception {
        // The count must match exactly. An expected 0 waits until no item with the prefix is on
        // the shelf.
        final FrameActivity frame = AppDriver.startMainFrame();
        frame.onBackPressed(); // the first-run guide
        AppDriver.idleFor(1000); // the shelf's resume message (1282) comes before a user taps
        waitFor(() -> mine(frame, prefix).size() == expected);
        return frame;
    }

    /**
     * Seeds two loose books, one group with a book, and one empty group, then checks shelf order,
     * group contents, removal of the empty group and the update badge.
     */
    @Test
    public void shelfShowsBooksAndNonEmptyGroupsByLastReadWithUpdateBadges() throws Exception {
        ShelfBook newest = book("s1-a", "最近读的书", readAt(0), "");
        newest.setUpdateCount(120);
        GlobalApp.getDbService().saveBook(JsonUtils.toJson(newest));
        book("s1-b", "旧书", readAt(3), "");
        book("s1-c", "分组里的书", readAt(2), "s1-g");
        GlobalApp.getDbService().saveGroup(JsonUtils.toJson(new ShelfBookGroup("s1-g", "我的分组", readAt(1))));
        GlobalApp.getDbService().saveGroup(JsonUtils.toJson(new ShelfBookGroup("s1-empty", "空分组", 5000L)));

        FrameActivity frame = shelfFrame("s1-", 3);
        // Ranks 0, 1 and 3 put s1-a first, the group s1-g second and s1-b last. The grouped book
        // s1-c (rank 2) appears only inside the group.
        assertEquals(java.util.Arrays.asList("s1-a", "s1-g", "s1-b"), mine(frame, "s1-"));
        // A probe group built from just the id locates the real group object in the shelf list, so
        // its loaded books can be inspected.
        ShelfBookGroup group = (ShelfBookGroup) items(frame).get(items(frame).indexOf(new ShelfBookGroup("s1-g", null, null)));
        assertEquals("s1-c", group.getBooks().get(0).getBookId());
        // An empty group is dropped from the database as the shelf loads.
        assertFalse(GlobalApp.getDbService().hasGroup("s1-empty"));

        View cell = shelf(frame).findBookView(newest);
        TextView badge = (TextView) cell.findViewById(R.id.shelf_book_chapter_update_tip);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(badge.getText().toString().contains("99+"));
    }

    /**
     * Checks that a refresh saves the server's new-chapter count and last chapter for a
     * serialising book, and leaves a finished one alone.
     */
    @Test
    public void pullToRefreshSavesNewChapterCountsFromServer() throws Exception {
        // A serialising book (status 1 from an earlier check) is checked; a finished one is not.
        ShelfBook book = book("10003", "江湖小厨", 4000L, "");
        book.setLastChapter("3001");
        book.setStatus("1");
        GlobalApp.getDbService().saveBook(JsonUtils.toJson(book));
        ShelfBook finished = book("10002", "星海拾遗", 4000L, "");
        finished.setLastChapter("2001");
        finished.setStatus("2");
        GlobalApp.getDbService().saveBook(JsonUtils.toJson(finished));
        // The prefix "10003" matches only the serialising book, so the finished book 10002 does
        // not affect the expected count of one.
        FrameActivity frame = shelfFrame("10003", 1);

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) frame.findViewById(R.id.content_grid_view_layout);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // Waits for both the saved count of 2 and the end of the refresh, so the following asserts
        // read a finished update.
        waitFor(() -> dbBook("10003").getUpdateCount() == 2 && !refresh.isRefreshing());
        ShelfBook saved = dbBook("10003");
        assertEquals(1, saved.getIsRed());
        assertEquals("3003", saved.getLastChapter());
        // The in-memory shelf item must also show the new count, not only the database row.
        waitFor(() -> ((ShelfBook) items(frame).get(items(frame).indexOf(saved))).getUpdateCount() == 2);
        assertEquals(0, dbBook("10002").getUpdateCount());
        // Both books are removed, so a test that expects 10003 off the shelf, such as the
        // detail-download test, starts clean.
        GlobalApp.getDbService().deleteBookById("10002");
        GlobalApp.getDbService().deleteBookById("10003");
    }

    /**
     * Adds a book from its detail page and checks that it lands on the shelf exactly once.
     */
    @Test
    public void downloadOnBookDetailPutsBookOnShelfOnce() throws Exception {
        // Zero expected: the book must not already be on the shelf when the test starts.
        FrameActivity frame = shelfFrame("10003", 0);
        ReaderNavigator.openBookDetail(frame, "10003");
        BookDetailActivity detail = AppDriver.follow(frame, BookDetailActivity.class);
        // The bottom bar becomes visible only after the page is ready; clicking download earlier
        // would miss it.
        waitFor(() -> detail.findViewById(R.id.book_detail_bottom).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.book_detail_to_download_view).performClick();
        // The free book's download dialog tells it is added to the shelf as its download starts.
        waitFor(() -> dialog(detail, DownloadBookDialog.class) != null);
        waitFor(() -> mine(frame, "10003").size() == 1);
        // Idles another second after the book first appears, so a late second add would show up as
        // a count of 2 on the next line.
        AppDriver.idleFor(1000);
        assertEquals(1, mine(frame, "10003").size());
        assertTrue(GlobalApp.getDbService().containsBook("10003"));
        // The shelf item is found by the fresh database row and must carry the book's name.
        assertEquals("江湖小厨", ((ShelfBook) items(frame).get(items(frame).indexOf(dbBook("10003")))).getBookName());
        GlobalApp.getDbService().deleteBookById("10003");
    }

    /**
     * Opens an online book in the reader, then taps a TXT book whose file does not exist and
     * confirms the dialog that offers to remove it.
     */
    @Test
    public void tapOpensReaderAndMissingTxtAsksToRemove() throws Exception {
        ShelfBook online = book("s4-online", "在线书", readAt(0), "");
        online.setUpdateCount(3);
        GlobalApp.getDbService().saveBook(JsonUtils.toJson(online));
        // The TXT book's id is a file path in a folder the test never creates, so its file is
        // missing. Its id does not start with "s4-", so only the online book is counted on the
        // next line.
        ShelfBook txt = book("/sdcard/nothing-here/s4.txt", "丢失的书", readAt(1), "");
        txt.setCustomBookType(IBook.BookType.Type_Txt);
        GlobalApp.getDbService().saveBook(JsonUtils.toJson(txt));
        FrameActivity frame = shelfFrame("s4-", 1);

        // Uses the database row rather than the local object to find the book's cell.
        shelf(frame).findBookView(dbBook("s4-online")).performClick();
        AppDriver.idleFor(3000); // the cover-flip animation
        assertNotNull(AppDriver.follow(frame, ReadActivity.class));
        // Opening clears the book's new-chapter count.
        waitFor(() -> dbBook("s4-online").getUpdateCount() == 0);

        // Waits until the TXT book's cell exists again before tapping it.
        waitFor(() -> shelf(frame).findBookView(txt) != null);
        shelf(frame).findBookView(txt).performClick();
        AppDriver.idle();
        // Dialogs are shown with their class name as the fragment tag, which is how this lookup
        // and the dialog helper find them.
        InvalidDialog dialog = (InvalidDialog) frame.getFragmentManager().findFragmentByTag(InvalidDialog.class.getName());
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.ygz_common_bottom_check).performClick();
        dialog.getView().findViewById(R.id.ygz_common_bottom_sure).performClick();
        // Confirming the dialog takes the missing file's book off the shelf.
        waitFor(() -> !GlobalApp.getDbService().containsBook(txt.getBookId()));
    }

    /**
     * Two taps land before any idle, while the first cover flip is still running; the reader that
     * starts must be for the first book.
     */
    @Test
    public void secondTapWhileCoverFlipsOpensTheFirstBook() throws Exception {
        book("s9-first", "先点的书", readAt(0), "");
        book("s9-second", "后点的书", readAt(1), "");
        FrameActivity frame = shelfFrame("s9-", 2);

        shelf(frame).findBookView(dbBook("s9-first")).performClick();
        shelf(frame).findBookView(dbBook("s9-second")).performClick();
        AppDriver.idleFor(3000); // the cover-flip animation
        // Takes the first activity started after the taps. Its ReadIntent extra, stored under
        // "ChapterIntent", names the book that was opened.
        Intent reader = shadowOf(frame).getNextStartedActivity();
        assertEquals("s9-first", ((ReadIntent) reader.getSerializableExtra("ChapterIntent")).getShelfBook().getBookId());
    }

    static <T> T dialog(Activity activity, Class<T> type) {
        // Idles first so a dialog just requested is attached before the lookup. The result is null
        // when no dialog of that type is shown, since casting null yields null.
        AppDriver.idle();
        return type.cast(activity.getFragmentManager().findFragmentByTag(type.getName()));
    }

    /**
     * Exercises edit mode: long-press to enter, select-all toggling, deleting with source files,
     * and moving books into a group made from the move dialog.
     */
    @Test
    public void editModeSelectsAllDeletesWithSourceFileAndMovesIntoNewGroup() throws Exception {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "s5.txt");
        // Creates a real file under external storage, so the delete with the source-files box can
        // be seen removing it.
        java.nio.file.Files.write(file.toPath(), "正文".getBytes("UTF-8"));
        ShelfBook txt = book(file.getPath(), "本地书", readAt(0), "");
        txt.setCustomBookType(IBook.BookType.Type_Txt);
        GlobalApp.getDbService().saveBook(JsonUtils.toJson(txt));
        book("s5-b", "要删的书", readAt(1), "");
        book("s5-c", "要移的书", readAt(2), "");
        book("s5-d", "也要移的书", readAt(3), "");
        // The TXT book's id is its path, so only s5-b, s5-c and s5-d are counted.
        FrameActivity frame = shelfFrame("s5-", 3);
        TextView deleteCount = (TextView) frame.findViewById(R.id.tab_delete_tv);

        // Long-press starts edit mode with that book selected; select all, then unselect all.
        shelf(frame).findBookView(txt).performLongClick();
        AppDriver.idle();
        assertTrue(frame.isSelectMode());
        assertEquals(frame.getString(R.string.txt_delete_count, "1"), deleteCount.getText().toString());
        // In edit mode this title button selects all. Outside edit mode the same view opens the
        // float menu, as floatMenu relies on.
        View selectAll = frame.findViewById(R.id.title_right_view);
        selectAll.performClick();
        // Select-all covers every book on the shelf, including rows from other tests and books
        // inside groups, so the expected total is counted from the live list instead of being
        // fixed.
        int onShelf = 0;
        for (IBook item : items(frame)) {
            onShelf += item instanceof ShelfBook ? 1 : item instanceof ShelfBookGroup ? ((ShelfBookGroup) item).getBooks().size() : 0;
        }
        assertEquals(frame.getString(R.string.txt_delete_count, "" + onShelf), deleteCount.getText().toString());
        // A second press unselects everything.
        selectAll.performClick();
        assertEquals(frame.getString(R.string.txt_delete_count, "0"), deleteCount.getText().toString());

        // Delete two books with their source files.
        shelf(frame).findBookView(txt).performClick();
        // In edit mode a tap toggles selection; it does not open the book.
        shelf(frame).findBookView(dbBook("s5-b")).performClick();
        frame.findViewById(R.id.shelf_menu_del_layout).performClick();
        DeleteShelfBookDialog delete = dialog(frame, DeleteShelfBookDialog.class);
        delete.getView().findViewById(R.id.ygz_common_bottom_check).performClick();
        delete.getView().findViewById(R.id.ygz_common_bottom_sure).performClick();
        // Waits for both the database and the shelf, leaving s5-c and s5-d at top level.
        waitFor(() -> !GlobalApp.getDbService().containsBook("s5-b") && mine(frame, "s5-").size() == 2);
        assertFalse(GlobalApp.getDbService().containsBook(file.getPath()));
        assertFalse(file.exists());
        // Edit mode ends once the delete completes.
        assertFalse(frame.isSelectMode());

        // Move two books into a new group made from the move dialog.
        shelf(frame).findBookView(dbBook("s5-c")).performLongClick();
        // The long-press on s5-c re-enters edit mode with it selected, and this tap adds s5-d.
        shelf(frame).findBookView(dbBook("s5-d")).performClick();
        frame.findViewById(R.id.shelf_menu_move_layout).performClick();
        MoveShelfBookDialog move = dialog(frame, MoveShelfBookDialog.class);
        android.widget.ListView targets = (android.widget.ListView) move.getView().findViewById(R.id.ygz_common_move_listview);
        targets.performItemClick(null, 0, 0); // 添加分类
        AddShelfGroupDialog add = dialog(frame, AddShelfGroupDialog.class);
        ((TextView) add.getView().findViewById(R.id.add_group_name_view)).setText("s5新分组");
        add.getView().findViewById(R.id.ygz_common_bottom_sure).performClick();
        // The new group's id is chosen by the app and does not start with "s5-". Both books
        // leaving the top level therefore means they were moved in.
        waitFor(() -> mine(frame, "s5-").isEmpty() && GlobalApp.getDbService().hasGroupName("s5新分组"));
        // Reads the generated group id from the moved book.
        String groupId = dbBook("s5-c").getGroupId();
        assertEquals(groupId, dbBook("s5-d").getGroupId());
        // The group built from that id must appear on the shelf.
        waitFor(() -> items(frame).contains(new ShelfBookGroup(groupId, null, null)));
    }

    /**
     * Opens a group, renames it with a duplicate-name check, and shows that the group's select-all
     * picks only its own books.
     */
    @Test
    public void groupOpensRenamesWithDuplicateCheckAndSelectsItsBooks() throws Exception {
        book("s6-a", "组内书一", readAt(0), "s6-g1");
        book("s6-b", "组内书二", readAt(1), "s6-g1");
        book("s6-c", "另一组的书", readAt(2), "s6-g2");
        GlobalApp.getDbService().saveGroup(JsonUtils.toJson(new ShelfBookGroup("s6-g1", "s6一组", readAt(0))));
        GlobalApp.getDbService().saveGroup(JsonUtils.toJson(new ShelfBookGroup("s6-g2", "s6二组", readAt(2))));
        // Two top-level items: the groups s6-g1 and s6-g2. Their books are inside them.
        FrameActivity frame = shelfFrame("s6-", 2);
        ShelfBookGroup group = (ShelfBookGroup) items(frame).get(items(frame).indexOf(new ShelfBookGroup("s6-g1", null, null)));
        RecyclerView shelfGrid = (RecyclerView) frame.findViewById(R.id.content_grid_view);
        // Takes the adapter position to be the group's index in the books list.
        shelfGrid.findViewHolderForAdapterPosition(items(frame).indexOf(group)).itemView.performClick();
        // Gives the group's open animation time to finish before the layout is read.
        AppDriver.idleFor(500);
        ShelfBooksGroupLayout layout = (ShelfBooksGroupLayout) frame.findViewById(R.id.group_layout);
        assertTrue(frame.isGroupShow());
        RecyclerView grid = (RecyclerView) layout.findViewById(R.id.wgt_group_gridview);
        assertEquals(2, grid.getAdapter().getItemCount());

        // A name another group has is refused; a new one is saved.
        EditText name = (EditText) layout.findViewById(R.id.wgt_group_name_view);
        // Clicking the layout while the name field holds focus is what the test uses to apply the
        // typed name.
        name.requestFocus();
        name.setText("s6二组");
        layout.performClick();
        // "s6二组" already belongs to the other group, so a toast refuses it.
        assertEquals(frame.getString(R.string.txt_group_name_notrepeat), ShadowToast.getTextOfLatestToast());
        // The stored name is still the old one after the refusal.
        assertEquals("s6一组", JsonUtils.parseObject(GlobalApp.getDbService().queryGroupJson("s6-g1"), ShelfBookGroup.class).getGroupName());
        name.setText("s6改名");
        layout.performClick();
        waitFor(() -> "s6改名".equals(JsonUtils.parseObject(GlobalApp.getDbService().queryGroupJson("s6-g1"), ShelfBookGroup.class).getGroupName()));

        // In edit mode the group's select-all picks just its books.
        layout.findViewById(R.id.wgt_group_select_view).performClick(); // not in select mode: nothing
        // The press outside edit mode selects nothing; the cache of selected books stays empty.
        assertEquals(0, ShelfBookCache.size());
        // Long-pressing a book inside the group enters edit mode with that book selected.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AppDriver.idle();
        assertTrue(frame.isSelectMode());
        layout.findViewById(R.id.wgt_group_select_view).performClick();
        // Select-all inside the group yields exactly its 2 books, not the whole shelf. The bottom
        // counter on the next line agrees.
        assertEquals(2, ShelfBookCache.size());
        assertEquals(frame.getString(R.string.txt_delete_count, "2"), ((TextView) frame.findViewById(R.id.tab_delete_tv)).getText().toString());
    }

    /**
     * Reopens a group while its close animation is still running and checks that the group stays
     * shown.
     */
    @Test
    public void groupClosedAndReopenedBeforeItsExitAnimationEndsShowsAgain() throws Exception {
        book("s13-a", "重开组的书", readAt(0), "s13-g");
        GlobalApp.getDbService().saveGroup(JsonUtils.toJson(new ShelfBookGroup("s13-g", "s13组", readAt(0))));
        FrameActivity frame = shelfFrame("s13-", 1);
        RecyclerView shelfGrid = (RecyclerView) frame.findViewById(R.id.content_grid_view);
        // The cell view is kept so it can be tapped again right after back.
        View groupCell = shelfGrid.findViewHolderForAdapterPosition(items(frame).indexOf(new ShelfBookGroup("s13-g", null, null))).itemView;
        groupCell.performClick();
        AppDriver.idle();
        frame.onBackPressed(); // closes the group; its exit animation is still running
        // The tap comes before any idle, so it arrives while the group is still animating out.
        groupCell.performClick();
        AppDriver.idleFor(500);
        assertTrue(frame.isGroupShow());
        // The reopened layout must hold the same group.
        assertEquals("s13-g", ((ShelfBooksGroupLayout) frame.findViewById(R.id.group_layout)).getShelfGroup().getGroupId());
    }

    /** Taps the shelf's "more" button and the float menu's row at the given position. */
    static void floatMenu(FrameActivity frame, int position) {
        // Not in edit mode, so this button opens the float menu rather than selecting all.
        frame.findViewById(R.id.title_right_view).performClick();
        AppDriver.idle();
        // The menu is a private field of the shelf fragment, read by reflection.
        ShelfFloatMenuWidget menu = ReflectionHelpers.getField(shelf(frame), "floatMenu");
        assertTrue(menu.isShowing());
        ListView list = (ListView) menu.getContentView().findViewById(R.id.shelf_more_listview);
        // Clicks the row by position with no view. Across these tests position 0 enters edit mode,
        // 1 opens local import and 2 opens recently read.
        list.performItemClick(null, position, position);
        AppDriver.idle();
        // Picking a row closes the menu.
        assertFalse(menu.isShowing());
    }

    @Test
    public void floatMenuManagesImportsAndShowsRecentlyRead() throws Exception {
        // Only needs a loaded shelf; no book carries the "s7-" prefix.
        FrameActivity frame = shelfFrame("s7-", 0);
        floatMenu(frame, 0);
        assertTrue(frame.isSelectMode());
        // Back leaves edit mode without closing the frame.
        frame.onBackPressed();
        assertFalse(frame.isSelectMode());
        floatMenu(frame, 1);
        assertNotNull(AppDriver.follow(frame, ImportLocalBookActivity.class));
        floatMenu(frame, 2);
        assertNotNull(AppDriver.follow(frame, RecentlyReadActivity.class));
    }

    static void tapRow(ListView list, Object item) {
        // Finds the row by equality with the given item and clicks it with the child view on
        // screen. The child index is offset by the first visible position.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(item)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                AppDriver.idle();
                return;
            }
        }
        // Fails loudly when the item is not listed, rather than silently clicking nothing.
        throw new AssertionError("no row " + item);
    }

    static FileEntry row(ListView list, String name) {
        // Returns the first entry with that exact name, or null when there is none. This lets
        // waitFor poll until an asynchronous listing includes it.
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileEntry) list.getItemAtPosition(i)).getName().equals(name)) {
                return (FileEntry) list.getItemAtPosition(i);
            }
        }
        return null;
    }

    static File bookFile(String path) throws Exception {
        // The path is relative to external storage. Missing parent folders are created, and an
        // existing file is overwritten.
        File file = new File(android.os.Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // Every file, whether .txt or .epub, gets the same small UTF-8 text body.
        java.nio.file.Files.write(file.toPath(), "第一章\n正文".getBytes("UTF-8"));
        return file;
    }

    /**
     * Browses folders: checks listing and order, marks files already on the shelf, imports a
     * selection, removes a book by tapping its row, and climbs back up with the back key.
     */
    @Test
    public void folderBrowseMarksShelfFilesImportsSelectionAndRemovesOnTap() throws Exception {
        File first = bookFile("s8/甲.txt");
        File second = bookFile("s8/乙.epub");
        File added = bookFile("s8/已加.txt");
        bookFile("s8/sub/丙.txt");
        // The .doc file must not be listed, which is why four rows are expected later.
        new File(added.getParentFile(), "说明.doc").createNewFile();
        // Puts one file on the shelf beforehand with an old time of 1. Its id is its path, so the
        // "s8-" prefix matches nothing.
        book(added.getPath(), "已加.txt", 1L, "");
        FrameActivity frame = shelfFrame("s8-", 0);
        floatMenu(frame, 1);
        ImportLocalBookActivity importer = AppDriver.follow(frame, ImportLocalBookActivity.class);
        ListView list = (ListView) importer.findViewById(R.id.v_content_list);
        // The root listing is loaded asynchronously; waits for the s8 folder row first.
        waitFor(() -> row(list, "s8") != null);
        tapRow(list, row(list, "s8"));
        waitFor(() -> row(list, "甲.txt") != null);
        // Folders first, then the book files; other files are not listed.
        assertEquals(4, list.getCount());
        // The four rows are sub, 甲.txt, 乙.epub and 已加.txt, with the folder first.
        assertEquals("sub", ((FileEntry) list.getItemAtPosition(0)).getName());
        AppDriver.idle();
        // Each row holds a view tagged with its entry, and that view's parent is the row. A file
        // not yet on the shelf shows a selection box.
        assertEquals(View.VISIBLE, ((View) list.findViewWithTag(row(list, "甲.txt")).getParent()).findViewById(R.id.import_check_selete).getVisibility());
        View addedRow = (View) list.findViewWithTag(row(list, "已加.txt")).getParent();
        // A file already on the shelf hides the box and shows the added tag instead.
        assertEquals(View.GONE, addedRow.findViewById(R.id.import_check_selete).getVisibility());
        assertEquals(View.VISIBLE, addedRow.findViewById(R.id.rv3_added_tag).getVisibility());

        tapRow(list, row(list, "甲.txt"));
        tapRow(list, row(list, "乙.epub"));
        TextView importButton = (TextView) importer.findViewById(R.id.txt_import_book);
        // Two files tapped, so the button shows a count of 2.
        assertEquals("导入书架（2）", importButton.getText().toString());
        importButton.performClick();
        waitFor(() -> GlobalApp.getDbService().containsBook(first.getPath()) && GlobalApp.getDbService().containsBook(second.getPath()));
        // An imported book is named after its file name.
        assertEquals("甲.txt", dbBook(first.getPath()).getBookName());

        // Tapping a file already on the shelf takes it off again.
        tapRow(list, row(list, "已加.txt"));
        // The tap removes the shelf book at once, with no dialog.
        assertFalse(GlobalApp.getDbService().containsBook(added.getPath()));

        // Back climbs to the root folder, then closes.
        importer.onBackPressed();
        // From s8, back returns to the root, where the s8 row shows again and the activity stays
        // open.
        waitFor(() -> row(list, "s8") != null);
        assertFalse(importer.isFinishing());
        importer.onBackPressed();
        // A second back at the root closes the importer.
        assertTrue(importer.isFinishing());
    }

    /**
     * The smart scan page finds book files in nested folders, sorts them, imports a select-all,
     * and removes an existing book on tap.
     */
    @Test
    public void smartScanFindsBooksInAllFoldersSortedAndImportsThem() throws Exception {
        File deep = bookFile("s9/a/b/zebra-s9.txt");
        File top = bookFile("s9/9号-s9.txt");
        File onShelf = bookFile("s9/c/Mango-s9.epub");
        book(onShelf.getPath(), "Mango-s9.epub", 1L, "");
        FrameActivity frame = shelfFrame("s9-", 0);
        floatMenu(frame, 1);
        ImportLocalBookActivity importer = AppDriver.follow(frame, ImportLocalBookActivity.class);
        TabIndicateViewPage tabs = (TabIndicateViewPage) importer.findViewById(R.id.import_tab_view);
        // The importer's page list is private. Page 1 is the scan page, and its tab carries the
        // page as a tag.
        List<BaseHandlerView> pages = ReflectionHelpers.getField(importer, "pages");
        tabs.findViewWithTag(pages.get(1)).performClick();
        AppDriver.idle();
        ListView list = (ListView) importer.findViewById(R.id.intelligent_listview);
        waitFor(() -> row(list, "zebra-s9.txt") != null && row(list, "9号-s9.txt") != null && row(list, "Mango-s9.epub") != null);
        // At least three rows, since book files left by other tests in storage are also found.
        assertTrue(list.getCount() >= 3);
        List<String> names = new ArrayList<>();
        // Keeps only this test's files, in list order.
        for (int i = 0; i < list.getCount(); i++) {
            String name = ((FileEntry) list.getItemAtPosition(i)).getName();
            if (name.endsWith("-s9.txt") || name.endsWith("-s9.epub")) {
                names.add(name);
            }
        }
        // Expected order: the Latin names alphabetically (Mango, then zebra), then the digit-led
        // 9号 name.
        assertEquals(java.util.Arrays.asList("Mango-s9.epub", "zebra-s9.txt", "9号-s9.txt"), names);

        CheckBox all = (CheckBox) importer.findViewById(R.id.intelligent_select_view);
        all.performClick();
        ((View) ReflectionHelpers.getField(pages.get(1), "rootView")).findViewById(R.id.txt_import_book).performClick();
        // Select-all plus the page's own import button adds both files that were not on the shelf.
        // The button is reached through the page's root view, since the folder page has a view
        // with the same id.
        waitFor(() -> GlobalApp.getDbService().containsBook(deep.getPath()) && GlobalApp.getDbService().containsBook(top.getPath()));
        tapRow(list, row(list, "Mango-s9.epub"));
        assertFalse(GlobalApp.getDbService().containsBook(onShelf.getPath()));
        importer.onBackPressed();
        // On the scan page a single back closes the importer.
        assertTrue(importer.isFinishing());
    }

    static BookRecentlyInfo.BookRecentlyInfoBean recent(BookRecentlyInfo info, String id, String name, int haveRead) {
        // Builds one recently-read entry and stores it in the info's map under its id. The entry
        // is returned so callers can set more fields.
        BookRecentlyInfo.BookRecentlyInfoBean bean = new BookRecentlyInfo.BookRecentlyInfoBean();
        bean.setBookId(id);
        bean.setName(name);
        bean.setHaveRead(haveRead);
        info.getMap().put(id, bean);
        return bean;
    }

    /**
     * Reads the cached recently-read list, fills missing details from the server, opens the reader
     * or the detail page, and clears the list.
     */
    @Test
    public void recentlyReadFillsDetailsFromServerOpensReaderOrDetailAndClears() throws Exception {
        BookRecentlyInfo info = new BookRecentlyInfo();
        // 10001 gets no details, so its summary, type and author must come from the server.
        recent(info, "10001", "山城夜雨", 0);
        // Added last, 10003 is the newest, so it is shown at position 0 and 10001 at position 1.
        BookRecentlyInfo.BookRecentlyInfoBean read = recent(info, "10003", "江湖小厨", 1);
        read.setSummary("简介");
        read.setType("武侠");
        read.setWords("1万");
        // The cache key must match what the recently-read page loads.
        CacheManager.get(GlobalApp.getInstance()).put("recently_read", info);
        FrameActivity frame = shelfFrame("s10-", 0);
        floatMenu(frame, 2);
        RecentlyReadActivity recently = AppDriver.follow(frame, RecentlyReadActivity.class);
        RecyclerView list = (RecyclerView) recently.findViewById(R.id.recently_read_list_view);
        // Newest last in the cache, first on screen; the missing details come from the server.
        waitFor(() -> {
            // Position 1 is 10001. Its summary filling in marks the server reply as applied.
            View first = list.findViewHolderForAdapterPosition(1).itemView;
            return ((TextView) first.findViewById(R.id.search_result_summary_view)).getText().length() > 0;
        });
        assertEquals("江湖小厨", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.search_result_title_view)).getText().toString());
        BookRecentlyInfo saved = (BookRecentlyInfo) CacheManager.get(GlobalApp.getInstance()).getAsObject("recently_read");
        // The server's details are also written back into the cached map.
        assertEquals("都市", saved.getMap().get("10001").getType());
        assertEquals("林知秋", saved.getMap().get("10001").getAuthor());

        // With this data, the row with haveRead 1 (10003) starts the reader.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent reader = shadowOf(recently).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("10003", ((ReadIntent) reader.getSerializableExtra("ChapterIntent")).getShelfBook().getBookId());
        // The row with haveRead 0 (10001) opens the book's detail page instead.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(BookDetailActivity.class.getName(), shadowOf(recently).getNextStartedActivity().getComponent().getClassName());

        // On this page the title button clears the list after confirmation.
        recently.findViewById(R.id.title_right_view).performClick();
        SampleConfirmDialog confirm = dialog(recently, SampleConfirmDialog.class);
        confirm.getView().findViewById(R.id.sample_confirm_ok).performClick();
        // Confirming removes the cache entry, hides the list and shows the empty view.
        assertNull(CacheManager.get(GlobalApp.getInstance()).getAsObject("recently_read"));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, recently.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void recentlyReadLocalFileOpensThatFileNotTheLastBook() throws Exception {
        BookRecentlyInfo info = new BookRecentlyInfo();
        // Added first, the local file ends up at position 1; the online book 10002, added last, is
        // at position 0.
        recent(info, "/sdcard/s11/本地.txt", "本地.txt", 1);
        recent(info, "10002", "星海拾遗", 1);
        CacheManager.get(GlobalApp.getInstance()).put("recently_read", info);
        FrameActivity frame = shelfFrame("s11-", 0);
        floatMenu(frame, 2);
        RecentlyReadActivity recently = AppDriver.follow(frame, RecentlyReadActivity.class);
        RecyclerView list = (RecyclerView) recently.findViewById(R.id.recently_read_list_view);
        // The server's details fill the online book's row (a reply left out would lay out this page in the next test).
        waitFor(() -> ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.search_result_summary_view)).getText().length() > 0);
        // Row 0 opens the online book 10002.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("10002", ((ReadIntent) shadowOf(recently).getNextStartedActivity().getSerializableExtra("ChapterIntent")).getShelfBook().getBookId());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Row 1 must open the local path itself, with the TXT local-file source type.
        ReadIntent local = (ReadIntent) shadowOf(recently).getNextStartedActivity().getSerializableExtra("ChapterIntent");
        assertEquals("/sdcard/s11/本地.txt", local.getShelfBook().getBookId());
        assertEquals(SOURCE_TYPE.ST_LOCALFILE_TXT, local.getSourceType());
    }

    /**
     * Deletes without the source-files box, drops a group left empty, moves a book out of its
     * group back to the shelf, and checks that new group names must be non-empty and unused.
     */
    @Test
    public void deleteKeepsFilesUnlessAskedEmptiedGroupsGoAndNamesMustBeNewAndNotEmpty() throws Exception {
        File kept = bookFile("s12/留下.txt");
        ShelfBook txt = book(kept.getPath(), "留下.txt", readAt(0), "");
        txt.setCustomBookType(IBook.BookType.Type_Txt);
        GlobalApp.getDbService().saveBook(JsonUtils.toJson(txt));
        book("s12-a", "组里唯一的书", readAt(1), "s12-g");
        book("s12-b", "移回书架的书", readAt(2), "s12-h");
        // s12-b (rank 2) is newer than s12-c (rank 4), so it is first inside group s12-h.
        book("s12-c", "留在组里的书", readAt(4), "s12-h");
        GlobalApp.getDbService().saveGroup(JsonUtils.toJson(new ShelfBookGroup("s12-g", "s12甲组", readAt(1))));
        GlobalApp.getDbService().saveGroup(JsonUtils.toJson(new ShelfBookGroup("s12-h", "s12乙组", readAt(3))));
        // Top level holds the groups s12-g and s12-h. The TXT book's id is a path and does not
        // match the prefix.
        FrameActivity frame = shelfFrame("s12-", 2);
        RecyclerView shelfGrid = (RecyclerView) frame.findViewById(R.id.content_grid_view);

        // Select the TXT book and the only book of a group (its group's badge counts it), delete
        // without the source-files box.
        shelf(frame).findBookView(txt).performLongClick();
        AppDriver.idle();
        ShelfBooksGroupLayout layout = (ShelfBooksGroupLayout) frame.findViewById(R.id.group_layout);
        ShelfBookGroup single = (ShelfBookGroup) items(frame).get(items(frame).indexOf(new ShelfBookGroup("s12-g", null, null)));
        // Opens the one-book group while still in edit mode.
        shelfGrid.findViewHolderForAdapterPosition(items(frame).indexOf(single)).itemView.performClick();
        AppDriver.idleFor(500);
        RecyclerView groupGrid = (RecyclerView) layout.findViewById(R.id.wgt_group_gridview);
        // Selects the group's only book, s12-a.
        groupGrid.findViewHolderForAdapterPosition(0).itemView.performClick();
        frame.onBackPressed(); // closes the group, stays in edit mode
        AppDriver.idleFor(500);
        assertTrue(frame.isSelectMode());
        // The group cell's checkbox text shows how many of its books are selected: 1 here.
        TextView groupBadge = (TextView) shelfGrid.findViewHolderForAdapterPosition(items(frame).indexOf(single)).itemView.findViewById(R.id.book_select_checkbox);
        assertEquals("1", groupBadge.getText().toString());
        frame.findViewById(R.id.shelf_menu_del_layout).performClick();
        dialog(frame, DeleteShelfBookDialog.class).getView().findViewById(R.id.ygz_common_bottom_sure).performClick();
        // Deleting s12-a empties s12-g, so the group leaves the shelf and only s12-h remains.
        waitFor(() -> !GlobalApp.getDbService().containsBook("s12-a") && mine(frame, "s12-").equals(java.util.Arrays.asList("s12-h")));
        assertTrue(kept.exists());
        assertFalse(GlobalApp.getDbService().containsBook(kept.getPath()));
        assertFalse(GlobalApp.getDbService().hasGroup("s12-g"));

        // A book moved out of its group goes back to the shelf; the group keeps its other book.
        ShelfBookGroup pair = (ShelfBookGroup) items(frame).get(items(frame).indexOf(new ShelfBookGroup("s12-h", null, null)));
        // Opens s12-h in edit mode.
        shelfGrid.findViewHolderForAdapterPosition(items(frame).indexOf(pair)).itemView.performClick();
        AppDriver.idleFor(500);
        // Position 0 is s12-b, the newer of the two books in the group.
        groupGrid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        frame.onBackPressed();
        AppDriver.idleFor(500);
        frame.findViewById(R.id.shelf_menu_move_layout).performClick();
        MoveShelfBookDialog move = dialog(frame, MoveShelfBookDialog.class);
        ListView targets = (ListView) move.getView().findViewById(R.id.ygz_common_move_listview);
        // Row 1 of the move dialog is the entry that moves books back to the shelf; row 0 makes a
        // new group.
        assertEquals("移动至书架", targets.getItemAtPosition(1));
        // A new group needs a name no other group has.
        targets.performItemClick(null, 0, 0);
        AddShelfGroupDialog add = dialog(frame, AddShelfGroupDialog.class);
        // An empty name is refused with the not-null toast.
        add.getView().findViewById(R.id.ygz_common_bottom_sure).performClick();
        assertEquals(frame.getString(R.string.txt_group_name_notnull), ShadowToast.getTextOfLatestToast());
        ((TextView) add.getView().findViewById(R.id.add_group_name_view)).setText("s12乙组");
        add.getView().findViewById(R.id.ygz_common_bottom_sure).performClick();
        // "s12乙组" is already the name of group s12-h, so the not-repeat toast follows.
        assertEquals(frame.getString(R.string.txt_group_name_notrepeat), ShadowToast.getTextOfLatestToast());
        // Cancelling drops the move, so the dialog is opened again below.
        add.getView().findViewById(R.id.ygz_common_bottom_cancel).performClick();
        frame.findViewById(R.id.shelf_menu_move_layout).performClick();
        move = dialog(frame, MoveShelfBookDialog.class);
        ((ListView) move.getView().findViewById(R.id.ygz_common_move_listview)).performItemClick(null, 1, 1);
        // s12-b (rank 2) sorts before group s12-h (rank 3), while s12-c stays inside the group.
        waitFor(() -> mine(frame, "s12-").equals(java.util.Arrays.asList("s12-b", "s12-h")));
        // A book back on the shelf has an empty group id.
        assertEquals("", dbBook("s12-b").getGroupId());
        assertEquals("s12-h", dbBook("s12-c").getGroupId());
    }
}
