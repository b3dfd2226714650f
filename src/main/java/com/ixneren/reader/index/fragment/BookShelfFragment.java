/*
 * Runs the bookshelf tab: a three-column grid of shelf entries (single books, book groups and an
 * optional advert item at the head), with banner, floating and marquee ads, a title bar that
 * switches into a selection mode, and a gift-bag or sign-in entry driven by VIP info. Shelf data
 * comes from a BookShelfManager worker, whose onShelfChanged callback replaces books and pushes it
 * into the adapter. Selected books live in ShelfBookCache; the delete and move dialogs report back
 * through the DownloadListener callbacks, which hand that selection to the worker. App-wide events
 * arrive as integer-coded messages from MessageCenter into ShelfMessageHandler, which either edits
 * the list in place or asks the worker to reload. Ad views and exposure tracking are paused and
 * resumed with both the lifecycle and the tab's hidden state.
 */
package com.ixneren.reader.index.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import com.ak.torch.common.base.ActionCallBack;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.ixneren.ads.baidu.NativeAdHolder;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.torch.TorchAdHolder;
import com.ixneren.ads.listener.AdStatusListener;
import com.ixneren.ads.utils.AdClickHandler;
import com.ixneren.ads.utils.AdvertTracker;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.ads.view.AdvtisementFloatView;
import com.ixneren.ads.view.AdvtisementMarqueeLayout;
import com.ixneren.ads.view.BookShelfAdController;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.index.VipInfoManager;
import com.ixneren.reader.index.entity.BookShelfVipInfo;
import com.ixneren.reader.search.SearchActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.dialog.CommonGiftBagDialog;
import com.ixneren.reader.ui.dialog.DeleteShelfBookDialog;
import com.ixneren.reader.ui.dialog.DownloadListener;
import com.ixneren.reader.ui.dialog.MoveShelfBookDialog;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ShelfBookCache;
import com.ixneren.reader.ui.util.ShelfUpdateChecker;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.BookShelfAdapter;
import com.ixneren.reader.ui.view.ShelfFloatMenuWidget;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.reader.util.ShelfCoverTransition;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架页
 */
public class BookShelfFragment extends BaseMainPageFragment implements View.OnClickListener, DownloadListener,
        BookShelfManager.OnShelfChangedListener {
    private RecyclerView recyclerView;
    private BookShelfAdapter bookAdapter;
    private List<IBook> books = new ArrayList<>();  // 当前显示的书籍列表
    private List<IBook> booksBackup = new ArrayList<>();
    private boolean editMode;       // 是否处于编辑模式
    private boolean hasTips = false;    // 是否有更新提示
    private int appBarOffset = 0;   // appbar偏移
    /**
     * True only while in edit mode with every shelf book already in ShelfBookCache. It decides
     * whether the right title button selects all or cancels all, and it is reset to false when
     * leaving edit mode.
     */
    private boolean allSelected;

    /**
     * Worker that loads and changes shelf data and calls onShelfChanged. It is created in
     * onCreate, created again by several message cases if it is null, and released in onDestroy.
     */
    private BookShelfManager shelfDataLoader;
    /**
     * Opens books from the shelf; onShelfBookAction rebuilds it if onDestroy has released it.
     */
    private ShelfCoverTransition shelfBookOperator;
    private ShelfFloatMenuWidget floatMenu;
    private SwipeRefreshLayout refreshLayout;

    private AdvtisementFloatView floatAdView;   // 浮标
    private AdvtisementBannerView bannerAdView;  // banner
    private AdvtisementMarqueeLayout marqueeAdView;  // 顶部
    private GridLayoutManager gridLayoutManager;
    private CacheManager remoteService;
    private BookShelfAdController adManager;

    private VipInfoManager shelfVipManager;
    private CommonGiftBagDialog giftBagDialog;

    /**
     * Registered with MessageCenter in onCreate and removed in onDestroy; it holds the fragment
     * only weakly.
     */
    private ShelfMessageHandler messageHandler;

    @Override
    public void onClick(View v) {

    }

    /**
     * Shows or hides the more-menu popup under the title bar. The overlay toggle is paired: it
     * flips once when showing and once more from the dismiss listener, so every way of closing the
     * popup restores the overlay.
     */
    private void toggleFloatMenu() {
        if (floatMenu != null && floatMenu.isShowing()) {
            floatMenu.dismiss();
        } else {
            if (floatMenu == null) {
                floatMenu = new ShelfFloatMenuWidget(getActivity());
                floatMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        getFrameActivity().toggleOverlay();
                    }
                });
            }

            if (!floatMenu.isShowing()) {
                getFrameActivity().toggleOverlay();
                floatMenu.initMenu();
                // The x offset puts the popup's right side 15dp inside the title bar's right edge;
                // e.g. a 1080px bar, a 400px popup and 15dp = 45px give x = 635.
                floatMenu.showAsDropDown(titleBar, titleBar.getWidth() - floatMenu.getWidth() - DeviceUtils.dpToPx(15), 0);
            }
        }
    }

    /**
     * Switches the page between browsing and selecting. Pull-to-refresh is allowed only outside
     * edit mode and while the app bar is fully expanded (offset >= 0), the same rule that
     * onTabOffsetChanged and the scroll listener apply.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        bookAdapter.setSelectMode(editMode);
        refreshLayout.setEnabled(!editMode && appBarOffset >= 0);
        floatAdView.setVisibility(editMode ? View.GONE : View.VISIBLE);  // 浮标在编辑模式下隐藏
        if (editMode) {
            titleBar.setLeftText(R.string.do_set_done);
            // If everything is already selected on entry, the right button reads "un-select all",
            // so the first tap cancels instead of selecting.
            allSelected = ShelfBookCache.containsAllBooks(books);
            titleBar.setRightText(allSelected ?
                    R.string.do_set_un_all : R.string.do_set_all);
            titleBar.setRight2Visibility(View.GONE);
            titleBar.hideNewMsgTip();  // 编辑模式下隐藏tips
        } else {
            allSelected = false;
            // updateUserHeader is overridden to do nothing in edit mode, so editMode must already
            // be false here, which the assignment at the top ensures.
            updateUserHeader();
            titleBar.setRight2Visibility(View.VISIBLE);
            titleBar.setRightDrawable(R.drawable.icon_shelf_more_nor);
            // Tips hidden while editing are restored from hasTips, which setTipsVisible keeps
            // current even during edit mode.
            if (hasTips) {
                titleBar.showNewMsgTip();
            } else {
                titleBar.hideNewMsgTip();
            }
        }
    }

    @Override
    public void onShelfChanged() {
        // The worker calls back with a fresh shelf. Once onDestroy has nulled books or the
        // adapter, the second guard throws the loaded list away.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        List<IBook> list = shelfDataLoader.getAllShelfItems();
        if (getFrameActivity() == null || getFrameActivity().isFinishing() || bookAdapter == null || books == null) {
            return;
        }
        // The worker's list replaces books by reference, so later in-place edits from the message
        // handler or removeAdFromShelf act on that same list.
        books = list;
        refreshLayout.setRefreshing(false);
        bookAdapter.setData(books);
        // An open group view shows part of the shelf, so it is told to refresh as well.
        if (getFrameActivity().isGroupShow()) {
            getFrameActivity().notifyGroup();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteService = CacheManager.getInstance(getActivity());
        // The worker is created only if it is absent; the first load is requested right away.
        if (shelfDataLoader == null) {
            shelfDataLoader = BookShelfManager.startThread();
            shelfDataLoader.setListener(this);
        }
        shelfDataLoader.requestLoad(false);  // 首次加载书籍数据
        if (messageHandler == null) {
            messageHandler = new ShelfMessageHandler(this);
        }
        // Removes the freebook_recommend group from the database if it exists. A RemoteException
        // from the database service is only logged, and creation continues.
        try {
            if (GlobalApp.getDbService().hasGroup("freebook_recommend")) {
                String path = GlobalApp.getDbService().getGroupPath("freebook_recommend");
                GlobalApp.getDbService().deletePath(path);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // From here until onDestroy, messages reach this fragment whether or not it is visible.
        MessageCenter.addHandler(messageHandler);
        shelfBookOperator = new ShelfCoverTransition(getActivity(), shelfDataLoader, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_content_book_shelf;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcast to all MessageCenter handlers 200 ms after every resume, even when this tab is
        // hidden.
        MessageCenter.broadcastLocallyDelayed(Message.obtain(null, 1282), 200L);
        // Ads, exposure tracking and the VIP request resume only when this tab is the one showing;
        // onHiddenChanged covers tab switches made while the fragment stays resumed.
        if (!isHidden()) {
            if (floatAdView != null) {
                floatAdView.resume();
            }

            if (bannerAdView != null) {
                bannerAdView.resume();
            }

            if (adManager != null) {
                adManager.resume();
            }

            if (marqueeAdView != null) {
                marqueeAdView.resume();
            }

            if (bookAdapter != null) {
                bookAdapter.setExposureEnabled(true);
            }
            if (shelfVipManager != null) {
                shelfVipManager.requestVipInfo();
            }
        }
    }

    @Override
    public void onPause() {
        // Pauses every ad view unconditionally. The advert item at the head of the list is removed
        // before exposure tracking is switched off.
        super.onPause();
        if (floatAdView != null) {
            floatAdView.pause();
        }

        if (bannerAdView != null) {
            bannerAdView.pause();
        }

        if (adManager != null) {
            adManager.pause();
        }

        if (marqueeAdView != null) {
            marqueeAdView.pause();
        }

        if (bookAdapter != null) {
            removeAdFromShelf();
            bookAdapter.setExposureEnabled(false);
        }
    }

    @Override
    protected String getPageKey() {
        return "BookShelfFragment";
    }

    @Override
    public void onDestroyView() {
        // Destroys the ad controller and detaches the adapter from the view. The adapter object
        // itself is cleared later, in onDestroy.
        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }
        rootView = null;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The handler goes first, so no queued message reaches the objects released below.
        // Workers, the popup listener, the adapter and the lists follow; with books null, a late
        // onShelfChanged returns early.
        MessageCenter.removeHandler(messageHandler);
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler = null;
        if (shelfDataLoader != null) {
            shelfDataLoader.release();
            shelfDataLoader = null;
        }
        if (shelfBookOperator != null) {
            shelfBookOperator.release();
            shelfBookOperator = null;
        }
        if (floatMenu != null) {
            floatMenu.setOnDismissListener(null);
            floatMenu = null;
        }

        if (bookAdapter != null) {
            bookAdapter.clear();
            bookAdapter = null;
        }

        books = null;
        booksBackup = null;

        if (shelfVipManager != null) {
            // The listener is removed before the thread quits, so vipCallback is no longer
            // registered.
            shelfVipManager.removeListener(vipCallback);
            shelfVipManager.quitThread();
            shelfVipManager = null;
        }
        giftBagDialog = null;
        super.onDestroy();
    }

    @Override
    protected void initContent() {
        // Builds the grid, the ad views, the title bar handlers and the VIP manager, in that
        // order.
        initRecyclerView();

        // 初始化广告
        adManager = new BookShelfAdController(getActivity());

        // 顶部通知广告
        marqueeAdView = (AdvtisementMarqueeLayout) findView(R.id.v_notice);

        titleBar.setOnClickListener(this);
        titleBar.setRightDrawable(R.drawable.icon_shelf_more_nor);
        titleBar.setRight2Drawable(R.drawable.shelf_search_icon);
        titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {
            @Override
            public void onLeftClick() {
                // In edit mode the left button reads "done" and ends selection through the host
                // activity; otherwise it opens or closes the side panel.
                if (editMode) {
                    logClick("2001", "1-78", "");
                    getFrameActivity().endSelectOperate();
                } else {
                    getFrameActivity().closeOrOpenLeftView();
                }
            }

            @Override
            public void onRightClick(int position) {
                // Position 0 is the first right icon (the more menu, or select-all while editing);
                // any other position is the second right icon, which opens search.
                if (position == 0) {
                    if (editMode) {
                        logClick("2001", "1-79", "");
                        // Select-all flattens the shelf. Single books are taken as they are,
                        // groups contribute their member books, the freebook_recommend group is
                        // skipped, and adverts match neither type and are left out. E.g. [book A,
                        // group {B, C}, advert] adds A, B and C.
                        if (!allSelected) {
                            List<ShelfBook> list = new ArrayList<>();
                            for (IBook book : books) {
                                if (book instanceof ShelfBook) {
                                    list.add((ShelfBook) book);
                                } else if (book instanceof ShelfBookGroup) {
                                    ShelfBookGroup group = (ShelfBookGroup) book;
                                    if (!"freebook_recommend".equals(group.getGroupId())) {
                                        list.addAll(group.getBooks());
                                    }
                                }
                            }
                            ShelfBookCache.addBooks(list);
                            getFrameActivity().doSelectAll();
                        } else {
                            getFrameActivity().doCancelSelectAll();
                        }
                    } else {
                        toggleFloatMenu();
                        logClick("2001", "1-73", "");
                    }
                } else {
                    // 搜索
                    getContext().startActivity(SearchActivity.createIntent(getContext()));
                    LogService.getInstance().logSimple("2001", "1-67");
                }
            }

            @Override
            public void onSignInClick() {
                // Nothing happens until VIP info has loaded. A non-VIP user (isVip 0) with a
                // prepared gift dialog sees that dialog; everyone else goes to daily sign-in,
                // which needs a network and a signed-in user.
                if (shelfVipManager != null && shelfVipManager.getVipInfo() != null) {
                    int isVip = shelfVipManager.getVipInfo().getData().getIsVip();
                    if (isVip == 0 && giftBagDialog != null) {
                        giftBagDialog.showInActivity(getFrameActivity());
                        logClick("2001", "2-115", "");
                    } else {
                        if (DeviceUtils.isOnline()) {
                            if (GlobalApp.getInstance().getCurrentUser() == null) {
                                ToastUtil.showText("请先登录！");
                            } else {
                                ReaderNavigator.openDailySign(getFrameActivity());
                            }
                        } else {
                            ToastUtil.showToast(R.string.txt_network_exception);
                        }
                    }
                }

            }
        });
        // Applies the host's current tip state now that titleBar is set up.
        setTipsVisible(getFrameActivity().isHasTips());

        // 浮标广告
        floatAdView = (AdvtisementFloatView) findView(R.id.ad_float_view);
        floatAdView.setAdViewListener(new AdStatusListener() {
            @Override
            public void onAdShown() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public boolean isAdReady() {
                // The float ad may show only while this tab is not hidden.
                return !isHidden();
            }
        });

        // banner广告位
        bannerAdView = (AdvtisementBannerView) findView(R.id.ll_adview);
        bannerAdView.setPageId(getPageKey());
        bannerAdView.setAdViewListener(new AdStatusListener() {
            @Override
            public void onAdShown() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public boolean isAdReady() {
                // The banner may show only while this tab is not hidden.
                return !isHidden();
            }
        });

        // Its callbacks write to titleBar, so it is registered only after the title bar is
        // configured.
        shelfVipManager = VipInfoManager.startThread();
        shelfVipManager.addListener(vipCallback);
    }

    @Override
    public void updateUserHeader() {
        // Keeps the base header from overwriting the "done" label while editing.
        if (!editMode) {
            super.updateUserHeader();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (bannerAdView != null) {
                bannerAdView.pause();
            }
            if (floatAdView != null) {
                floatAdView.pause();
            }
            if (adManager != null) {
                adManager.pause();
            }
            if (marqueeAdView != null) {
                marqueeAdView.pause();
            }
        } else {
            if (bannerAdView != null) {
                bannerAdView.resume();
            }
            if (floatAdView != null) {
                floatAdView.resume();
            }

            if (adManager != null) {
                adManager.resume();
            }
            if (marqueeAdView != null) {
                marqueeAdView.resume();
            }
            if (shelfVipManager != null) {
                shelfVipManager.requestVipInfo();
            }
        }

        if (bookAdapter != null) {
            bookAdapter.setExposureEnabled(!hidden);
        }
    }

    private void initRecyclerView() {
        refreshLayout = (SwipeRefreshLayout) findView(R.id.content_grid_view_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 下拉刷新书架
                logClick("2012", "1-1", "");
                // When offline, the spinner stops at once. When online, the update checker runs,
                // and the spinner is stopped later by message 1056 or by the next onShelfChanged.
                if (DeviceUtils.isOnline()) {
                    ShelfUpdateChecker.startThread().startCheck();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        recyclerView = (RecyclerView) findView(R.id.content_grid_view);
        // Three columns. canScroll, findBookView and the scroll listener all read positions from
        // this manager.
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter starts with the current books list; later updates go through setData.
        bookAdapter = new BookShelfAdapter(getActivity(), books);
        recyclerView.setAdapter(bookAdapter);
        bookAdapter.notifyDataSetChanged();
        recyclerView.setOnScrollListener(scrollListener);
    }

    private void syncShelfBooks(boolean delete) {
        // Hands the selected books to the worker, passing delete through to deleteBooks. An empty
        // selection does nothing.
        final List<ShelfBook> list = ShelfBookCache.snapshot();
        if (!list.isEmpty()) {
            shelfDataLoader.deleteBooks(list, delete);
        }
    }

    public void onShelfBookAction(ShelfBook book) {
        // Opening a book needs external storage; without it only a toast is shown.
        if (DeviceUtils.isSdCardMounted()) {
            if (shelfBookOperator == null) {
                shelfBookOperator = new ShelfCoverTransition(getActivity(), shelfDataLoader, this);
            }
            shelfBookOperator.openBook(book);
        } else {
            ToastUtil.showToast(R.string.txt_not_get_SDCard);
        }
    }

    public void handleAdClick(AdvertData data) {
        // Routes a click by the ad's SDK id. With no id, the generic handler runs. GDT and JUXIAO
        // ids forward to their SDK object only when the extra has the matching type; otherwise no
        // click call is made. A BAI_DU id with a NativeAdHolder extra forwards to the Baidu
        // response.
        if (data == null) {
            return;
        }

        if (data.getSdkId() == null) {
            AdClickHandler.handleAdClick(getActivity(), data, null);
        } else if ("GDT".equals(data.getSdkId()) || data.getSdkId().startsWith("GDT_SDK")) {
            if (data.getExtra() != null && data.getExtra() instanceof NativeADDataRef) {
                NativeADDataRef ref = (NativeADDataRef) data.getExtra();
                ref.onClicked(rootView);
            }
        } else if (data.getSdkId().startsWith("JUXIAO")) { // 聚效广告
            if (data.getExtra() != null && data.getExtra() instanceof TorchAdHolder) {
                TorchAdHolder holder = (TorchAdHolder) data.getExtra();
                holder.getNativeAd().onAdClick(getActivity(), rootView, 1, new ActionCallBack() {
                    @Override
                    public void onAction(int actionType, JSONObject data) {
                        if (actionType == 1) {
                            Intent intent = new Intent(getFrameActivity(), StartNewWebActivity.class);
                            try {
                                // The page url is the path field of the SDK's JSON. If the field
                                // is missing, a JSONException is logged and no page opens.
                                intent.putExtra("url", data.getString("path"));
                                getFrameActivity().startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, holder.getDownPoint(), holder.getUpPoint());
            }
        } else if (data.getSdkId().startsWith("BAI_DU") && data.getExtra() instanceof NativeAdHolder) {
            NativeAdHolder holder = (NativeAdHolder) data.getExtra();
            holder.getNativeResponse().handleClick(holder.getView());
        } else if (!data.getSdkId().startsWith("TT_SDK") || !(data.getExtra() instanceof TTFeedAd)) {
            AdClickHandler.handleAdClick(getActivity(), data, null);
        }

        // Reported for every non-null ad, whichever branch ran, including the branches that made
        // no click call.
        AdvertTracker.reportClickEvent(null, data.getAdvId(), data);
        if (adManager != null) {
            adManager.scheduleReport(data.getId());
        }
    }

    // 显示删除菜单
    public void showDeleteDialog() {
        DeleteShelfBookDialog.newInstance(this).showInActivity(getActivity());
    }

    // 显示移动目录对话框
    public void showMoveDialog() {
        MoveShelfBookDialog.newInstance(this).showInActivity(getActivity());
    }

    @Override
    public void onComplete(boolean delete) {
        // 同步选择删除的书籍
        getFrameActivity().setGroupHide();
        syncShelfBooks(delete);
        getFrameActivity().endSelectOperate();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onProgress(String gid) {
        //同步移动的书籍
        getFrameActivity().setGroupHide();
        List<ShelfBook> list = ShelfBookCache.snapshot();
        shelfDataLoader.moveBooks(list, gid);
        getFrameActivity().endSelectOperate();
    }

    /**
     * bid is passed first, ahead of module and page ids, to match logWithDid's parameter order.
     */
    private void logClick(String moduleID, String pid, String bid) {
        LogService.getInstance().logWithDid(bid, moduleID, pid);
    }

    public void scrollToTop() {
        // Needs the view: recyclerView is null after onDestroyView.
        recyclerView.scrollToPosition(0);
    }

    /**
     * Finds a book's on-screen cell, first in an open group view and then in the grid. Grid
     * children are counted from the first visible item: adapter index 7 with first visible item 3
     * gives child 4. A book scrolled off screen gives an out-of-range child index, for which
     * getChildAt returns null.
     */
    public View findBookView(IBook book) {
        View view = null;
        if (book == null || bookAdapter == null) {
            return view;
        }
        if (getFrameActivity().isGroupShow()) {
            view = getFrameActivity().getBookItemView(book);
        }
        if (view == null) {
            int index = bookAdapter.indexOfBook(book);
            if (index >= 0) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                view = recyclerView.getChildAt(index - layoutManager.findFirstVisibleItemPosition());
            }
        }
        return view;
    }

    public void setTipsVisible(boolean hasTips) {
        // Stored even in edit mode, so setEditMode(false) can show the tip later.
        this.hasTips = hasTips;

        if (titleBar != null) {
            // 编辑模式下，不显示tips
            if (this.editMode) {
                return;
            }

            if (hasTips) {
                titleBar.showNewMsgTip();
            } else {
                titleBar.hideNewMsgTip();
            }
        }
    }

    /**
     * The weak reference lets the fragment be collected while this handler is still registered
     * with MessageCenter; every case first checks that the fragment is still there.
     */
    private static class ShelfMessageHandler extends Handler {
        WeakReference<BookShelfFragment> fragmentRef;

        public ShelfMessageHandler(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            BookShelfFragment fragment = fragmentRef.get();
            // Moves the given book to the front for an immediate redraw, then asks the worker for
            // a full reload. A failure in the local edit is logged, and the reload still happens.
            if (msg.what == 513) {
                try {
                    if (msg.obj != null) {
                        fragment.books.remove(msg.obj);
                        fragment.books.add(0, (ShelfBook) msg.obj);
                        fragment.bookAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fragment.shelfDataLoader.requestLoad(false);
            } else if (msg.what == 518) {
                // Applies the current selection as a removal with delete set to false.
                fragment.syncShelfBooks(false);
            } else if (msg.what == 519) {
                // An arg1 of 1 also drops the cached cover for the recommend key before the
                // reload.
                if (msg.arg1 == 1) {
                    ShelfCoverCache.evictCached(GlobalConstants.RECOMMEND_CACHE_KEY);
                }
                fragment.shelfDataLoader.requestLoad(false);
            } else if (msg.what == 514) {
                // Creates the worker if none exists, then reloads.
                if (fragment.shelfDataLoader == null) {
                    fragment.shelfDataLoader = BookShelfManager.startThread();
                    fragment.shelfDataLoader.setListener(fragment);
                }
                fragment.shelfDataLoader.requestLoad(false);
            } else if (msg.what == 520) {
                if (msg.obj == null) {
                    return;
                }
                // A book that belongs to a group evicts that group's cached cover, so the group
                // tile is drawn again; any other non-null object only triggers the reload.
                if (msg.obj instanceof ShelfBook) {
                    String gid = ((ShelfBook) msg.obj).getGroupId();
                    if (!TextUtils.isEmpty(gid)) {
                        ShelfCoverCache.evictCached(gid);
                    }
                }
                fragment.shelfDataLoader.requestLoad(false);
            } else if (msg.what == 515) {
                ToastUtil.showToast(R.string.txt_start_down);

                try {
                    fragment.bookAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 517) {
                ToastUtil.showToast(R.string.txt_finish_down);

                try {
                    fragment.bookAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // obj is a book id. A probe ShelfBook carrying only that id is used with contains
                // and indexOf, so the lookup depends on how ShelfBook.equals compares. The name
                // toast appears only if the book is on the shelf.
                String bookId = (String) msg.obj;
                ShelfBook book = new ShelfBook();
                book.setBookId(bookId);
                if (fragment.books.contains(book)) {
                    int idx = fragment.books.indexOf(book);
                    ShelfBook b = (ShelfBook) fragment.books.get(idx);
                    String bookName = b.getBookName();
                    ToastUtil.showText(GlobalApp.getInstance().getString(R.string.txt_finish_down_string,
                            bookName));
                }

            } else if (msg.what == 516) {
                try {
                    fragment.bookAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 1031) {
                // The 1031 and 1032 cases set or clear the shelf advert on the worker, creating
                // the worker first if needed.
                if (fragment.shelfDataLoader == null) {
                    fragment.shelfDataLoader = BookShelfManager.startThread();
                    fragment.shelfDataLoader.setListener(fragment);
                }
                fragment.shelfDataLoader.setAdvert(msg.obj);
            } else if (msg.what == 1032) {
                if (fragment.shelfDataLoader == null) {
                    fragment.shelfDataLoader = BookShelfManager.startThread();
                    fragment.shelfDataLoader.setListener(fragment);
                }
                fragment.shelfDataLoader.clearAdvert();
            } else if (msg.what == 1296) {
                if (msg.obj != null) {
                    // Adds the book through the worker instead of editing books directly.
                    fragment.shelfDataLoader.addBook((ShelfBook) msg.obj);
                }
            } else if (msg.what == 1056) {
                fragment.refreshLayout.setRefreshing(false);
            } else if (msg.what == 1312 || msg.what == 1313) {
                // Both codes restore the plain sign-in label and mark the cached VIP info as 1, so
                // onSignInClick then goes to daily sign-in instead of the gift dialog.
                if (fragment.titleBar != null) {
                    fragment.titleBar.showSignInText(GlobalApp.getInstance().getString(R.string.book_shelf_gift_bag_sign_in));
                    fragment.titleBar.stopShakeAnimation();
                }
                if (fragment.shelfVipManager != null && fragment.shelfVipManager.getVipInfo() != null) {
                    fragment.shelfVipManager.getVipInfo().getData().setIsVip(1);
                }
            }
        }
    }

    @Override
    protected boolean hasSearchBar() {
        return false;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onKeywordChanged(String newText) {

    }

    @Override
    protected void onTabOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // A collapsing app bar reports a negative offset. The value is kept for setEditMode and
        // the scroll listener, and refresh is enabled only at 0 or above and outside edit mode.
        this.appBarOffset = verticalOffset;
        if (verticalOffset >= 0 && !editMode) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int firstVisiblePosition;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Pull-to-refresh is enabled only when position 0 is the first visible item and its
            // top is not above the list's top, so a partly scrolled first row blocks it. With no
            // children, top stays 0.
            int top = 0;
            if (recyclerView == null || recyclerView.getChildCount() == 0) {

            } else {
                View c = recyclerView.getChildAt(0);
                top = c.getTop();
            }
            firstVisiblePosition = gridLayoutManager.findFirstVisibleItemPosition();
            refreshLayout.setEnabled(top >= 0 && firstVisiblePosition == 0 && !editMode && appBarOffset >= 0);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    /**
     * One buffer is reused by every getLocationOnScreen call in canScroll.
     */
    private int[] locationBuffer = new int[2];

    // 判断书架内容是否超出可见区域
    @Override
    public boolean canScroll() {
        int first = gridLayoutManager.findFirstVisibleItemPosition();
        int last = gridLayoutManager.findLastVisibleItemPosition();
        // A first visible position above 0, or a last one short of the final item, means items lie
        // off screen; e.g. 20 items with 0 to 11 visible gives true.
        boolean result = (first > 0 || last != bookAdapter.getItemCount() - 1);
        // When every item is in view, the pixel positions decide. The first item starting above
        // the list's top, or the last item reaching past the list's bottom, still means it
        // scrolls.
        if (!result) {
            View firstView = gridLayoutManager.findViewByPosition(first);
            if (firstView != null) {
                firstView.getLocationOnScreen(locationBuffer);
                int firstY = locationBuffer[1];
                recyclerView.getLocationOnScreen(locationBuffer);
                result = firstY < locationBuffer[1];
                if (!result) {
                    View lastView = gridLayoutManager.findViewByPosition(last);
                    if (lastView != null) {
                        // locationBuffer is reused, so the list's top is saved before the last
                        // view's position overwrites it.
                        int listTop = locationBuffer[1];
                        lastView.getLocationOnScreen(locationBuffer);
                        result = locationBuffer[1] + lastView.getHeight() > listTop + recyclerView.getHeight();
                    }
                }
            }
        }

        return result;
    }

    private VipInfoManager.VipListenerAdapter vipCallback = new VipInfoManager.VipListenerAdapter() {
        @Override
        public void onVipInfoLoaded(@Nullable BookShelfVipInfo info) {
            super.onVipInfoLoaded(info);
            if (info != null) {
                int isVip = info.getData().getIsVip();
                if (isVip == 0 && info.getData().getGiftBag() != null) {
                    titleBar.showSignInText(GlobalApp.getInstance().getString(R.string.book_shelf_gift_bag_receive));
                    titleBar.startShakeAnimation();
                    if (giftBagDialog == null) {
                        giftBagDialog = CommonGiftBagDialog.newInstance(info.getData().getGiftBag().getDays(), info.getData().getGiftBag().getId());
                        giftBagDialog.setReceiveListener(giftBagCallback);
                        giftBagDialog.showInActivity(getFrameActivity());
                    }
                } else {
                    titleBar.showSignInText(GlobalApp.getInstance().getString(R.string.book_shelf_gift_bag_sign_in));
                    titleBar.stopShakeAnimation();
                }
            }
        }

        @Override
        public void onVipStatusLoaded(int vip) {
            // Result of a gift-bag claim. Codes 0, 2 and 3 reset the label and stop the shake. 0
            // and 2 mark the cached info as 1, and 3 marks it -1, so onSignInClick will not offer
            // the dialog again. Any other code only shows a failure toast and leaves the label as
            // it was.
            super.onVipStatusLoaded(vip);
            if (vip == 0) {
                ToastUtil.showText(GlobalApp.getInstance().getString(R.string.book_shelf_gift_bag_get_success));
                titleBar.showSignInText(GlobalApp.getInstance().getString(R.string.book_shelf_gift_bag_sign_in));
                titleBar.stopShakeAnimation();
                if (shelfVipManager != null && shelfVipManager.getVipInfo() != null) {
                    shelfVipManager.getVipInfo().getData().setIsVip(1);
                }
                logClick("2001", "1-115", "");
            } else if (vip == 2) {
                ToastUtil.showText(GlobalApp.getInstance().getString(R.string.book_shelf_gift_bag_get_fail));
                titleBar.showSignInText(GlobalApp.getInstance().getString(R.string.book_shelf_gift_bag_sign_in));
                titleBar.stopShakeAnimation();
                if (shelfVipManager != null && shelfVipManager.getVipInfo() != null) {
                    shelfVipManager.getVipInfo().getData().setIsVip(1);
                }
            } else if (vip == 3) {
                ToastUtil.showText(GlobalApp.getInstance().getString(R.string.book_shelf_gift_bag_get_fail));
                titleBar.showSignInText(GlobalApp.getInstance().getString(R.string.book_shelf_gift_bag_sign_in));
                titleBar.stopShakeAnimation();
                if (shelfVipManager != null && shelfVipManager.getVipInfo() != null) {
                    shelfVipManager.getVipInfo().getData().setIsVip(-1);
                }
            } else {
                ToastUtil.showText(GlobalApp.getInstance().getString(R.string.book_shelf_gift_bag_get_fail_2));
            }
        }
    };

    private CommonGiftBagDialog.ReceiveListener giftBagCallback = new CommonGiftBagDialog.ReceiveListener() {
        @Override
        public void onReceive(CommonGiftBagDialog dialog, long id) {
            // When online, the claim is sent with the bag id and the dialog closes. When offline,
            // a toast is shown and the dialog stays open so the user can try again.
            if (DeviceUtils.isOnline()) {
                if (shelfVipManager != null) {
                    shelfVipManager.requestVipStatus(id);
                }
                dialog.dismiss();
            } else {
                ToastUtil.showText(GlobalApp.getInstance().getString(R.string.txt_network_exception));
            }
        }
    };

    public void removeAdFromShelf() {
        // Only an advert at index 0 is removed; an advert anywhere else stays. The edit is made on
        // books, the list last received from onShelfChanged.
        if (books != null && !books.isEmpty()) {
            if (books.get(0) instanceof AdvertData) {
                books.remove(0);
                bookAdapter.setData(books);
                if (bookAdapter != null) {
                    bookAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
