/*
 * Shows a full-screen page at the end of a chapter in one of two modes chosen by the factory used.
 * The one-argument newInstance stores FLAG_DEFAULT, which hides the buy button and monthly tip and
 * shows a privilege text. The price factory stores FLAG_BUY, which shows the current and original
 * price, an optional monthly subsidy tip and a buy button. The buy button asks MonthlyUtil for a
 * pay order and, once a pay way comes back, closes the dialog and sends it to other processes. The
 * page and the continue button just dismiss.
 */
package com.ixneren.reader.ui.dialog;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.reader.monthly.MonthlyUtil;
import com.ixneren.reader.ui.NightModeOverlay;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.entity.PrivilegeVipSwitchBean;
import com.ixneren.readerapi.utils.CacheManager;
import com.mianfeia.book.R;

public class ReadChapterVipDialog extends ReadInsertDialog implements View.OnClickListener {

    /**
     * Values stored under KEY_FLAG; initContent treats any value other than FLAG_BUY as the
     * default mode.
     */
    private static final int FLAG_DEFAULT = 0;
    private static final int FLAG_BUY = 1;

    private static final String KEY_FLAG = "flag";
    private static final String KEY_CHAPTER_NAME = "chapter_name";
    private static final String KEY_PRICE = "price";
    private static final String KEY_MARK_PRICE = "mark_price";

    /**
     * Written only in initContent, from the stored flag.
     */
    private int mode;

    public static ReadChapterVipDialog newInstance(String chapterName) {
        ReadChapterVipDialog dialog = new ReadChapterVipDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CHAPTER_NAME, chapterName);
        bundle.putInt(KEY_FLAG, FLAG_DEFAULT);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    public static ReadChapterVipDialog newInstance(String chapterName, int price, int markPrice) {
        ReadChapterVipDialog dialog = new ReadChapterVipDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CHAPTER_NAME, chapterName);
        bundle.putInt(KEY_FLAG, FLAG_BUY);
        bundle.putInt(KEY_PRICE, price);
        bundle.putInt(KEY_MARK_PRICE, markPrice);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.mchapter_end_dialog_isbug_vip;
    }

    @Override
    protected void initContent(Bundle bundle) {
        CacheManager cacheManager = CacheManager.getInstance(GlobalApp.getInstance());
        // 全部
        findViewInContent(R.id.rl_each_dialog).setOnClickListener(this);
        // 继续阅读
        findViewInContent(R.id.btn_nextChapter).setOnClickListener(this);

        // 当前章节名称
        TextView chapterName = (TextView) findViewInContent(R.id.chapter_name);
        chapterName.setText(bundle.getString(KEY_CHAPTER_NAME));

        // 引导文字
        TextView txtIntroduce = (TextView) findViewInContent(R.id.txt_introduce);

        // 包月标签
        RelativeLayout rlBuyoutTip = (RelativeLayout) findViewInContent(R.id.img_buyout_tip);
        if (NightModeOverlay.isDayMode()) {
            rlBuyoutTip.setBackgroundResource(R.drawable.bg_txt_buyout_night);
        }
        TextView txtBuyoutContent = (TextView) findViewInContent(R.id.txt_buyout_content);
        TextView imgBuyoutTitle = (TextView) findViewInContent(R.id.img_buyout_title);

        // A missing flag falls back to FLAG_DEFAULT.
        mode = bundle.getInt(KEY_FLAG, FLAG_DEFAULT);
        if (mode == FLAG_BUY) {
            PrivilegeVipSwitchBean.DataBean.VipSubsidyMonthBean vipSubsidyMonthBean = (PrivilegeVipSwitchBean.DataBean.VipSubsidyMonthBean) cacheManager.getAsObject("vipSubsidyMonthBean");
            // The tip shows the bean's title and content only when getShow() is 0; with no cached
            // bean its visibility stays as the layout sets it.
            if (vipSubsidyMonthBean != null) {
                int show = vipSubsidyMonthBean.getShow();
                if (show == 0) {
                    txtBuyoutContent.setText(vipSubsidyMonthBean.getContent());
                    imgBuyoutTitle.setText(vipSubsidyMonthBean.getTitle());
                    rlBuyoutTip.setVisibility(View.VISIBLE);
                } else {
                    rlBuyoutTip.setVisibility(View.GONE);
                }
            }

            TextView signPrice = (TextView) findViewInContent(R.id.sign_price);
            // Strikes through the original price text.
            signPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            TextView mPrice = (TextView) findViewInContent(R.id.now_price);
            int price = bundle.getInt(KEY_PRICE);
            int markPrice = bundle.getInt(KEY_MARK_PRICE);
            // Equal prices hide the original price, so 5 and 5 show only "￥5元）". Different prices
            // put the currency sign on the original: price 3 and markPrice 5 give a struck-through
            // "￥5元" and " 3元）" in now_price.
            if (price == markPrice) {
                signPrice.setVisibility(View.GONE);
                mPrice.setText("￥" + price + "元）");
            } else {
                signPrice.setText("￥" + markPrice + "元");
                mPrice.setText(" " + price + "元）");
            }
            // Only buy mode gives the buy button a click listener; default mode hides it.
            findViewInContent(R.id.layout_bug_vip_btn).setOnClickListener(this);
        } else {
            findViewInContent(R.id.layout_bug_vip_btn).setVisibility(View.GONE);
            rlBuyoutTip.setVisibility(View.GONE);

            String txtContent = getString(R.string.txt_smooth_read);
            // Uses the cached privilege text when it is non-empty, otherwise the txt_smooth_read
            // string.
            PrivilegeVipSwitchBean.DataBean.PrivilegeBean privilegeBean = (PrivilegeVipSwitchBean.DataBean.PrivilegeBean) cacheManager.getAsObject("privilegeBean");
            if (privilegeBean != null && !TextUtils.isEmpty(privilegeBean.getContent())) {
                txtIntroduce.setText(privilegeBean.getContent());
            } else {
                txtIntroduce.setText(txtContent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_each_dialog:
            case R.id.btn_nextChapter:
                dismiss();
                break;
            case R.id.layout_bug_vip_btn:
                // The dialog stays open until onOrderCreated delivers a non-empty pay way; it then
                // dismisses and sends a Message with what 1312 and the pay way as obj through
                // MessageCenter.
                MonthlyUtil.requestPayOrder(getActivity(), 0, new MonthlyUtil.OrderCallback() {
                    @Override
                    public void onOrderCreated(String payWay) {
                        if (!TextUtils.isEmpty(payWay)) {
                            dismiss();
                            Message msg = Message.obtain();
                            msg.what = 1312;
                            msg.obj = payWay;
                            MessageCenter.sendToOtherProcesses(msg);
                        }
                    }
                });
                break;
        }
    }
}
