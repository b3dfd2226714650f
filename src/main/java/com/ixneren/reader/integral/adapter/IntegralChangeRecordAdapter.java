/*
 * Fills record rows for prizes exchanged with points, using RecordAdapter's shared row.
 */
package com.ixneren.reader.integral.adapter;

import android.app.Activity;

import com.ixneren.reader.integral.model.ChangeRecordItem;

/**
 * 积分兑换记录：奖品图、奖品、时间、花掉的积分。
 */
public class IntegralChangeRecordAdapter extends RecordAdapter<ChangeRecordItem> {

    public IntegralChangeRecordAdapter(Activity activity) {
        super(activity);
    }

    @Override
    protected void bind(ChangeRecordItem item, Row row) {
        // The update time is shown as the record time, and the points spent get a leading minus.
        row.set(item.getPrizeImg(), item.getPrizeName(), item.getUpdateTime(), "-" + item.getIntegral());
    }
}
