/*
 * Shows the saved bookmarks of one shelf book in a swipeable list and lets the user open or delete
 * them. setData stores the book and starts BookmarkLoadTask, which finds the book's ReadBook
 * record off the UI thread, loads its bookmarks from SQLiteBooksDatabase, then copies them into
 * the shared bookmarks list that BookmarkAdapter reads. Tapping a row either reopens the file
 * inside a hosting ReadActivity or starts ReadActivity with a built intent. A long press, or menu
 * index 0 of a row's swipe menu, asks for confirmation before removing the bookmark from the
 * reader model, the database and the list. Detaching clears the stored book and the list.
 */
package com.ixneren.reader.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.dbservice.entity.SOURCE_TYPE;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.dialog.LoadingDialog;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.DateUtils2;
import com.ixneren.readerapi.entity.ReadIntent;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.ReadBook;
import org.geometerplus.zlibrary.core.filesystem.ZL17KPlainTxtFile;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.filesystem.ZLTxtFile;

public class BookmarkListView extends RelativeLayout {
    private SwipeMenuListView listView;
    BookmarkAdapter adapter;
    /**
     * Read live by the adapter for count and rows, replaced wholesale by the load task on the UI
     * thread, and shrunk by the delete handler, so every change must be followed by
     * notifyDataSetChanged.
     */
    List<Bookmark> bookmarks = new ArrayList<>();
    /**
     * Null until setData runs and again after detach; the load task, the intent builder and the
     * item click handler all read it.
     */
    private ShelfBook shelfBook;

    /**
     * initView looks up children by id, so it must run after the layout is inflated into this
     * view.
     */
    public BookmarkListView(Activity activity) {
        super(activity);
        inflate(activity, R.layout.bookmark_list_content_view, this);
        initView();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 禁止父容器拦截触摸事件
        getParent().requestDisallowInterceptTouchEvent(true);
        if(getParent().getParent()!=null){
        }
        return super.dispatchTouchEvent(event);
    }
    public void setData(ShelfBook shelfBook) {
        this.shelfBook = shelfBook;
        // The load replaces the current list rather than appending to it. The string argument is
        // never read.
        new BookmarkLoadTask().execute("");
    }

    /**
     * Starts from the given chapter id with the directory source type, then for a Type_Txt shelf
     * book switches to the local-text source type and the bookmark's tag as chapter id. From the
     * item click the chapter id passed in is already the tag, so both branches end with the same
     * id and differ only in source type.
     */
    private Intent buildReadIntent(String chapterId, Bookmark bookmarkData) {
        ReadIntent readData = new ReadIntent();
        readData.setStartPosition(bookmarkData);
        readData.setChapterId(chapterId);
        readData.setSourceType(SOURCE_TYPE.ST_BOOKDIRECTORY);

        Bundle buddle = new Bundle();
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's context is not an
        // Activity; CLEAR_TOP brings an existing ReadActivity to the top instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(shelfBook != null){
            readData.setShelfBook(shelfBook);
            if (shelfBook.getBookType() == IBook.BookType.Type_Txt.ordinal()){
                readData.setSourceType(SOURCE_TYPE.ST_LOCALFILE_TXT);
                readData.setChapterId(bookmarkData.getTag());
            }
        }
        // The whole ReadIntent travels as one Serializable under this key, both for fileFromIntent
        // and for a fresh ReadActivity launch.
        buddle.putSerializable("ChapterIntent", readData);
        intent.putExtras(buddle);
        return intent;
    }

    private void initView() {

        listView = (SwipeMenuListView) findViewById(R.id.chaptercontent_chapterlist);

        adapter = new BookmarkAdapter();
        listView.setAdapter(adapter);
        EmptyView emptyView = (EmptyView) findViewById(R.id.ll_empty_view);
        emptyView.showState(EmptyView.EmptyViewType.NO_DATA, -1, "暂无书签\n阅读时下拉页面可以添加书签", "");
        // The empty view with its hint text appears whenever the adapter reports zero rows,
        // including after a failed or empty load.
        listView.setEmptyView(emptyView);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The Chapter is only a carrier here; its id becomes the bookmark tag that
                // buildReadIntent receives.
                Chapter chapterData = new Chapter();
                chapterData.setBookId(shelfBook.getBookId());
                Bookmark bookmarkData = adapter.getBookmark(position);
                chapterData.setId(bookmarkData.getTag());
                chapterData.setName(bookmarkData.getBookTitle());

                Context context = getContext();
                // Inside a running reader the current FBReaderApp is reused: its model is dropped,
                // the file resolved from the intent is opened, the view is repainted if there is
                // one, and the drawer is closed.
                if (context instanceof ReadActivity) {
                    Intent intent = buildReadIntent(chapterData.getId(), bookmarkData);
                    ZLFile file = ((ReadActivity) context).fileFromIntent(intent);
                    if(file!=null){
                        FBReaderApp fbReaderApp = (FBReaderApp) FBReaderApp.Instance();
                        if(fbReaderApp != null) {
                            fbReaderApp.Model = null;
                            fbReaderApp.openFile(file, null);
                            if(fbReaderApp.getViewWidget()!=null)
                                fbReaderApp.getViewWidget().repaint();
                        }
                    }
                    ((ReadActivity)context).closeDrawer();

                } else {
                    // Outside a reader, ReadActivity is launched with the same intent and the host
                    // is finished when it is an Activity.
                    Intent intent = buildReadIntent(chapterData.getId(), bookmarkData);
                    intent.setClass(context, ReadActivity.class);
                    context.startActivity(intent);
                    if(context instanceof Activity){
                        ((Activity)context).finish();
                    }
                }
            }
        });

        // Builds a delete item from a red ColorDrawable, the label 删除, white, and 90dp converted
        // to pixels by dpToPx.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu swipeMenu) {
                com.baoyz.swipemenulistview.d deleteItem = new com.baoyz.swipemenulistview.d();
                deleteItem.b(new ColorDrawable(Color.rgb(0xD9, 0x45, 0x3B)));
                deleteItem.b(20);
                deleteItem.a("删除");
                deleteItem.c(Color.WHITE);
                deleteItem.g(dpToPx(90));
                swipeMenu.a(deleteItem);
            }
        };

        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Only index 0 acts, opening the delete confirmation; other indices fall through.
                switch (index) {
                    case 0:
                        confirmDeleteBookmark(position);
                        break;
                }
                return false;
            }
        });

        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void a(int position) {

            }

            @Override
            public void b(int position) {


            }
        });
        listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void a(int position) {

            }

            @Override
            public void b(int position) {


            }
        });

        // Returning true consumes the long press, so the item click handler does not also fire for
        // the same gesture.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDeleteBookmark(position);
                return true;
            }
        });
    }


    /**
     * The position is captured when the dialog opens and resolved again only when Yes is tapped.
     */
    private void confirmDeleteBookmark(final int position) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm_open, null);
        final Dialog dialog = new Dialog(getContext(), R.style.dialog);
        dialog.setContentView(dialogView);
        TextView tv_open_info1 = (TextView) dialogView.findViewById(R.id.tv_open_info1);
        TextView tv_open_info2 = (TextView) dialogView.findViewById(R.id.tv_open_info2);
        tv_open_info1.setText("请确认删除书签");
        tv_open_info2.setVisibility(View.GONE);
        LinearLayout btnYes = (LinearLayout) dialogView.findViewById(R.id.btn_yes);
        LinearLayout btnNo = (LinearLayout) dialogView.findViewById(R.id.btn_no);
        btnYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // getBookmark returns null for a position outside the current list, in which case
                // nothing is removed.
                Bookmark bookmarkData = adapter.getBookmark(position);
                if (bookmarkData != null) {
                    FBReaderApp fbReaderApp = null;
                    List<Bookmark> bookmarks = null;
                    fbReaderApp = (FBReaderApp) FBReaderApp.Instance();
                    if (fbReaderApp != null) {
                        // The running reader keeps its own bookmark list, which is pruned here so
                        // the open book stops showing the deleted mark as well.
                        bookmarks = fbReaderApp.Model.getAllBookmarks();
                    }
                    if (bookmarks != null)
                        bookmarks.remove(bookmarkData);
                    // The database row is deleted whether or not a reader instance existed.
                    SQLiteBooksDatabase.Instance().deleteBookmark(bookmarkData);
                    if (BookmarkListView.this.bookmarks != null && !BookmarkListView.this.bookmarks.isEmpty())
                        BookmarkListView.this.bookmarks.remove(bookmarkData);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // Window size is applied after show; at 1080x1920 pixels the dialog becomes 830 wide (1080
        // / 1.3 = 830.7, truncated) and 384 high.
        WindowManager.LayoutParams aLayoutParams = dialog.getWindow().getAttributes();
        aLayoutParams.width = (int) (GlobalApp.getInstance().getScreenWidth() / 1.3);
        aLayoutParams.height = GlobalApp.getInstance().getScreenHeight() / 5;
        dialog.getWindow().setAttributes(aLayoutParams);

    }

    /**
     * Converts with the display density; at density 3.0, 90dp gives 270 pixels.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Holds no data of its own; every call reads the outer bookmarks list.
     */
    private class BookmarkAdapter extends com.baoyz.swipemenulistview.a_2 {
        /**
         * Taken from the first freshly inflated row, before getView ever changes its padding, so
         * the layout's value is kept even after recycled rows have had it set to zero.
         */
        private int firstItemPaddingTop;

        @Override
        public Object getItem(int i) {
            return getBookmark(i);
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        /**
         * Bounds-checked so stale positions from the delete dialog yield null instead of throwing.
         */
        public Bookmark getBookmark(int position) {
            if (position >= 0 && position < bookmarks.size())
                return bookmarks.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            // Only new rows are inflated and given a holder; recycled rows reuse the holder stored
            // in their tag.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.book_mark_list_item, null);
                view.setTag(new ViewHolder(view));

                if (firstItemPaddingTop == 0)
                    firstItemPaddingTop = view.getPaddingTop();
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            final Bookmark bookmarkData = getBookmark(position);
            viewHolder.bind(bookmarkData);

            // 只有第一项保留顶部内边距
            int paddingTop = 0;
            if (position == 0)
                paddingTop = firstItemPaddingTop;
            // Padding is set on every row, because a recycled view that was once row 0 would
            // otherwise keep its top padding at another position.
            view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());

            return view;
        }

        class ViewHolder {
            TextView contentView;
            TextView chapterTitleView;
            TextView dateView;

            ViewHolder(View root) {
                contentView = (TextView) root.findViewById(R.id.mark_content);
                chapterTitleView = (TextView) root.findViewById(R.id.mark_chapter_title);
                dateView = (TextView) root.findViewById(R.id.mark_date);
            }

            void bind(Bookmark bookmarkData) {
                // Trims the text and collapses each run of two or more whitespace characters into
                // one space; "  a\n\n b " becomes "a b", then shown as "a b…".
                String noBlankText = bookmarkData.getText().trim().replaceAll("\\s{2,}", " ");
                contentView.setText(noBlankText + "…");
                chapterTitleView.setText(bookmarkData.getBookTitle());
                dateView.setText(DateUtils2.formatTimestamp(bookmarkData.getTime().getTime(),null));
            }
        }
    }

    private class BookmarkLoadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Separate from the outer list of the same name: filled on the worker thread and copied
         * into the adapter's list only in handleResult on the UI thread.
         */
        private List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        private LoadingDialog loadingDialog = null;

        @Override
        protected Boolean doInBackground(String... params) {
            // The book type picks the file class used to look up the ReadBook record: Type_IxneRen
            // uses ZL17KPlainTxtFile, Type_Txt uses ZLTxtFile.
            if (shelfBook != null) {
                ZLFile file = null;
                if (shelfBook.getBookType() == IBook.BookType.Type_IxneRen.ordinal()) {
                    file = new ZL17KPlainTxtFile(shelfBook.getBookId(), shelfBook.getBookName(), null);
                } else if (shelfBook.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
                    file = new ZLTxtFile(shelfBook.getBookId(), shelfBook.getBookName(), null);
                }

                ReadBook book = ReadBook.getByFile(file);
                // With no ReadBook record the task still reports success with an empty list, so
                // the displayed list is cleared and the empty view shows.
                if (book == null)
                    return true;
                long id = book.getId();
                List<Bookmark> tempBookmarks = SQLiteBooksDatabase.Instance().loadBookmarks(id, true);
                bookmarks.addAll(tempBookmarks);
            } else {
                // Without a shelf book the task fails, and handleResult clears the list as well.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            handleResult(success);
        }

        /**
         * The loading dialog is dismissed only while the host activity is still alive; any
         * exception from dismissing is swallowed so the list update below still runs.
         */
        protected void handleResult(Boolean success) {
            try {
                Context context = getContext();
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    if (loadingDialog != null && loadingDialog.isDialogShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            } catch (Exception e) {

            }
            // Both outcomes leave the shown list equal to the new result, empty on failure.
            if (success) {
                if (BookmarkListView.this.bookmarks != null) {
                    BookmarkListView.this.bookmarks.clear();
                    BookmarkListView.this.bookmarks.addAll(bookmarks);
                    adapter.notifyDataSetChanged();
                }
            } else {
                BookmarkListView.this.bookmarks.clear();
                adapter.notifyDataSetChanged();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context context = getContext();
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                loadingDialog = LoadingDialog.newInstance("正在加载书签…");
                loadingDialog.setCancelable(true);
                loadingDialog.showInActivity((Activity) context);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        shelfBook = null;
        if (bookmarks != null)
            bookmarks.clear();
    }
}
