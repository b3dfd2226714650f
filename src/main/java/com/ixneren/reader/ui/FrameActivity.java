/*
 * Hosts the main screen: a bottom tab bar that swaps lazily created tab fragments in one
 * container, a left sliding menu whose drag scales and shifts the content and two background
 * layers, and the bookshelf's multi-select edit mode. onCreate starts the reader service, binds
 * the chapter download service, builds the views and a main-looper handler, then requests version
 * info, whose reply the handler turns into an update dialog through MessageCenter. Intent extras
 * steer it: a tab code, a web URL, a page or activity name, a book to read or a book id. Selected
 * books live in the shared ShelfBookCache, which item clicks toggle and the edit menu counts.
 */
package com.ixneren.reader.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.view.AdvtisementShelfPopupView;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.dbservice.entity.AddShelfData;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.dbservice.entity.SOURCE_TYPE;
import com.ixneren.live.LiveFragment;
import com.ixneren.live.LiveLauncher;
import com.ixneren.live.LivePluginManager;
import com.ixneren.reader.index.entity.LiveTab;
import com.ixneren.reader.index.entity.SidebarData;
import com.ixneren.reader.index.fragment.BaseMainPageFragment;
import com.ixneren.reader.index.fragment.BookRankingsFragment;
import com.ixneren.reader.index.fragment.BookShelfFragment;
import com.ixneren.reader.index.fragment.BookStoreFragment;
import com.ixneren.reader.index.fragment.CompetitiveFragment;
import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.index.fragment.LeftMenuFragment;
import com.ixneren.reader.index.fragment.RankingsFragment;
import com.ixneren.reader.index.fragment.SearchFragment;
import com.ixneren.reader.index.view.IndexGuideView;
import com.ixneren.reader.ui.dialog.LiveDownloadApkDialog;
import com.ixneren.reader.ui.dialog.SampleConfirmDialog;
import com.ixneren.reader.ui.dialog.VersionUpdateDialog;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.ui.util.ExitHelper;
import com.ixneren.reader.ui.util.FragmentCallback;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ShelfBookCache;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.ShelfBooksGroupLayout;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.ui.view.widget.BottomMenuView;
import com.ixneren.reader.ui.view.widget.RoundCornerFrameLayout;
import com.ixneren.reader.util.DateUtils2;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.reader.util.PluginFiles;
import com.ixneren.reader.util.encrypt.FileEncryptHelper;
import com.ixneren.readerapi.ReaderService;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.content.ChapterDownloadManager;
import com.ixneren.readerapi.content.DownloadState;
import com.ixneren.readerapi.encript.PluginInfoBean;
import com.ixneren.readerapi.entity.VersionInfo;
import com.ixneren.readerapi.network.ErrorMsgException;
import com.ixneren.readerapi.network.FileDownloader;
import com.ixneren.readerapi.network.ResponseParser;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DensityUtil;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.LogUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.cfg.MultiProcessFlag;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * 书架的主页面
 */
public class FrameActivity extends SlidingFragmentActivity
		implements View.OnClickListener, Serializable {

	/**
	 * Extra key carrying an int tab code. instance() writes it, onNewIntent acts on codes 0, 1 and
	 * 4, and onResume acts on 1, 4 and 5 and then removes the extra so a code acts only once per
	 * intent.
	 */
	public static final String JUMP_FLAG = "flag";
	private static final String TAG = FrameActivity.class.getSimpleName();
	/**
	 * Set in onCreate and cleared in onDestroy. The static fetchDownloadState reaches the bound
	 * download service through it and returns null while no instance is live.
	 */
	private static FrameActivity mInstance;
	private VersionUpdateDialog mVersionDialog;
	/**
	 * True when any sidebar item last passed to madeShelfMenuIsNotice was flagged as a notice; the
	 * same value is pushed to the shelf fragment's tips indicator.
	 */
	private boolean hasTips;

	// layout
	private BottomMenuView buttomView;
	private RoundCornerFrameLayout mainLayout;

	//侧边栏相关
	private SlidingMenu slidingMenu;
	private LeftMenuFragment mLeftFragment;
	private ImageView mOverlay;
	private Animation mOverlayInAni;
	private Animation mOverlayOutAni;

	private RelativeLayout mBottomLayout;
	private ShelfBooksGroupLayout mGroupLayout;

	//编辑态操作界面
	private LinearLayout menuLayout;
	private RelativeLayout mShelfDelete;
	private TextView mBookDeleteCountView;
	private RelativeLayout mShelfMove;
	private TextView mBookMoveCountView;
	private Animation mSelectMenuShowAni;
	private Animation mSelectMenuHideAni;

	// fragment 相关
	private CompetitiveFragment mCompFragment;
	private BookRankingsFragment mEarnFragment;
	private BookShelfFragment mShelfFragment;
	private BookStoreFragment mRankFragment;
	private LiveFragment mLiveFragment;
	private BaseMainPageFragment mLastFragment;

	private View mCurrentLayout;
	/**
	 * True between startSelectOperate and endSelectOperate. It gates the counts in
	 * doSelectChanged, changes what item clicks do and stops a long-click from restarting
	 * selection.
	 */
	private boolean selectMode = false;

	/**
	 * Created in onCreate after initView. It receives version replies, MessageCenter broadcasts
	 * and the delayed layer runnables from layerScroll, and it is nulled in onDestroy.
	 */
	private MainHandler mHandler;
	boolean isBind=false;

	private NightModeOverlay mNightHelper;
	private ChapterDownloadManager mRemoteService;
	private IndexGuideView mGuideView;
	private LiveTab liveTab;
	private AdvtisementShelfPopupView mShelfDialog;
	private com.ygzhang.multithread.manager.MultiThreadSupportManager multiThreadSupportManager;

	private AdDatePrefs prefs;
	private Float startFloatScaleY;
	private boolean isdraw=true;

	/**
	 * Callbacks from the group panel. An edit request refreshes the move/delete counts while
	 * selecting, and closing the panel re-enables edge swiping unless selection mode is still
	 * keeping it disabled.
	 */
	ShelfBooksGroupLayout.ShelfGroupListener updateListener=new ShelfBooksGroupLayout.ShelfGroupListener() {
		@Override
		public void onGroupHide() {
		}

		@Override
		public void onEditRequested() {
			if (isSelectMode()) {
				doSelectChanged();
			}
		}

		@Override
		public void onGroupClose() {
			if (!isSelectMode()) {
				openSliding();
			}
		}
	};
	private float startFloatScale=0.00f;
	private float startFloatTransX=0.00f;
	private long eggs_when=0;
	private int eggs_times=0;//彩蛋点击次数

	/**
	 * Builds an intent that reuses the existing instance through CLEAR_TOP with NEW_TASK, so
	 * callers reach onNewIntent with the tab code instead of stacking a second copy.
	 */
	public static Intent instance(Context from, int from_flag) {
		Intent intent = new Intent(from, FrameActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(JUMP_FLAG, from_flag);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.host_layout);

		// The reader service is started here and stopped in onDestroy; a failure to start is
		// printed and does not stop the screen from loading.
		try {
			Intent intent = new Intent(this, ReaderService.class);
			startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (!MultiProcessFlag.isMultiProcess()) {
				MultiProcessFlag.setMultiProcess(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mInstance = this;

		// After recreation the fragment manager restores the tab fragments under their tab-name
		// tags, but the fields that setCurrentView checks are null, so it will add fresh
		// instances; hiding the restored ones keeps them from showing beneath the new ones.
		if (savedInstanceState != null) {
			Fragment index = getSupportFragmentManager().findFragmentByTag(FragmentTabIndex.BOOKSHELF.name());
			if (index != null) {
				getSupportFragmentManager().beginTransaction().hide(index).commitAllowingStateLoss();
			}

			index = getSupportFragmentManager().findFragmentByTag(FragmentTabIndex.BOUTIQUE.name());
			if (index != null) {
				getSupportFragmentManager().beginTransaction().hide(index).commitAllowingStateLoss();
			}

			index = getSupportFragmentManager().findFragmentByTag(FragmentTabIndex.LIVE.name());
			if (index != null) {
				getSupportFragmentManager().beginTransaction().hide(index).commitAllowingStateLoss();
			}

			index = getSupportFragmentManager().findFragmentByTag(FragmentTabIndex.BOOK_STACKS.name());
			if (index != null) {
				getSupportFragmentManager().beginTransaction().hide(index).commitAllowingStateLoss();
			}

			index = getSupportFragmentManager().findFragmentByTag(FragmentTabIndex.MAKE_MONEY.name());
			if (index != null) {
				getSupportFragmentManager().beginTransaction().hide(index).commitAllowingStateLoss();
			}

		}

		FileEncryptHelper fileEncryptHelper=new FileEncryptHelper();
		fileEncryptHelper.init();
		// prefs must be set before initView, which reads the stored bottom menu key, the boutique
		// show time and the guide flag.
		GlobalApp.getInstance().pushActivity(this);
		prefs = AdDatePrefs.getInstance();
		bindDownloadService();
		initView();
		// The handler must exist before requestVersionUpdata passes it to FileDownloader and
		// before MessageCenter registers it, since both deliver replies to it.
		if (mHandler == null) {
			mHandler = new MainHandler(FrameActivity.this);
		}
		requestVersionUpdata();
		MessageCenter.addHandler(mHandler);

		mNightHelper = NightModeOverlay.create(this);

		// Handles the launching intent's url, other_activity, book and bookId extras once at
		// creation; later intents take the same path through onNewIntent.
		jumpWeb();
		// Restores the last cached live tab; the left menu fragment's callback replaces it while
		// the screen runs.
		liveTab=(LiveTab)CacheManager.getInstance(this).getAsObject("live_tab_dynamic_img");
	}


	@Override
	public String getPageId() {
		return null;
	}

	private void requestPluginWork() {
		LivePluginManager.getInstance().requestPluginInfo();
	}

	/**
	 * Without a network only a toast is shown and the check is not retried; with one, the reply
	 * arrives on mHandler and MainHandler matches it by URL.
	 */
	private void requestVersionUpdata() {
		if (DeviceUtils.isNetworkAvailable()) {
			String versionUrl = UrlManager.getVersionInfoUrl();
			FileDownloader.startDownload(this, mHandler, versionUrl, null, null, true);
		} else {
			ToastUtil.show(R.string.txt_network_exception);
		}
	}

	private Bitmap mHeaderBitmap;
	/**
	 * A user with a logo URL loads it asynchronously through headerLoadListener; no user or an
	 * empty logo clears the header bitmap at once. Either way resetUserHeader then tells the tab
	 * fragments to redraw.
	 */
	private void loadHeaderImage() {
		AccountData user = GlobalApp.getInstance().getCurrentUser();
		if (null != user && !TextUtils.isEmpty(user.getLogo())) {
			ImageLoader.getInstance().loadImage(user.getLogo(), headerLoadListener);
		} else {
			resetUserHeader(null);
		}
	}

	public boolean isVersionDialogShow() {
		return mVersionDialog != null ? mVersionDialog.isDialogShowing() : false;
	}

	public void initView() {
		mainLayout = (RoundCornerFrameLayout) findViewById(R.id.host_main_drawerlayout);
		initLeftSlidingMenu();
		buttomView = (BottomMenuView) findViewById(R.id.buttom_view);
		menuLayout = (LinearLayout) findViewById(R.id.shelf_menu_layout);
		mShelfMove = (RelativeLayout) findViewById(R.id.shelf_menu_move_layout);
		mBookMoveCountView = (TextView) findViewById(R.id.tab_move_tv);
		mShelfDelete = (RelativeLayout) findViewById(R.id.shelf_menu_del_layout);
		mBookDeleteCountView = (TextView) findViewById(R.id.tab_delete_tv);
		//书架弹窗
		mShelfDialog = (AdvtisementShelfPopupView) findViewById(R.id.layout_popup_view);
		mShelfMove.setOnClickListener(this);
		mShelfDelete.setOnClickListener(this);

		// GroupView
		mGroupLayout = (ShelfBooksGroupLayout) findViewById(R.id.group_layout);
		mGroupLayout.setShelfGroupLayoutListener(updateListener);

		mBottomLayout = (RelativeLayout) findViewById(R.id.host_bottom_layout);

		// Bookshelf is the default. The boutique tab is chosen instead at most once per day, only
		// when not in single mode and the network type matches the compared values, and the show
		// time is saved at once so later launches that day open on the shelf.
		FragmentTabIndex defaultIndex = FragmentTabIndex.BOOKSHELF;
		if (!GlobalApp.getInstance().isSingle() && !DateUtils.isToday(prefs.getLastBoutiqueShowTime())) {
			String currentNetworkType = DeviceUtils.getNetworkType();
			if ("wifi".equalsIgnoreCase(currentNetworkType) || "".equalsIgnoreCase(currentNetworkType)) {
				prefs.setLastBoutiqueShowTime(System.currentTimeMillis());
				defaultIndex = FragmentTabIndex.BOUTIQUE;
			}
		}

		// The bottom bar's item set comes from the saved menu key; the left menu can change that
		// key at run time through its text-selected listener.
		buttomView.setBottomItem(
				BottomMenuView.BottomMenu.getCurrentButtom(prefs.getBottomMenuKey()).getButtomItem());
		buttomView.setBottomItemOnClickListener(new BottomMenuView.OnBottomItemClickListener() {
			@Override
			public void onItemClick(int position, BottomMenuView.BottomMenuItem item) {
				setCurrentView(item.getTabIndex());
			}
		});
		buttomView.setCheckIndex(defaultIndex);
		// The guide flag is saved before the guide is shown, so it appears on first launch only,
		// even if dismissed with back. Sliding stays disabled until the guide's dismiss listener
		// reopens it.
		if (!prefs.isIndexGuideShown()) {
			prefs.setIndexGuideShown();
			mGuideView = new IndexGuideView(this);
			mGuideView.setOnDismissListener(new IndexGuideView.DismissListener() {
				@Override
				public void onDismiss() {
					openSlideAll();
				}
			});
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			mainLayout.addView(mGuideView, params);
			forbidSlideAll();
		}
	}

	//定义侧边栏
	private void initLeftSlidingMenu() {
		mOverlay = (ImageView) findViewById(R.id.overlay_left_content);
		mOverlay.setOnClickListener(this);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_shelf_left);
		slidingMenu = getSlidingMenu();
		slidingMenu.getLayerFirst().setVisibility(View.VISIBLE);
		slidingMenu.getLayerSecond().setVisibility(View.VISIBLE);
		setBehindContentView(R.layout.main_left_menu);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setTouchModeBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// The menu behind takes 88% of the screen width, the same 0.88 fraction that onOpened
		// passes to animatorLeftContent.
		slidingMenu.setBehindWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.88));
		slidingMenu.getRootView().setBackgroundResource(R.drawable.bg_menu);
		slidingMenu.getContent().setBackgroundDrawable(null);
		slidingMenu.getContent().setBackgroundColor(Color.TRANSPARENT);
		slidingMenu.setFadeEnabled(false);
		slidingMenu.setBehindScrollScale(0);
		mLeftFragment = new LeftMenuFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.leftMenu, mLeftFragment).commitAllowingStateLoss();
		// While the menu is open, touches anywhere on the content drive it and the overlay is
		// shown to catch taps; onClosed hides the overlay and openSliding returns to edge-only
		// touches.
		slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				sendDataLog("2014", "1-1", "");
				mOverlay.setBackgroundColor(Color.TRANSPARENT);
				if (mOverlay.getVisibility() != View.VISIBLE) {
					mOverlay.setVisibility(View.VISIBLE);
				}
				slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				if (mLeftFragment != null) {
					mLeftFragment.onMenuOpen();
				}
			}
		});
		slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				animatorLeftContent(-0.88f);//恢复
			}
		});
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				mOverlay.setBackgroundColor(Color.TRANSPARENT);
				mOverlay.setVisibility(View.GONE);
				mainLayout.setSettingRadius(false);
				isdraw=true;
				openSliding();
			}
		});
		// Each scroll step feeds its offset to animatorLeftContent, which only acts on offsets at
		// or below zero.
		slidingMenu.setStartScrollListener(new SlidingMenu.OnStartScrolledListener() {
			@Override
			public void onStartScroll(int position, float positionOffset,
									  int positionOffsetPixels, boolean isVisibleTriangle) {
				animatorLeftContent(positionOffset);//开始滑动
			}


			@Override
			public void onPageSelected(int position) {

			}

		});
		mLeftFragment.setLiveTabCallback(new FragmentCallback(){
			@Override
			public void onCallback(Object o) {
				liveTab=(LiveTab)o;
			}
		});

		// A new key from the left menu is saved and rebuilds the bottom items, then
		// refreshCheckedState reapplies the check mark; a key equal to the stored one is ignored.
		mLeftFragment.setOnTextSelectedListener(new BottomMenuView.OnTextSelectedListener() {
			@Override
			public void onTextSelected(String key) {
				if (!TextUtils.equals(prefs.getBottomMenuKey(), key)) {
					prefs.setBottomMenuKey(key);
					buttomView.setBottomItem(
							BottomMenuView.BottomMenu.getCurrentButtom(key).getButtomItem());
					buttomView.refreshCheckedState();
				}
			}
		});
	}

	/**
	 * Interpolates between rest and fully open by the drag offset. At -0.5 the content scale is 1
	 * - 0.5 x 0.2 = 0.9 on both axes, and the shift is minus half of 63.64dp in pixels. Positive
	 * offsets leave the content untouched.
	 */
	private void animatorLeftContent(float positionOffset){
		if(positionOffset<=0f){
			startFloatScale=evaluate(positionOffset, 1f, 1.35f);
			startFloatScaleY=evaluate(positionOffset, 1f, 1.2f);
			startFloatTransX=evaluate(positionOffset, 0f, DensityUtil.dip2px(getBaseContext(),63.64f));
			slidingMenu.getContent().setScaleY(startFloatScaleY);
			slidingMenu.getContent().setScaleX(startFloatScaleY);
			slidingMenu.getContent().setTranslationX(startFloatTransX);

			layerScroll(positionOffset);
		}

	}


	/**
	 * Moves the two background layers along with the content. With offset o, P as 46dp in pixels
	 * and W as the first value of getScreenSize, transFirst is o x P and end1 reduces to -o x (W -
	 * P). At o = -0.88, scaleFirst = 1 - 0.88 x 0.25 = 0.78 and scaleSecond = 1 - 0.88 x 0.3 =
	 * 0.736.
	 */
	private void layerScroll(float positionOffset){
		//主界面移动时layer1 layer2 一起移动相应位置
		final float  startScaleFirst=0.25f;
		final float  startTransFirst=46f;//layer1 translateX 起点位置
		final float  startTransSecond=38f;//layer2 translateX 起点位置
		final float  scaleFirst=evaluate(positionOffset, 1f, 1 + startScaleFirst);
		final float  scaleSecond=evaluate(positionOffset, 1f, 1.3f);
		final float  transFirst=evaluate(positionOffset, 0f, DensityUtil.dip2px(getBaseContext(),startTransFirst));
		final float  transSecond=evaluate(positionOffset, 0f, DensityUtil.dip2px(getBaseContext(),startTransSecond));

		final float  end1=-transFirst*((((DeviceUtils.getScreenSize()).first).floatValue()-DensityUtil.dip2px(getBaseContext(),startTransFirst))/DensityUtil.dip2px(getBaseContext(),startTransFirst));
		final float  end2=-transSecond*((((DeviceUtils.getScreenSize()).first).floatValue()-DensityUtil.dip2px(getBaseContext(),startTransSecond))/DensityUtil.dip2px(getBaseContext(),startTransSecond));

		// The layers are updated after 20 and 50 ms, so the first layer lags the content and the
		// second lags more. Each call posts two runnables that hold the values computed for its
		// own offset.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				slidingMenu.getLayerFirst().setScaleX(scaleFirst);
				slidingMenu.getLayerFirst().setScaleY(scaleFirst);
				slidingMenu.getLayerFirst().setTranslationX(end1-scaleFirst*DensityUtil.dip2px(getBaseContext(),startTransFirst));
			}
		},20);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				slidingMenu.getLayerSecond().setScaleX(scaleSecond);
				slidingMenu.getLayerSecond().setScaleY(scaleSecond);
				// The second layer's shift also subtracts the first layer's scaled start offset,
				// placing it further left than the first layer.
				slidingMenu.getLayerSecond().setTranslationX(end2-scaleFirst*DensityUtil.dip2px(getBaseContext(),startTransFirst)-scaleSecond*DensityUtil.dip2px(getBaseContext(),startTransSecond));
			}
		},50);
	}





	/**
	 * Linear interpolation: start + fraction x (end - start). evaluate(-0.5, 1, 1.2) gives 1 +
	 * -0.5 x 0.2 = 0.9; fractions outside 0 to 1 extrapolate.
	 */
	public  Float evaluate(float fraction, Number startValue, Number endValue) {
		float startFloat = startValue.floatValue();
		return startFloat + fraction * (endValue.floatValue() - startFloat);
	}

	/**
	 * A null or empty list clears hasTips; otherwise the first item flagged as a notice sets it
	 * and ends the scan.
	 */
	public void madeShelfMenuIsNotice(List<SidebarData> datas) {
		hasTips = false;
		if (null != datas && !datas.isEmpty()) {
			for (SidebarData item : datas) {
				if (item.isNotice()) {
					hasTips = true;
					break;
				}
			}
		}
		if (mShelfFragment != null) {
			mShelfFragment.setTipsVisible(hasTips);
		}
	}


	public boolean isHasTips() {
		return hasTips;
	}

	public boolean isLeftVisiable() {
		return slidingMenu != null && slidingMenu.isMenuShowing();
	}

	/**
	 * toggle flips between open and closed, so callers that only mean to close check
	 * isLeftVisiable first.
	 */
	public void closeOrOpenLeftView() {
		if (slidingMenu != null) {
			slidingMenu.toggle();
		}
	}

	/**
	 * TOUCHMODE_NONE stops swipes from opening the menu; openSliding restores margin-only swiping,
	 * the mode set at start-up.
	 */
	private void forbidSliding() {
		if (slidingMenu != null) {
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	private void openSliding() {
		if (slidingMenu != null) {
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A missing extra reads as -1 and matches no case. The intent is then stored so that
		// jumpWeb and the next onResume read its extras.
		int flag = intent.getIntExtra(JUMP_FLAG, -1);
		switch (flag) {
			case 0:
				buttomView.setCheckIndex(FragmentTabIndex.BOOKSHELF);
				break;
			case 1:
				buttomView.setCheckIndex(FragmentTabIndex.BOUTIQUE);
				break;
			case 4:
				buttomView.setCheckIndex(FragmentTabIndex.MAKE_MONEY);
				break;
		}

		setIntent(intent);
		jumpWeb();
	}

	/**
	 * The url extra wins: when present, only the web page is opened. Otherwise other_activity is
	 * tried, and then the book and bookId extras are each handled on their own, so one intent can
	 * open a sub-page, a reader and a detail page in turn.
	 */
	private void jumpWeb() {
		String url = getIntent().getStringExtra("url");
		LogUtil.i(TAG, "FlashActivity传递到frameActivity的url:" + url);
		if (!TextUtils.isEmpty(url)) {

			Intent i = new Intent(FrameActivity.this, StartNewWebActivity.class);
			i.putExtra("url", url);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}else{
			final String other_activity=getIntent().getStringExtra("other_activity");
			if(!TextUtils.isEmpty(other_activity)) {
				// Names containing FrameActivity select a page inside this screen by the text
				// after the last dot; for example, a.b.FrameActivity.LiveFragment gives
				// LiveFragment. Unmatched names do nothing.
				if (other_activity.contains("FrameActivity")){//跳首页
					String sub_activity=other_activity.substring(other_activity.lastIndexOf(".")+1);
					if(sub_activity.equals("BookShelfFragment")){
						buttomView.setCheckIndex(FragmentTabIndex.BOOKSHELF);
					}else if (sub_activity.equals("CompetitiveFragment")){
						buttomView.setCheckIndex(FragmentTabIndex.BOUTIQUE);
					}else if (sub_activity.equals("ClassifyFragment")){
						buttomView.setCheckIndex(FragmentTabIndex.BOUTIQUE);
					}else if(sub_activity.equals("LiveFragment")){
						setCurrentView(FragmentTabIndex.LIVE);
					}else if (sub_activity.equals("RankingsFragment")){
						showSubPage(RankingsFragment.class, FragmentTabIndex.BOOK_STACKS);
					}else if(sub_activity.equals("SearchFragment")){
						showSubPage(SearchFragment.class, FragmentTabIndex.MAKE_MONEY);
					}
				} else {
					// Live pages launch directly when the live plugin is installed and otherwise
					// go through checkInstallDL. Any other name is loaded as a class and started,
					// and a name that does not resolve is printed and skipped.
					boolean isPurity=LiveLauncher.isLiveActivity(other_activity);
					if (isPurity&&LivePluginManager.getInstance().isPluginInstalled()){
						LiveLauncher.launch(this,other_activity);
					} else if (isPurity) {
						checkInstallDL();
					} else {
						Class<?> forName = null;
						try {
							forName = Class.forName(other_activity);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						if (forName != null) {
							Intent i = new Intent(FrameActivity.this, forName);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						}
					}
				}
			}
			//跳阅读
			ShelfBook book = (ShelfBook) getIntent().getSerializableExtra("h5_post_activity");
			// A book passed under h5_post_activity opens straight in ReadActivity with the
			// book-introduction source type.
			if(null != book) {
				Intent intent = ReaderNavigator.createReadIntent("",book, SOURCE_TYPE.ST_BOOKINTRODUCTION, false);
				intent.setClass(this, ReadActivity.class);
				startActivity(intent);
			}
			//跳详情
			String bookId=(String)getIntent().getSerializableExtra("bookId");
			if (bookId!=null){
				ReaderNavigator.openBookDetail(this,bookId);
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();

		mNightHelper.show();

		try {
			MobclickAgent.onResume(this);
		} catch (Exception e) {
		}
		// The tab code defaults to 0 here, which matches no case. It is removed so that returning
		// to the screen later does not switch tabs again, and each handled code first closes an
		// open left menu.
		int flag = getIntent().getIntExtra(JUMP_FLAG, 0);
		if(null!=getIntent()) {
			getIntent().removeExtra(JUMP_FLAG);
		}
		if (flag == 1) {
			if (isLeftVisiable()) {
				closeOrOpenLeftView();
			}
			buttomView.setCheckIndex(FragmentTabIndex.BOUTIQUE);
		} else if (flag == 4) {
			if (isLeftVisiable()) {
				closeOrOpenLeftView();
			}
			buttomView.setCheckIndex(FragmentTabIndex.MAKE_MONEY);
		} else if (flag == 5) {
			if (isLeftVisiable()) {
				closeOrOpenLeftView();
			}
			buttomView.setCheckIndex(FragmentTabIndex.BOOKSHELF);

		}
		// When the open group panel's group has no database books left, as after they were deleted
		// elsewhere, the panel is hidden.
		if(isGroupShow()) {
			ShelfBookGroup shelfGroup = mGroupLayout.getShelfGroup();
			if(null != shelfGroup) {
				List<ShelfBook> dataBaseBooks = shelfGroup.getDataBaseBooks();
				if(!(null!=dataBaseBooks&&!dataBaseBooks.isEmpty())){//数据被删除后
					mGroupLayout.hide();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		mNightHelper.onAttach();
		try {
			MobclickAgent.onPause(this);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result for request 256 exits the whole app. Every other result goes to the
		// tab fragment currently shown, and it is dropped if no fragment has been shown.
		if (requestCode == 256 && resultCode == Activity.RESULT_CANCELED) {
			ExitHelper.getInstance().exitApp();
			finish();
			return;
		} else if(null!=mLastFragment){
			mLastFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// The handler is removed from MessageCenter and cleared of pending messages and layer
		// runnables before it is nulled, so no queued work runs on the destroyed screen.
		super.onDestroy();
		if(null!=mHeaderBitmap&&!mHeaderBitmap.isRecycled()) {
			mHeaderBitmap.recycle();
		}
		mNightHelper.release();
		mNightHelper=null;
		MessageCenter.removeHandler(mHandler);
		mHandler.removeCallbacksAndMessages(null);
		mHandler=null;
		// Unbinding happens only once the service has connected; the download and reader services
		// are stopped either way.
		unBindAndStopDownloadService();
		if (null != mInstance) {
			mInstance = null;
		}
		if (multiThreadSupportManager != null) {
			multiThreadSupportManager.release();
			multiThreadSupportManager = null;
		}
		stopService(new Intent(this,ReaderService.class));
		GlobalApp.getInstance().exit();
		System.gc();
		System.gc();
		System.gc();

	}

//----------------------------------------------------------
//	                   书架编辑操作相关
//----------------------------------------------------------

	public void endSelectOperate() {
		// Clears the shared selection and leaves edit mode in the group panel and the shelf. The
		// bottom bar is shown at once and sliding is re-enabled.
		selectMode = false;
		ShelfBookCache.clear();
		if (mGroupLayout != null) {
			mGroupLayout.setSelectMode(false);
		}
		if (mShelfFragment != null) {
			mShelfFragment.setEditMode(false);
		}
		if (mSelectMenuHideAni == null) {
			mSelectMenuHideAni = AnimationUtils.loadAnimation(FrameActivity.this, R.anim.rv3_common_dialog_exit);
		}
		menuLayout.clearAnimation();
		menuLayout.setVisibility(View.GONE);
		menuLayout.startAnimation(mSelectMenuHideAni);
		mBottomLayout.setVisibility(View.VISIBLE);
		openSlideAll();
	}

	public void startSelectOperate() {
		// A call is ignored while the menu is already visible. Sliding is disabled first so a drag
		// cannot open the left menu while selecting.
		if (menuLayout.getVisibility() != View.VISIBLE) {
			forbidSlideAll();
			selectMode = true;
			doSelectChanged();
			if (mGroupLayout != null) {
				mGroupLayout.setSelectMode(true);
			}
			if (mSelectMenuShowAni == null) {
				mSelectMenuShowAni = AnimationUtils.loadAnimation(FrameActivity.this, R.anim.rv3_common_dialog_enter);
				// The listener is attached once, when the animation is first built; hiding the
				// bottom bar at the end keeps it visible until the menu has slid in.
				mSelectMenuShowAni.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						mBottomLayout.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
			menuLayout.clearAnimation();
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.startAnimation(mSelectMenuShowAni);
		}
	}

	/**
	 * Only recomputes the counts from ShelfBookCache; filling the cache is left to the caller.
	 */
	public void doSelectAll() {
		doSelectChanged();
	}

	public void doCancelSelectAll() {
		ShelfBookCache.clear();
		doSelectChanged();
	}

	/**
	 * Outside selection mode this does nothing. With 3 books selected, both labels receive "3" and
	 * both buttons accept clicks; with 0, the delete button is unselected and neither button
	 * accepts clicks.
	 */
	private void doSelectChanged() {
		if (selectMode) {
			int select_counter = ShelfBookCache.size();
			mBookMoveCountView.setText(this.getString(R.string.txt_move_count, "" + select_counter));
			mBookDeleteCountView.setText(this.getString(R.string.txt_delete_count, "" + select_counter));
			if (select_counter > 0) {
				mShelfDelete.setSelected(true);
				mShelfDelete.setClickable(true);
				mShelfMove.setClickable(true);
			} else {
				mShelfDelete.setSelected(false);
				mShelfDelete.setClickable(false);
				mShelfMove.setClickable(false);
			}
			if (mShelfFragment != null) {
				mShelfFragment.setEditMode(true);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled in priority order: the guide first; then, on the shelf tab, the open
		// group, selection mode, the left menu and finally the exit dialog. On any other tab it
		// returns to the shelf.
		if (mGuideView != null && mGuideView.isShowing()) {
			mGuideView.dismiss();
		} else {
			if(null==mLastFragment) {
				super.onBackPressed();
				return;
			}
			if (mLastFragment instanceof BookShelfFragment) {//当前显示为书架，退出应用
				if (isGroupShow()) {
					mGroupLayout.hide();
					if (isSelectMode()) {
						// Closing the group while selecting refreshes the move/delete counts
						// through the group listener.
						updateListener.onEditRequested();
					}
				} else if (isSelectMode()) {
					endSelectOperate();
				} else if (isLeftVisiable()) {
					closeOrOpenLeftView();
				} else {
					showExitDialog();
					LogService.getInstance().logSimple("2001", "1-62");
				}
			} else{
				setCurrentView(FragmentTabIndex.BOOKSHELF);
				buttomView.setCheckIndex(FragmentTabIndex.BOOKSHELF);
			}
		}
	}

	private void showExitDialog() {
		// isBind keeps its previous value when no user is signed in.
		AccountData user = GlobalApp.getInstance().getCurrentUser();
		if (null != user) {
			isBind=user.isBind();
		}
		// The message text is set only for bound users. Confirm exits the app; cancel sends bound
		// users to the earn-integral page and other users to the web page at the bind-third-user
		// URL.
		SampleConfirmDialog.newInstance(null, isBind?"今日还有未领取的积分\n\n免费看书还能领积分！领积分还能抽大奖！":"", "", isBind?"":"", getResources().getColor(R.color.gray_cc), new SampleConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				ExitHelper.getInstance().exitApp();
				sendDataLog("2001", "1-63",null);
				finish();
			}

			@Override
			public void onCancel() {
				if(isBind) {
					ReaderNavigator.openEarnIntegral(FrameActivity.this,null);
				} else {
					Intent intent = new Intent(FrameActivity.this, StartNewWebActivity.class);
					intent.putExtra("url", UrlManager.getBindThirduserUrl());
					startActivity(intent);
				}

				GlobalApp.getInstance().overrideActivityTransition((Context) FrameActivity.this);
				sendDataLog("2001", "1-64",null);
			}
		}).showInActivity(FrameActivity.this);
	}

	public boolean isSearchFragmentVisiable() {
		return (null != mLastFragment && mLastFragment instanceof SearchFragment);
	}

	private void forbidSlideAll() {
		forbidSliding();
	}

	private void openSlideAll() {
		openSliding();
	}

	/**
	 * Logs the tab switch; LIVE and any other tab log nothing.
	 */
	public void onTabChanged(FragmentTabIndex nextIndex) {
		switch (nextIndex) {
			case BOOKSHELF:
				sendDataLog("2007", "1-1","");
				break;
			case BOUTIQUE:
				sendDataLog("2022", "","");
				break;
			case BOOK_STACKS:
				sendDataLog("5053", "1-1","");
				break;
			case MAKE_MONEY:
				sendDataLog("5036", "","");
				break;
			default:
				break;
		}
	}

	/**
	 * Each tab fragment is created on first use and kept in its field. createdOrErrored is true
	 * only for a new instance, which is added with the tab name as its tag, while an existing one
	 * is shown. Every tab except the shelf calls hideBookShelfAd, and choosing the current tab
	 * again does nothing.
	 */
	public void setCurrentView(FragmentTabIndex nextIndex) {
		BaseMainPageFragment nextFragment = null;
		boolean createdOrErrored = true;

		switch (nextIndex) {
			case BOOKSHELF:
				if (mShelfFragment == null) {
					mShelfFragment = new BookShelfFragment();
				} else {
					createdOrErrored = false;
				}
				nextFragment = mShelfFragment;
				break;
			case BOUTIQUE:
				if (null == mCompFragment) {
					mCompFragment = new CompetitiveFragment();
				} else {
					createdOrErrored = false;
				}
				hideBookShelfAd();
				nextFragment = mCompFragment;
				break;
			case LIVE:
				if (null == mLiveFragment) {
					mLiveFragment = new LiveFragment();
				} else {
					createdOrErrored = false;
				}
				hideBookShelfAd();
				nextFragment = mLiveFragment;
				break;
			case BOOK_STACKS:
				if (mRankFragment == null) {
					mRankFragment = new BookStoreFragment();
				} else {
					createdOrErrored = false;
				}
				hideBookShelfAd();
				nextFragment = mRankFragment;
				break;
			case MAKE_MONEY:
				if (mEarnFragment == null) {
					mEarnFragment = new BookRankingsFragment();
				} else {
					createdOrErrored = false;
				}
				hideBookShelfAd();
				nextFragment = mEarnFragment;
				break;
			default:
				createdOrErrored = false;
				break;
		}

		if (mLastFragment != nextFragment) {

			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			if (mLastFragment != null) {
				trans.hide(mLastFragment);
			}
			if (!nextFragment.isAdded() && createdOrErrored) {
				trans.add(R.id.tab_pager, nextFragment, nextIndex.name());

			} else {
				trans.show(nextFragment);
			}
			// The commit is skipped while finishing, but mLastFragment and the log still update.
			// executePendingTransactions applies the change at once so isAdded is current for the
			// next call.
			if(!isFinishing()) {
				trans.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();
			}
			mLastFragment = nextFragment;
			onTabChanged(nextIndex);
		}
	}

	/** A page that other_activity names, shown in its tab's place with that tab checked. */
	private void showSubPage(Class<? extends BaseMainPageFragment> page, FragmentTabIndex index) {
		// Sub-pages are tagged with their class name, kept apart from the tab tags, and reused
		// when found. mLastFragment then points at the sub-page, so the next setCurrentView hides
		// it.
		buttomView.setCheckIndex(index);
		Fragment shown = getSupportFragmentManager().findFragmentByTag(page.getName());
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction().hide(mLastFragment);
		if (shown == null) {
			trans.add(R.id.tab_pager, shown = Fragment.instantiate(this, page.getName()), page.getName());
		} else {
			trans.show(shown);
		}
		trans.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		mLastFragment = (BaseMainPageFragment) shown;
	}

	private void checkInstallDL() {
		if (DeviceUtils.isAppInstalled("")) {
			LogUtil.i(TAG, "安装了独立版，直接打开独立版::" + DeviceUtils.isAppInstalled(""));
			LiveLauncher.launch(this, "");
		} else {
			// Both branches fetch plugin info and, when the apk named by the info URL is already
			// in the external dir and matches its MD5, open the system installer for it. They
			// differ only when it is not there: one shows a download dialog, the other starts
			// AdvertisementService to download it and shows a toast.
			if (!DeviceUtils.isDirectDownloadAllowed()) {
				LivePluginManager.getInstance().loadPluginInfo(new LivePluginManager.PluginCallback() {
					@Override
					public void onPluginInfo(final PluginInfoBean bean) {
						if (PluginFiles.isValidInExternalDir(DeviceUtils.getFileName(bean.getUrl()), bean.getMd5())) {
							File file = new File(GlobalConstants.PLUGIN_DIR + "/" + DeviceUtils.getFileName(bean.getUrl()));
							Intent installIntent = new Intent("android.intent.action.VIEW");
							installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(installIntent);
						} else {
							LiveDownloadApkDialog.newInstance(bean).showInActivity(FrameActivity.this);
						}
					}
				});
			} else {
				LivePluginManager.getInstance().loadPluginInfo(new LivePluginManager.PluginCallback() {
					@Override
					public void onPluginInfo(final PluginInfoBean bean) {
						if (PluginFiles.isValidInExternalDir(DeviceUtils.getFileName(bean.getUrl()), bean.getMd5())) {
							File file = new File(GlobalConstants.PLUGIN_DIR + "/" + DeviceUtils.getFileName(bean.getUrl()));
							Intent installIntent = new Intent("android.intent.action.VIEW");
							installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(installIntent);
						} else {
							Intent i = new Intent(FrameActivity.this, AdvertisementService.class);
							i.putExtra("Down_App_Action", bean.getUrl());
							i.putExtra("Down_apk_plugin_Action", "plugin_dl");
							startService(i);
							ToastUtil.show(R.string.txt_app_downing);
						}
					}
				});
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The move and delete buttons act only when the shelf is the fragment shown; a tap on the
		// overlay closes an open left menu.
		switch (v.getId()) {
			case R.id.shelf_menu_move_layout:
				sendDataLog("2001", "1-68", "");
				if (null != mLastFragment && mLastFragment instanceof BookShelfFragment) {
					((BookShelfFragment) mLastFragment).showMoveDialog();
				}
				break;
			case R.id.shelf_menu_del_layout:
				sendDataLog("2001", "1-9", "");
				if (null != mLastFragment && mLastFragment instanceof BookShelfFragment) {
					((BookShelfFragment) mLastFragment).showDeleteDialog();
				}
				break;
			case R.id.overlay_left_content:
				if (slidingMenu.isMenuShowing()) {
					closeOrOpenLeftView();
				}
				break;
		}

	}

	public void onItemLongClick(ShelfBook shelfBook) {
		// Long-clicks are ignored while already selecting or while the group panel's special group
		// is active. Otherwise the book's membership in the selection is toggled and selection
		// mode begins.
		if (selectMode || mGroupLayout.isSpecialGroupActive()) {
			return;
		} else {
			if (ShelfBookCache.contains(shelfBook)) {
				ShelfBookCache.remove(shelfBook);
			} else {
				ShelfBookCache.add(shelfBook);
			}
			startSelectOperate();
			sendDataLog("2001", "1-21", "");
		}
	}

	public void onItemClick(IBook item) {
		// Dispatches by item type. In selection mode a book toggles its membership and the counts
		// refresh; otherwise the shelf fragment handles it. Groups open the group panel, and
		// adverts and the add-shelf entry have their own actions.
		if (item instanceof ShelfBook) {
			if (selectMode) {
				if (ShelfBookCache.contains((ShelfBook) item)) {
					ShelfBookCache.remove((ShelfBook) item);
				} else {
					ShelfBookCache.add((ShelfBook) item);
				}
				if (isGroupShow()) {
					mGroupLayout.setSelectMode(selectMode);
				}
				doSelectChanged();
			} else {
				if (mShelfFragment != null) {
					mShelfFragment.onShelfBookAction((ShelfBook) item);
				}
			}
		} else if (item instanceof ShelfBookGroup) {
			// A group opens only when no panel is showing, and while selecting only if it is
			// editable. Sliding is disabled while the panel is open, and onGroupClose restores it.
			if ((!isGroupShow()) && (!selectMode || isGroupEdit((ShelfBookGroup) item))) {
				forbidSliding();
				mGroupLayout.show((ShelfBookGroup) item, selectMode);
			}
		} else if (item instanceof AdvertData) {
			if (mShelfFragment != null) {
				mShelfFragment.handleAdClick((AdvertData) item);
			}
		}else if(item instanceof AddShelfData){
			LogService.getInstance().logSimple("2001", "1-103");
			Intent intent = new Intent(FrameActivity.this, StartNewWebActivity.class);
			intent.putExtra("url", UrlManager.getRecommendUrl());
			startActivity(intent);
		}

	}

	public void scroll2GroupTop() {
		mGroupLayout.setSelection(0);
	}

	public boolean isGroupShow() {
		return mGroupLayout.isShowing();
	}

	public View getBookItemView(IBook book) {
		return mGroupLayout.findItemView(book);
	}

	/**
	 * Any group other than the one whose id equals RECOMMEND_CACHE_KEY is editable, and a null
	 * group also counts as editable.
	 */
	public boolean isGroupEdit(ShelfBookGroup group) {
		return null == group || !group.getGroupId().equals(GlobalConstants.RECOMMEND_CACHE_KEY);
	}

	public void notifyGroup() {
		if (mGroupLayout != null) {
			mGroupLayout.refreshBooks(isSelectMode());
		}
	}

	public void setGroupHide() {
		mGroupLayout.hide();
	}


	public boolean isSelectMode() {
		return selectMode;
	}

	private void sendDataLog(String action_id, String behavior_id, String pageId) {
		LogService.getInstance().logWithDid(pageId, action_id, behavior_id);
	}


	/**
	 * Returns null when no instance is live, when the service has not connected, or when the
	 * remote call fails.
	 */
	public static DownloadState fetchDownloadState(String taskKey) {
		if (mInstance != null) {
			return mInstance.getDownloadState(taskKey);
		}
		return null;
	}

	private DownloadState getDownloadState(String taskKey) {
		if (mRemoteService != null) {
			try {
				return mRemoteService.getDownloadState(taskKey);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private ServiceConnection mRemoteConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ChapterDownloadManager.LocalBinder, so the service must run in
			// this process; mRemoteService stays null until this runs.
			mRemoteService = ((ChapterDownloadManager.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mRemoteService = null;
		}

	};

	private void bindDownloadService() {
		Intent intent = new Intent(getApplicationContext(), ChapterDownloadManager.class);
		bindService(intent, mRemoteConnection, Context.BIND_AUTO_CREATE);
	}

	private void unBindAndStopDownloadService() {
		if (null != mRemoteService && null != mRemoteConnection) {
			unbindService(mRemoteConnection);
		}
		Intent intent = new Intent(getApplicationContext(), ChapterDownloadManager.class);
		stopService(intent);
	}

	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep a destroyed
	 * screen alive, and it drops messages once the activity has been collected. It runs on the
	 * main looper.
	 */
	private static class MainHandler extends Handler {

		private WeakReference<FrameActivity> activityRef;

		public MainHandler(FrameActivity activity) {
			super(Looper.getMainLooper());
			activityRef = new WeakReference<FrameActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FrameActivity activity = activityRef == null ? null : activityRef.get();
			if (activity != null) {
				switch (msg.what) {
					// Message 200 carries a downloaded page with its URL in obj, and only the
					// version URL is parsed. An update flag of 1 is rebroadcast as 1025 through
					// MessageCenter, which reaches this handler too; parse failures are printed
					// and dropped.
					case 200:
						String responseResult = FileDownloader.getWebContent(msg);
						String url = (String) msg.obj;
						if (url.equals(UrlManager.getVersionInfoUrl())) {
							try {
								VersionInfo versionInfo = ResponseParser.parseVersionInfo(responseResult);
								if (null != versionInfo && versionInfo.getIsUpdate() == 1) {
									Message message = Message.obtain();
									message.what = 1025;
									message.obj = versionInfo;
									MessageCenter.dispatchMessage(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (ErrorMsgException e) {
								e.printStackTrace();
							}
						}
						break;
					case 1537:
						activity.loadHeaderImage();
						break;
					case 1025:
						VersionInfo versionInfo = (VersionInfo) msg.obj;
						if (null != versionInfo) {
							// The update dialog is shown and the shelf popup is dismissed if it is
							// open, so the two do not stack; isVersionDialogShow reports on this
							// dialog.
							activity.mVersionDialog = VersionUpdateDialog.newInstance(versionInfo);
							activity.mVersionDialog.showInActivity(activity);
							if(activity.mShelfDialog.isShelfDialogShowing()){
								activity.mShelfDialog.dismissShelfDialog();
							}
						}
						break;
					// Message 1284 reapplies the night overlay and the left menu's theme; 1537
					// reloads the user header.
					case 1284:
						activity.mNightHelper.show();
						activity.mLeftFragment.refreshTheme();
						break;
				}
			}
		}
	}

	/**
	 * An empty argument means today's date in yyyy-MM-dd is used instead. The date is saved with a
	 * count of 0 when none was stored. When it differs from the stored one it is saved, and the
	 * count is reset to 0 only when DateUtils2 reports it is at least a day later; the same date
	 * again changes nothing.
	 */
	public void initLoginInfo(String lastLoginDate) {
		loadHeaderImage();
		if (TextUtils.isEmpty(lastLoginDate)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String currentLoginDate = sdf.format(new Date());
			String storedLoginDate = prefs.getLastLoginDate();
			if (TextUtils.isEmpty(storedLoginDate)) {
				prefs.setLastLoginDate(currentLoginDate);
				prefs.setDateCount(currentLoginDate, 0);
			} else if (!currentLoginDate.equals(storedLoginDate)) {
				Date currentDate = DateUtils2.parseDate(currentLoginDate, "yyyy-MM-dd");
				Date lastDate = DateUtils2.parseDate(storedLoginDate, "yyyy-MM-dd");
				boolean bNextDay = DateUtils2.isAtLeastNextDay(lastDate, currentDate);
				prefs.setLastLoginDate(currentLoginDate);
				if (bNextDay) {
					prefs.setDateCount(currentLoginDate, 0);
				}
			}
		}else{
			String storedLoginDate = prefs.getLastLoginDate();
			if(TextUtils.isEmpty(storedLoginDate)){
				prefs.setLastLoginDate(lastLoginDate);
				prefs.setDateCount(lastLoginDate, 0);
			}else if(!lastLoginDate.equals(storedLoginDate)) {
				Date currentDate = DateUtils2.parseDate(lastLoginDate, "yyyy-MM-dd");
				Date lastDate = DateUtils2.parseDate(storedLoginDate, "yyyy-MM-dd");
				boolean bNextDay = DateUtils2.isAtLeastNextDay(lastDate, currentDate);
				prefs.setLastLoginDate(lastLoginDate);
				if (bNextDay) {
					prefs.setDateCount(lastLoginDate, 0);
				}
			}
		}
	}

	/**
	 * Either fades the overlay out over 200 ms, keeping it transparent and setting it GONE when
	 * the time reaches 1, or shows it and fades it in to 30% black. The alpha is t x 255 x 0.3,
	 * which is 76 at the end; each animation is built on first use and reused.
	 */
	public void toggleOverlay() {
		if (mOverlay.getVisibility() == View.VISIBLE) {
			if (null == mOverlayOutAni) {
				mOverlayOutAni = new Animation() {
					@Override
					protected void applyTransformation(
							float interpolatedTime, Transformation t) {
						super.applyTransformation(interpolatedTime, t);
						mOverlay.setBackgroundColor(Color.TRANSPARENT);
						if (interpolatedTime == 1f) {
							mOverlay.setVisibility(View.GONE);
						}
					}
				};
				mOverlayOutAni.setDuration(200);
			}
			mOverlay.startAnimation(mOverlayOutAni);
		} else {
			mOverlay.setBackgroundColor(Color.TRANSPARENT);
			mOverlay.setVisibility(View.VISIBLE);
			if (null == mOverlayInAni) {
				mOverlayInAni = new Animation() {

					@Override
					protected void applyTransformation(
							float interpolatedTime, Transformation t) {
						super.applyTransformation(interpolatedTime, t);
						mOverlay.setBackgroundColor(Color.argb((int) (Math.abs(interpolatedTime) * 255f * 0.3), 0, 0, 0));
					}
				};
				mOverlayInAni.setDuration(200);
			}
			mOverlay.startAnimation(mOverlayInAni);
		}
	}

	private ImageLoadingListener  headerLoadListener= new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String s, View view) {

		}

		@Override
		public void onLoadingFailed(String s, View view, FailReason failReason) {
			// A failed load clears the stored header and tells the fragments to redraw without it.
			resetUserHeader(null);
		}

		@Override
		public void onLoadingComplete(String s, View view, Bitmap bitmap) {
			// The bitmap is kept only while the screen is not finishing and the bitmap has not
			// been recycled.
			if (!isFinishing() && null!=bitmap&&!bitmap.isRecycled()) {
				resetUserHeader(bitmap);
			}
		}

		@Override
		public void onLoadingCancelled(String s, View view) {

		}
	};

	//头像更新
	public Bitmap getUserHeader() {
		return mHeaderBitmap;
	}


	/**
	 * Stores the bitmap, which may be null, and asks the shelf, boutique, stacks and earn
	 * fragments that exist to redraw it; the live fragment is not told. onDestroy recycles the
	 * stored bitmap.
	 */
	private void resetUserHeader(Bitmap headerBitmap) {
		mHeaderBitmap = headerBitmap;
		if (null != mShelfFragment) {
			mShelfFragment.updateUserHeader();
		}
		if (null != mCompFragment) {
			mCompFragment.updateUserHeader();
		}
		if (null != mRankFragment) {
			mRankFragment.updateUserHeader();
		}
		if (null != mEarnFragment) {
			mEarnFragment.updateUserHeader();
		}
	}

	/**
	 * Ends by nulling every tab fragment field and mLastFragment, so setCurrentView will create
	 * and add fresh instances.
	 */
	private void removeFragment() {
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		if(null!=trans&&!trans.isEmpty()) {
			if (mEarnFragment != null && mEarnFragment.isAdded()) {
				if (!mEarnFragment.isRemoving()) {
					trans.remove(mEarnFragment);
				}
			}
			if (mShelfFragment != null && mShelfFragment.isAdded()) {
				if (!mShelfFragment.isRemoving()) {
					trans.remove(mShelfFragment);
				}
			}
			if (mCompFragment != null && mCompFragment.isAdded()) {
				if (!mCompFragment.isRemoving()) {
					trans.remove(mCompFragment);
				}
			}
			if (mLiveFragment != null && mLiveFragment.isAdded()) {
				if (!mLiveFragment.isRemoving()) {
					trans.remove(mLiveFragment);
				}
			}
			if (mRankFragment != null && mRankFragment.isAdded()) {
				if (!mRankFragment.isRemoving()) {
					trans.remove(mRankFragment);
				}
			}
			trans.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}
		mEarnFragment=null;
		mShelfFragment=null;
		mCompFragment=null;
		mLiveFragment=null;
		mRankFragment=null;
		mLastFragment=null;

	}

	/**
	 * setCurrentView calls this for every tab except the shelf, so the shelf's advert is removed
	 * whenever another tab is chosen.
	 */
	private void hideBookShelfAd() {
		if (mShelfFragment != null) {
			mShelfFragment.removeAdFromShelf();
		}
	}
}
