package com.cysanor.freebook.mvpbase.rxjava;

/**
 * 统一处理 Rx 流中的异常：去掉只为传递受检异常而包的一层 RuntimeException，交给错误流。
 */
public class RxErrorHandler {

    private RxErrorHandler() {
    }

    public static Throwable handle(Throwable throwable) {
        // A null throwable becomes a generic Exception, so callers never get null back.
        if (throwable == null) {
            return new Exception("unknown error");
        }
        // Only an exact RuntimeException is unwrapped, one level deep; subclasses such as
        // IllegalStateException pass through unchanged.
        if (throwable.getClass() == RuntimeException.class && throwable.getCause() != null) {
            return throwable.getCause();
        }
        return throwable;
    }
}
