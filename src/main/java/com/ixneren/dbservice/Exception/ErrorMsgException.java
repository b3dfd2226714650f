/*
 * Checked exception that carries only a message; no cause is attached.
 */
package com.ixneren.dbservice.Exception;

/**
 * 带提示信息的错误（如读文件失败）。
 */
public class ErrorMsgException extends Exception {

    public ErrorMsgException(String message) {
        super(message);
    }
}
