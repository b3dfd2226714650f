/*
 * Scans external storage for book files, lists them grouped by index character, and lets the user
 * add chosen files to the bookshelf or remove shelved ones. loadData starts a SortThread and a
 * FileScanner. Each non-empty batch the scanner reports is posted to the sort thread, which
 * appends it to allFiles, re-sorts, rebuilds importableFiles by querying the database service,
 * then posts refreshTask so the adapter receives allFiles. The adapter binds rows against
 * importableFiles and selectedFiles, which the click handlers change. refresh cancels the scan,
 * stops the sort thread and clears all three lists.
 */
package com.ixneren.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.IBook.BookType;
import com.ixneren.file.FileEntry;
import com.ixneren.file.FileScanner;
import com.ixneren.file.FileType;
import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.BaseHandlerView;
import com.mianfeia.book.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 智能导入
 */
public class IntelligentImportPage extends BaseHandlerView implements OnClickListener, OnScrollListener, OnItemClickListener, FileScanner.ScanListener {

    private Activity activity;
    private LayoutInflater inflater;
    private ListView listView;
    private ImportAdapter adapter;
    /**
     * Floating label that shows the index letter of the first visible row while the list scrolls.
     */
    private TextView charIndexView;
    private CheckBox selectAllBox;
    private TextView importButton;
    /**
     * Set by the first loadData call, so the scan and the sort thread are created only once per
     * page instance.
     */
    private boolean started;
    private View rootView;


    /**
     * 扫描到的所有文件列表
     */
    private List<FileEntry> allFiles;
    /**
     * Entries the user has ticked for import, filled by row clicks or select-all and emptied after
     * an import or refresh; its size drives the import button label and the select-all state.
     */
    private List<FileEntry> selectedFiles;
    /**
     * 该列表数据用来过滤 allFiles，将已经加入到书架的图书过滤出去，剩下用户可点击导入的文件.
     */
    private List<FileEntry> importableFiles;
    /**
     * Created in loadData only when an external storage directory is returned, and reports what it
     * finds through onFilesLoaded.
     */
    private FileScanner fileScanner;
    private SortThread sortThread;
    private BookShelfManager shelfManager;
    private FileSortComparator sortComparator;

    /**
     * Scratch book reused by isOnShelf and also the lock that isOnShelf holds, because isOnShelf
     * is called both from click handlers and from the sort thread.
     */
    private ShelfBook pendingBook;

    @Override
    public View getContentView() {
        return rootView;
    }

    public IntelligentImportPage(Activity activity) {
        super("智能扫描");
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
        rootView = inflater.inflate(R.layout.wgt_intelligent_import_layout, null);
        listView = (ListView) rootView.findViewById(R.id.intelligent_listview);
        listView.setOnItemClickListener(this);
        selectAllBox = (CheckBox) rootView.findViewById(R.id.intelligent_select_view);
        selectAllBox.setOnClickListener(this);
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectAllBox.setText("全不选");
                } else {
                    selectAllBox.setText("全选");
                }
            }
        });
        importButton = (TextView) rootView.findViewById(R.id.txt_import_book);
        importButton.setOnClickListener(this);
        charIndexView = (TextView) rootView.findViewById(R.id.intelligent_char_view);
        listView.setOnScrollListener(this);
        adapter = new ImportAdapter(activity);
        listView.setAdapter(adapter);
        allFiles = new ArrayList<FileEntry>();
        selectedFiles = new ArrayList<FileEntry>();
        importableFiles = new ArrayList<FileEntry>();
        pendingBook = new ShelfBook();
        sortComparator = new FileSortComparator();
        shelfManager = BookShelfManager.startThread();
    }

    @Override
    public void loadData() {
        if (!started) {
            started = true;
            // The sort thread must exist before scanning begins, since onFilesLoaded drops every
            // batch while sortThread is null.
            sortThread = new SortThread();
            File externalStorage = Environment.getExternalStorageDirectory();
            if (externalStorage != null) {
                fileScanner = new FileScanner(this, true);
                fileScanner.scan(new FileEntry(null, externalStorage));
            }
        }
    }

    @Override
    protected void onInit() {

    }

    @Override
    public void onFilesLoaded(List<FileEntry> list, FileEntry baseFile) {
        // Empty batches are ignored; after refresh, stopSort has cleared running, so postSort
        // silently drops any batch that arrives late.
        if (list != null && !list.isEmpty() && sortThread != null) {
            sortThread.postSort(list);
        }

    }

    /**
     * Falls back to '#' when there is no entry, which is also the letter that the comparator sorts
     * last.
     */
    private void updateCharIndex(FileEntry fileEntry) {
        if (fileEntry != null) {
            charIndexView.setText(Character.toString(fileEntry.getIndexChar()));
        } else {
            charIndexView.setText(Character.toString('#'));
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstPosition, int visibleItem, int totalItem) {
        FileEntry headerEntry = null;
        if (adapter != null && adapter.getCount() > 0) {
            // The first visible row decides the letter: if the row at firstPosition is filed under
            // 'K', the label shows 'K'.
            headerEntry = adapter.getItem(firstPosition);
        }
        updateCharIndex(headerEntry);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollSate) {
    }

    /**
     * 已在书架的文件从书架删除，否则切换其选中状态
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        FileEntry fileEntry = adapter.getItem(i);
        // bindItem tags each row's checkbox with its FileEntry, so the lookup finds the checkbox
        // of a bound row; a null result means no bound row carries the entry, and a click on a
        // file not on the shelf then does nothing.
        CheckBox importBox = (CheckBox) listView.findViewWithTag(fileEntry);
        if (isOnShelf(fileEntry)) {
            try {
                // The book is deleted by file path and the shelf is reloaded, then the entry goes
                // back into importableFiles so its row shows a checkbox again after
                // notifyDataSetChanged; a RemoteException is only logged and the row is left
                // unchanged.
                GlobalApp.getDbService().deleteBook(fileEntry.getPath());
                BookShelfManager.startThread().requestLoad(false);
                ToastUtil.show(R.string.txt_delete_success);
                importableFiles.add(fileEntry);
                adapter.notifyDataSetChanged();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (importBox != null) {
            // Membership and the visible checkbox are toggled together so selectedFiles and the
            // screen agree; setImportButton then updates the count and the select-all box.
            if (selectedFiles.contains(fileEntry)) {
                selectedFiles.remove(fileEntry);
                importBox.setChecked(false);
            } else {
                selectedFiles.add(fileEntry);
                importBox.setChecked(true);
            }
            setImportButton();
        }
    }

    @Override
    protected void release() {

    }

    @Override
    public void refresh() {
        // Producers are stopped first (the scanner, any pending refreshTask, the sort thread) and
        // the lists they write are cleared after, so no late batch or refresh fills them again;
        // the adapter is also nulled, so later code must null-check it.
        if (fileScanner != null) {
            fileScanner.cancel();
        }
        removeCallbacks(refreshTask);
        if (sortThread != null) {
            sortThread.stopSort();
        }
        if (adapter != null) {
            adapter.clearData();
            adapter = null;
        }
        allFiles.clear();
        importableFiles.clear();
        selectedFiles.clear();
    }

    @Override
    public void handleMessage(Message message) {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Orders entries by index character ascending with '#' always last; entries that share a
     * character compare equal, so Collections.sort, which is stable, keeps their arrival order.
     */
    private static class FileSortComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByLetter((FileEntry) lhs, (FileEntry) rhs);
        }

        public int compareByLetter(FileEntry entry1, FileEntry entry2) {
            int result = 0;
            if (entry1.getIndexChar() == entry2.getIndexChar()) {
                result = 0;
            } else {
                // Worked cases: ('#','A') gives 1, ('A','#') gives -1, ('C','B') gives 1 and
                // ('B','C') gives -1.
                if (entry1.getIndexChar() == '#') {
                    result = 1;
                } else if (entry2.getIndexChar() == '#') {
                    result = -1;
                } else if (entry1.getIndexChar() > entry2.getIndexChar()) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
            return result;
        }
    }

    private boolean isOnShelf(FileEntry fileEntry) {
        // Only the book id, which is the file path, reaches the query; a RemoteException is logged
        // and the file is then treated as not on the shelf.
        synchronized (pendingBook) {
            pendingBook.setBookId(fileEntry.getPath());
            pendingBook.setCustomBookType(
                    FileType.EPUB.equals(fileEntry.getFileType()) ? BookType.Type_Epub : BookType.Type_Txt);
            boolean hasBook = false;
            try {
                hasBook = GlobalApp.getDbService().hasBook(pendingBook.getBookId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return hasBook;
        }
    }

    @Override
    public void onClick(View view) {
        int clickId = view.getId();
        switch (clickId) {
            case R.id.intelligent_select_view:
                // onClick fires after the checkbox has toggled, so isChecked is the new state:
                // checked copies every importable file into the selection, unchecked empties it.
                if (selectAllBox.isChecked()) {
                    selectedFiles.clear();
                    selectedFiles.addAll(importableFiles);
                } else {
                    selectedFiles.clear();
                }
                adapter.notifyDataSetChanged();
                setImportButton();
                break;
            case R.id.txt_import_book:
                // Each selected file is checked against the database again, so one already on the
                // shelf is skipped; imported files leave importableFiles, and after
                // notifyDataSetChanged their rows show the added tag instead of a checkbox.
                if (selectedFiles != null && selectedFiles.size() > 0) {
                    for (FileEntry entry : selectedFiles) {
                        if (!isOnShelf(entry)) {
                            ShelfBook book = new ShelfBook();
                            book.setBookId(entry.getPath());
                            book.setCustomBookType(bookTypeOf(entry));
                            book.setBookName(entry.getName());
                            book.setLastReadTime(System.currentTimeMillis());
                            shelfManager.addBook(book);
                            importableFiles.remove(entry);
                        }
                    }
                    // The success toast shows even when every selected file was skipped.
                    ToastUtil.show(R.string.txt_book_added_bookshelf);
                    selectedFiles.clear();
                    adapter.notifyDataSetChanged();
                    setImportButton();
                } else {
                    ToastUtil.show(R.string.txt_choose_import_book);
                }
                break;
        }
    }

    /**
     * Syncs the button and the select-all box with the selection: with 3 selected out of 3
     * importable, the label shows 3, the button is selected and select-all is checked; when both
     * lists are empty, select-all is also checked.
     */
    private void setImportButton() {
        importButton.setText("导入书架（" + selectedFiles.size() + "）");
        importButton.setSelected(selectedFiles.size() > 0);
        selectAllBox.setChecked(importableFiles.size() == selectedFiles.size());
    }

    /**
     * Hands the shared allFiles list itself to the adapter after a sort pass; it does nothing once
     * refresh has nulled the adapter.
     */
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            if (adapter != null) {
                adapter.setData(allFiles);
            }
        }
    };

    /**
     * Static handler that holds the sort thread only weakly and forwards each message to
     * SortThread.dispatchMessage while the thread can still be reached.
     */
    private static class WeakSortHandler extends Handler {

        private WeakReference<SortThread> sortThreadRef;

        public WeakSortHandler(SortThread thread, Looper looper) {
            super(looper);
            sortThreadRef = new WeakReference<SortThread>(thread);
        }

        @Override
        public void handleMessage(Message message) {
            SortThread thread = sortThreadRef.get();
            if (thread != null) {
                thread.dispatchMessage(message);
            }
        }
    }

    /**
     * Background thread that runs sort passes one after another: every batch goes through its
     * looper, so two sortFiles calls never overlap, and running lets stopSort cut a pass short.
     */
    private class SortThread extends HandlerThread {

        private boolean running = false;
        private WeakSortHandler handler;
        private static final int MSG_SORT = 2;

        SortThread() {
            super("FileSortTask_Thread", Thread.NORM_PRIORITY);
            // start must come before getLooper, which waits until the thread's looper exists;
            // running is set before the handler is built so postSort accepts work as soon as
            // construction ends.
            start();
            running = true;
            handler = new WeakSortHandler(this, getLooper());
        }

        void postSort(List<FileEntry> list) {
            // After stopSort, running is false, so late batches are dropped instead of queued.
            if (running) {
                Message msg = Message.obtain(handler);
                msg.what = MSG_SORT;
                msg.obj = list;
                handler.sendMessage(msg);
            }
        }

        private void sortFiles(List<FileEntry> list) {
            // Holds the allFiles lock for the whole pass. importableFiles is rebuilt over all
            // entries, not just the new batch, since each pass re-sorts the full list; every entry
            // costs one database query.
            synchronized (allFiles) {
                if (running) {
                    importableFiles.clear();
                    if (list != null && !list.isEmpty()) {
                        allFiles.addAll(list);
                    }
                    Collections.sort(allFiles, sortComparator);
                    if (running) {
                        for (FileEntry entry : allFiles) {
                            if (!isOnShelf(entry)) {
                                importableFiles.add(entry);
                            }
                            // Checked after each entry so a long pass ends soon after stopSort,
                            // without posting a refresh for partial data.
                            if (!running) {
                                return;
                            }
                        }
                        // post and refreshTask belong to the enclosing page, so the adapter update
                        // is handed off through the page instead of being run on this thread.
                        post(refreshTask);
                    }
                }
            }
        }

        void dispatchMessage(Message message) {
            if (running) {
                switch (message.what) {
                    case MSG_SORT:
                        sortFiles((List<FileEntry>) message.obj);
                        break;
                    default:
                        break;
                }
            }
        }

        public void stopSort() {
            // Drops queued batches first, then clears running so an in-progress sortFiles returns
            // at its next check, then quits the looper.
            handler.removeCallbacksAndMessages(null);
            running = false;
            quit();
        }
    }

    private class ImportAdapter extends BaseListAdapter<FileEntry> {

        public ImportAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Standard view-holder reuse: a new row is inflated and its child views are cached in
            // the row's tag, while recycled rows reuse the cached holder; the previous item is
            // passed so the holder can tell whether this row starts a new letter group.
            ImportItemHolder viewHolder = null;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.item_intelligent_import_layout, null);
                viewHolder = new ImportItemHolder();
                viewHolder.charLabel = (TextView) view.findViewById(R.id.item_intelligent_char_view);
                // A click listener, even an empty one, makes the letter header consume its own
                // taps, so tapping the header does not reach the list's item click.
                viewHolder.charLabel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                viewHolder.nameView = (TextView) view.findViewById(R.id.item_intelligent_filename_view);
                viewHolder.sizeView = (TextView) view.findViewById(R.id.item_intelligent_size_view);
                viewHolder.addedTag = view.findViewById(R.id.item_intelligent_added_tag);
                viewHolder.checkBox = (CheckBox) view.findViewById(R.id.import_check_selete);
                viewHolder.lineView = view.findViewById(R.id.item_intelligent_line);
                viewHolder.iconView = (ImageView) view.findViewById(R.id.item_intelligent_icon_view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ImportItemHolder) view.getTag();
            }
            FileEntry prev = i == 0 ? null : getItem(i - 1);
            FileEntry current = getItem(i);
            viewHolder.bindItem(prev, current);
            return view;
        }

        private class ImportItemHolder {
            private TextView charLabel;
            private TextView nameView;
            private TextView sizeView;
            private View addedTag;
            private CheckBox checkBox;
            private View lineView;
            private ImageView iconView;

            public void bindItem(FileEntry prev, FileEntry current) {
                // The tag is what onItemClick looks up with findViewWithTag.
                checkBox.setTag(current);
                // The letter header is shown on the first row of each letter group and the divider
                // line on the others: for rows A, A, B the header appears on rows 0 and 2.
                if (prev == null || prev.getIndexChar() != current.getIndexChar()) {
                    charLabel.setVisibility(View.VISIBLE);
                    charLabel.setText(Character.toString(current.getIndexChar()));
                    lineView.setVisibility(View.GONE);
                } else {
                    charLabel.setVisibility(View.GONE);
                    lineView.setVisibility(View.VISIBLE);
                }
                nameView.setText(current.getName());
                if (TextUtils.isEmpty(current.getSizeText())) {
                    sizeView.setVisibility(View.GONE);
                } else {
                    sizeView.setVisibility(View.VISIBLE);
                    sizeView.setText(current.getSizeText());
                }
                // True when the entry is not importable, meaning it was filtered out as already on
                // the shelf or has just been imported; such rows show the added tag and hide the
                // checkbox.
                boolean isNotAdded = !importableFiles.contains(current);
                addedTag.setVisibility(isNotAdded ? View.VISIBLE : View.GONE);
                checkBox.setVisibility(isNotAdded ? View.GONE : View.VISIBLE);
                if (selectedFiles.contains(current)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                // Files of type FREE_ALL get the store-book icon and every other file gets the
                // generic file icon.
                if (bookTypeOf(current) == BookType.Type_IxneRen) {
                    iconView.setImageResource(R.drawable.icon_import_store_book);
                } else {
                    iconView.setImageResource(R.drawable.rv3_import_item_icon_file);
                }
            }
        }
    }

    /**
     * Maps a scanned file type to a shelf book type: EPUB to Type_Epub, FREE_ALL to Type_IxneRen,
     * anything else to Type_Txt.
     */
    private BookType bookTypeOf(FileEntry fileEntry) {
        if (FileType.EPUB.equals(fileEntry.getFileType())) {
            return BookType.Type_Epub;
        }
        return FileType.FREE_ALL.equals(fileEntry.getFileType()) ? BookType.Type_IxneRen : BookType.Type_Txt;
    }
}
