/*
 * Opens the points-shop page for one exchange record in the web activity. The page URL travels in
 * the "url" extra.
 */
package com.ixneren.reader.integral;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.readerapi.network.UrlManager;

/**
 * 兑换记录详情：积分商城里这条兑换记录的页面。
 */
public class IntegralChangeDetailActivity extends StartNewWebActivity {

    public static Intent createIntent(Context context, String detailId) {
        Intent intent = new Intent(context, IntegralChangeDetailActivity.class);
        // The id is URL-encoded, and a null id becomes empty.
        intent.putExtra("url", UrlManager.getIntegralShopUrl() + "?id=" + Uri.encode(detailId == null ? "" : detailId));
        return intent;
    }
}
