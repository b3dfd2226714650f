/*
 * Shows the download progress of a shelf book in a dialog and lets the user retry after a failure
 * or go on to reading. initContent registers a DownloadHandler with MessageCenter and starts the
 * download. The handler receives progress, completion and failure messages on the main thread,
 * filters them by book id, and calls updateProgress or showDownloadFailed. The downloadFailed
 * field links these parts: it switches the button between retry and open, and updateProgress uses
 * it to restore normal styling after a retry. onDestroyView unregisters the handler.
 */
package com.ixneren.reader.book;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixneren.ads.view.AdvtisementDownloadBookView;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.PageIdProvider;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.content.DownloadState;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.lang.ref.SoftReference;

public class DownloadBookDialog extends BaseDialog {

    private static final String bookArgKey = "book";
    private ShelfBook book;
    private TextView titleView;
    private Button actionButton;
    private ProgressBar progressBar;
    private TextView percentView;
    private DownloadHandler handler;
    private boolean downloadFailed;

    public DownloadBookDialog() {

    }

    public static DownloadBookDialog newInstance(ShelfBook book) {
        DownloadBookDialog downloadDlg = new DownloadBookDialog();
        Bundle b = new Bundle();
        b.putSerializable(bookArgKey, book);
        downloadDlg.setArguments(b);
        return downloadDlg;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dlg_download_book_layout;
    }

    @Override
    protected void initContent(Bundle arg0) {
        book = (ShelfBook) arg0.getSerializable(bookArgKey);
        if (book == null || TextUtils.isEmpty(book.getBookId())) {
            dismiss();
            return;
        }
        AdvtisementDownloadBookView adv = (AdvtisementDownloadBookView) findViewInContent(R.id.dlg_download_book_adv_view);
        // Only hosts that implement PageIdProvider pass a page id to the ad view; for other hosts
        // it stays unset.
        if (getActivity() instanceof PageIdProvider) {
            adv.setPageId(((PageIdProvider) getActivity()).getPageId());
        }
        titleView = (TextView) findViewInContent(R.id.dlg_download_book_title_view);
        titleView.setCompoundDrawables(null, null, null, null);
        titleView.setText(R.string.txt_book_add_and_downloading);
        percentView = (TextView) findViewInContent(R.id.dlg_download_book_prg_tv);
        percentView.setText("0%");
        progressBar = (ProgressBar) findViewInContent(R.id.dlg_download_book_prg_view);
        // Progress is held as a percentage from 0 to 100, matching the integer percent the handler
        // computes.
        progressBar.setMax(100);
        actionButton = (Button) findViewInContent(R.id.dlg_download_book_btn);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a failure the button retries in place. Otherwise it closes the dialog and
                // opens the book, unless the host is already ReadActivity.
                if (downloadFailed) {
                    startDownload();
                } else {
                    dismiss();
                    if (!(getActivity() instanceof ReadActivity)) {
                        ReaderNavigator.openChapter(getActivity(), book, null);
                    }
                }
            }
        });
        // Registering before startDownload means messages posted once the download begins already
        // find the handler.
        handler = new DownloadHandler(this);
        MessageCenter.addHandler(handler);
        startDownload();
    }

    private void startDownload() {
        if (DeviceUtils.isOnline()) {
            // Online, ShelfBookDownloader starts the download and results arrive only through the
            // handler. Offline, the failure state shows at once without any attempt.
            ShelfBookDownloader.openBook(book);
        } else {
            showDownloadFailed();
        }
    }

    /**
     * Sets the failure look and flag. Pressing retry does not reset this look; the next progress
     * update does.
     */
    private void showDownloadFailed() {
        titleView.setText(R.string.txt_book_download_fail);
        titleView.setTextColor(getActivity().getResources().getColor(R.color.color_error));
        Drawable drawable = getActivity().getResources().getDrawable(R.drawable.icon_error);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        titleView.setCompoundDrawables(drawable, null, null, null);
        actionButton.setText(R.string.txt_redownload);
        progressBar.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.prg_download_err));
        percentView.setTextColor(getActivity().getResources().getColor(R.color.color_error));
        downloadFailed = true;
    }

    @SuppressLint("SetTextI18n")
    private void updateProgress(int process) {
        // Updates can arrive after the dialog has detached, when resource lookups through
        // getActivity would fail, so they are dropped.
        if (getActivity() == null) {
            return;
        }
        // Exactly 100 switches to the success look. Lower values restyle the views only when the
        // previous state was a failure.
        if (process == 100) {
            titleView.setText(R.string.txt_book_downloaded);
            titleView.setTextColor(getActivity().getResources().getColor(R.color.green_main));
            Drawable drawable = getActivity().getResources().getDrawable(R.drawable.icon_succ);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            titleView.setCompoundDrawables(drawable, null, null, null);
            progressBar.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.prg_download_succ));
            percentView.setText(process + "%");
            percentView.setTextColor(getActivity().getResources().getColor(R.color.green_main));
        } else {
            if (downloadFailed) {
                titleView.setText(R.string.txt_book_add_and_downloading);
                titleView.setTextColor(getActivity().getResources().getColor(R.color.orange_font));
                titleView.setCompoundDrawables(null, null, null, null);
                // The button goes back to opening the book, because downloadFailed is cleared just
                // below and the click listener checks it.
                actionButton.setText(R.string.txt_start_read);
                progressBar.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.prg_download_nor));
                percentView.setTextColor(getActivity().getResources().getColor(R.color.orange_font));
            }
        }
        // Cleared on every update, so any progress after a failure turns the button back into the
        // open action.
        downloadFailed = false;
        percentView.setText(process + "%");
        progressBar.setProgress(process);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering and dropping queued messages stops callbacks into views that no longer
        // exist.
        if (handler != null) {
            MessageCenter.removeHandler(handler);
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * A static class with a soft reference, so the handler does not keep the dialog strongly
     * reachable. It runs on the main looper because it updates views.
     */
    private static class DownloadHandler extends Handler {

        private SoftReference<DownloadBookDialog> dialogRef;

        public DownloadHandler(DownloadBookDialog dialog) {
            super(Looper.getMainLooper());
            dialogRef = new SoftReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadBookDialog downloadBookDialog = dialogRef == null ? null : dialogRef.get();
            if (downloadBookDialog == null) {
                return;
            }
            // A detached or finishing host means the views are unusable, so the message is
            // ignored.
            if (downloadBookDialog.getActivity() == null || downloadBookDialog.getActivity().isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // 下载进度
                    case 516:
                        // Progress and completion messages carry the book id as obj, so messages
                        // for other books are skipped.
                        if (downloadBookDialog.book.getBookId().equals(msg.obj)) {
                            DownloadState downloadState = FrameActivity.fetchDownloadState(downloadBookDialog.book.getBookId());
                            if (downloadState != null) {
                                // Integer percent: a process of 37 with a max of 80 gives 3700 /
                                // 80 = 46. A max of 0 throws ArithmeticException, which the catch
                                // below absorbs.
                                int process = downloadState.getProcess() * 100 / downloadState.getMax();
                                downloadBookDialog.updateProgress(process);
                            }
                        }
                        break;
                    // 下载完成
                    case 517:
                        if (downloadBookDialog.book.getBookId().equals(msg.obj)) {
                            downloadBookDialog.updateProgress(100);
                        }
                        break;
                    // 下载失败
                    case 521: {
                        // Failure messages carry a String array whose first element is the book
                        // id. An obj of another type throws and is absorbed by the catch.
                        String bookId = ((String[]) msg.obj)[0];
                        if (downloadBookDialog.book.getBookId().equals(bookId)) {
                            downloadBookDialog.showDownloadFailed();
                        }
                        break;
                    }
                    default:
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
