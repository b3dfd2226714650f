/*
 * Runs a one-off background check for new chapters of the user's shelf books. startThread returns
 * the shared checker and startCheck posts one message to its worker; the worker loads the shelf
 * books from the database, skips finished ones and the free recommendation group, and queries the
 * server ten books at a time. Each reply is merged into the stored books, and when the list runs
 * out or the device goes offline the checker clears its shared instance, calls quitThread and
 * broadcasts a message.
 */
package com.ixneren.reader.ui.util;

import android.os.Message;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.entity.BookUpdateBean;
import com.ixneren.readerapi.entity.BookUpdateInfo;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ShelfUpdateChecker extends SafeHandlerThread {

    /**
     * The only message the worker handles.
     */
    private static final int MSG_CHECK_UPDATE = 100;
    private static ShelfUpdateChecker instance = null;

    /**
     * Books still waiting to be queried; emptied batch by batch on the worker thread.
     */
    private List<ShelfBook> pendingBooks;
    /**
     * Keeps startCheck from posting a second check while one is queued or running.
     */
    private boolean isChecking;

    /**
     * Returns the shared checker, making a new one if none exists; finishCheck clears the
     * instance, so the next call after a finished check builds a fresh checker.
     */
    public static synchronized ShelfUpdateChecker startThread() {
        if (instance == null) {
            instance = new ShelfUpdateChecker();
        }
        return instance;
    }

    private ShelfUpdateChecker() {
        super(false);
        pendingBooks = null;
        isChecking = false;
        pendingBooks = new ArrayList<ShelfBook>();
    }

    /**
     * Does nothing while a check is already in progress.
     */
    public void startCheck() {
        if (!isChecking) {
            isChecking = true;
            sendEmptyToWorker(MSG_CHECK_UPDATE);
        }
    }

    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK_UPDATE:
                // When offline, only the flag is cleared; unlike the other exits this leaves the
                // instance and its thread in place, so a later startCheck can retry.
                if (DeviceUtils.isOnline()) {

                    isChecking = true;
                    List<ShelfBook> dbList = BookShelfManager.startThread().getDbBooks();
                    if (dbList != null && !dbList.isEmpty()) {
                        pendingBooks.clear();
                        for (ShelfBook book : dbList) {
                            // Finished books and books in the free recommendation group are never
                            // queried.
                            if (book.isEnd() || "freebook_recommend".equals(book.getGroupId())) {
                                continue;
                            }
                            pendingBooks.add(book);
                        }
                        dbList.clear();

                        // Starts the batch chain: checkNextBatch and updateBatch call each other
                        // on the worker thread until the list is empty.
                        checkNextBatch();
                    } else {
                        finishCheck();
                    }

                } else {
                    isChecking = false;
                }
                break;

            default:
                break;
        }
    }

    private void checkNextBatch() {

        // Empty list ends the check; for example, 25 pending books are sent as batches of 10, 10
        // and 5 before finishCheck runs.
        if (pendingBooks == null || pendingBooks.isEmpty()) {
            finishCheck();
        } else {
            if (DeviceUtils.isOnline()) {

                List<ShelfBook> updateBooks = new ArrayList<ShelfBook>();
                // Takes the first ten books when at least ten are left, otherwise takes all that
                // remain.
                if (pendingBooks != null && !pendingBooks.isEmpty() && pendingBooks.size() >= 10) {
                    updateBooks.addAll(pendingBooks.subList(0, 10));
                    pendingBooks.removeAll(updateBooks);
                } else {
                    updateBooks.addAll(pendingBooks);
                    pendingBooks.clear();
                }

                updateBatch(updateBooks);

            } else {
                finishCheck();
            }
        }
    }

    /**
     * Makes one blocking network request for the batch; on code 0 each returned book is looked up
     * in the database and given the new first and last chapters, status and buyout, with the
     * update count added to the stored one (stored 3 plus 2 gives 5), and is marked red when the
     * total is above 0.
     */
    private void updateBatch(List<ShelfBook> updateBooks) {
        BookUpdateBean updateBean = ApiRequests.getBookUpdates(updateBooks);
        if (updateBean != null && updateBean.getCode() == 0) {
            List<BookUpdateInfo> updateInfos = updateBean.getData();
            if (updateInfos != null && !updateInfos.isEmpty()) {
                List<ShelfBook> updateList = new ArrayList<ShelfBook>();
                for (BookUpdateInfo info : updateInfos) {
                    ShelfBook book = BookShelfManager.startThread().getDbBook(info.getBookId());
                    if (book != null) {
                        book.setFirstChapter(info.getFirstChapter());
                        book.setLastChapter(info.getLastChapter());
                        book.setUpdateCount(info.getCount() + book.getUpdateCount());
                        book.setStatus(String.valueOf(info.getStatus()));
                        book.setBuyout(String.valueOf(info.getBuyout()));
                        if (book.getUpdateCount() > 0) {
                            book.setIsRed(1);
                        }
                        updateList.add(book);
                    }
                }
                if (!updateList.isEmpty()) {
                    // All books of the batch that were found in the database are saved in one
                    // call.
                    BookShelfManager.startThread().updateBooks(updateList, true);
                }
                updateInfos.clear();
            }
            updateBean.setData(null);
        }
        // Runs even when the request fails or returns a non-zero code, so a failed batch is
        // skipped rather than retried.
        checkNextBatch();
    }

    /**
     * Clears the shared instance under the class lock only if it still refers to this checker,
     * then resets the flag, calls quitThread, empties the list and dispatches message 1056 through
     * MessageCenter.
     */
    private void finishCheck() {
        synchronized (ShelfUpdateChecker.class) {
            if (instance == this) {
                instance = null;
            }
        }
        isChecking = false;
        quitThread();
        pendingBooks.clear();
        Message msg = Message.obtain();
        msg.what = 1056;
        MessageCenter.dispatchMessage(msg);
    }
}
