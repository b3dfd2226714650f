/*
 * Dialog with a date picker capped at the current time, started from a passed birthday string when
 * it parses. Confirming sends the picked date as a zero-padded year-month-day string to the
 * listener, and both buttons dismiss.
 */
package com.ixneren.reader.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.ixneren.reader.ui.view.BaseDialog;
import com.mianfeia.book.R;

import java.util.Locale;

/**
 * 选择生日，格式 yyyy-MM-dd
 */
public class BirthDaySeletedDialog extends BaseDialog implements View.OnClickListener {
    private static final String KEY_BIRTHDAY = "birthDay";

    private OnBirthDaySelectedListener listener;
    private DatePicker datePicker;

    public interface OnBirthDaySelectedListener {
        void onBirthDaySelected(String birthDay);
    }

    public static BirthDaySeletedDialog newInstance(String birthDay, OnBirthDaySelectedListener listener) {
        BirthDaySeletedDialog dialog = new BirthDaySeletedDialog();
        Bundle args = new Bundle();
        args.putString(KEY_BIRTHDAY, birthDay);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    protected void initContent(Bundle args) {
        datePicker = (DatePicker) findViewInContent(R.id.birthday_picker);
        datePicker.setMaxDate(System.currentTimeMillis());
        // 已有生日（yyyy-MM-dd）时从它开始，否则用日期控件的默认日期
        String birthDay = args != null ? args.getString(KEY_BIRTHDAY) : null;
        if (birthDay != null) {
            // Splitting on runs of non-digits, "1990-05-07" gives 1990, 5 and 7, and updateDate
            // gets month 4 because the picker counts months from 0; a leading non-digit gives an
            // empty first part, which fails to parse and keeps the default.
            String[] parts = birthDay.trim().split("\\D+");
            try {
                // Fewer than three parts leave the picker on its default date.
                if (parts.length >= 3) {
                    datePicker.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        findViewInContent(R.id.ygz_common_bottom_cancel).setOnClickListener(this);
        findViewInContent(R.id.ygz_common_bottom_sure).setOnClickListener(this);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_birthday_layout;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ygz_common_bottom_sure && listener != null) {
            // Month is shifted back to 1-based and Locale.US keeps ASCII digits; e.g. year 1990,
            // month 4, day 7 gives "1990-05-07".
            listener.onBirthDaySelected(String.format(Locale.US, "%04d-%02d-%02d",
                    datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
        }
        // Dismisses on every click, cancel included, while only confirm reaches the listener.
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }
}
