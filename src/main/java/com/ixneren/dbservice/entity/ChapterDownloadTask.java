/*
 * Converts between the in-memory DownloadTask and this table entity, and keeps the chapter list
 * apart in a Java-serialized file under the cache directory, named by the task id.
 * loadFromDownloadTask assigns the id if it is missing, so save, load and delete on either side
 * address the same file. createDownloadTask copies whatever downloadChapters holds, so a task read
 * back from the table needs load first to get its chapters.
 */
package com.ixneren.dbservice.entity;

import com.ixneren.dbservice.common.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * 未完成的下载任务，表 CHAPTER_DOWNLOAD_TASK 的实体。待下载章节另存于文件（save/load/delete），
 * 不入库，也不随 JSON 传递。id 在客户端生成，保存后原任务即可用它删除。
 */
@Getter
@Setter
public class ChapterDownloadTask {

    private static final File TASK_DIR = new File(Constants.FILE_CACHE_DIR, "download_task");
    /**
     * Last id handed out; it is static and in memory only, so after a restart ids start again from
     * the clock.
     */
    private static long lastId;

    private Long id;
    private String bookId;
    private String bookName;
    private int totalNeedChapterCount;
    private boolean downloadAllFreeChapters;
    private int forceDownloadChapterCount;
    private transient ArrayList<Chapter> downloadChapters = new ArrayList<Chapter>();

    private static synchronized long newId() {
        // Ids grow strictly within a process and track the clock: two calls in the same
        // millisecond 1000 yield 1000 and then 1001.
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return lastId;
    }

    public static ChapterDownloadTask loadFromDownloadTask(DownloadTask t) {
        if (t.id == null) {
            // The caller's DownloadTask is changed here, so a second conversion of the same
            // request reuses this id instead of creating another file.
            t.id = newId();
        }
        ChapterDownloadTask task = new ChapterDownloadTask();
        task.id = t.id;
        task.bookId = t.bookId;
        task.bookName = t.bookName;
        task.totalNeedChapterCount = t.totalNeedChapterCount;
        task.downloadAllFreeChapters = t.isDownloadAllFreeChapters;
        task.forceDownloadChapterCount = t.forceDownloadChapterCount;
        // Copies the list, so later edits to the request's list do not change this entity.
        task.downloadChapters = new ArrayList<Chapter>(t.needDownloadChapters);
        return task;
    }

    public static DownloadTask createDownloadTask(ChapterDownloadTask task) {
        DownloadTask t = new DownloadTask(task.bookId, task.bookName);
        t.id = task.id;
        t.totalNeedChapterCount = task.totalNeedChapterCount;
        t.isDownloadAllFreeChapters = task.downloadAllFreeChapters;
        t.forceDownloadChapterCount = task.forceDownloadChapterCount;
        t.needDownloadChapters.addAll(task.downloadChapters);
        return t;
    }

    private File file() {
        // The file name is the id in decimal; a null id yields a file named null.
        return new File(TASK_DIR, String.valueOf(id));
    }

    /** 保存待下载章节 */
    public void save() {
        // Creates the directory first; write errors are printed and otherwise ignored, so callers
        // cannot tell that a save failed.
        TASK_DIR.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
            out.writeObject(downloadChapters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 读取待下载章节，没有记录时返回 false */
    @SuppressWarnings("unchecked")
    public boolean load() {
        try (FileInputStream fis = new FileInputStream(file()); ObjectInputStream in = new ObjectInputStream(fis)) {
            // Any failure, such as a missing file or an unreadable stream, returns false and
            // leaves the current list unchanged.
            downloadChapters = (ArrayList<Chapter>) in.readObject();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void delete() {
        // The result of delete is ignored, so a missing file is not an error.
        file().delete();
    }
}
