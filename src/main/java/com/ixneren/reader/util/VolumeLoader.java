/*
 * Loads a book's volumes and their chapters on a worker thread and hands the result to that book's
 * callback on the main thread. requestVolumes and refreshVolumes queue a message that
 * onWorkerMessage sends on to loadVolumes or to a plain network fetch. loadVolumes chooses among
 * the local file, bundled assets and the server. It decides whether to refetch from the shelf
 * book's red flag and a cached update timestamp. notifyCallback posts results only for book ids
 * with a registered callback, while getVolumes and loadLocalVolumes run on the caller's thread.
 */
package com.ixneren.reader.util;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.Volume;
import com.ixneren.readerapi.entity.VolumeUpdateBean;
import com.ixneren.readerapi.network.ErrorMsgException;
import com.ixneren.readerapi.network.ReaderApiClient;
import com.ixneren.readerapi.network.ResponseParser;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.fbreader.formats.txt.ChapterParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolumeLoader extends SafeHandlerThread {

    /**
     * Codes for the two kinds of work message, dispatched in onWorkerMessage.
     */
    private static final int MSG_LOAD_VOLUMES = 100;
    private static final int MSG_REFRESH_VOLUMES = 101;
    private static VolumeLoader instance;
    /**
     * Holds one callback per book id; registering again for the same id replaces the earlier
     * callback.
     */
    private Map<String, VolumeCallback> callbacks = new HashMap<>();

    public interface VolumeCallback {
        void onVolumesLoaded(List<Volume> volumes, boolean updated);
    }

    /**
     * Creates the single instance lazily under the class lock; getInstance also goes through here.
     */
    public static synchronized VolumeLoader startThread() {
        if (instance == null) {
            instance = new VolumeLoader();
        }
        return instance;
    }

    public static VolumeLoader getInstance() {
        return startThread();
    }

    private VolumeLoader() {
    }

    public void registerCallback(String bookId, VolumeCallback callback) {
        callbacks.put(bookId, callback);
    }

    public void unregisterCallback(String bookId) {
        callbacks.remove(bookId);
    }

    /**
     * Packs type, id and name into a Bundle under the keys that onWorkerMessage reads back;
     * loading happens later, when the message is handled.
     */
    public void requestVolumes(ShelfBook shelfBook) {
        Message message = Message.obtain();
        message.what = MSG_LOAD_VOLUMES;
        Bundle bundle = new Bundle();
        bundle.putInt("type", shelfBook.getBookType());
        bundle.putString("id", shelfBook.getBookId());
        bundle.putString("name", shelfBook.getBookName());
        message.setData(bundle);
        sendToWorker(message);
    }

    private void loadVolumes(String bookId, String bookName, int type) {
        // Text books never touch the network; their chapters come from ChapterParser.
        if (type == IBook.BookType.Type_Txt.ordinal()) {
            loadTextVolume(bookId, bookName);
        } else {
            // 加载本地目录
            List<Volume> volumes = loadLocalVolumes(bookId);
            CacheManager cacheManager = CacheManager.get(GlobalApp.getInstance());
            // consumeRedFlag comes first in the condition, so a set red flag is cleared whenever
            // this runs online, even when the local list is also empty.
            boolean needUpdate = consumeRedFlag(bookId) || volumes == null || volumes.isEmpty();
            VolumeUpdateBean updateBean = null;
            // 本地目录可用时，检查服务端目录是否有更新
            if (!needUpdate && DeviceUtils.isOnline()) {
                VolumeUpdateBean cachedBean = (VolumeUpdateBean) cacheManager.getAsObject(VolumeUpdateBean.class.getSimpleName() + bookId);
                // Sends the cached update time, or -1 when nothing is cached, so the server can
                // compare it with its own.
                updateBean = ApiRequests.checkVolumeUpdate(bookId, cachedBean != null ? cachedBean.getUpdatetime() : -1L);
                // Only code 0 with isUpdate 1 forces a refetch; a null bean or any other code
                // keeps the local list.
                if (updateBean != null && updateBean.getCode() == 0 && updateBean.getIsUpdate() == 1L) {
                    needUpdate = true;
                }
            }
            if (needUpdate) {
                if (DeviceUtils.isOnline()) {
                    List<Volume> fetched = fetchVolumesFromNetwork(bookId);
                    // An empty or failed fetch keeps the local list, which may be null.
                    if (fetched != null && !fetched.isEmpty()) {
                        volumes = fetched;
                        // updateBean is non-null here only when the server check ran and reported
                        // an update, so the timestamp is cached only on that path.
                        if (updateBean != null) {
                            cacheManager.put(VolumeUpdateBean.class.getSimpleName() + bookId, updateBean);
                        }
                    }
                }
                // Reports true whenever an update was wanted, even when offline or when the fetch
                // failed and the local list is passed on.
                notifyCallback(bookId, volumes, true);
            } else {
                notifyCallback(bookId, volumes, false);
            }
        }
    }

    /**
     * Queues a network-only reload for online books of type Type_IxneRen; calls for other types,
     * null books or while offline do nothing.
     */
    public void refreshVolumes(ShelfBook shelfBook){
        if (DeviceUtils.isOnline() && shelfBook != null && shelfBook.getBookType() == IBook.BookType.Type_IxneRen.ordinal()) {
            Message message = Message.obtain();
            message.what = MSG_REFRESH_VOLUMES;
            message.obj = shelfBook.getBookId();
            sendToWorker(message);
        }
    }

    /**
     * Any exception from the API client is logged and becomes null.
     */
    private List<Volume> fetchVolumesFromNetwork(String bookId) {
        List<Volume> volumes = null;
        // 网络获取
        try {
            volumes = ReaderApiClient.fetchVolumeList(bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return volumes;
    }

    /**
     * Reads the shelf book from the database service; if its red flag is 1, sets it to 0, saves it
     * through BookShelfManager and returns true. Offline it returns false without reading, so the
     * flag stays for a later online load; a RemoteException also gives false.
     */
    private boolean consumeRedFlag(String bookId) {
        if (DeviceUtils.isOnline()) {
            try {
                String json = GlobalApp.getDbService().getShelfBookJson(bookId);
                ShelfBook shelfBook = JsonUtils.parseObject(json, ShelfBook.class);
                if (shelfBook != null && shelfBook.getIsRed() == 1) {
                    shelfBook.setIsRed(0);
                    BookShelfManager.startThread().updateBook(shelfBook);
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Builds one volume named after the book, with chapters from ChapterParser keyed by the book
     * id's hash code; always reported as not updated.
     */
    private void loadTextVolume(String bookId, String name){
        List<Volume> volumes = new ArrayList<>();

        Volume volume = new Volume();
        volume.setName(name);
        volume.setChapters(new ChapterParser(bookId.hashCode()).loadDir());

        volumes.add(volume);
        notifyCallback(bookId, volumes, false);

    }

    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_VOLUMES: {
                // getInt returns 0 when "type" is missing.
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    loadVolumes(bundle.getString("id"), bundle.getString("name"), bundle.getInt("type"));
                }
            }
            break;

            case MSG_REFRESH_VOLUMES: {
                // Connectivity is checked again because it may have changed since the message was
                // queued; the fetched list, possibly null, is always reported as updated.
                if (DeviceUtils.isOnline()) {
                    List<Volume> volumes = fetchVolumesFromNetwork((String) msg.obj);
                    notifyCallback((String) msg.obj, volumes, true);
                }
            }

            break;
        }
    }

    /**
     * Expects the file at BOOK_DIR/<bookId>/PACKAGE_SKI_FILE_NAME; if it is absent and the book is
     * bundled, it is first copied from the "book_data/<bookId>" asset. Read or parse errors are
     * logged and give null.
     */
    public List<Volume> loadLocalVolumes(String bookId) {
        List<Volume> volumes = null;
        String path = GlobalConstants.BOOK_DIR + "/" + bookId + "/" + GlobalConstants.PACKAGE_SKI_FILE_NAME;
        boolean exists = FileUtils.isFileExists(path);
        if (!exists && BookShelfManager.startThread().hasAssetBook(bookId)) {
            FileUtils.copyAssetFile(GlobalApp.getInstance(), "book_data/" + bookId, GlobalConstants.BOOK_DIR + "/" + bookId, GlobalConstants.PACKAGE_SKI_FILE_NAME);
            exists = FileUtils.isFileExists(path);
        }
        if (exists) {
            try {
                String testJson = FileUtils.readFileAsString(path, "utf-8");
                volumes = ResponseParser.parseVolumes(testJson);
            } catch (ErrorMsgException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (com.ixneren.dbservice.Exception.ErrorMsgException e) {
                e.printStackTrace();
            }
        }
        return volumes;
    }

    /**
     * Expects an object body without its closing brace, with chapter arrays under page1, page2 and
     * so on; a trailing comma is dropped and "}" appended before parsing. For
     * {"page1":[...],"page2":[], the loop reads page1 and stops at the empty page2. Returns one
     * unnamed volume, or null on empty input or a JSON error.
     */
    private List<Volume> parseJsonVolumes(String bookId, String volumeJson) {
        List<Volume> volumes = null;
        Volume volume = new Volume();
        if (!TextUtils.isEmpty(volumeJson)) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(volumeJson);
                if (sb.charAt(sb.length() - 1) == ',') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append("}");
                JSONObject rootObject = new JSONObject(sb.toString());
                List<Chapter> chapters = new ArrayList<>();
                JSONArray pageArray = null;
                int page = 1;
                while ((pageArray = rootObject.optJSONArray("page" + page)) != null && pageArray.length() > 0) {
                    for (int i = 0; i < pageArray.length(); i++) {
                        JSONObject chapterObject = pageArray.getJSONObject(i);
                        Chapter chapter = new Chapter();
                        chapter.setId(chapterObject.optString("cid"));
                        chapter.setBookId(bookId);
                        chapter.setName(chapterObject.optString("chapterName"));
                        // optInt gives 0 when feeType is absent, so such chapters count as free.
                        chapter.setFree(chapterObject.optInt("feeType") == 0);
                        chapters.add(chapter);
                    }
                    page += 1;
                }
                volume.setChapters(chapters);
                volumes = new ArrayList<>();
                volumes.add(volume);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return volumes;
    }

    /**
     * Synchronous counterpart of loadVolumes without the update-time check: a consumed red flag
     * means network first with a local fallback, otherwise local first with a network fallback.
     * May return null.
     */
    public List<Volume> getVolumes(String bookId) {
        List<Volume> volumes = null;
        if (consumeRedFlag(bookId)) {
            volumes = fetchVolumesFromNetwork(bookId);
            if (volumes == null || volumes.isEmpty()) {
                volumes = loadLocalVolumes(bookId);
            }
        } else {
            // 加载本地目录
            volumes = loadLocalVolumes(bookId);
            if (volumes == null || volumes.isEmpty()) {
                volumes = fetchVolumesFromNetwork(bookId);
            }
        }
        return volumes;
    }

    /**
     * containsKey is checked before posting to skip the post when no callback is registered, and
     * again inside the runnable so a callback removed before it runs is not called.
     */
    private void notifyCallback(final String bookId, final List<Volume> volumes, final boolean change) {
        if (callbacks.containsKey(bookId)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if (callbacks.containsKey(bookId)) {
                        callbacks.get(bookId).onVolumesLoaded(volumes, change);
                    }
                }
            });
        }
    }
}
