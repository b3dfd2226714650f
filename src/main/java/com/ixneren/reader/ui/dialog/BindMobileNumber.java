/*
 * Asks the user to bind a phone number. Cancel only dismisses. Bind logs an event tagged with the
 * book id, opens StartNewWebActivity on the UrlManager bind URL with "&bindType=1" appended, and
 * then dismisses.
 */
package com.ixneren.reader.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.readerapi.network.UrlManager;
import com.mianfeia.book.R;

public class BindMobileNumber extends BaseDialog implements View.OnClickListener {
    /**
     * The book id travels in the arguments so it is kept with the fragment; initContent copies it
     * into this field for the log call.
     */
    private String bookId="";
    public BindMobileNumber() {
        setStyle(STYLE_NORMAL, R.style.dialog_noboder);
    }

    public static BindMobileNumber newInstance(String bookId){
        BindMobileNumber dialog = new BindMobileNumber();
        Bundle args = new Bundle();
        args.putString("bookId",bookId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnBind:
                LogService.getInstance().logWithDid(bookId,"2004","4-121");
                Intent intent = new Intent(getActivity(), StartNewWebActivity.class);
                intent.putExtra("url",UrlManager.getBindMobileNumberUrl()+"&bindType=1");
                // The web page is opened only while an activity is attached, but the dialog is
                // dismissed either way.
                if(getActivity() != null){
                    getActivity().startActivity(intent);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dlg_bind_mobile_number_layout;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        findViewInContent(R.id.btnCancel).setOnClickListener(this);
        findViewInContent(R.id.btnBind).setOnClickListener(this);
        bookId = getArguments().getString("bookId");
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }
}
