/*
 * Receives search box text changes and submissions; onSearch forwards to onInputSubmit unless an
 * implementation overrides it.
 */
package com.ixneren.reader.ui.view.widget;

/**
 * 搜索框输入回调
 */
public interface InputListener {
    void onInputChanged(String text);

    void onInputSubmit(String text);

    /**
     * SearchBar 提交搜索时调的名字，即 onInputSubmit
     */
    default void onSearch(String text) {
        onInputSubmit(text);
    }
}
