/*
 * Asks before downloading the live plugin APK and shows its size in megabytes. The Wi-Fi link
 * opens the system Wi-Fi settings. The download button asks LivePluginManager for plugin info, and
 * its callback either installs an already downloaded file whose name and md5 check out, or starts
 * AdvertisementService to fetch it and closes. Only the APK size goes into the arguments; the URL
 * and md5 come from the callback.
 */
package com.ixneren.reader.ui.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.live.LivePluginManager;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.reader.util.PluginFiles;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.encript.PluginInfoBean;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.io.File;
import java.text.DecimalFormat;

public class LiveDownloadApkDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Always one decimal place, such as 1.5 or 12.0.
     */
    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("0.0");

    public static LiveDownloadApkDialog newInstance(PluginInfoBean pluginInfoBean) {
        LiveDownloadApkDialog apkDialog = new LiveDownloadApkDialog();
        Bundle args = new Bundle();
        args.putLong("size", pluginInfoBean.getApkSize());
        apkDialog.setArguments(args);
        return apkDialog;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.live_download_apk_layout;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        TextView sizeView = (TextView)findViewInContent(R.id.tv_live_dialog_size);
        // The byte count stored by newInstance is shown as megabytes through formatSize.
        sizeView.setText(getString(R.string.live_app_download_apk_size, formatSize(savedInstanceState.getLong("size"))));
        findViewInContent(R.id.tv_live_dialog_wifi).setOnClickListener(this);
        findViewInContent(R.id.tv_live_dialog_download).setOnClickListener(this);
        findViewInContent(R.id.live_download_close_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_live_dialog_wifi:
                LogService.getInstance().logSimple("2017", "1-5");
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // The dialog stays open so the user can come back and start the download.
                startActivity(intent);
                break;
            case R.id.tv_live_dialog_download:
                LogService.getInstance().logSimple("2017", "1-4");
                LivePluginManager.getInstance().loadPluginInfo(new LivePluginManager.PluginCallback() {

                    @Override
                    public void onPluginInfo(PluginInfoBean pluginInfoBean) {
                        // The file name comes from the plugin URL, and the same name is used both
                        // for the check and for the path that is installed.
                        if (PluginFiles.isValidInExternalDir(DeviceUtils.getFileName(pluginInfoBean.getUrl()), pluginInfoBean.getMd5())) {
                            File file = new File(GlobalConstants.PLUGIN_DIR + "/" + DeviceUtils.getFileName(pluginInfoBean.getUrl()));
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // A FileProvider content URI with authority packageName +
                            // ".fileprovider" is used, and the read-grant flag lets the installer
                            // open it.
                            i.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // This branch leaves the dialog open.
                            getActivity().startActivity(i);
                        } else {
                            // The extras give the service the URL to fetch and mark the job as a
                            // plugin download.
                            Intent intent = new Intent(getActivity(), AdvertisementService.class);
                            intent.putExtra("Down_App_Action", pluginInfoBean.getUrl());
                            intent.putExtra("Down_apk_plugin_Action", "plugin_dl");
                            getActivity().startService(intent);
                            ToastUtil.showToast(R.string.txt_app_downing);
                            dismiss();
                        }
                    }
                });
                break;
            case R.id.live_download_close_btn:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getGravity() {
        return 17;
    }

    private String formatSize(long size) {
        // Bytes become MB with float division: 1,572,864 / 1024 / 1024 = 1.5, shown as "1.5";
        // 500,000 gives about 0.477, shown as "0.5".
        return SIZE_FORMAT.format(size * 1.0F / 1024 / 1024);
    }
}
