/*
 * Shows a purchase prompt for a shelf book and compares its price with the user's balance.
 * newInstance stores the book, price and balance as arguments, and initContent reads them back
 * from arg0 under the same keys. It shows the cover from ShelfCoverCache or loads it
 * asynchronously, then fills in the texts. The single button either opens
 * ReaderNavigator.openEarnIntegral or buys through ShelfBookDownloader, depending on whether the
 * price exceeds the balance. The dialog closes after the click on every path.
 */
package com.ixneren.reader.book;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class BuyBookDialog extends BaseDialog {

    private static final String bookArgKey = "book";
    private static final String priceArgKey = "price";
    private static final String balanceArgKey = "balance";

    private ImageView coverView;
    private TextView nameView;
    private TextView priceView;
    private TextView balanceView;
    private View lowBalanceView;
    private Button submitButton;
    private ShelfBook shelfBook;
    private int priceValue;
    private int balanceValue;

    public static BuyBookDialog newInstance(ShelfBook book, int price, int balance) {
        BuyBookDialog downloadDlg = new BuyBookDialog();
        Bundle b = new Bundle();
        b.putSerializable(bookArgKey, book);
        b.putInt(priceArgKey, price);
        b.putInt(balanceArgKey, balance);
        downloadDlg.setArguments(b);
        return downloadDlg;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dlg_buy_book_layout;
    }

    @Override
    protected void initContent(Bundle arg0) {
        coverView = (ImageView) findViewInContent(R.id.dlg_buy_book_cover_view);
        nameView = (TextView) findViewInContent(R.id.dlg_buy_book_name_view);
        priceView = (TextView) findViewInContent(R.id.dlg_buy_book_price_view);
        balanceView = (TextView) findViewInContent(R.id.dlg_buy_book_balance_view);
        lowBalanceView = findViewInContent(R.id.dlg_buy_book_balance_low_view);
        submitButton = (Button) findViewInContent(R.id.dlg_buy_book_submit_view);

        // Without a book or a book id, the dialog dismisses at once, before price and balance are
        // read.
        shelfBook = (ShelfBook) arg0.getSerializable(bookArgKey);
        if (shelfBook == null || TextUtils.isEmpty(shelfBook.getBookId())) {
            dismiss();
            return;
        }

        // On a cache miss the default cover shows immediately, and the built cover replaces it
        // once loading finishes. An empty image url keeps the default cover.
        Bitmap bitmap = ShelfCoverCache.getCached(shelfBook.getBookImg());
        if (bitmap == null) {
            coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
            if (!TextUtils.isEmpty(shelfBook.getBookImg())) {
                ImageLoader.getInstance().loadImage(shelfBook.getBookImg(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // Loading can finish after the dialog has closed, so the cover view is
                        // only touched while the dialog is showing. Failures and cancellations
                        // leave the default cover in place.
                        if (isDialogShowing()) {
                            bitmap = ShelfCoverCache.buildCover(s, bitmap);
                            coverView.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
        } else {
            coverView.setImageBitmap(bitmap);
        }

        nameView.setText(shelfBook.getBookName());

        priceValue = arg0.getInt(priceArgKey);
        balanceValue = arg0.getInt(balanceArgKey);

        // The colour span covers the last N characters, where N is the length of the price written
        // as text, so the formatted string must end with the number. For price 120, the final
        // three characters are coloured.
        SpannableString spanPrice = new SpannableString(getString(R.string.txt_need_integral, priceValue));
        spanPrice.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_font)),
                spanPrice.length() - String.valueOf(priceValue).length(), spanPrice.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(spanPrice);
        balanceView.setText(getString(R.string.txt_has_integral, balanceValue));

        // Equal price and balance count as affordable. Price 50 with balance 50 shows the check
        // text; price 51 shows the earn text and the warning.
        if (priceValue > balanceValue) {
            lowBalanceView.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.txt_to_earn_integral);
        } else {
            // INVISIBLE rather than GONE keeps the warning's space, so the layout does not shift
            // between the two cases.
            lowBalanceView.setVisibility(View.INVISIBLE);
            submitButton.setText(R.string.txt_check_change);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the comparison from setup, using the stored field values, so the action
                // always matches the button text.
                if (priceValue > balanceValue) {
                    ReaderNavigator.openEarnIntegral(getActivity(), null);
                } else {
                    // Buying needs a connection; offline, only a toast is shown, and the dialog
                    // still closes below.
                    if (DeviceUtils.isOnline()) {
                        ShelfBookDownloader.buyBook(getActivity(), shelfBook);
                    } else {
                        ToastUtil.show(R.string.txt_network_exception);
                    }
                }
                dismiss();
            }
        });
    }

}
