/*
 * Shows a full-screen page between chapters with the book name, author and next chapter title,
 * drawn over the reader's own background colour or image. initContent reads the VIP flag and texts
 * from the keys newInstance writes, a cached VipSubsidyBean and ReadSettings, then wires two ad
 * views. When the plaque ad is shown it hides the texts and button and clears the background.
 * Closing the chapter ad, clicking the plaque ad, tapping the page or the next-chapter button, and
 * onPause all dismiss the dialog.
 */
package com.ixneren.reader.ui.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.ads.listener.AdLifecycleListener;
import com.ixneren.ads.listener.SimpleAdListener;
import com.ixneren.ads.view.AdvtisementChapterContentView;
import com.ixneren.ads.view.AdvtisementPlaqueView;
import com.ixneren.reader.ui.NightModeOverlay;
import com.ixneren.reader.ui.PageIdProvider;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.readerapi.entity.PrivilegeVipSwitchBean;
import com.ixneren.readerapi.utils.CacheManager;
import com.mianfeia.book.R;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.util.ZLColor;

import java.io.InputStream;

public class ReadChapterAdDialog extends ReadInsertDialog implements View.OnClickListener {

    /**
     * Keys shared by newInstance and initContent; renaming one side only makes initContent read
     * defaults.
     */
    private static final String KEY_BOOK_NAME = "book_name";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_CHAPTER_NAME = "chapter_name";
    private static final String KEY_VIP_IS_VIP = "vip_isVip";

    public static ReadChapterAdDialog newInstance(String bookName, String author, String chapterName, boolean isVip) {
        ReadChapterAdDialog dialog = new ReadChapterAdDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BOOK_NAME, bookName);
        bundle.putString(KEY_AUTHOR, author);
        bundle.putString(KEY_CHAPTER_NAME, chapterName);
        bundle.putBoolean(KEY_VIP_IS_VIP, isVip);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.mchapter_end_dialog;
    }

    @Override
    protected void initContent(Bundle bundle) {
        CacheManager dbService = CacheManager.getInstance(GlobalApp.getInstance());
        PrivilegeVipSwitchBean.DataBean.VipSubsidyBean vipSubsidyBean = (PrivilegeVipSwitchBean.DataBean.VipSubsidyBean) dbService.getAsObject("vipSubsidyBean");

        LinearLayout bookDetail = (LinearLayout) findViewInContent(R.id.layout_book_detail);

        // Book details are hidden only for a VIP chapter with a cached vipSubsidyBean whose
        // getShow() is 0. A missing bean, any other show value or a non-VIP chapter keeps them
        // visible.
        if (bundle.getBoolean(KEY_VIP_IS_VIP)) {
            if (vipSubsidyBean != null && vipSubsidyBean.getShow() == 0) {
                bookDetail.setVisibility(View.GONE);
            } else {
                bookDetail.setVisibility(View.VISIBLE);
            }
        } else {
            bookDetail.setVisibility(View.VISIBLE);
        }
        LogService.getInstance().logSimple("2016", "1-1");

        // 点击弹窗
        final ViewGroup rlEachDialog = (ViewGroup) findViewInContent(R.id.rl_each_dialog);
        rlEachDialog.setOnClickListener(this);

        // 设置底色
        ReadSettings instance = ReadSettings.getInstance();
        Object value = instance.getBackgroundValue();

        // getBackgroundValue() is either a ZLColor, used directly, or any other value, which is
        // cast to String and treated as an image path.
        if (value instanceof ZLColor) {
            ZLColor color = (ZLColor) value;
            rlEachDialog.setBackgroundColor(color.getIntValue());
        } else {
            BitmapDrawable bitmapDrawable = null;
            // The path is checked with ZLFile but read through the AssetManager, so it must also
            // open as an asset. If the file does not exist or reading throws, bitmapDrawable stays
            // null and setBackgroundDrawable(null) leaves no background.
            ZLFile file = getExistingFile((String) value);
            if (file != null) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888, halving the
                    // bitmap's memory and dropping alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    InputStream in = GlobalApp.getInstance().getAssets().open(file.getPath());
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                        bitmapDrawable = new BitmapDrawable(bitmap);
                    } finally {
                        // Closes the stream even when decoding throws.
                        in.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            rlEachDialog.setBackgroundDrawable(bitmapDrawable);
        }

        final TextView txtBookName = (TextView) findViewInContent(R.id.txt_book_name);
        final TextView txtBookAuthor = (TextView) findViewInContent(R.id.txt_book_author);
        final TextView txtSecondChapter = (TextView) findViewInContent(R.id.txt_second_chapter);
        final Button btnNextChapter = (Button) findViewInContent(R.id.each_btn_nextChapter);
        btnNextChapter.setOnClickListener(this);

        // 广告
        final AdvtisementChapterContentView chapterContentView = (AdvtisementChapterContentView) findViewInContent(R.id.advtise);
        // The ad gets a page id and close listener only when the host activity implements
        // PageIdProvider; otherwise it is left unconfigured.
        if (chapterContentView != null && getActivity() instanceof PageIdProvider) {
            chapterContentView.setPageId(((PageIdProvider) getActivity()).getPageId());
            chapterContentView.setOnChapterContentViewOnClickListener(new SimpleAdListener() {
                @Override
                public void onAdClosed() {
                    dismiss();
                }
            });
        }

        // 贴片广告
        final AdvtisementPlaqueView mPlaqueViewAd = (AdvtisementPlaqueView) findViewInContent(R.id.ad_plaque_view);
        if (mPlaqueViewAd != null) {
            mPlaqueViewAd.setAdListener(new AdLifecycleListener() {
                @Override
                public void onAdShown() {
                    // Once the plaque ad appears, the chapter ad is removed from the container,
                    // the texts and button are hidden and the background turns transparent,
                    // leaving the plaque ad as the visible content.
                    if (chapterContentView != null) {
                        rlEachDialog.removeViewInLayout(chapterContentView);
                        chapterContentView.setVisibility(View.GONE);
                    }
                    rlEachDialog.setBackgroundColor(Color.TRANSPARENT);
                    txtBookName.setVisibility(View.GONE);
                    txtBookAuthor.setVisibility(View.GONE);
                    txtSecondChapter.setVisibility(View.GONE);
                    btnNextChapter.setVisibility(View.GONE);
                }

                @Override
                public void onAdClicked() {
                    dismiss();
                }
            });
        }

        if (NightModeOverlay.isDayMode()) {
            txtBookName.setTextColor(getResources().getColor(R.color.gray_888888));
            txtSecondChapter.setTextColor(getResources().getColor(R.color.gray_888888));
        }
        String bookName = bundle.getString(KEY_BOOK_NAME);
        String author = bundle.getString(KEY_AUTHOR);
        String chapterName = bundle.getString(KEY_CHAPTER_NAME);
        // An empty book name or author, or a null chapter name, leaves the texts as the layout
        // sets them. An empty but non-null chapter name still fills name and author and makes the
        // next-chapter line INVISIBLE, keeping its space; "第2章" shows as "下一章: 第2章".
        if (TextUtils.isEmpty(bookName) || TextUtils.isEmpty(author) || chapterName == null) {
            return;
        }
        txtBookName.setText(bookName);
        txtBookAuthor.setText("作者: " + author);

        if (!TextUtils.isEmpty(chapterName)) {
            txtSecondChapter.setText("下一章: " + chapterName);
        } else {
            txtSecondChapter.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_each_dialog:
                dismiss();
                break;
            case R.id.each_btn_nextChapter:
                dismiss();
                break;
        }
    }

    /**
     * Returns null when no file is created or it does not exist, so the caller tests one value.
     */
    private ZLFile getExistingFile(String path) {
        ZLFile imageFile = ZLFile.createFileByPath(path);
        return imageFile != null && imageFile.exists() ? imageFile : null;
    }

    @Override
    public void onPause() {
        // Closes the page whenever the host is paused instead of keeping it across the pause.
        super.onPause();
        dismiss();
    }
}
