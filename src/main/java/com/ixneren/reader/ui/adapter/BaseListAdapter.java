/*
 * Base for ListView adapters over a list the adapter owns: the setters copy the caller's elements
 * into items and notify, so later changes to the caller's list do not reach the adapter.
 * Subclasses only supply getView and read rows through getItem.
 */
package com.ixneren.reader.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：持有一份数据的拷贝，子类只写 getView
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected LayoutInflater layoutInflater;
    /**
     * dataList is set from this same list object, so changes through either name show in both;
     * reassigning items would leave dataList on the old list.
     */
    protected List<T> items = new ArrayList<T>();
    /**
     * 同一份数据，给包外按此名读取（如评论弹窗排序）
     */
    public final List<T> dataList = items;

    public BaseListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutInflater = inflater;
    }

    /**
     * 拷贝传入的数据并刷新，null 清空
     */
    public void setItems(List<T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setData(List<T> list) {
        setItems(list);
    }

    public void setList(List<T> list) {
        setItems(list);
    }

    public void addData(List<T> list) {
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void clearData() {
        clear();
    }

    public void release() {
        // Unlike clear, no notify is sent, so the list view is not told its rows are gone.
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows shift.
        return position;
    }
}
