/*
 * Lists or walks directories on a new thread for each scan call and posts the results to the main
 * looper. A volatile generation counter ties each scan to its results: scan captures the
 * incremented value and stop bumps it. Every delivery, and each step of a tree walk, compares
 * against the counter, so only the latest scan reaches the listener.
 */
package com.ixneren.file;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 在后台线程扫描本地书籍文件，结果在主线程回调。
 * <ul>
 * <li>默认：列出一个目录下的子目录和书籍文件（目录在前，按名称排序），回调一次；</li>
 * <li>recursive：从给定目录起逐级查找书籍文件，每个含书籍的目录回调一批（不含目录项）。</li>
 * </ul>
 * 隐藏目录不进入。新的 scan 或 stop/cancel 会中止尚未完成的扫描。
 */
public class FileScanner {

    public interface ScanListener {
        void onFilesLoaded(List<FileEntry> entries, FileEntry dir);
    }

    /**
     * Directories come before files; within each group, names compare ignoring case, so 'b.txt'
     * follows 'A.txt'.
     */
    private static final Comparator<FileEntry> ORDER = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry a, FileEntry b) {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    private final ScanListener listener;
    private final boolean recursive;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int generation;

    public FileScanner(ScanListener listener) {
        this(listener, false);
    }

    public FileScanner(ScanListener listener, boolean recursive) {
        this.listener = listener;
        this.recursive = recursive;
    }

    public void scan(final FileEntry dir) {
        if (dir == null) {
            return;
        }
        // Example: scan(A) takes 1, then scan(B) takes 2; A's thread may keep running, but its
        // results carry 1 and are dropped.
        final int current = ++generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (recursive) {
                    scanTree(dir, current);
                } else {
                    // A single delivery of the full sorted listing, directories included.
                    deliver(list(dir), dir, current);
                }
            }
        }, "FileScanner").start();
    }

    public void stop() {
        generation++;
    }

    /**
     * 同 {@link #stop()}。
     */
    public void cancel() {
        stop();
    }

    private void scanTree(FileEntry dir, int current) {
        List<FileEntry> entries = list(dir);
        List<FileEntry> books = new ArrayList<FileEntry>();
        for (FileEntry entry : entries) {
            if (!entry.isDirectory()) {
                books.add(entry);
            }
        }
        // Directories without books produce no callback; a directory's books arrive before those
        // of its subdirectories, depth first.
        if (!books.isEmpty()) {
            deliver(books, dir, current);
        }
        for (FileEntry entry : entries) {
            // Checked before each child, so a stopped walk ends between entries; a listing already
            // in progress still completes.
            if (current != generation) {
                return;
            }
            if (entry.isDirectory()) {
                scanTree(entry, current);
            }
        }
    }

    private List<FileEntry> list(FileEntry dir) {
        List<FileEntry> result = new ArrayList<FileEntry>();
        // listFiles returns null for an unreadable path or a non-directory, which yields an empty
        // list.
        File[] files = dir.getFile().listFiles();
        if (files != null) {
            for (File f : files) {
                FileEntry entry = new FileEntry(dir, f);
                if (entry.isDirectory()) {
                    // Only directories are filtered by a leading dot; a hidden .txt or .epub file
                    // is still listed.
                    if (!f.getName().startsWith(".")) {
                        result.add(entry);
                    }
                } else if (entry.getFileType().isBook()) {
                    result.add(entry);
                }
            }
        }
        Collections.sort(result, ORDER);
        return result;
    }

    private void deliver(final List<FileEntry> entries, final FileEntry dir, final int current) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread because stop or a new scan may run after the
                // post; a null listener just drops the result.
                if (current == generation && listener != null) {
                    listener.onFilesLoaded(entries, dir);
                }
            }
        });
    }
}
