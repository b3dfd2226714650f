/*
 * Checks with the server whether a shelf book may be downloaded or bought, then sends the user to
 * a download dialog, a buy dialog or a failure toast. downloadBook and buyBook each show the
 * activity's loading indicator, cancel any pending request under their own tag and queue a new
 * one. Each request's callback dismisses the loading indicator, parses the JSON reply and calls
 * showDownloadDialog or showBuyDialog. showDownloadDialog skips its dialog and opens the book at
 * once through openBook when the caller is a ReadActivity. While the activity is still running,
 * every reply that fails a check ends in the same download-failure toast.
 */
package com.ixneren.reader.book;

import android.app.Activity;
import android.text.TextUtils;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.ui.PageIdProvider;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.util.ExitHelper;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.JsonUtil;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.DataRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.UrlRequest;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShelfBookDownloader {
    /**
     * Only books with an id and of type Type_IxneRen are handled; anything else returns
     * silently, with no toast. When offline, the network-exception toast is shown and no request
     * is sent.
     */
    public static void downloadBook(final Activity activity, final ShelfBook book) {
        if (null == book || TextUtils.isEmpty(book.getBookId()) || book.getBookType() != IBook.BookType.Type_IxneRen.ordinal())
            return;
        if (DeviceUtils.isOnline()) {
            // The loading indicator is shown only for activities that implement PageIdProvider,
            // and the callback dismisses it under the same check.
            if (activity instanceof PageIdProvider)
                ((PageIdProvider) activity).showLoading();
            final String requestTag = "requestDownloadBook";
            // Any pending request under the same tag is cancelled before the new one is queued
            // with that tag below, so repeated taps do not stack checks.
            ApiRequests.cancelRequest(requestTag);
            DataRequest request = new DataRequest<>(String.class, new ResponseListener() {
                @Override
                public void onResponse(Object response, RequestDataException error) {
                    // A finishing activity gets nothing: the loading indicator is not dismissed
                    // and no dialog or toast is shown.
                    if (!activity.isFinishing()) {
                        if (activity instanceof PageIdProvider)
                            ((PageIdProvider) activity).dismissLoading();
                        // The error argument is never consulted; a null or empty response string
                        // goes straight to the failure toast.
                        if (!TextUtils.isEmpty((String) response)) {
                            try {
                                JSONObject json = new JSONObject((String) response);
                                // Only code SUCCESS with a data.downLoadCheckVo object leads to a
                                // dialog; each dialog branch returns, so the toast below is
                                // reached only when a check fails.
                                if ("SUCCESS".equals(JsonUtil.getString(json, "code"))) {
                                    JSONObject jsonData = JsonUtil.getJSONObject(json, "data");
                                    if (jsonData != null) {
                                        JSONObject downLoadCheckVo = JsonUtil.getJSONObject(jsonData, "downLoadCheckVo");
                                        if (downLoadCheckVo != null) {
                                            int historyDownLoadFlag = JsonUtil.getInt(downLoadCheckVo, "historyDownLoadFlag");
                                            // A previous download skips the points check entirely,
                                            // even when bookIntegral is positive.
                                            if (historyDownLoadFlag == 1) {
                                                //曾经下载过
                                                showDownloadDialog(activity, book);
                                                return;
                                            }
                                            int bookIntegral = JsonUtil.getInt(downLoadCheckVo, "bookIntegral");
                                            // A price of zero or less needs no purchase. Otherwise
                                            // the price and the user's balance go to the buy
                                            // dialog; for example bookIntegral 50 and userIntegral
                                            // 30 open it with 50 needed and 30 left.
                                            if (bookIntegral <= 0) {
                                                //提示下载
                                                showDownloadDialog(activity, book);
                                                return;
                                            }

                                            int userIntegral = JsonUtil.getInt(downLoadCheckVo, "userIntegral");
                                            showBuyDialog(activity, book, bookIntegral, userIntegral);
                                            return;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed body is logged and then treated like any other
                                // failure.
                                e.printStackTrace();
                            }
                        }
                        // Reached on an empty response, a non-SUCCESS code, missing data or
                        // downLoadCheckVo, or a parse error; the book name is the format argument
                        // of the message.
                        ToastUtil.showText(activity.getString(R.string.txt_download_fail, book.getBookName()));
                    }
                }
            }, new UrlRequest(UrlManager.UrlConfig.downloadCheck().getDomainName(), 0) {
                @Override
                public String getPath() {
                    // The book id travels in the path as the bookid query parameter; the form and
                    // query maps return null, so this request supplies no other parameters.
                    return UrlManager.UrlConfig.downloadCheck().getRequestAddress() + "?bookid=" + book.getBookId();
                }

                @Override
                public Map<String, String> getFormParamsMap() {
                    return null;
                }

                @Override
                public Map<String, String> getQueryParamsMap() {
                    return null;
                }
            });
            request.setTag((Object) requestTag);
            ApiRequests.addRequest(request);
        } else
            ToastUtil.showToast(R.string.txt_network_exception);
    }

    /**
     * Same guard, loading indicator and tag handling as downloadBook, but calls the purchase
     * endpoint. A SUCCESS reply whose data.downStatus is 1 leads to the download dialog; any other
     * downStatus value, or any failed check, shows the failure toast.
     */
    public static void buyBook(final Activity activity, final ShelfBook book) {
        if (null == book || TextUtils.isEmpty(book.getBookId()) || book.getBookType() != IBook.BookType.Type_IxneRen.ordinal())
            return;
        if (DeviceUtils.isOnline()) {
            if (activity instanceof PageIdProvider)
                ((PageIdProvider) activity).showLoading();
            // Uses its own tag, so queuing a purchase does not cancel a pending download check,
            // and the reverse holds too.
            final String requestTag = "requestBuyBook";
            ApiRequests.cancelRequest(requestTag);
            DataRequest request = new DataRequest<>(String.class, new ResponseListener() {
                @Override
                public void onResponse(Object response, RequestDataException error) {
                    if (!activity.isFinishing()) {
                        if (activity instanceof PageIdProvider)
                            ((PageIdProvider) activity).dismissLoading();
                        if (!TextUtils.isEmpty((String) response)) {
                            try {
                                JSONObject json = new JSONObject((String) response);
                                if ("SUCCESS".equals(JsonUtil.getString(json, "code"))) {
                                    JSONObject jsonData = JsonUtil.getJSONObject(json, "data");
                                    if (jsonData != null) {
                                        int downStatus = JsonUtil.getInt(jsonData, "downStatus");
                                        if (downStatus == 1) {
                                            //允许下载，提示下载
                                            showDownloadDialog(activity, book);
                                            return;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        ToastUtil.showText(activity.getString(R.string.txt_download_fail, book.getBookName()));
                    }
                }
            }, new UrlRequest(UrlManager.UrlConfig.purchaseBook().getDomainName(), 0) {
                @Override
                public String getPath() {
                    return UrlManager.UrlConfig.purchaseBook().getRequestAddress() + "?bookid=" + book.getBookId();
                }

                @Override
                public Map<String, String> getFormParamsMap() {
                    return null;
                }

                @Override
                public Map<String, String> getQueryParamsMap() {
                    return null;
                }
            });
            request.setTag((Object) requestTag);
            ApiRequests.addRequest(request);

        } else
            ToastUtil.showToast(R.string.txt_network_exception);
    }

    /**
     * moneyNeed receives the book's bookIntegral and moneyRest the user's userIntegral from the
     * download check; nothing is shown if the activity is null or finishing.
     */
    private static void showBuyDialog(Activity activity, ShelfBook book, int moneyNeed, int moneyRest) {
        if (null == activity || activity.isFinishing())
            return;
        BuyBookDialog dialog = BuyBookDialog.newInstance(book, moneyNeed, moneyRest);
        dialog.showInActivity(activity);
    }

    /**
     * Inside the reader there is no confirmation dialog and the book goes straight to openBook;
     * elsewhere the user confirms through DownloadBookDialog.
     */
    private static void showDownloadDialog(Activity activity, ShelfBook book) {
        if (null == activity || activity.isFinishing())
            return;
        if (activity instanceof ReadActivity) {
            openBook(book);
        } else {
            DownloadBookDialog dialog = DownloadBookDialog.newInstance(book);
            dialog.showInActivity(activity);
        }
    }

    /**
     * Package-private, so other classes in com.ixneren.reader.book can call it; each call creates
     * a new ExitHelper and passes it the book.
     */
    static void openBook(ShelfBook book) {
        ExitHelper eh = new ExitHelper();
        eh.downloadBook(book);
    }

}
