/*
 * Single-method callback through which a fragment passes an untyped object to its host.
 */
package com.ixneren.reader.ui.util;

/**
 * Fragment 向宿主回传数据。
 */
public interface FragmentCallback {

    void onCallback(Object o);
}
