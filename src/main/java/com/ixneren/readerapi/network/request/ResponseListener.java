package com.ixneren.readerapi.network.request;

/**
 * 网络请求回调：成功时 result 有值、exception 为 null；失败时 result 为 null。
 */
public interface ResponseListener<T> {
    void onResponse(T result, RequestDataException exception);
}
