/*
 * Fills record rows for paid monthly orders, with no image. The title is built from the start and
 * end dates, and both prices are converted from cents to yuan.
 */
package com.ixneren.reader.monthly.adapter;

import android.content.Context;

import com.ixneren.reader.integral.adapter.RecordAdapter;
import com.ixneren.reader.monthly.model.PayedOrder;

import java.text.DecimalFormat;

/**
 * 已支付的包月订单：包月起止日期、下单时间、实付和原价（单位：分，显示为元）。
 */
public class MonthlyRecordAdapter extends RecordAdapter<PayedOrder> {

    /**
     * Formats up to two decimals and drops trailing zeros, so 1990 cents gives 19.9 and 2000 gives
     * 20.
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("##.##");

    public MonthlyRecordAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bind(PayedOrder item, Row row) {
        row.set(null, "包月 " + item.getStartDate() + " 至 " + item.getEndDate(), item.getCreateTime(),
                formatPrice(item.getPrice()) + "元（原价" + formatPrice(item.getOldPrice()) + "元）");
    }

    private static String formatPrice(int price) {
        // Multiplying by 1.0 makes the division floating point. Integer division would turn 1990
        // into 19.
        return PRICE_FORMAT.format(price * 1.0 / 100);
    }
}
