/*
 * Wraps a synchronized ArrayList and locks on it for each add, remove and emptiness check.
 */
package com.ixneren.readerapi.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 线程安全的元素列表
 */
public class SynchronizedQueue<E> {

    /**
     * Public, so outside code iterating items must hold its lock, as Collections.synchronizedList
     * requires.
     */
    public List<E> items;

    public SynchronizedQueue() {
        items = Collections.synchronizedList(new ArrayList<E>());
    }


    public void add(E e) {
        synchronized (items) {
            items.add(e);
        }
    }

    public E remove(int index) {
        synchronized (items) {
            return items.remove(index);
        }
    }

    public boolean isEmpty() {
        synchronized (items) {
            return items == null || items.isEmpty();
        }
    }


}
