// Stand-in for the DianGuan (elvenor) ad SDK: its built-in browser, started with the ad's URL as the intent
// action; it shows that page in a WebView.
package com.elvenor.advlib.ui.front;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ADBrowser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        if (getIntent().getAction() != null) {
            webView.loadUrl(getIntent().getAction());
        }
    }
}
