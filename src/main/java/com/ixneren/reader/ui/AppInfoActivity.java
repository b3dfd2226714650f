/*
 * Diagnostics screen that lists user id, build, channel, environment, package name and push
 * registration id in a ListView backed by the items list and InfoAdapter. Some rows carry a type,
 * and a run of fast taps on such a row flips a debug switch held by ReadSettings or AdDatePrefs.
 * clickCount, lastClickType and lastClickTime carry that tap run from one click to the next.
 * Leaving through the back button may first start a background upload of two DeviceInfo records.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.push.jg.JgPushReporter;
import com.ixneren.reader.ui.util.AdDatePrefs;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.reader.util.encrypt.ClientEncryptUtil;
import com.ixneren.reader.util.encrypt.DeviceInfo;
import com.ixneren.reader.util.encrypt.FileEncryptHelper;
import com.ixneren.readerapi.network.ErrorMsgException;
import com.ixneren.readerapi.network.UrlManager;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

public class AppInfoActivity extends AnalyticsSupportedActivity
{

	private GlobalApp globalApp = GlobalApp.getInstance();

	private InfoAdapter adapter;
	private List<InfoItem> items;
	
	private static final int TYPE_NONE = 1;
	private static final int TYPE_VIP = 2;
	private static final int TYPE_AD_LOG = 3;
	private static final int TYPE_TRACKING = 4;
	private int clickCount;
	private int lastClickType;
	private long lastClickTime;

	public static Intent createIntent(Context context) {

		return new Intent(context, AppInfoActivity.class);
	}

	/**
	 * Row model. The two-argument constructor leaves type at 0, which matches no TYPE_ constant,
	 * so such rows never trigger a switch.
	 */
	class InfoItem
	{
		public InfoItem(String title, String value)
		{
			this.title = title;
			this.value = value;
		}

		public InfoItem(String title, String value, int type)
		{
			this.title = title;
			this.value = value;
			this.type = type;
		}
		
		public String title;
		public String value;
		public int type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_app_info_layout);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
		titleBar.setLeftDrawable(R.drawable.icon_back);
		titleBar.setTitle(com.ly.adpoymer.R.string.app_name);
		titleBar.setOnTitleBarClickListener(new TitleBarView.TitleBarClickAdapter()
		{
			@Override
			public void onLeftClick()
			{
				// When WvLogger.forceLog is false, the current DeviceInfo and the test DeviceInfo
				// are both marked dirty and uploaded on a new thread. finish() runs right away
				// without waiting for the upload, and an ErrorMsgException from it is only
				// printed.
				if (!WvLogger.forceLog) {
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							DeviceInfo mDeviceInfo = ClientEncryptUtil.getDeviceInfo();
							DeviceInfo testDeviceInfo = UrlManager.getTestDeviceInfo();
							List<DeviceInfo> list = new ArrayList<DeviceInfo>();
							testDeviceInfo.setDirtyFlag();
							mDeviceInfo.setDirtyFlag();
							list.add(mDeviceInfo);
							list.add(testDeviceInfo);

							FileEncryptHelper helper = new FileEncryptHelper();
							try {
								helper.uploadDeviceInfos(list);
							} catch (ErrorMsgException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				finish();
			}

			@Override
			public void onRightClick(int index)
			{
			}
		});

		ListView listview = (ListView) findViewById(R.id.act_app_info_lv);
		items = new ArrayList<InfoItem>();

		items.add(new InfoItem("UID:", "" + globalApp.getMyUserId(), TYPE_TRACKING));
		String versionInfo = globalApp.getVersionName() + " ; " + globalApp.getVersionCode();
		items.add(new InfoItem("版本：", versionInfo, TYPE_AD_LOG));
		items.add(new InfoItem("渠道：", globalApp.getCnid() + " ; " + globalApp.getCnName()));
		// Release is checked first, then beta, then qa; if none of these checks holds, the row
		// shows alpha.
		String envName = "alpha";
		if (globalApp.getInstance().isRelease()) {
			envName = "release";
		}else if (globalApp.getInstance().isBeta()) {
			envName = "beta";
		}else if (globalApp.getInstance().isQa()) {
			envName = "qa";
		}
		items.add(new InfoItem("环境：", envName, TYPE_VIP));
		items.add(new InfoItem("包名：", getPackageName()));
		items.add(new InfoItem("J:", JgPushReporter.getRegistrationId()));
		adapter = new InfoAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InfoItem item = adapter.getInfoItem(position);
				// A tap more than 600 ms after the previous one restarts the count at 1, and a tap
				// on a row of another type also restarts it. Example: eight taps on the version
				// row, each within 600 ms, count from 1 to 8, and the eighth toggles ad logging.
				if (System.currentTimeMillis() - lastClickTime > 600L) {
					clickCount = 1;
				} else {
					clickCount++;
				}
				lastClickTime = System.currentTimeMillis();
				if (lastClickType != item.type) {
					clickCount = 1;
				}
				lastClickType = item.type;
				if (item.type == TYPE_VIP) {
					// This works only in non-release builds. The count is reset to 0 here, so
					// another eight quick taps are needed to fire again.
					if (!GlobalApp.getInstance().isRelease() && clickCount == 8) {
						clickCount = 0;
						ReadSettings.getInstance().resetVipCounts();
						ToastUtil.showToast("已清除VIP章节计数，阅读5个VIP章节后出畅读提示");
					}
				} else if (item.type == TYPE_AD_LOG) {
					// The count is not reset here, so a ninth quick tap reaches 9 and does
					// nothing. The flag flips again only after a pause or a tap on another row
					// type restarts the run.
					if (clickCount == 8) {
						if (AdDatePrefs.getInstance().isAdsLogEnabled()) {
							AdDatePrefs.getInstance().setAdsLogEnabled(false);
							ToastUtil.showToast("已关闭广告日志输出");
						}else {
							AdDatePrefs.getInstance().setAdsLogEnabled(true);
							ToastUtil.showToast("已打开广告日志输出");
						}
					}
				} else if (item.type == TYPE_TRACKING) {
					if (clickCount == 8) {
						if (AdDatePrefs.getInstance().isTrackingSingle()) {
							AdDatePrefs.getInstance().setTrackingSingle(false);
							ToastUtil.showToast("埋点恢复为每10条上报一次");
						} else {
							AdDatePrefs.getInstance().setTrackingSingle(true);
							ToastUtil.showToast("埋点已设置成单条上报");
						}
					}
				}
			}
		});
	}

	@Override
	public String getPageId()
	{
		return null;
	}


	class InfoViewHolder
	{
		public TextView nameView;
		public TextView valueView;
	}

	/**
	 * Reads the activity's items list directly. The list is filled before setAdapter, and each
	 * position maps to the same index in that list.
	 */
	class InfoAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return items.size();
		}

		public InfoItem getInfoItem(int pos)
		{
			return items.get(pos);
		}

		@Override
		public Object getItem(int pos)
		{
			return getInfoItem(pos);
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			InfoViewHolder holder;
			// A row is inflated only when no recycled view is supplied. Its two TextViews are
			// cached in a tag holder, so recycled rows skip findViewById.
			if (null == convertView)
			{
				convertView = LayoutInflater.from(AppInfoActivity.this).inflate(R.layout.item_app_info, null);
				holder = new InfoViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.item_app_info_name_tv);
				holder.valueView = (TextView) convertView.findViewById(R.id.item_app_info_value_tv);
				convertView.setTag(holder);
			} else
			{
				holder = (InfoViewHolder) convertView.getTag();
			}

			InfoItem item = getInfoItem(pos);
			holder.nameView.setText(item.title);
			holder.valueView.setText(item.value);
			return convertView;
		}

	}

}
