/*
 * A trampoline activity with no UI that sits between a push and the screen it targets. newIntent
 * packs the push id, url, provider and type names and the background flag into extras. onCreate
 * unpacks them, reports JPush clicks, picks a destination from the url and finishes itself. Urls
 * with the "FREEBOOK/OriginPage/" prefix, and live links, name a native screen; other urls become
 * web pages through UrlManager.getPushUrl, and an empty url opens FlashActivity. When the app was
 * in the background, both native and web targets go through FlashActivity, with the target carried
 * as an extra.
 */
package com.ixneren.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.ixneren.live.LiveLauncher;
import com.ixneren.push.jg.JgPushReporter;
import com.ixneren.reader.common.ReaderConstants;
import com.ixneren.reader.ui.FlashActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.readerapi.network.UrlManager;

public class PushLandingActivity extends AppCompatActivity {

    private static final String pushProviderKey = "push_provider";
    private static final String pushTypeKey = "push_type";
    private static final String pushIdKey = "push_id";
    private static final String pushUrlKey = "push_url";
    private static final String pushSpreadKey = "push_spread";

    public PushLandingActivity() {
    }

    public static Intent newIntent(Context context, PushHelper.PushProvider provider, PushHelper.PushType type, String pushId, String pushUrl, boolean spread) {
        Intent intent = new Intent(context, PushLandingActivity.class);
        intent.putExtra(pushIdKey, pushId);
        intent.putExtra(pushUrlKey, pushUrl);
        // Enums travel as their names, and onCreate compares against toString of the same
        // constants, so renaming a constant changes what pending intents carry.
        intent.putExtra(pushProviderKey, provider.toString());
        intent.putExtra(pushTypeKey, type.toString());
        intent.putExtra(pushSpreadKey, spread);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pushId = getIntent().getStringExtra(pushIdKey);
        String pushUrl = getIntent().getStringExtra(pushUrlKey);
        String pushProvider = getIntent().getStringExtra(pushProviderKey);
        String pushType = getIntent().getStringExtra(pushTypeKey);
        boolean spread = getIntent().getBooleanExtra(pushSpreadKey, false);
        if (!TextUtils.isEmpty(pushId)) {
            // Reporting needs a non-empty id. A Message-type JPush push is reported as a click,
            // and every JPush push is logged with the given event code; GeTui pushes are not
            // reported here.
            boolean isJPush = PushHelper.PushProvider.JPush.toString().equals(pushProvider);
            if (PushHelper.PushType.Message.toString().equals(pushType) && isJPush) {
                JgPushReporter.reportMessageClick(this, pushId);
            }
            if (isJPush) {
                LogService.getInstance().logWithDid(pushId, "2025", "");
            }
        }
        Intent intent;
        if (TextUtils.isEmpty(pushUrl)) {
            intent = new Intent(PushLandingActivity.this, FlashActivity.class);
        } else {
            pushUrl = pushUrl.trim();
            if (pushUrl.startsWith("FREEBOOK/OriginPage/") || LiveLauncher.isLiveUrl(pushUrl)) {
                if (pushUrl.startsWith("FREEBOOK/OriginPage/")) {
                    // Keeps only the text after the last slash, so "FREEBOOK/OriginPage/com.a.Foo"
                    // becomes "com.a.Foo". Live links keep their full form.
                    pushUrl = pushUrl.substring(pushUrl.lastIndexOf("/") + 1);
                }
                if (spread) {
                    intent = new Intent(PushLandingActivity.this, FlashActivity.class);
                    intent.putExtra(ReaderConstants.otherActivityKey, pushUrl);
                } else {
                    // A target containing "FrameActivity" opens FrameActivity with the raw target
                    // as an extra, instead of being resolved by class name.
                    if (pushUrl.contains("FrameActivity")) {
                        intent = new Intent(this, FrameActivity.class);
                        intent.putExtra(ReaderConstants.otherActivityKey, pushUrl);
                    } else {
                        if (LiveLauncher.isLiveUrl(pushUrl)) {
                            intent = LiveLauncher.buildIntent(this, pushUrl);
                        } else {
                            Class<?> cls = null;
                            try {
                                // Any other target is treated as a fully qualified activity class
                                // name. If that class cannot be loaded, FrameActivity opens
                                // without an extra.
                                cls = Class.forName(pushUrl);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (cls != null) {
                                intent = new Intent(PushLandingActivity.this, cls);
                            } else {
                                intent = new Intent(PushLandingActivity.this, FrameActivity.class);
                            }
                        }

                    }
                }
            } else {
                pushUrl = UrlManager.getPushUrl(pushUrl);
                if (spread) {
                    intent = new Intent(PushLandingActivity.this, FlashActivity.class);
                    intent.putExtra(ReaderConstants.urlKey, pushUrl);
                } else {
                    intent = new Intent(PushLandingActivity.this, StartNewWebActivity.class);
                    intent.putExtra(ReaderConstants.urlKey, pushUrl);
                }
            }
        }
        // setFlags replaces any flags the chosen intent already had, including those set by
        // LiveLauncher.buildIntent. CLEAR_TOP clears activities above an existing instance of the
        // target.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing right after the launch keeps this activity out of the back stack.
        finish();
    }

}
