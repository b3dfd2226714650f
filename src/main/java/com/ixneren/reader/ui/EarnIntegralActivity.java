package com.ixneren.reader.ui;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.index.entity.EarnLogBean;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.EmptyView.EmptyViewType;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.readerapi.entity.EarnIntegralAddBean;
import com.ixneren.readerapi.indicator.TabPageIndicator;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseListener;
import com.ixneren.readerapi.utils.CacheManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.LogUtil;
import com.mianfeia.book.R;
import com.swipe.SwipeBackFragmentActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 赚取积分到达这个入口
 */
public class EarnIntegralActivity extends SwipeBackFragmentActivity implements View.OnClickListener{

    private static final String TAG = EarnIntegralActivity.class.getSimpleName();

    private ViewPager viewPager;

    private FragmentPagerAdapter pagerAdapter;

    private EarnIntegralBean integralBean;

    private EmptyView emptyView;

    private CacheManager dataCache;

    private TabPageIndicator tabIndicator;

    private NightModeOverlay pageTracker;

    private String liveAnchorName;

    private String liveVideoId;

    //直播悬浮按钮layout;
    private RelativeLayout liveLayout;

    //顶部banner广告
    private AdvtisementBannerView adBannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.earn_integral_layout);
        pageTracker = NightModeOverlay.createOverlay(this);
        dataCache = CacheManager.getInstance(this);
        initViews();
        // Runs after initViews because it touches liveLayout and emptyView, which are looked up
        // there.
        loadIntegralData();
    }

    @Override
    public String getPageId() {
        return "EarnIntegralActivity";
    }

    private void initViews(){
        adBannerView = (AdvtisementBannerView) findViewById(R.id.ll_adview);
        adBannerView.setPageId(getPageId());

        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar_view);
        titleBarView.setOnClickListener(this);
        titleBarView.setLeftDrawable(R.drawable.icon_back);
        titleBarView.setTitle("赚积分");
        titleBarView.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter() {

            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(int index) {
                if(index==0){
                    ReaderNavigator.openFrameTab1(EarnIntegralActivity.this);
                }
            }

        });

        emptyView = (EmptyView) findViewById(R.id.replay_load);

        // Only the NO_NET state retries on click; taps in the NET_ERR state do nothing.
        emptyView.setOnClickListener(new EmptyView.EmptyViewListener() {

            @Override
            public void onStateClick(EmptyViewType viewType) {
                if(viewType == EmptyViewType.NO_NET){
                    emptyView.setVisibility(View.GONE);
                    loadIntegralData();
                }
            }
        });

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to three pages on each side alive, so switching between the tabs does not
        // recreate their fragments.
        viewPager.setOffscreenPageLimit(3);

        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);

        liveLayout = (RelativeLayout)findViewById(R.id.wanvi_live_layout);
        liveLayout.setOnClickListener(this);

        // No adapter is set yet, so the current item is still 0 and this always reports the
        // first-tab event once on creation.
        if (viewPager.getCurrentItem() == 0) {
            reportEvent("2010", "1-1", "", "");
        }
    }

    /**
     * 加载页面数据
     */
    private void loadIntegralData(){
        Intent intent = getIntent();
        if(intent != null){
            // The extra is expected to be a JSON object with anchorName and videoId. Malformed
            // JSON is only logged, and the live overlay is left as the layout declares it.
            String liveInfo = intent.getStringExtra("live_info");
            if(!TextUtils.isEmpty(liveInfo)){
                try {
                    JSONObject liveJsonObject = new JSONObject(liveInfo);
                    liveAnchorName = liveJsonObject.optString("anchorName");
                    liveVideoId = liveJsonObject.optString("videoId");
                    if(!TextUtils.isEmpty(liveAnchorName)){
                        liveLayout.setVisibility(View.VISIBLE);
                        TextView anchorText = (TextView)liveLayout.findViewById(R.id.wanvi_live_title);
                        LinearLayout closeLayout = (LinearLayout)liveLayout.findViewById(R.id.wanvi_live_closed_layout);
                        closeLayout.setOnClickListener(this);
                        ImageView animIcon = (ImageView)liveLayout.findViewById(R.id.wanvi_live_gift_view);
                        animIcon.setBackgroundResource(R.drawable.anim_live_show);
                        AnimationDrawable drawable = (AnimationDrawable) animIcon.getBackground();
                        if(TextUtils.isEmpty(liveAnchorName)){
                            anchorText.setText("主播正在直播...");
                        }else{
                            anchorText.setText(liveAnchorName + "正在直播...");
                        }
                        drawable.start();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The cached bean has two uses: its currTime goes into the request, and it is shown when
        // the server sends no newer list.
        EarnIntegralBean integralCache = (EarnIntegralBean)dataCache.get("my_integral_data_key");
        requestIntegralData(integralCache);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageTracker.show();
        if (adBannerView != null){
            adBannerView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pageTracker.onAttach();
        if (adBannerView != null){
            adBannerView.pause();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the live overlay closes this screen, while its close button only hides the
            // overlay.
            case R.id.wanvi_live_layout:
                finish();
                break;
            case R.id.wanvi_live_closed_layout:
                liveLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 网络请求赚取积分数据
     */
    private void requestIntegralData(final EarnIntegralBean integralCache){
        if(DeviceUtils.isOnline()){
            showLoading();
            // The second argument is 0 when there is no cached bean or its list is null or empty,
            // which asks for the full list. Otherwise it is the cached currTime.
            ApiRequests.getEarnIntegral(new ResponseListener<EarnIntegralBean>() {

                @Override
                public void onResponse(EarnIntegralBean result, RequestDataException dataException) {
                    // The response can arrive after the activity has started finishing; views are
                    // not touched then.
                    if(!isFinishing()){
                        dismissLoading();
                        if(dataException == null){
                            if(result != null && result.getCode() == 0){
                                emptyView.setVisibility(View.GONE);
                                // A null list means there is nothing newer than the currTime sent,
                                // so the cached bean is displayed instead.
                                if(result.getListObj() == null){//不加载最新数据
                                    showIntegralPages(integralCache);
                                }else{
                                    if(result.getListObj() != null){
                                        dataCache.remove("my_integral_data_key");
                                        dataCache.put("my_integral_data_key", result);
                                    }
                                    // The earn log is cached under the dataTime string itself, and
                                    // "earn_integral_data_key" records which dataTime is current.
                                    // saveEarnLog later appends to the same key.
                                    if (!TextUtils.isEmpty(result.getDataTime())) {
                                        dataCache.remove(result.getDataTime()+"_temp");
                                        dataCache.put("earn_integral_data_key", result.getDataTime());
                                        dataCache.put(result.getDataTime(),(Serializable)result.getListLog());
                                    }
                                    showIntegralPages(result);
                                }
                            }else{
                                emptyView.showState(EmptyViewType.NET_ERR);
                            }
                        }else{
                            emptyView.showState(EmptyViewType.NET_ERR);
                        }
                    }
                }

            }, (integralCache == null||integralCache.getListObj()==null||integralCache.getListObj().isEmpty()) ? 0 : integralCache.getCurrTime());
        }else{
            emptyView.showState(EmptyViewType.NO_NET);
        }
    }

    /**
     * 展示返回数据的页面
     * @param result
     */
    private void showIntegralPages(EarnIntegralBean result){
        // The filter changes the passed bean in place. It must run before setAdapter, because the
        // adapter reads integralBean for its count and titles.
        integralBean = filterVisibleData(result);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.VISIBLE);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                LogUtil.d3(TAG, "position:"+position);
                if(position == 0){
                    reportEvent("2010", "1-1", "", "");
                }else if(position == 1){
                    reportEvent("2010", "1-2", "", "");
                }else if(position == 2){
                    reportEvent("2010", "1-3", "", "");
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        tabIndicator.setVisibility(View.VISIBLE);
        // Runs on the filtered list, so the tab index found matches the pager position.
        selectTabByValue(result);
    }

    /**
     * 过滤掉不显示的数据
     * @param result
     * @return
     */
    private EarnIntegralBean filterVisibleData(EarnIntegralBean result){
        if(result != null){
            List<EarnIntegralData> listObj = result.getListObj();
            if(listObj != null){
                List<EarnIntegralData> visblData = new ArrayList<EarnIntegralData>();
                EarnIntegralData tempData;
                for(int i=0;i<listObj.size();i++){
                    tempData = listObj.get(i);
                    // Drops modelTypes 3, 4 and 5 and keeps the order of the rest. For example,
                    // types [0,3,2,5] become [0,2], so the tab for type 2 moves from index 2 to
                    // index 1.
                    if(tempData.getModelType()!=3 && tempData.getModelType()!=4 && tempData.getModelType()!=5){
                        visblData.add(tempData);
                    }
                }
                result.setListObj(visblData);
            }
        }else{
            result = null;
        }
        return result;
    }

    /**
     * 根据从外界跳转时携带的Type值。定位到那个tab
     * @param earnIntegralBean
     */
    private void selectTabByValue(EarnIntegralBean earnIntegralBean){
        String modelType;
        if(earnIntegralBean != null){
            // The extra must be a numeric string, since Integer.valueOf throws on anything else.
            // The first matching modelType wins, and with no match the pager stays on its current
            // tab. The bean's list is expected to be non-null here.
            modelType = getIntent().getStringExtra("earn_integral_tab_value");
            if(!TextUtils.isEmpty(modelType) && viewPager != null){
                List<EarnIntegralData> sourcesList = earnIntegralBean.getListObj();
                EarnIntegralData tempData;
                for(int i=0;i<sourcesList.size();i++){
                    tempData = sourcesList.get(i);
                    if(tempData.getModelType() == Integer.valueOf(modelType)){
                        viewPager.setCurrentItem(i);
                        return;
                    }
                }
            }
        }

    }



    /**
     * Code 0 and code 2 both record the app in the earn log and refresh the adapter; they differ
     * only in the toast and in whether the event is reported. Any other code gives no feedback.
     */
    public void sendEarnIntegral(final BaseAdapter adapter,final int id,final int etype,final int dly,final String appName){
        LogUtil.d3(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> sendEarnIntegral "+" appName="+appName);
        if(DeviceUtils.isOnline()){
            ApiRequests.addEarnIntegral(id,appName,etype,dly, new ResponseListener<EarnIntegralAddBean>() {

                @Override
                public void onResponse(EarnIntegralAddBean result, RequestDataException dataException) {
                    dismissLoading();
                    if(dataException == null){
                        // Recreates the cache handle if it is missing, because saveEarnLog reads
                        // it directly.
                        if(dataCache == null){
                            dataCache = CacheManager.getInstance(EarnIntegralActivity.this);
                        }
                        if(result != null){
                            if(result.getCode()==0){
                                saveEarnLog(result, appName,etype);
                                reportEvent("2010", "1-6",""+id, appName);
                                ToastUtil.showToast(R.string.txt_earn_integral_success);
                                if(adapter != null){
                                    adapter.notifyDataSetChanged();
                                }
                            }else if(result.getCode()==2){
                                saveEarnLog(result, appName,etype);
                                ToastUtil.showToast(R.string.txt_earn_integral_again);
                                if(adapter != null){
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                    }else{
                        ToastUtil.showToast(R.string.txt_network_exception);
                        LogUtil.e(TAG, dataException.getMessage());
                    }
                }
            });
        }else{
            ToastUtil.showToast(R.string.txt_network_exception);
        }
    }

    /**
     * 每累计赚取积分一次,就在本地缓存记录
     * @param eItem
     * @param appName
     * @param etype
     */
    private void saveEarnLog(EarnIntegralAddBean eItem,String appName,int etype){
        // The key is the dataTime returned by the add call, the same key under which the earn log
        // list is cached. Each appName keeps at most one entry.
        List<EarnLogBean> cache = (List<EarnLogBean>)dataCache.get(eItem.getDataTime());
        EarnLogBean tempItem = new EarnLogBean();
        tempItem.setEarnApkName(appName);
        tempItem.setEtype(etype);
        if(cache == null || cache.isEmpty()){
            List<EarnLogBean> tempList = new ArrayList<EarnLogBean>();
            tempList.add(tempItem);
            dataCache.put(eItem.getDataTime(),(Serializable)tempList);
        }else{
            int index = indexOfApk(cache, appName);
            if(index >= 0){
                // An existing entry for the app is replaced rather than duplicated.
                cache.set(index, tempItem);
            }else{
                cache.add(tempItem);
            }
            // The changed list is written back under the same key.
            dataCache.put(eItem.getDataTime(),(Serializable)cache);
        }
    }

    /**
     * 查找某一记录是否存在
     * @param list
     * @param apkName
     * @return
     */
    public int indexOfApk(List<EarnLogBean> list,String apkName){
        // Returns the index of the first entry whose non-empty name equals apkName, or -1. Null or
        // empty names never match, so a null apkName always yields -1.
        int index = -1;
        if(list != null && !list.isEmpty()){
            EarnLogBean tempItem;
            for(int i=0;i<list.size();i++){
                tempItem = list.get(i);
                if(tempItem != null && !TextUtils.isEmpty(tempItem.getEarnApkName()) && tempItem.getEarnApkName().equals(apkName)){
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Tabs mirror integralBean's list. Type 0 shows feeds, type 2 shows downloads, and any other
     * type shows a blank Fragment.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            EarnIntegralData data;
            int type;
            if(integralBean == null || integralBean.getListObj() == null || integralBean.getListObj().isEmpty()){
                // Returns a blank page instead of null so the pager always gets a fragment.
                return new Fragment();
            }
            data = integralBean.getListObj().get(position);
            if(data != null){
                type = data.getModelType();
                LogUtil.d3(TAG, "赚取积分   type = "+type);
                switch (type) {
                    case 0:
                        fragment = new EarnIntegralFeedsFragment();
                        break;
                    case 2:
                        fragment = new EarnIntegralDownloadFragment();
                        break;
                    default:
                        break;
                }
                if(fragment != null){
                    Bundle bundle = new Bundle();
                    // The fragments read their tab data from the "data" argument key.
                    bundle.putSerializable("data", data);
                    fragment.setArguments(bundle);
                }
            }
            if(fragment == null){
                fragment = new Fragment();
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Called only for positions below getCount, which is non-zero only once integralBean
            // is set.
            return integralBean.getListObj().get(position).getHdname();
        }

        @Override
        public int getCount() {
            // Stays 0 until showIntegralPages assigns integralBean.
            return integralBean==null?0:integralBean.getListObj().size();
        }
    }

    /**
     * 统计事件
     * @param pageId
     * @param positionId
     * @param bookId
     * @param apkName
     */
    private void reportEvent(String pageId,String positionId,String bookId,String apkName){
        LogService.getInstance().logWithMsg(bookId, pageId, positionId, apkName);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered with GlobalApp here and removed again in onDestroy.
        GlobalApp.getInstance().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
        pageTracker.destroy();
        // Nulled after release; toFinish checks for null before using it.
        pageTracker = null;
        GlobalApp.getInstance().popActivity(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the exit animation. toFinish calls super.finish directly, so it skips this
        // animation.
        overridePendingTransition(R.anim.anim_myself, R.anim.back_exit);
    }

    @Override
    public void toFinish() {
        super.finish();
        if (pageTracker != null) {
            pageTracker.hide(false);
        }
    }

}
