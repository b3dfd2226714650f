/*
 * Activity base that owns at most one loading dialog per page. showLoading and dismissLoading
 * share the loadingDialog field, and onDestroy clears it, so the dialog cannot outlive the page.
 * Subclasses provide getPageId and may turn off swipe-back through the flag.
 */
package com.swipe;

import android.support.v7.app.AppCompatActivity;

import com.mianfeia.book.R;
import com.ixneren.reader.ui.PageIdProvider;
import com.ixneren.reader.ui.dialog.LoadingDialog;

/**
 * 页面基类：页面标识、加载框、不带退出动画的关闭，以及是否允许侧滑返回的开关。
 */
public abstract class SwipeBackActivity extends AppCompatActivity implements PageIdProvider {

    private LoadingDialog loadingDialog;
    private boolean swipeBackEnable = true;

    @Override
    public abstract String getPageId();

    @Override
    public void showLoading() {
        showLoading(getString(R.string.txt_loading));
    }

    public void showLoading(String msg) {
        // Prevents stacking a second dialog and showing one on a finishing page.
        if (isFinishing() || (loadingDialog != null && loadingDialog.isDialogShowing())) {
            return;
        }
        loadingDialog = LoadingDialog.newInstance(msg);
        loadingDialog.showInActivity(this);
    }

    @Override
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isDialogShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next showLoading builds a new one.
        loadingDialog = null;
    }

    /**
     * 直接关闭页面，子类可在此去掉覆盖层等（不走 finish 里的退出动画）。
     */
    public void toFinish() {
        // super.finish() skips any finish override in this class's subclasses.
        super.finish();
    }

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    /**
     * 本页面是否允许侧滑返回，子类按需返回 false。
     */
    protected boolean isCanSwipeBack() {
        return swipeBackEnable;
    }

    @Override
    protected void onDestroy() {
        // Dismisses before super.onDestroy so the dialog is closed while the activity still
        // exists.
        dismissLoading();
        super.onDestroy();
    }
}
