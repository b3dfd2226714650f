/*
 * Reuses the shelf-delete layout for a book that is no longer valid, relabelling the title and the
 * check box. newInstance serializes the ShelfBook into the arguments, and initContent reads it
 * back from its bundle. Confirming passes the book and the check box state to
 * BookShelfManager.startThread().removeBook; both buttons dismiss.
 */
package com.ixneren.reader.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.view.BaseDialog;
import com.mianfeia.book.R;

public class InvalidDialog extends BaseDialog implements View.OnClickListener {
    private ShelfBook book;
    private CheckBox checkBox;

    public static InvalidDialog newInstance(ShelfBook book) {
        InvalidDialog dialog = new InvalidDialog();
        Bundle args = new Bundle();
        args.putSerializable("book", book);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        book = (ShelfBook) savedInstanceState.getSerializable("book");
        checkBox = (CheckBox) findViewInContent(R.id.ygz_common_bottom_check);
        TextView textView = (TextView) findViewInContent(R.id.ygz_common_delete_title);
        // Both texts are set in code because the layout is shared with DeleteShelfBookDialog.
        textView.setText("该图书已失效");
        checkBox.setText("清除所有无效图书");
        findViewInContent(R.id.ygz_common_bottom_cancel).setOnClickListener(this);
        findViewInContent(R.id.ygz_common_bottom_sure).setOnClickListener(this);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ygz_shelf_delete_book_dialog_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ygz_common_bottom_cancel:
                dismiss();
                break;
            case R.id.ygz_common_bottom_sure:
                // Without a book nothing is removed, but the dialog still closes.
                if (book != null && checkBox != null) {
                    BookShelfManager.startThread().removeBook(book, checkBox.isChecked());
                }
                dismiss();
                break;
            default:
                break;
        }
    }
}
