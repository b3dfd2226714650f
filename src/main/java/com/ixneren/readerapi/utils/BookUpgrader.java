/*
 * Migrates chapters from the old per-chapter file layout into the new chapter cache, once per
 * install, on a pool of five threads. start() creates the single instance, whose first task reads
 * the shelf list from the database service, deletes book directories not on the shelf and queues
 * one task per remaining book. Each book task queues one migration task per cached chapter and
 * counts them in a per-book BookState. When a book's done count reaches its total, leftover files
 * are pruned and the book leaves the shared map; when the map empties, or earlier when there is
 * nothing to do, finish() sets the preference flag and stops the pool.
 */
package com.ixneren.readerapi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.VolumeLoader;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.Volume;
import com.common.libraries.util.WvLogger;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 将老版书籍转换新版书籍的升级器
 */
public class BookUpgrader {
    /**
     * Preference file and key for the completion flag; once the flag is true, start() does
     * nothing.
     */
    private static final String PREFS_NAME = "book_upgrade";
    private static final String KEY_IS_UPGRADED = "is_upgraded";

    /**
     * Set only while a run is active; finish() and a failed shelf read clear it, and
     * ChapterMigrateTask reads it to decide whether to migrate.
     */
    private static BookUpgrader instance;

    /**
     * Counts migrations for one book: total grows while upgradeBook scans chapters, before any
     * task is submitted, and done grows as each migration ends; for example, three cached chapters
     * give total 3, and the third completion makes isDone true.
     */
    static class BookState {
        private int total;
        private int done;
        private String bookId;

        public BookState(String bookId) {
            this.bookId = bookId;
        }

        public String getBookId() {
            return bookId;
        }

        public void incrementTotal() {
            total += 1;
        }

        public void incrementDone() {
            done += 1;
        }

        public boolean isDone() {
            return done == total;
        }
    }

    /**
     * 开始更新
     */
    public static void start() {
        // A second call while an instance exists, or after the flag is set, starts nothing.
        if (!isUpgraded() && instance == null) {
            instance = new BookUpgrader();
            instance.loadShelfBooks();
        }
    }

    /**
     * 是否已升级
     */
    public static boolean isUpgraded() {
        SharedPreferences prefs = GlobalApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_IS_UPGRADED, false);
    }


    /**
     * 标记已升级
     */
    public static void markUpgraded() {
        SharedPreferences prefs = GlobalApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory value at once, so isUpgraded() sees true right away, while
        // the disk write happens in the background.
        prefs.edit().putBoolean(KEY_IS_UPGRADED, true).apply(); //异步apply
    }

    static class ChapterMigrateTask implements Runnable {
        private Chapter chapter;

        public ChapterMigrateTask(Chapter chapter) {
            this.chapter = chapter;
        }

        @Override
        public void run() {
            // After finish() the instance is null, so tasks that are still queued or running skip
            // the migration and only release their links.
            if (instance != null) {
                instance.migrateChapter(chapter);
            }
            //清除前后依赖关系, 释放内存
            chapter.setPreChapter(null);
            chapter.setNextChapter(null);

            // Drops the task's reference so the chapter can be collected even if the task object
            // is still held.
            chapter = null;
        }

    }

    private ExecutorService executor;
    private long startTime;
    private Map<String, BookState> bookStates;

    /**
     * One pool is shared by the shelf load, the per-book tasks and the per-chapter tasks.
     */
    private BookUpgrader() {
        //创建并行线程池
        executor = Executors.newFixedThreadPool(5, new ThreadFactory() {

            // Used only to number thread names; the first thread is named with #0.
            int counter = 0;

            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread thread = new Thread(r, "book_upgrade_thread#" + counter);
                thread.setPriority(Thread.NORM_PRIORITY);
                ++counter;
                return thread;
            }
        });
    }

    private void loadShelfBooks() {
        // Runs on the pool, so the remote database call stays off the caller's thread.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                startTime = System.currentTimeMillis(); //开始处理, 记录时间

                //获取数据库中的书架列表
                try {
                    String json = GlobalApp.getDbService().getShelfBookList();

                    // An empty shelf means no book directory is worth keeping, so all of them are
                    // deleted and the run is marked finished.
                    if (json == null || json.isEmpty()) {
                        //书架为空, 删除书籍目录并结束
                        FileUtils.deleteDir(GlobalConstants.BOOK_DIR);
                        finish();
                        return;
                    }

                    List<ShelfBook> shelfBooks = JsonUtils.parseObjectWithType(
                            json, new TypeToken<List<ShelfBook>>() {}.getType());

                    upgradeBooks(shelfBooks);

                } catch (RemoteException e) {
                    // The upgraded flag is not set on this path.
                    e.printStackTrace();
                    //释放线程池, 下次start()时可重新开始
                    executor.shutdown();
                    instance = null;
                }
            }
        });
    }

    /**
     * Matches each first-level entry of the book directory by its file name against shelf book
     * ids.
     */
    private void upgradeBooks(List<ShelfBook> shelfBooks) {
        //用于过滤非书架中的书籍
        Set<String> shelfBookIds = new HashSet<>(shelfBooks.size());

        for (ShelfBook book : shelfBooks) {
            shelfBookIds.add(book.getBookId());
        }

        //遍历本地书籍目录, 只遍历第一层目录
        File bookBaseDir = new File(GlobalConstants.BOOK_DIR);
        if (!bookBaseDir.exists() || !bookBaseDir.isDirectory()) {
            finish();
            return;
        }

        File[] bookFiles = bookBaseDir.listFiles();
        // listFiles returns null on an I/O error, which ends the run the same way as an empty
        // directory.
        if (bookFiles == null || bookFiles.length <= 0) {
            finish();
            return;
        }

        bookStates = new HashMap<>();
        List<String> bookIds = new ArrayList<>();

        //全部转换完毕后, 会对BOOK目录中的所有多余文件进行清理, 只保留特定类型文件
        final String keepStorage = "storage";
        // Example: children "storage", "b1" and "b9" with shelf ids {b1}: storage is skipped, b9
        // is deleted, and b1 gets a BookState and is queued.
        for (File child : bookFiles) {
            String childName = child.getName();
            if (keepStorage.equals(childName)) continue;

            if (!shelfBookIds.contains(childName)) {
                //先删除非书架中的书籍文件
                FileUtils.deleteDirectory(child);
            } else {
                //此书籍需要转换
                bookStates.put(childName, new BookState(childName));

                //收集bookId
                bookIds.add(childName);
            }
        }

        // No directory matched a shelf book, so there is nothing to migrate.
        if (bookStates.isEmpty()) {
            finish();
            return;
        }

        //提交任务
        for (final String bookId : bookIds) {

            // All BookStates are in the map before any book task is submitted, so a quickly
            // finished book cannot empty the map while other books are still to be added.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    upgradeBook(bookId);
                }
            });
        }

        bookIds.clear();
        shelfBooks.clear();
        shelfBookIds.clear();
    }

    /**
     * Builds the migration tasks for one book, submits them and fills in the first and last
     * chapter ids of its shelf record.
     */
    private void upgradeBook(String bookId) {
        //先得到章节列表
        List<Volume> volumes = VolumeLoader.getInstance().loadLocalVolumes(bookId);
        // A book with no volumes has nothing to migrate and is removed from the map at once.
        if (volumes == null || volumes.isEmpty()) {
            onBookFinished(bookId);
            return;
        }

        List<Chapter> chapters = new ArrayList<>();
        for (Volume volume : volumes) {
            chapters.addAll(volume.getChapters());
        }
        volumes.clear();

        boolean hasTasks = false;

        String firstChapterId = null;
        String lastChapterId = null;

        int size = chapters.size();

        BookState state;
        // The map is shared with chapter tasks that remove finished books, so reads take the same
        // lock.
        synchronized (this) {
            state = bookStates.get(bookId);
        }
        List<Chapter> tasks = new ArrayList<>();

        //所有老的旧版章节文件, 都在BOOK目录下, 有独立文件存在
        for (int i = 0; i < size; ++i) {
            Chapter chapter = chapters.get(i);

            // First and last ids come from the full chapter list, whether or not those chapters
            // have old files.
            if (i == 0) {
                firstChapterId = chapter.getId();
            }
            if (i == (size - 1)) {
                lastChapterId = chapter.getId();
            }

            // Only chapters that still have an old cached file become tasks.
            if (ChapterFileCache.hasCachedChapter(bookId, chapter.getId())) {
                state.incrementTotal(); //转换项增加
                hasTasks = true;

                // Example with chapters [a, b, c]: a gets no previous chapter and b as next; c
                // gets b as previous and no next chapter.
                Chapter prechapter = i > 0 ? chapters.get(i - 1) : null;
                Chapter nextChapter = i < (size - 1) ? chapters.get(i + 1) : null;

                //修正每个章节参数
                chapter.setBookId(bookId);
                chapter.setPreChapter(prechapter);
                chapter.setNextChapter(nextChapter);

                tasks.add(chapter);
            }
        }

        //提交章节转换
        for (Chapter task : tasks) {
            // The total is final before the first submission, so done cannot reach total while
            // tasks are still being added.
            executor.submit(new ChapterMigrateTask(task));
        }
        tasks.clear();

        chapters.clear();
        WvLogger.d(this, "update book bookid:" + bookId);
        //设置firstChapterId与lastChapterId
        boolean needUpdate = false;

        try {
            // Only empty first or last chapter fields are filled in; existing values are kept, and
            // the record is written back only when one changed.
            String json = GlobalApp.getDbService().getShelfBook(bookId);

            if (json != null && !json.isEmpty()) {

                ShelfBook book = JsonUtils.parseObject(json, ShelfBook.class);
                if (TextUtils.isEmpty(book.getFirstChapter()) && !TextUtils.isEmpty(firstChapterId)) {
                    book.setFirstChapter(firstChapterId);
                    needUpdate = true;
                }
                if (TextUtils.isEmpty(book.getLastChapter()) && !TextUtils.isEmpty(lastChapterId)) {
                    book.setLastChapter(lastChapterId);
                    needUpdate = true;
                }
                if (needUpdate) {
                    GlobalApp.getDbService().updateShelfBook(JsonUtils.toJson(book));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        //若是此次没有章节需要转换, 需要清除书籍数据项
        if (!hasTasks) {
            // Books without cached chapters never receive a done count, so they are finished here
            // instead.
            onBookFinished(bookId);
        }
    }

    /**
     * Called from book tasks and, under the same lock, from migrateChapter; the last removal ends
     * the whole run.
     */
    private synchronized void onBookFinished(String bookId) {
        //清除书籍数据项
        bookStates.remove(bookId);

        //若所有转换任务都完成, 则全部结束
        if (bookStates.isEmpty()) {
            finish();
        }
    }

    private void migrateChapter(Chapter chapter) {
        File srcFile = new File(ChapterFileCache.getChapterBasePath(chapter.getBookId(), chapter.getId()));
        // A missing source file returns here, before the try block, so no done count is added for
        // this chapter.
        if (!srcFile.exists() || !srcFile.isFile()) return;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(srcFile);

            byte[] buffer = new byte[1024];
            int length;
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            // read returns -1 at end of file; a zero-length read writes nothing and the loop goes
            // on.
            while ((length = fis.read(buffer, 0, buffer.length)) >= 0) {
                //循环直接输出数据
                bos.write(buffer, 0, length);
            }

            // The whole chapter file is held in memory before it is saved.
            byte[] data = bos.toByteArray();

            //保存至新版章节缓存中
            ChapterFileCache.saveChapterWithData(chapter, data);

            //删除旧版本章节数据
            srcFile.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //完成一个章节
            synchronized (this) {
                // bookStates is null once finish() has run, so late chapters count nothing.
                BookState state = bookStates != null ? bookStates.get(chapter.getBookId()) : null;
                if (state != null) {
                    state.incrementDone();

                    // Once the source file was opened or the try block began, this block counts
                    // the chapter even if reading or saving threw.
                    if (state.isDone()) {
                        //直接删除所有非必要文件
                        //只保留.FBZ与.ski文件
                        File[] bookFiles = new File(GlobalConstants.BOOK_DIR + "/" + chapter.getBookId())
                                .listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String filename) {
                                        // Files ending in .FBZ or .ski are kept, and
                                        // subdirectories survive because only plain files are
                                        // deleted.
                                        if (filename.endsWith(".FBZ") || filename.endsWith(".ski")) {
                                            return false;
                                        }
                                        return true;
                                    }
                                });

                        for (File file : bookFiles) {
                            if (file.isFile()) {
                                file.delete();
                            }
                        }

                        // The lock on this object is reentrant, so calling the synchronized
                        // onBookFinished here does not block.
                        onBookFinished(chapter.getBookId());
                    }
                }
            }
        }
    }

    /**
     * May be reached more than once; the flag is set on each call, but the pool and the instance
     * are released only while executor is non-null.
     */
    private synchronized void finish() {
        //标记已升级完成
        markUpgraded();

        //释放实例
        if (executor != null) {
            // shutdownNow discards queued tasks and interrupts running ones, including the pool
            // thread that called this method.
            executor.shutdownNow();
            executor = null;

            //释放自身
            instance = null;
        }

        if (bookStates != null) {
            bookStates.clear();
            bookStates = null;
        }
    }

}
