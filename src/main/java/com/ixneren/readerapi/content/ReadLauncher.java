/*
 * Opens the reader for a book. If the chosen chapter is already in the local chapter cache, the
 * reader starts at once; otherwise a LoadChapterTask first fetches the chapter from the network.
 * When the caller gives no chapter, the chapter is taken from the stored reading position or from
 * the shelf database's first chapter, and isFirst records this; it decides which SOURCE_TYPE goes
 * into the read intent. The static currentLoadTask lets a new open cancel a pending load, so only
 * the latest load opens the reader. Every read intent carries the caller's source sign and ad id
 * as extras.
 */
package com.ixneren.readerapi.content;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.dbservice.entity.SOURCE_TYPE;
import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.ReaderInitializer;
import com.ixneren.readerapi.network.ErrorMsgException;
import com.ixneren.readerapi.network.ReaderApiClient;
import com.ixneren.readerapi.utils.ChapterFileCache;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mianfeia.book.R;

import java.io.IOException;
import java.lang.ref.SoftReference;

import org.geometerplus.fbreader.library.ReadBook;
import org.geometerplus.zlibrary.core.filesystem.ZL17KPlainTxtFile;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;
import org.json.JSONException;

/**
 * 本类用于阅读器的打开，及统一跳转到某一个阅读页面
 */
public class ReadLauncher {

    public static final String READ_SCHEME = "read://";

    /**
     * Shared by all calls. It holds the most recently started load so that the next
     * openBookAtChapter can cancel it.
     */
    private static LoadChapterTask currentLoadTask;

    private ReadLauncher() {
        super();
    }

    /**
     * 打开默认推荐的书籍
     */
    public static void openDefaultBook(Activity activity, int souceSign, int adSpecificId) {

        // The default book arrives from the db service as JSON. A RemoteException leaves shelfBook
        // null, which leads to the no-books toast.
        ShelfBook shelfBook = null;
        try {
            shelfBook = JsonUtils.parseObject(GlobalApp.getDbService().getDefaultBook(), ShelfBook.class);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (shelfBook != null) {
            // Txt books go straight to the reader with no chapter and no source type, with no
            // cache check or network fetch. All other types go through openBookAtChapter with the
            // given source sign and ad id.
            if (shelfBook.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
                Intent readIntent = ReaderNavigator.createReadIntent(null, shelfBook, null, false);
                readIntent.setClass(activity, ReadActivity.class);
                readIntent.putExtra("EXTRA_SOURCE_SIGN", souceSign);
                readIntent.putExtra("EXTRA_AD_SPECIFIC_ID", adSpecificId);
                activity.startActivity(readIntent);
            } else {
                openBookAtChapter(activity, shelfBook, null, souceSign, adSpecificId);
            }
        } else {
            ToastUtil.showToast(R.string.txt_no_books);
        }
    }

    /**
     * 打开某一本书，未指定章节时打开上次阅读的位置
     *
     * @param activity  当前页面
     * @param shelfBook 书籍对象
     * @param chapterId 章节ID - 可选
     */
    public static void openBook(Activity activity, ShelfBook shelfBook, String chapterId) {
        // -1 for the source sign and the ad id means the caller supplied neither; they are still
        // put on the intent as extras.
        openBookAtChapter(activity, shelfBook, chapterId, -1, -1);
    }

    /**
     * 打开某一本书的某一章节，本地没有该章节时先从网络加载
     *
     * @param activity  当前页面
     * @param shelfBook 书籍对象
     * @param chapterId 章节ID - 可选
     */
    public static void openBookAtChapter(Activity activity, ShelfBook shelfBook, String chapterId, int souceSign, int adSpecificId) {
        if (shelfBook != null) {
            boolean isFirst = false;
            // "0" is treated the same as an empty id, meaning no chapter was chosen.
            if (TextUtils.isEmpty(chapterId) || "0".equals(chapterId)) {
                if (shelfBook.getBookType() == IBook.BookType.Type_IxneRen.ordinal()) {
                    // Only Type_IxneRen books consult the stored reading position, whose tag is
                    // taken as the chapter id.
                    ReadBook rb = ReadBook.getByFile(new ZL17KPlainTxtFile(shelfBook.getBookId(), shelfBook.getBookName(), null));
                    if (rb != null) {
                        ZLTextPosition position = rb.getStoredPosition();
                        if (position != null) {
                            chapterId = position.getTag();
                        }
                    }
                }

                // Reached when the book is not Type_IxneRen or has no usable stored position.
                if (TextUtils.isEmpty(chapterId) || "0".equals(chapterId)) {
                    //阅读记录为空的，设置为第一章
                    ShelfBook dbBook = BookShelfManager.getInstance().getDbBook(shelfBook.getBookId());
                    if (dbBook != null) {
                        if (!TextUtils.isEmpty(dbBook.getFirstChapter())) {
                            chapterId = dbBook.getFirstChapter();
                        }
                    }
                }

                if (!TextUtils.isEmpty(chapterId) && !"0".equals(chapterId)) {
                    // 代表章节ID取自阅读记录或本地数据库的第一章
                    isFirst = true;
                }
            }

            /**
             * isFirst 表示章节ID不是调用方传入的，而是本地查出的
             */
            if (!TextUtils.isEmpty(chapterId) && ChapterFileCache.hasChapter(shelfBook.getBookId(), chapterId)) {
                // 跳转到阅读器
                Intent readIntent = ReaderNavigator.createReadIntent(chapterId, shelfBook, isFirst ? SOURCE_TYPE.ST_BOOKINTRODUCTION : SOURCE_TYPE.ST_BOOKDIRECTORY, false);
                readIntent.setClass(activity, ReadActivity.class);
                readIntent.putExtra("EXTRA_SOURCE_SIGN", souceSign);
                readIntent.putExtra("EXTRA_AD_SPECIFIC_ID", adSpecificId);
                activity.startActivity(readIntent);
            } else {
                // Cancelling also dismisses the earlier task's loading indicator, and the
                // cancelled task no longer opens the reader when its fetch returns.
                if (currentLoadTask != null && !currentLoadTask.isCancelled()) {
                    currentLoadTask.cancelLoad();
                    currentLoadTask = null;
                }

                // A network fetch is also started when chapterId is still empty; the id is passed
                // on to the fetch as it is.
                if (DeviceUtils.isOnline()) {
                    currentLoadTask = new LoadChapterTask(activity, chapterId, isFirst, souceSign, adSpecificId);
                    // The book is the single params element, and fetchChapter reads it as
                    // params[0].
                    ReaderInitializer.getInstance().executeTask(currentLoadTask, new ShelfBook[]{shelfBook});
                } else {
                    // When offline, only a toast is shown, and currentLoadTask stays null if an
                    // earlier load was just cancelled.
                    ToastUtil.showToast(R.string.txt_network_exception);
                }
            }
        }
    }

    /**
     * 判断是否为阅读跳转链接
     *
     * @return 包含 read:// 时为 true
     */
    public static boolean isReadUrl(String str) {
        return !TextUtils.isEmpty(str) && str.contains(READ_SCHEME);
    }

    /**
     * onPreExecute shows a loading indicator, doInBackground fetches the chapter off the main
     * thread, and onPostExecute hides the indicator and opens the reader or shows a toast. The
     * activity is held only through a SoftReference, so the task does not keep it strongly
     * reachable.
     */
    static class LoadChapterTask extends AsyncTask<ShelfBook, Void, Chapter> {
        private ShelfBook book;
        private SoftReference<Activity> activityRef;
        private String chapterId;
        /**
         * Set by cancelLoad and checked in showChapter. Because cancel(false) does not interrupt a
         * running fetch, this flag keeps a late result from opening the reader.
         */
        private boolean cancelled;
        private boolean fromIntroduction;
        private int adSpecificId;
        private int sourceSign;

        public LoadChapterTask(Activity activity, String chapterId, boolean isFirst, int souceSign, int adSpecificId) {
            this.activityRef = new SoftReference<Activity>(activity);
            this.chapterId = chapterId;
            this.cancelled = false;
            this.fromIntroduction = isFirst;
            this.adSpecificId = adSpecificId;
            this.sourceSign = souceSign;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                // Only these two activity types have a loading indicator; for any other activity
                // nothing is shown.
                if (activity instanceof AnalyticsSupportedActivity) {
                    ((AnalyticsSupportedActivity) activity).showLoading();
                } else if (activity instanceof SlidingFragmentActivity) {
                    ((SlidingFragmentActivity) activity).showLoading();
                }
            }
        }

        @Override
        protected Chapter doInBackground(ShelfBook... params) {
            return fetchChapter(params);
        }

        @Override
        protected void onPostExecute(Chapter chapter) {
            showChapter(chapter);
        }

        protected Chapter fetchChapter(ShelfBook... params) {
            // Kept in a field so showChapter, which runs on the main thread, can build the read
            // intent for the same book.
            book = params[0];
            Chapter chapter = null;
            // ErrorMsgException, IOException and JSONException are only printed and leave chapter
            // null, which showChapter turns into the load-failed toast.
            try {
                chapter = ReaderApiClient.fetchChapter(book.getBookId(), chapterId);
            } catch (ErrorMsgException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return chapter;
        }

        protected void showChapter(Chapter chapter) {
            super.onPostExecute(chapter);

            if (!cancelled) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    if (activity instanceof AnalyticsSupportedActivity) {
                        ((AnalyticsSupportedActivity) activity).dismissLoading();
                    } else if (activity instanceof SlidingFragmentActivity) {
                        ((SlidingFragmentActivity) activity).dismissLoading();
                    }

                    // 跳转到阅读器
                    if (chapter != null) {
                        // Uses the id of the chapter returned by the server, not the requested
                        // chapterId, so a request with an empty id still opens the chapter that
                        // came back.
                        Intent readIntent = ReaderNavigator.createReadIntent(chapter.getId(), book, fromIntroduction ? SOURCE_TYPE.ST_BOOKINTRODUCTION : SOURCE_TYPE.ST_BOOKDIRECTORY, false);
                        readIntent.putExtra("EXTRA_SOURCE_SIGN", sourceSign);
                        readIntent.putExtra("EXTRA_AD_SPECIFIC_ID", adSpecificId);
                        readIntent.setClass(activity, ReadActivity.class);
                        activity.startActivity(readIntent);
                    } else {
                        ToastUtil.showToast(R.string.txt_book_load_fail);
                    }
                }
            }
        }

        /**
         * The indicator is dismissed first, while the activity can still be reached. Clearing
         * activityRef afterwards makes later callbacks find no activity.
         */
        public void cancelLoad() {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                if (activity instanceof AnalyticsSupportedActivity) {
                    ((AnalyticsSupportedActivity) activity).dismissLoading();
                } else if (activity instanceof SlidingFragmentActivity) {
                    ((SlidingFragmentActivity) activity).dismissLoading();
                }
            }

            activityRef = null;
            cancelled = true;
            cancel(false);
        }

        private Activity getActivity() {
            // Returns null after cancelLoad or once the soft reference has been cleared; callers
            // treat both cases as having no activity to update.
            return null == activityRef ? null : activityRef.get();
        }
    }
}
