/*
 * Shows a web page in a dialog whose height is a fraction of the screen height. The constructor
 * sets 32.8% by default, and newInstance overrides it when heightScale is positive. The page can
 * close the dialog by calling the CLOSE_DIALOG JS function, which initContent intercepts.
 */
package com.ixneren.reader.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;

import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.reader.ui.view.WebViewListenerAdapter;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

public class WebDialog extends BaseDialog {

    public static WebDialog newInstance(String url, double heightScale) {
        WebDialog dialog = new WebDialog();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        dialog.setArguments(bundle);
        // A zero or negative scale keeps the constructor's default. For example, 0.5 on a
        // 1920-pixel-high screen gives 960.
        if (heightScale > 0) {
            int screenHeight = (int) DeviceUtils.getScreenSize().second;
            dialog.setHeight((int) (screenHeight * heightScale));
        }
        return dialog;
    }

    public WebDialog() {
        int screenHeight = (int) DeviceUtils.getScreenSize().second;
        // For example, on a 1920-pixel-high screen the default is 629 pixels.
        setHeight((int) (screenHeight * 0.328));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.act_bottom_webview;
    }

    @Override
    protected void initContent(Bundle bundle) {
        WebViewController webController = (WebViewController) findViewInContent(R.id.web_view);
        webController.setWebViewCallback(new WebViewListenerAdapter() {
            @Override
            public boolean onJsFunCall(WebViewController.JsFun function, String jsonStr) {
                // Only CLOSE_DIALOG returns true and dismisses the dialog; every other function
                // returns false.
                boolean overwrite = false;
                if (WebViewController.JsFun.CLOSE_DIALOG.equals(function)) {
                    overwrite = true;
                    dismiss();
                }
                return overwrite;
            }
        });
        webController.setDisablePullRefresh(true);
        webController.hideProgressBar();
        String url = bundle.getString("url");
        // A missing or empty URL leaves the web view without a page loaded.
        if (!TextUtils.isEmpty(url)) {
            webController.loadUrl(url);
        }
    }


}
