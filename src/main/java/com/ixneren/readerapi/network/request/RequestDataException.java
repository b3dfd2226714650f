/*
 * Exception type for failed requests, holding either an underlying cause or an integer error code.
 */
package com.ixneren.readerapi.network.request;

/**
 * 请求失败：网络错误（带原因）或解析/业务错误（带错误码）。
 */
public class RequestDataException extends Exception {
    /**
     * Stays 0 when the exception is built with a cause.
     */
    private int code;

    public RequestDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestDataException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
