/*
 * Subclasses implement parseJson to build an object of their own type from the reply text; code is
 * a plain settable field that they inherit.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * 接口返回数据的基类：code 为服务器的状态码，parseJson 把返回的文字解析成具体的对象。
 */
public abstract class BaseBean implements Serializable {
    protected int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public abstract Object parseJson(String json);
}
