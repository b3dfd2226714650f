/*
 * Fetches VIP info and VIP status on a worker thread and reports each outcome to registered
 * listeners through postToMain. requestVipInfo and requestVipStatus queue a Message, and
 * onWorkerMessage sends it to the matching fetch method. That method makes one network request and
 * turns each failure into a fixed fallback callback. A successful VIP info result is stored;
 * getVipInfo then returns it, and requestVipInfo stops queuing further loads. The shared instance
 * comes from startThread and is discarded by quitThread.
 */
package com.ixneren.reader.index;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.index.entity.BookShelfVipInfo;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.BlockRequest;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VipInfoManager extends SafeHandlerThread {
    private static final int MSG_LOAD_VIP_INFO = 1;
    private static final int MSG_LOAD_VIP_STATUS = 2;
    private static VipInfoManager instance;
    /**
     * Null and duplicates are rejected on add, so each listener is notified once per result.
     */
    private List<VipListener> listeners = new ArrayList<>();
    /**
     * Last successful VIP info; it stays null after failures, so a later requestVipInfo tries
     * again.
     */
    private BookShelfVipInfo vipInfo;

    private VipInfoManager() {
    }

    /**
     * Returns the shared instance, creating it on first use or after quitThread; synchronized so
     * that concurrent first calls build only one.
     */
    public synchronized static VipInfoManager startThread() {
        if (instance == null) {
            instance = new VipInfoManager();
        }
        return instance;
    }

    public void addListener(VipListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(VipListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * 获取VIP信息
     */
    public void requestVipInfo() {
        // Once a result has been stored, nothing is queued. Until the posted runnable stores it,
        // repeated calls each queue another load.
        if (vipInfo == null) {
            Message msg = Message.obtain();
            msg.what = MSG_LOAD_VIP_INFO;
            sendToWorker(msg);
        }
    }

    /**
     * Every path ends in an onVipInfoLoaded callback. It carries null when offline, on an empty
     * body, on an unusable response or on an exception.
     */
    private void fetchVipInfo() {
        if (!DeviceUtils.isOnline()) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    for (VipListener listener : listeners) {
                        listener.onVipInfoLoaded(null);
                    }
                }
            });
        } else {
            UrlRequest request = new UrlRequest(UrlManager.UrlConfig.getVipInfoUrl().getDomainName(),
                    1) {
                @Override
                public String getPath() {
                    return UrlManager.UrlConfig.getVipInfoUrl().getRequestAddress();
                }

                @Override
                public Map<String, String> getFormParamsMap() {
                    return null;
                }

                @Override
                public Map<String, String> getQueryParamsMap() {
                    // place=2 is sent through the query map, unlike the status request, which
                    // appends its parameters to the path.
                    Map<String, String> params = new HashMap<>(1);
                    params.put("place", "2");
                    return params;
                }
            };
            RequestFuture<String> future = RequestFuture.newFuture();
            BlockRequest blockRequest = new BlockRequest(request, future);
            // Single attempt with a 5000 ms timeout and no retries.
            blockRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
            try {
                String requestUrl = ApiRequests.executeRequest(blockRequest);
                if (TextUtils.isEmpty(requestUrl)) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            for (VipListener listener : listeners) {
                                listener.onVipInfoLoaded(null);
                            }
                        }
                    });
                } else {
                    final BookShelfVipInfo vipInfo = JsonUtils.parseObject(requestUrl, BookShelfVipInfo.class);
                    // A response that fails to parse, has a non-zero code or has no data counts as
                    // a failure.
                    if (vipInfo == null || vipInfo.getCode() != 0 || vipInfo.getData() == null) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                for (VipListener listener : listeners) {
                                    listener.onVipInfoLoaded(null);
                                }
                            }
                        });
                    } else {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The field is set inside the posted runnable before listeners
                                // run, so a listener that calls getVipInfo already sees the new
                                // value. The local variable of the same name hides the field,
                                // hence the qualified assignment.
                                VipInfoManager.this.vipInfo = vipInfo;
                                for (VipListener listener : listeners) {
                                    listener.onVipInfoLoaded(vipInfo);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Exceptions from the request or from parsing are logged and reported as null.
                e.printStackTrace();
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        for (VipListener listener : listeners) {
                            listener.onVipInfoLoaded(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * 获取VIP状态
     */
    public void requestVipStatus(long ts) {
        // The ts value travels in the Bundle under the key "id", which onWorkerMessage reads back.
        Message msg = Message.obtain();
        msg.what = MSG_LOAD_VIP_STATUS;
        Bundle bundle = new Bundle();
        bundle.putLong("id", ts);
        msg.setData(bundle);
        sendToWorker(msg);
    }

    /**
     * Code 1 is the fallback for every failure: offline, an empty body, or any exception,
     * including malformed JSON. A server reply of 1 looks the same to listeners.
     */
    private void fetchVipStatus(final long ts) {
        if (!DeviceUtils.isOnline()) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    for (VipListener listener : listeners) {
                        listener.onVipStatusLoaded(1);
                    }
                }
            });
        } else {
            UrlRequest request = new UrlRequest(UrlManager.UrlConfig.getVipStatusUrl().getDomainName(),
                    0) {
                @Override
                public String getPath() {
                    GlobalApp appContext = GlobalApp.getInstance();
                    // The timestamp is sent as the id parameter alongside uid, cnid and the app
                    // version name, and none of them is URL-encoded.
                    String queryParams = "?uid=" + appContext.getMyUserId() + "&cnid=" + appContext.getCnid() +
                            "&version=" + appContext.getVersionName() + "&id=" + ts;
                    return UrlManager.UrlConfig.getVipStatusUrl().getRequestAddress() + queryParams;
                }

                @Override
                public Map<String, String> getFormParamsMap() {
                    return null;
                }

                @Override
                public Map<String, String> getQueryParamsMap() {
                    return null;
                }
            };
            RequestFuture<String> future = RequestFuture.newFuture();
            BlockRequest blockRequest = new BlockRequest(request, future);
            blockRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
            try {
                String requestUrl = ApiRequests.executeRequest(blockRequest);
                if (TextUtils.isEmpty(requestUrl)) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            for (VipListener listener : listeners) {
                                listener.onVipStatusLoaded(1);
                            }
                        }
                    });
                } else {
                    JSONObject dataObj = new JSONObject(requestUrl);
                    // The third argument, 1, is the same value the other failure paths report.
                    final int code = JsonUtil.getInt(dataObj, "code", 1);
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            for (VipListener listener : listeners) {
                                listener.onVipStatusLoaded(code);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        for (VipListener listener : listeners) {
                            listener.onVipStatusLoaded(1);
                        }
                    }
                });
            }
        }
    }

    /**
     * Dispatches queued work to the fetch methods; the status request's timestamp is read back
     * from the "id" key.
     */
    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_VIP_INFO: {
                fetchVipInfo();
                break;
            }
            case MSG_LOAD_VIP_STATUS: {
                Bundle data = msg.getData();
                fetchVipStatus(data.getLong("id"));
                break;
            }
        }
    }

    @Override
    public void quitThread() {
        // Stops the worker, drops all listeners and nulls instance, so startThread builds a fresh
        // manager whose vipInfo starts as null.
        super.quitThread();
        listeners.clear();
        instance = null;
    }

    /**
     * Null until a VIP info load has succeeded.
     */
    @Nullable
    public BookShelfVipInfo getVipInfo() {
        return vipInfo;
    }

    /**
     * onVipStatusLoaded receives the server code, or 1 on failure; onVipInfoLoaded receives null
     * on failure.
     */
    public interface VipListener {
        void onVipStatusLoaded(int code);

        void onVipInfoLoaded(@Nullable BookShelfVipInfo vipInfo);
    }

    /**
     * No-op implementation, so a listener overrides only the callback it needs.
     */
    public static class VipListenerAdapter implements VipListener {
        @Override
        public void onVipStatusLoaded(int code) {
        }

        @Override
        public void onVipInfoLoaded(@Nullable BookShelfVipInfo vipInfo) {
        }
    }
}
