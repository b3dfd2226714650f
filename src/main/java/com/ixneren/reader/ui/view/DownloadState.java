/*
 * A compound view that shows a download's status through one of three parts inflated from
 * download_state_layout: a round progress bar, a pause icon or a coloured status text. Each setter
 * shows, hides or fills one part. setDownItemData combines the setters for a DownloadItem: it
 * first computes the percent done. It then shows "已安装" when the item's package is installed, and
 * otherwise picks the visible parts from the item's numeric download state. A null item leaves the
 * view unchanged.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.readerapi.entity.DownloadItem;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

public class DownloadState extends FrameLayout {

    private static final String TAG = DownloadState.class.getSimpleName();
    private View downloadingLayout;
    private View pausingLayout;
    private RoundProgressBar progressBar;
    private ImageView pauseButton;
    private TextView stateText;

    public DownloadState(Context context) {
        super(context);
        initView(context);

    }

    public DownloadState(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DownloadState(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflating with this as the root attaches the layout's children to this FrameLayout, so the
     * lookups below find them. Every constructor calls this before any setter can run.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.download_state_layout, this);
        downloadingLayout = this.findViewById(R.id.layout_downloading);
        progressBar = (RoundProgressBar) findViewById(R.id.down_view_progress);

        pausingLayout = this.findViewById(R.id.layout_pausing);
        pauseButton = (ImageView) findViewById(R.id.down_view_pause_btn);

        stateText = (TextView) findViewById(R.id.down_view_state);
    }

    // 属性

    public void setProgressVisible(boolean visible) {
        // GONE also removes the part from layout, so the parts that stay visible take up the freed
        // space.
        downloadingLayout.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    public void setProgressValue(int process) {
        progressBar.setProgress(process);
    }

    public void setImgPauseVisible(boolean visible) {
        pausingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setDownStateText(String state) {
        stateText.setText(state);
    }

    public void setDownStateVisible(boolean visible) {
        stateText.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    public void setDownStateColor(int resId) {
        // resId is a colour resource id, not a colour value; it is resolved through the view's
        // resources.
        stateText.setTextColor(getResources().getColor(resId));
    }

    public void setDownItemData(DownloadItem item) {
        DownloadState view = this;
        if (item != null) {
            // 已下载的进度
            int percent = (int) ((1.0f * item.getDownloaded() * 100) / item.getSize() );
            WvLogger.i3(TAG,"下载进度："+percent);
            // The progress value is set in every case, even when the bar ends up hidden, so it
            // already holds the latest value when the bar is shown.
            view.setProgressValue(percent);
            // 包名
            String packName = item.getPackageName();
            // An installed package takes priority over every download state and returns before the
            // switch.
            if (!TextUtils.isEmpty(packName)) {
                // 可能已经被重新安装了
                if (DeviceUtils.isAppInstalled(packName)) {
                    view.setProgressVisible(false);
                    view.setDownStateVisible(true);
                    view.setImgPauseVisible(false);
                    view.setDownStateColor(R.color.gray_8e9);
                    view.setDownStateText("已安装");
                    return;
                }
            }

            // State 1 shows only the progress bar, state 2 shows only the pause icon, and states 4
            // to 7 show only the text. Any other value falls to the default branch.
            switch (item.getDownloadState()) {
                case 1:
                    view.setProgressVisible(true);
                    view.setDownStateVisible(false);
                    view.setImgPauseVisible(false);
                    break;
                case 2:
                    view.setProgressVisible(false);
                    view.setDownStateVisible(false);
                    view.setImgPauseVisible(true);
                    break;
                case 4:
                    view.setProgressVisible(false);
                    view.setDownStateVisible(true);
                    view.setImgPauseVisible(false);
                    view.setDownStateColor(R.color.mfszs);
                    view.setDownStateText("安装");
                    break;
                case 5:
                    view.setProgressVisible(false);
                    view.setDownStateVisible(true);
                    view.setImgPauseVisible(false);
                    view.setDownStateColor(R.color.mfszs);
                    view.setDownStateText("等待中...");
                    break;
                case 6:
                    view.setProgressVisible(false);
                    view.setDownStateVisible(true);
                    view.setImgPauseVisible(false);
                    // State 6 sets no colour, so the text keeps whatever colour an earlier call
                    // left.
                    view.setDownStateText("删除");
                    break;
                case 7:
                    view.setProgressVisible(false);
                    view.setDownStateVisible(true);
                    view.setImgPauseVisible(false);
                    view.setDownStateColor(R.color.gray_8e9);
                    view.setDownStateText("下载失败");
                    break;
                // Unlisted states hide all three parts, leaving the view blank.
                default:
                    view.setProgressVisible(false);
                    view.setDownStateVisible(false);
                    view.setImgPauseVisible(false);
                    break;
            }
        }
    }
}
