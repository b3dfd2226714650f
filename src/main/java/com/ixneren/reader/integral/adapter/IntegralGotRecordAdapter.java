/*
 * Fills record rows for points earned, which have no image.
 */
package com.ixneren.reader.integral.adapter;

import android.app.Activity;

import com.ixneren.reader.integral.model.IntegralRecord;

/**
 * 积分获得记录：说明、时间、获得的积分。
 */
public class IntegralGotRecordAdapter extends RecordAdapter<IntegralRecord> {

    public IntegralGotRecordAdapter(Activity activity) {
        super(activity);
    }

    public void destroy() {
        // This only empties the item list.
        release();
    }

    @Override
    protected void bind(IntegralRecord item, Row row) {
        // A null image URL hides the image. Points get a plus sign, so 10 shows as +10.
        row.set(null, item.getComment(), item.getCreateTime(), "+" + item.getUnitIntegral());
    }
}
