/*
 * Binds a list of shelf entries (books, book groups, an advert and an add-to-shelf tile) to a grid
 * RecyclerView, choosing the cover, caption, badges and click behaviour for each entry type.
 * setData copies the incoming list and remembers the advert when it is the first entry.
 * bindItemView records the advert's cell view, and reportExposure uses both, gated by the
 * exposureEnabled flag, to report each distinct advert object once. Covers come from
 * ShelfCoverCache when cached and otherwise from ImageLoader, whose shared listener turns the
 * download into a shelf cover or deletes the failed file from the disk cache. Clicks and long
 * clicks go to the host FrameActivity.
 */
package com.ixneren.reader.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ak.torch.shell.nati.TorchNativeAd;
import com.baidu.mobad.feeds.NativeResponse;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.ixneren.ads.baidu.NativeAdHolder;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.torch.TorchAdHolder;
import com.ixneren.ads.ttsdk.TTAdHelper;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.entity.AddShelfData;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ShelfBookCache;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.BookCoverCache;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.readerapi.content.DownloadState;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BookShelfAdapter extends RecyclerView.Adapter {
    private String TAG = BookShelfAdapter.class.getSimpleName();

    /**
     * Holds the child views of one grid cell; as an inner class it reads coverWidth and
     * coverHeight from the adapter, which the adapter constructor sets before any holder can be
     * created.
     */
    class BookShelfViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView nameView;
        private RelativeLayout progressLayout;
        private RoundProgressBar downloadProgress;
        private ImageView coverView;
        private TextView checkBox;
        private TextView updateTipView;

        //广告图标
        private ImageView adLogo;
        private LinearLayout nameLayout;

        public BookShelfViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_container);
            nameView = (TextView) itemView.findViewById(R.id.txt_book_name);
            progressLayout = (RelativeLayout) itemView.findViewById(R.id.layout_progress);
            downloadProgress = (RoundProgressBar) itemView.findViewById(R.id.download_progress_bar);
            coverView = (ImageView) itemView.findViewById(R.id.img_book_cover);
            checkBox = (TextView) itemView.findViewById(R.id.book_select_checkbox);
            updateTipView = (TextView) itemView.findViewById(R.id.shelf_book_chapter_update_tip);
            adLogo = (ImageView) itemView.findViewById(R.id.adimage_logo);
            nameLayout = (LinearLayout) itemView.findViewById(R.id.book_name_layout);

            // The size is fixed once per holder, so every recycled cell keeps the same cover size
            // whatever bitmap is set on it later.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverView.getLayoutParams();
            layoutParams.width = coverWidth;
            layoutParams.height = coverHeight;
            coverView.setLayoutParams(layoutParams);

            // The name strip gets the cover's width, so the caption is limited to the width of the
            // cover.
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) nameLayout.getLayoutParams();
            layoutParams1.width = coverWidth;
            nameLayout.setLayoutParams(layoutParams1);
        }

    }

    private Context context;
    private ViewGroup parentView;
    /**
     * When true, book cells show a selection checkbox and group cells show how many of their books
     * are selected.
     */
    private boolean selectMode = false;
    private List<IBook> items;
    /**
     * Gate for reportExposure; it stays false until the host calls setExposureEnabled(true).
     */
    private boolean exposureEnabled;
    /**
     * These fields hold the advert on the shelf, the cell view it was last bound to, and the hash
     * of the last reported advert object. reportExposure compares hashes so the same object is
     * reported only once, and setData resets all three when the list does not start with an
     * advert.
     */
    private AdvertData currentAdvert;
    private View currentAdView;
    private int lastExtraHash;
    /**
     * Coordinates of the last down and up touch on a cell whose sdkId starts with "JUXIAO"; the
     * click handler copies them into a TorchAdHolder.
     */
    private Point downPoint;
    private Point upPoint;
    /**
     * A single listener is shared by every cover load, both for books and for adverts.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            WvLogger.w(TAG, "图书封面加载失败：" + imageUri);
            // Removing the stored file means a later bind does not reuse whatever was cached under
            // this URI.
            deleteDiskCache(imageUri);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A missing or recycled bitmap is ignored, which leaves the default cover that
            // bindItemView set before starting the load.
            if (!TextUtils.isEmpty(imageUri) && loadedImage!=null && !loadedImage.isRecycled()) {
                // ShelfCoverCache.buildCover turns the raw download into the shelf-styled cover,
                // and that result is set on the view explicitly.
                Bitmap coverBmp = ShelfCoverCache.buildCover(imageUri, loadedImage);
                if (view != null && view instanceof  ImageView){
                    ((ImageView) view).setImageBitmap(coverBmp);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };
    private int coverWidth;
    private int coverHeight;

    public BookShelfAdapter(Context context, List<IBook> items) {
        this.context = context;
        this.items = new ArrayList<IBook>();
        exposureEnabled = false;

        // The cover width is 26% of the first value of the screen size, and the height is 1.4
        // times that width. On a screen 1080 pixels wide this gives 280 by 392.
        coverWidth = (int) (DeviceUtils.getScreenSize().first.intValue() * 0.26f);
        coverHeight = (int) (coverWidth * 1.4);

        // Called last so that the cover sizes and the backing list exist before setData notifies
        // the RecyclerView.
        setData(items);
    }

    /**
     * Refills the adapter's own list, so later changes to the caller's list do not affect the
     * adapter. Only the first entry is checked for an advert: with [advert, book] currentAdvert
     * becomes that advert and lastExtraHash is kept, so setting the same advert object again is
     * not reported twice. With [book, advert] the advert fields are cleared until bindItemView
     * reaches the advert cell.
     */
    public void setData(List<IBook> items){
        this.items.clear();
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
            IBook firstItem = items.get(0);
            if (firstItem instanceof AdvertData) {
                currentAdvert = (AdvertData) firstItem;
            } else {
                currentAdvert = null;
                lastExtraHash = 0;
                currentAdView = null;
            }
        } else {
            currentAdvert = null;
            lastExtraHash = 0;
            currentAdView = null;
        }
        notifyDataSetChanged();
    }

    public void setDataAndSelectMode(List<IBook> items, boolean selectMode){
        // The flag is set before setData, so its single notifyDataSetChanged already renders the
        // new mode.
        this.selectMode = selectMode;
        setData(items);
    }

    public void setExposureEnabled(boolean enabled) {
        // Enabling reports the current advert at once if an advert cell has already been bound;
        // disabling only stops future reports.
        exposureEnabled = enabled;
        reportExposure();
    }

    /**
     * Matches entries by book id rather than by identity and skips groups, adverts and other
     * entries. The argument is cast to ShelfBook, so it must be one. Returns the first match, or
     * -1 when there is no match or the list is empty.
     */
    public int indexOfBook(IBook book){
        ShelfBook shelfBook = (ShelfBook) book;
        if (items != null && items.size()>0){
            for (IBook item:items){
                if (item instanceof ShelfBook && shelfBook.getBookId().equals(((ShelfBook) item).getBookId())){
                    return items.indexOf(item);
                }
            }
        }
        return -1;
    }

    public void setSelectMode(boolean selectMode){
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public BookShelfViewHolder createItemHolder(ViewGroup parent, int viewType){
        // Only the first parent passed in is kept. Each holder is inflated from the grid item
        // layout without being attached, as RecyclerView requires.
        if (parentView == null) parentView = parent;
        return new BookShelfViewHolder(LayoutInflater.from(context).inflate(R.layout.shelf_book_gird_item_layout, parent, false));
    }

    private IBook getItem(int position){
        return items.get(position);
    }


    private void showDefaultCover(ImageView imageView) {
        imageView.setImageBitmap(ShelfCoverCache.getDefaultCover());
    }

    /**
     * Every optional child is reset first because holders are recycled: a cell that last showed an
     * advert logo or a progress ring would otherwise keep it when rebound to a plain book. The
     * branch for the entry's type then fills in the cover, caption and badges, reportExposure
     * runs, and the click handlers are replaced. A null entry hides the whole cell.
     */
    public void bindItemView(final BookShelfViewHolder holderView, int position) {
        final IBook item = getItem(position);

        // 所有view重置
        holderView.progressLayout.setVisibility(View.GONE);
        holderView.downloadProgress.setVisibility(View.GONE);
        holderView.updateTipView.setVisibility(View.GONE);
        holderView.checkBox.setVisibility(View.GONE);
        holderView.checkBox.setText("");
        holderView.nameView.setVisibility(View.VISIBLE);
        holderView.adLogo.setVisibility(View.GONE);
        holderView.itemView.setVisibility(View.VISIBLE);

        if (item != null) {
            // The tag is cleared here and set again only for books and adverts, so group cells and
            // the add tile carry no URL tag.
            holderView.coverView.setTag(null);
            if (item instanceof ShelfBook) {
                ShelfBook shelfBook = (ShelfBook) item;
                String coverUrl = validateCoverUrl(shelfBook.getBookImg());
                if (coverUrl == null){
                    shelfBook.setBookImgUrl("");
                }

                holderView.coverView.setTag(shelfBook.getBookImg());

                // Local text books always show the default cover and never start a download.
                if (shelfBook.getBookType() == IBook.BookType.Type_Txt.ordinal()) { //个人书籍
                    showDefaultCover(holderView.coverView);
                } else {
                    // A cached cover is used directly. Otherwise the default cover is shown while
                    // ImageLoader fetches the image, and the shared listener swaps in the built
                    // cover when the image arrives.
                    Bitmap coverBmp = ShelfCoverCache.getCached(shelfBook.getBookImg());
                    if (coverBmp == null || coverBmp.isRecycled()) {
                        WvLogger.i3(TAG, "加载封面: "+shelfBook.getBookImg());
                        showDefaultCover(holderView.coverView);
                        ImageLoader.getInstance().displayImage(shelfBook.getBookImg(), holderView.coverView, GlobalApp.getInstance().getDefaultOptions(), imageLoadingListener);
                    } else {
                        holderView.coverView.setImageBitmap(coverBmp);
                    }
                }

                holderView.nameView.setText(shelfBook.getBookName());
                holderView.nameView.setTextColor(context.getResources().getColor(R.color.shelfcolor));

                // A count above 99 is shown as "99+", so 150 displays "99+" and 7 displays "7".
                // The right margin lines the tip up with the cover's inset from ShelfCoverCache.
                if (shelfBook.getUpdateCount() > 0){
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) holderView.updateTipView.getLayoutParams();
                    layout.rightMargin = ShelfCoverCache.getRightInset();
                    holderView.updateTipView.setVisibility(View.VISIBLE);
                    holderView.updateTipView.setText(context.getString(R.string.txt_upd_chapter_count, (shelfBook.getUpdateCount()>99) ? "99+" : shelfBook.getUpdateCount()));
                }

                if (selectMode){
                    holderView.checkBox.setBackgroundResource(R.drawable.shelf_book_checkbox_selector);
                    holderView.checkBox.setVisibility(View.VISIBLE);
                    // The checked state shows whether this book is in the shared selection held by
                    // ShelfBookCache.
                    holderView.checkBox.setSelected(ShelfBookCache.contains(shelfBook));
                }else{
                    holderView.checkBox.setVisibility(View.GONE);
                }

                // Download progress can only be looked up through FrameActivity, so the progress
                // ring is never shown under any other host.
                if (context instanceof FrameActivity){
                    DownloadState state = FrameActivity.fetchDownloadState(shelfBook.getBookId());
                    if (state != null){
                        // Multiplying before dividing gives an integer percentage instead of
                        // truncating to 0. For example, 37 of 120 gives 3700 / 120 = 30.
                        int process = state.getProcess() * 100 / state.getMax();
                        holderView.progressLayout.setVisibility(View.VISIBLE);
                        holderView.downloadProgress.setVisibility(View.VISIBLE);
                        holderView.downloadProgress.setMax(100);
                        holderView.downloadProgress.setProgress(process);
                    }
                }
            } else if (item instanceof ShelfBookGroup) {
                final ShelfBookGroup group = (ShelfBookGroup) item;

                holderView.coverView.setImageBitmap(ShelfCoverCache.getGroupCover(group));
                holderView.nameView.setText(group.getGroupName());
                holderView.nameView.setTextColor(context.getResources().getColor(R.color.shelfcolor));

                holderView.checkBox.setVisibility(View.GONE);
                // The "freebook_recommend" group never gets a badge. For other groups in select
                // mode, the checkbox becomes a number badge showing how many of the group's books
                // are selected, and it stays hidden when that number is 0.
                if (!"freebook_recommend".equals(group.getGroupId())){
                    int num = ShelfBookCache.countByGroupId(group.getGroupId());
                    if (selectMode && num > 0){
                        holderView.checkBox.setBackgroundResource(R.drawable.bg_num);
                        holderView.checkBox.setVisibility(View.VISIBLE);
                        holderView.checkBox.setText(String.valueOf(num));
                    }
                }
            } else if (item instanceof AdvertData) {
                holderView.checkBox.setVisibility(View.GONE);
                AdvertData advertData = (AdvertData) item;
                // Binding an advert cell updates the fields that reportExposure reads, so the
                // exposure call after this branch refers to this cell.
                currentAdvert = advertData;
                currentAdView = holderView.itemView;

                String imageUrl = advertData.getImageUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                    // Only adverts without an sdkId and with a non-"http" path are expanded
                    // through UrlManager; SDK images and absolute URLs are used as given.
                    if (TextUtils.isEmpty(advertData.getSdkId()) && !imageUrl.startsWith("http")) {
                        imageUrl = UrlManager.getShelfAdImageUrl(imageUrl);
                    }
                    holderView.coverView.setTag(imageUrl);
                    Bitmap coverBmp = ShelfCoverCache.getCached(imageUrl);
                    if (coverBmp == null || coverBmp.isRecycled()) {
                        showDefaultCover(holderView.coverView);
                        ImageLoader.getInstance().displayImage(imageUrl, holderView.coverView, GlobalApp.getInstance().getDefaultOptions(), imageLoadingListener);
                    } else {
                        holderView.coverView.setImageBitmap(coverBmp);
                    }
                } else {
                    showDefaultCover(holderView.coverView);
                }
                // For adType 4 the caption and the extra wiring depend on the sdkId prefix. Other
                // types show the sdkId itself as the caption, or a generic label when the sdkId is
                // empty.
                if (advertData.getAdType() == 4) {
                    if ("GDT".equals(advertData.getSdkId()) || advertData.getSdkId().startsWith("GDT_SDK")) {
                        holderView.nameView.setText("推广");
                    } else if (advertData.getSdkId().startsWith("JUXIAO")) {
                        holderView.nameView.setText("广告");
                        // The touch listener only records the down and up coordinates and returns
                        // false, so normal click handling still runs and can pass these points on.
                        holderView.itemView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    downPoint = new Point((int) event.getX(), (int) event.getY());
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    upPoint = new Point((int) event.getX(), (int) event.getY());
                                }
                                return false;
                            }
                        });
                    } else if (advertData.getSdkId().startsWith("BAI_DU")) {
                        holderView.nameView.setText("广告");
                        holderView.adLogo.setVisibility(View.VISIBLE);
                        // The logo is read from the SDK object whether the extra is still the raw
                        // response or has already been wrapped in a NativeAdHolder by an earlier
                        // click.
                        if (advertData.getExtra() instanceof NativeResponse) {
                            ImageLoader.getInstance().displayImage(((NativeResponse) advertData.getExtra()).i(), holderView.adLogo);
                        } else if (advertData.getExtra() instanceof NativeAdHolder) {
                            ImageLoader.getInstance().displayImage(((NativeAdHolder) advertData.getExtra()).getNativeResponse().i(), holderView.adLogo);
                        }
                    } else if (advertData.getSdkId().startsWith("TT_SDK")) {
                        holderView.nameView.setText("广告");
                        holderView.adLogo.setVisibility(View.VISIBLE);
                        if (advertData.getExtra() != null) {
                            // For this prefix the extra must be a TTFeedAd. Its icon is loaded as
                            // the logo, and its click and show callbacks are registered on the
                            // cell.
                            TTFeedAd ad = (TTFeedAd) advertData.getExtra();
                            if (ad.getIcon() != null && ad.getIcon().isValid()) {
                                ImageLoader.getInstance().displayImage(ad.getIcon().getImageUrl(), holderView.adLogo);
                            }
                            bindTouTiaoAd(advertData, holderView, item);
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(advertData.getSdkId())) {
                        holderView.nameView.setText("广告");
                    } else {
                        holderView.nameView.setText(advertData.getSdkId());
                    }
                }
                // Every advert caption uses the gray colour, which sets it apart from the shelf
                // colour used for books and groups.
                holderView.nameView.setTextColor(context.getResources().getColor(R.color.gray_cc));
            } else if (item instanceof AddShelfData) {
                holderView.coverView.setImageBitmap(BookCoverCache.getAddShelfCover());
                // INVISIBLE, unlike GONE, keeps the caption's space, so the add tile keeps the
                // same height as its neighbours.
                holderView.nameView.setVisibility(View.INVISIBLE);
            }
            // 上报数据
            reportExposure();

            // A new listener is set on every bind so that it captures this position's entry and
            // not the one the recycled holder showed before.
            holderView.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof FrameActivity){
                        FrameActivity activity = (FrameActivity) context;
                        if (activity != null){
                            // Before the host sees the click, a raw TorchNativeAd is wrapped
                            // together with the recorded touch points, and a raw NativeResponse is
                            // wrapped together with the clicked view. The wrapper replaces the
                            // extra, so later clicks and binds find the holder instead of the raw
                            // object.
                            if (item instanceof AdvertData && ((AdvertData) item).getSdkId() != null && ((AdvertData) item).getSdkId().startsWith("JUXIAO") && (((AdvertData) item).getExtra() instanceof TorchNativeAd)) {
                                TorchAdHolder torchAdHolder = new TorchAdHolder();
                                torchAdHolder.setDownPoint(downPoint);
                                torchAdHolder.setUpPoint(upPoint);
                                torchAdHolder.setNativeAd((TorchNativeAd) ((AdvertData) item).getExtra());
                                ((AdvertData) item).setExtra(torchAdHolder);
                            }
                            if (item instanceof AdvertData && ((AdvertData) item).getSdkId() != null && ((AdvertData) item).getSdkId().startsWith("BAI_DU") && (((AdvertData) item).getExtra() instanceof NativeResponse)) {
                                NativeAdHolder nativeAdHolder = new NativeAdHolder();
                                nativeAdHolder.setNativeResponse((NativeResponse) ((AdvertData) item).getExtra());
                                nativeAdHolder.setView(v);
                                ((AdvertData) item).setExtra(nativeAdHolder);
                            }
                            activity.onItemClick(item);
                        }
                    }
                }
            });
            // Only books react to a long press. Returning false leaves the event unconsumed.
            holderView.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    FrameActivity activity = (FrameActivity) context;
                    if (activity != null && item instanceof ShelfBook){
                        activity.onItemLongClick((ShelfBook)item);
                    }
                    return false;
                }
            });
        } else {
            // A null entry keeps its slot in the list but its cell is hidden.
            holderView.itemView.setVisibility(View.GONE);
        }

    }

    /**
     * Reports the current advert once per distinct object. The hash of its extra, or of the advert
     * itself when there is no extra, is compared with lastExtraHash, so repeated binds or enable
     * calls for the same object do nothing. SDK objects are handed the cell view for their own
     * exposure call before AdvertTracker.reportShow runs. Nothing happens until exposure is
     * enabled and an advert cell has been bound.
     */
    private void reportExposure() {
        if (exposureEnabled && currentAdvert != null && currentAdView != null) {
            Object advertSdkObj = currentAdvert.getExtra();
            if (advertSdkObj != null) {
                int currentExtraHash = advertSdkObj.hashCode();
                if (currentExtraHash != lastExtraHash) { // 有变化
                    // The hash is stored before the TTFeedAd early return, so that object is not
                    // examined again on later binds; its show is reported from onAdShow in
                    // bindTouTiaoAd.
                    lastExtraHash = currentExtraHash;
                    if (advertSdkObj instanceof NativeADDataRef) {
                        ((NativeADDataRef) advertSdkObj).onExposured(currentAdView);
                    } else if (advertSdkObj instanceof TorchNativeAd) {
                        ((TorchNativeAd) advertSdkObj).onAdShowed(currentAdView);
                    } else if (advertSdkObj instanceof NativeResponse) {
                        ((NativeResponse) advertSdkObj).a(currentAdView);
                    } else if (advertSdkObj instanceof TTFeedAd) {
                        return; // 穿山甲的在 onAdShow 回调中上报
                    }
                    AdvertTracker.reportShow(null, currentAdvert.getAdvId(), currentAdvert);
                    lastExtraHash = currentExtraHash;
                }
            } else {
                int currentExtraHash = currentAdvert.hashCode();
                if (currentExtraHash != lastExtraHash) { // 有变化
                    lastExtraHash = currentExtraHash;
                    AdvertTracker.reportShow(null, currentAdvert.getAdvId(), currentAdvert);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((BookShelfViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Releases the context and advert references, turns exposure reporting off and empties the
     * list, without notifying the RecyclerView.
     */
    public void clear() {
        context = null;
        exposureEnabled = false;
        currentAdvert = null;
        currentAdView = null;
        items.clear();
    }

    private boolean assetExists(String imageUrl) {
        boolean rs = false;
        if (context != null && imageUrl != null && !imageUrl.isEmpty()) {
            AssetManager assets = context.getResources().getAssets();
            InputStream is = null;
            try {
                is = assets.open(imageUrl.substring("assets://".length()));
                if (is != null) {
                    rs = true;
                }
            } catch (IOException e) {
                WvLogger.w(TAG, "打开" + imageUrl + "文件异常: " + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return rs;
    }

    private String validateCoverUrl(String imageUrl) {
        String returnUrl = imageUrl;
        if (imageUrl == null || imageUrl.isEmpty()) {
            returnUrl = null;
        } else if (imageUrl.startsWith("assets://cover/")) {
            if (!assetExists(imageUrl)) {
                deleteDiskCache(imageUrl);
                returnUrl = null;
            }
        }
        return returnUrl;
    }

    /**
     * Finds the file that ImageLoader's disk cache keeps for this URI and deletes it if it exists,
     * so the next display of that URI loads it again.
     */
    private void deleteDiskCache(String uri){
        String cacheName = ImageLoader.getInstance().getDiskCache().get(uri).getPath();
        WvLogger.i3(TAG, "imageloader 缓存文件路径： " + cacheName);
        File cacheFile = new File(cacheName);
        if (null != cacheFile && cacheFile.exists()) {
            WvLogger.i3(TAG,"删除 imageloader 缓存文件： " + cacheName);
            cacheFile.delete();
        }
    }

    /**
     * Registers the cell container as the click view and the cover as the creative view. Both
     * kinds of click reach the listener, which forwards them to FrameActivity.onItemClick like any
     * other entry. For download-type ads it also attaches the activity and a download listener
     * from TTAdHelper. Here context is cast to both Activity and FrameActivity.
     */
    private void bindTouTiaoAd(final AdvertData advertData, BookShelfAdapter.BookShelfViewHolder holderView, final IBook item) {
        if (advertData != null) {
            TTFeedAd ad = (TTFeedAd) advertData.getExtra();
            List<View> clickViews = new ArrayList<>();
            clickViews.add(holderView.container);

            List<View> creativeViews = new ArrayList<>();
            creativeViews.add(holderView.coverView);

            ad.registerViewForInteraction(holderView.container, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
                // Toggled on each creative click of a download ad, so the pause toast appears on
                // every second click, when the flag is already true.
                boolean paused = false;

                @Override
                public void onAdClicked(View view, TTNativeAd ad) {
                    FrameActivity activity = (FrameActivity) context;
                    if (activity != null){
                        activity.onItemClick(item);
                    }
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ad) {
                    if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        if (paused) {
                            ToastUtil.showToast("已暂停下载 ");
                        }
                        paused = !paused;
                    }
                    FrameActivity activity = (FrameActivity) context;
                    if (activity != null){
                        activity.onItemClick(item);
                    }
                }

                @Override
                public void onAdShow(TTNativeAd ad) {
                    // This callback reports the show that reportExposure skips for TTFeedAd. In
                    // debug builds it also logs the SDK response.
                    AdvertTracker.reportShow((Activity) context, advertData.getAdvId(), advertData);
                    if (GlobalApp.getInstance().isDebug()){
                        AdvertTracker.logSdkResponse(advertData.getAdvId(), advertData.getSdkId(), 3, null);
                    }
                }
            });

            if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                ad.setActivityForDownloadApp((Activity) context);
                ad.setDownloadListener(TTAdHelper.createDownloadListener(advertData.getAdvId(), (Activity) context));
            }
        }
    }
}
