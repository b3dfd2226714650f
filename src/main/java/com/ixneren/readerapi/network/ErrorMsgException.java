/*
 * A checked exception whose only constructor stores the message text.
 */
package com.ixneren.readerapi.network;

/**
 * 带提示信息的错误，getMessage 返回可以展示给用户的文字。
 */
public class ErrorMsgException extends Exception {

    public ErrorMsgException(String message) {
        super(message);
    }
}
