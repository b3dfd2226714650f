/*
 * Presents an app-update prompt from a VersionInfo and, when the user agrees, downloads the new
 * APK and hands it to the system installer. The update button dismisses the prompt, logs an event,
 * checks network and SD card state, and starts the inner DownloadTask with the version's URL.
 * DownloadTask shows a ProgressDialog and streams the file into GlobalConstants.FREEBOOK_DIR,
 * naming it after GlobalApp's getCnid value. On success it builds a FileProvider URI for that same
 * path and launches a VIEW intent with the package-archive type. Version type 2 makes both the
 * prompt and the progress dialog non-cancelable and starts the installer with
 * startActivityForResult.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.VersionInfo;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VersionUpdateDialog extends BaseDialog {
    private VersionInfo versionInfo;
    /**
     * The version is stored as a Serializable under "version", the key initContent reads back.
     */
    public static VersionUpdateDialog newInstance(VersionInfo versionInfo) {
        VersionUpdateDialog versionUpdateDialog = new VersionUpdateDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("version", versionInfo);
        versionUpdateDialog.setArguments(bundle);
        return versionUpdateDialog;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected void initContent(Bundle bundle) {
        View view = findViewInContent(R.id.upgrade_main_layout);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        // The chained assignment sets the right margin to 14% of the screen width and reuses that
        // value for the left margin. For example, a 1080-pixel screen gives 151 pixels per side.
        // requestLayout then applies the change.
        int rightMargin = lp.rightMargin = (int) (DeviceUtils.getScreenSize().first * 0.14);
        lp.leftMargin = rightMargin;
        view.requestLayout();
        versionInfo = (VersionInfo) bundle.getSerializable("version");
        TextView textView = (TextView) findViewInContent(R.id.txt_udapte_info);
        if (versionInfo != null) {
            // Without update text, the layout's default text stays in place.
            if(!TextUtils.isEmpty(versionInfo.getVersionInfo()))
            textView.setText(versionInfo.getVersionInfo());
            // Type 2 blocks back-press and outside dismissal, so only the two buttons close the
            // prompt.
            if (versionInfo.getType() == 2) {
                setCancelable(false);
            }
        }
        findViewInContent(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prompt closes before the download starts. The task keeps the Activity it was
                // given at construction.
                dismiss();
                LogService.getInstance().logSimple("2001", "1-117");
                // Network is checked first, then SD card mount, and each failure only shows a
                // toast. An empty URL starts nothing and shows nothing.
                if (DeviceUtils.isOnline()) {
                    if (!DeviceUtils.isSdCardMounted())
                        ToastUtil.show(R.string.txt_not_get_SDCard);
                    else {
                        if (!TextUtils.isEmpty(versionInfo.getUrl()))
                            new DownloadTask(getActivity()).execute(versionInfo.getUrl());
                    }
                } else {
                    ToastUtil.show(R.string.txt_network_exception);
                }
            }
        });
        findViewInContent(R.id.update_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.version_update_dialog_layout;
    }


    /**
     * AsyncTask runs downloadFile on a worker thread and the other callbacks on the UI thread. The
     * task holds the Activity until the result is handled, then clears it.
     */
    private class DownloadTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        private Activity activity;

        protected void handleResult(Boolean result) {
            // A cancelled task drops its Activity reference without closing the progress dialog or
            // launching the installer.
            if (isCancelled()) {
                activity = null;
                return;
            }
            // Errors from dismissing the progress dialog are ignored, so the result is still acted
            // on.
            try {
                progressDialog.dismiss();
            } catch (Exception localException) {
            }
            if (result) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.VIEW");
                // This path must match the one downloadFile writes. The authority is the package
                // name plus ".fileprovider", which has to match a FileProvider declared for the
                // app.
                intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(GlobalConstants.FREEBOOK_DIR + "/" + GlobalApp.getInstance().getCnid() + "" + ".apk")), "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // For type 2, the installer's result returns to the Activity with request code
                // 256. Other types just start it.
                if (versionInfo.getType() == 2) {
                    activity.startActivityForResult(intent, 256);
                } else {
                    activity.startActivity(intent);
                }
            } else {
                ToastUtil.show(R.string.txt_fail_down);
            }
            activity = null;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return downloadFile(params);
        }

        /**
         * Returns true only when the whole stream was copied and closed. An IOException, or any
         * other exception caught below, leaves the result false.
         */
        protected Boolean downloadFile(String... params) {
            publishProgress("正在下载... 0 %");
            String url = params[0];
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            boolean result = false;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url2 = new URL(url);
                URLConnection connection = url2.openConnection();
                // Both timeouts are 5 seconds. A stalled connect or read throws an IOException,
                // which makes the result false.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                is = connection.getInputStream();
                // This is -1 when the server sends no length, and then no percentage messages are
                // published.
                long totalSize = connection.getContentLength();
                File file = new File(GlobalConstants.FREEBOOK_DIR + "/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File soFile = new File(GlobalConstants.FREEBOOK_DIR + "/" + GlobalApp.getInstance().getCnid() + "" + ".apk");
                // Any earlier file of the same name is deleted and recreated before writing.
                if (soFile.exists()) {
                    soFile.delete();
                }
                soFile.createNewFile();

                fos = new FileOutputStream(soFile);
                byte[] buffer = new byte[100 * 1024];
                long readedSize = 0;
                int length = -1;
                do {
                    length = is.read(buffer);
                    readedSize += length;
                    if (length >= 0) {
                        fos.write(buffer, 0, length);
                        if (totalSize > 0) {
                            // The percentage is computed in long arithmetic before the int cast.
                            // For example, 512000 of 2048000 bytes gives 25.
                            publishProgress("正在下载..." + (int) (readedSize * 100 / totalSize) + "%");
                        }
                    } else {
                        break;
                    }
                } while (true);

                fos.flush();
                fos.close();
                is.close();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            } catch (Exception e) {
            } finally {
                // The finally block closes both streams on the failure paths. On success they were
                // already closed above.
                try {
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
            }
            // The 100% message is published whether or not the download succeeded.
            publishProgress("正在下载...100%");
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // activity is set by the constructor, which runs before execute triggers onPreExecute.
            progressDialog = new ProgressDialog(activity);
            if (versionInfo.getType() == 2) {
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage("正在准备下载资源");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgressMessage(values);
        }

        protected void updateProgressMessage(String... values) {
            // Only the first value is shown, and each publishProgress call here passes exactly one
            // string.
            progressDialog.setMessage(values[0]);
        }

        public DownloadTask(Activity activity) {
            this.activity = activity;
        }
    }

}
