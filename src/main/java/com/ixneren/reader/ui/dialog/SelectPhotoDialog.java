/*
 * Shows a dialog whose album entry opens the system image picker and whose cancel entry just
 * closes it. Any click dismisses the dialog. The picked image goes to the host activity's
 * onActivityResult under REQUEST_PICK_PHOTO, not to this dialog.
 */
package com.ixneren.reader.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.ixneren.reader.ui.view.BaseDialog;
import com.mianfeia.book.R;

/**
 * 修改头像：从相册选一张图片
 */
public class SelectPhotoDialog extends BaseDialog implements View.OnClickListener {
    public static final int REQUEST_PICK_PHOTO = 1288;

    public static SelectPhotoDialog newInstance() {
        return new SelectPhotoDialog();
    }

    @Override
    protected void initContent(Bundle args) {
        findViewInContent(R.id.select_photo_album).setOnClickListener(this);
        findViewInContent(R.id.ygz_common_bottom_cancel).setOnClickListener(this);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_select_photo_layout;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_photo_album && getActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // The picker is started from the activity, not the dialog, so the result reaches the
            // activity. The null check skips this once the dialog is detached.
            getActivity().startActivityForResult(intent, REQUEST_PICK_PHOTO);
        }
        dismiss();
    }
}
