/*
 * Fills record rows for books bought with points, using RecordAdapter's shared row.
 */
package com.ixneren.reader.integral.adapter;

import android.app.Activity;

import com.ixneren.reader.integral.model.BookRecordItem;

/**
 * 图书记录：封面、书名和价格、时间、花掉的积分。
 */
public class IntegralBookRecordAdapter extends RecordAdapter<BookRecordItem> {

    public IntegralBookRecordAdapter(Activity activity) {
        super(activity);
    }

    @Override
    protected void bind(BookRecordItem item, Row row) {
        // Name and price are joined with two spaces. Points are shown with a minus sign, so 50
        // becomes -50.
        row.set(item.getBookCover(), item.getBookName() + "  " + item.getPrice(), item.getCreateTime(), "-" + item.getIntegral());
    }
}
