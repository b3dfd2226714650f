/*
 * A subclass of ErrorMsgException, so catching the parent also catches network failures.
 */
package com.ixneren.readerapi.network;

/**
 * 网络连接失败（与服务器返回的错误区分开）。
 */
public class NetErrorException extends ErrorMsgException {

    public NetErrorException(String message) {
        super(message);
    }
}
