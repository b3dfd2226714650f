/*
 * Shows a list of app-install tasks and SDK ads, ordering not-yet-installed entries first and
 * binding each row's icon, title, size, description and action button. setData or setItems
 * rearranges the entries, getView builds or reuses a row, and bindButton picks the button label,
 * the points shown and the click action by looking up the entry's package in a list of earn
 * records cached under dataKey. A click starts AdvertisementService with the download URL for
 * install tasks, may ask the activity to credit points, and records the click under dataKey plus
 * "_temp" through saveEarnLog. getView reads integralData for install-task rows, so setData must
 * have supplied a non-null EarnIntegralData before those rows are bound.
 */
package com.ixneren.reader.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.dbservice.aidl.LogItem;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.index.entity.EarnLogBean;
import com.ixneren.reader.ui.EarnIntegralActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.network.FileDownloader;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class EarnIntegralAdapter extends BaseAdapter {

	private EarnIntegralActivity activity;
	private List<Object> items;
	/**
	 * Top padding taken from the first inflated row; afterwards it is given only to the row at
	 * position 0.
	 */
	private int paddingTop = 0;
	private com.ixneren.readerapi.utils.CacheManager storage;
	/**
	 * Cache key read once in the constructor; when it is empty getView reads no earn records, and
	 * saveEarnLog writes under this key plus "_temp".
	 */
	private String dataKey;
	/**
	 * Points table: listZT holds the install-task entries and listSDK the ad-network entries, both
	 * read by bindButton.
	 */
	private EarnIntegralData integralData;

	/**
	 * The cast means the passed activity must be an EarnIntegralActivity, otherwise construction
	 * throws ClassCastException.
	 */
	public EarnIntegralAdapter(Activity activity) {
		super();
		this.activity = (EarnIntegralActivity) activity;
		items = new ArrayList<Object>();
		storage = com.ixneren.readerapi.utils.CacheManager.get(this.activity);
		dataKey = storage.getAsString("earn_integral_data_key");
	}

	/**
	 * Replaces both the rows and the points table, then refreshes; a null or empty list leaves the
	 * adapter empty.
	 */
	public void setData(List<Object> items, EarnIntegralData data) {
		this.items.clear();
		if(items != null && !items.isEmpty()) {
			this.items.addAll(arrangeItems(items));
		}
		this.integralData = data;
		notifyDataSetChanged();
	}

	/**
	 * Replaces only the rows and keeps the integralData set earlier.
	 */
	public void setItems(List<Object> items) {
		this.items.clear();
		if(items != null && !items.isEmpty()) {
			this.items.addAll(arrangeItems(items));
		}
		notifyDataSetChanged();
	}

	// Entries whose app is not installed come first, installed ones last.
	private List<Object> arrangeItems(List<Object> results) {
		List<Object> models = new ArrayList<Object>();
		List<Object> installeds = new ArrayList<Object>();
		List<Object> uninstalleds = new ArrayList<Object>();
		if (results != null && results.size() > 0) {
			for (int i = 0; i < results.size(); i++) {
				Object item = results.get(i);
				// An install task counts as installed when its package is on the device; an ad
				// counts as installed when getAPPStatus returns 1. Entries of any other type are
				// dropped.
				if (item instanceof EarnIntegralDataInfo) {
					EarnIntegralDataInfo dataInfo = (EarnIntegralDataInfo) item;
					if(DeviceUtils.isAppInstalled(dataInfo.getPackageName())) {
						installeds.add(item);
					} else {
						uninstalleds.add(item);
					}
				} else if (item instanceof NativeADDataRef) {
					NativeADDataRef dataRef = (NativeADDataRef) item;
					if(dataRef.getAPPStatus() == 1) {
						installeds.add(item);
					} else {
						uninstalleds.add(item);
					}
				}
			}
		}
		try {
			// Moves ads ahead of install tasks within the group; Collections.sort is stable, so
			// [infoA, adB, infoC] becomes [adB, infoA, infoC].
			Collections.sort(installeds, new Comparator<Object>() {
				@Override
				public int compare(Object lhs, Object rhs) {
					boolean lhsAd = lhs instanceof NativeADDataRef;
					if(lhsAd == (rhs instanceof NativeADDataRef)) {
						return 0;
					}
					return lhsAd ? -1 : 1;
				}
			});
		} catch (ConcurrentModificationException e){
			e.printStackTrace();
		}
		try {
			Collections.sort(uninstalleds, new Comparator<Object>() {
				@Override
				public int compare(Object lhs, Object rhs) {
					boolean lhsAd = lhs instanceof NativeADDataRef;
					if(lhsAd == (rhs instanceof NativeADDataRef)) {
						return 0;
					}
					return lhsAd ? -1 : 1;
				}
			});
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
		// Uninstalled group first, installed group last, each keeping the ad-first order from the
		// sorts.
		models.addAll(uninstalleds);
		models.addAll(installeds);
		return models;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Clears the rows and drops the activity and points table; setData must run again before rows
	 * are bound.
	 */
	public void release() {
		items.clear();
		activity = null;
		integralData = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = null;
		// New rows are inflated once and their views kept in a ViewHolder tag, so recycled rows
		// skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(activity);
			view = inflater.inflate(R.layout.earn_list_download_view, null);
			holder.icon = (ImageView) view
					.findViewById(R.id.earn_dl_view_image);
			holder.title = (TextView) view.findViewById(R.id.earn_dl_view_title);
			holder.description = (TextView) view
					.findViewById(R.id.earn_dl_view_text);
			holder.button = (TextView) view.findViewById(R.id.earn_dl_view_btn);
			holder.appSizeLabel = (TextView) view.findViewById(R.id.earn_dl_layout_app_size);
			holder.buttonDesc = (TextView) view.findViewById(R.id.earn_dl_view_btn_desc);

			view.setTag(holder);
			// Padding is captured before any row has been changed by the setPadding calls below.
			if(paddingTop == 0) {
				paddingTop = view.getPaddingTop();
			}
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		// Both branches set the top padding because a recycled view keeps whatever padding its
		// previous position gave it.
		if(position == 0) {
			view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());
		} else {
			view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
		}
		
		Object item = getItem(position);
		List<EarnLogBean> logDatas = null;
		// The earn records are read from the cache on every bind, so changes stored under dataKey
		// show up the next time a row is bound.
		if (!TextUtils.isEmpty(dataKey)) {
			logDatas = (List<EarnLogBean>) storage.getAsObject(dataKey);
		}
		// Hidden by default so a recycled row never shows a size left over from an earlier install
		// task.
		holder.appSizeLabel.setVisibility(View.INVISIBLE);

		if (item instanceof EarnIntegralDataInfo) {
			EarnIntegralDataInfo dataInfo = (EarnIntegralDataInfo) item;
			if (!TextUtils.isEmpty(dataInfo.getLogoUrl())) {
				ImageLoader.getInstance().displayImage(dataInfo.getLogoUrl(),
						holder.icon, GlobalApp.getInstance().getDisplayImageOptions(), null);
			} else {
				ImageLoader.getInstance().cancelDisplayTask(holder.icon);
				holder.icon.setImageDrawable(null);
			}
			holder.appSizeLabel.setVisibility(View.VISIBLE);
			// Size is shown in megabytes, e.g. 12 becomes "12M".
			holder.appSizeLabel.setText(dataInfo.getAppSize() + "M");
			holder.title.setText(dataInfo.getAppName());
			holder.description.setText(dataInfo.getBak());
			holder.buttonDesc.setVisibility(View.GONE);
			// Logs an impression with the position, "2700" and "2-" plus the model type; the click
			// log in bindButton uses "1-".
			com.ixneren.reader.ui.util.LogService.getInstance().logWithMsg("" + position, "2700", "2-" + integralData.getModelType(), "zt_native_" + dataInfo.getAppName());
			String pkgName = dataInfo.getPackageName();
			bindButton(holder, dataInfo, pkgName, DeviceUtils.isAppInstalled(pkgName), logDatas, position, view);
		} else {
			ImageLoader.getInstance().cancelDisplayTask(holder.icon);
			holder.icon.setImageDrawable(null);
			holder.title.setText("");
			holder.description.setText("");
			holder.buttonDesc.setVisibility(View.GONE);
			holder.button.setText("");
			holder.button.setOnClickListener(null);
			holder.button.setClickable(false);
		}
		return view;
	}

	private void bindButton(ViewHolder holder, final Object data, final String apkName, final boolean installed,
		List<EarnLogBean> logDatas, final int index, View view) {

		// These defaults, 0 points and id -1, remain when no matching entry is found.
		int azIntegral = 0, integral = 0, earnId = -1;
		final LogItem logItem = new LogItem();
		logItem.setDid("" + index);
		logItem.setPft("2700");
		logItem.setPfp("1-" + this.integralData.getModelType());
		if(data instanceof EarnIntegralDataInfo) {
			if (this.integralData != null && this.integralData.getListZT() != null && !this.integralData.getListZT().isEmpty()) {
				List<EarnIntegralDataInfo> dataInfoList = this.integralData.getListZT();
				int j = 0;
				// Finds the listZT entry with the same id as the row's item.
				for (j = 0; j < dataInfoList.size(); j++) {
					EarnIntegralDataInfo curInfo =  dataInfoList.get(j);
					if (curInfo.getId() == ((EarnIntegralDataInfo) data).getId()) {
						break;
					}
				}
				// fall back to the first entry when no id matches
				if (j >= dataInfoList.size()) {
					j = 0;
				}
				// azIntegral is the points shown before the app is installed, integral the points
				// shown once it is.
				azIntegral = this.integralData.getListZT().get(j).getAzIntegral();
				integral = this.integralData.getListZT().get(j).getIntegral();
				earnId = this.integralData.getListZT().get(j).getId();
				String msg = ((EarnIntegralDataInfo) data).getAppName();
				try {
					logItem.setMsg("zt_native_" + URLEncoder.encode(msg, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else if(data instanceof NativeADDataRef) {
			if (this.integralData != null && this.integralData.getListSDK() != null && !this.integralData.getListSDK().isEmpty()) {
				EarnIntegralDataInfo item = null;
				// Uses the first listSDK entry whose advId is "GDT".
				for (EarnIntegralDataInfo i : this.integralData.getListSDK()) {
					if (i.getAdvId().equals("GDT")) {
						item = i;
						break;
					}
				}
				azIntegral = item.getAzIntegral();
				integral = item.getIntegral();
				earnId = item.getId();
				String msg = ((NativeADDataRef) data).getTitle();
				try {
					logItem.setMsg("sdk_gdt_" + URLEncoder.encode(msg, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		if (logDatas != null && !logDatas.isEmpty()) {
			// Position of the earn record for this package, negative when there is none.
			int j = activity.indexOfApk(logDatas, apkName);
			if (j >= 0) {

				int etype = logDatas.get(j).getEtype();
				// A record exists but the app is absent: etype 1 hides the points text, any other
				// etype shows azIntegral. This click downloads again but never asks for points.
				if (!installed) {
					holder.button.setText(GlobalApp.getInstance().getString(R.string.txt_install));
					if(etype == 1) {
						holder.buttonDesc.setVisibility(View.INVISIBLE);
					} else {
						holder.buttonDesc.setVisibility(View.VISIBLE);
						holder.buttonDesc.setText(GlobalApp.getInstance().getString(R.string.txt_integral_num, String.valueOf(azIntegral)));
					}

					final int earn_id = earnId;
					holder.button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The toast is only a warning; the download still starts without
							// Wi-Fi.
							if (!FileDownloader.isWifiConnected()) {
								ToastUtil.show(R.string.txt_network_notwifi);
							}
							if(data instanceof EarnIntegralDataInfo) {
								Intent intent = new Intent(activity,
										AdvertisementService.class);
								intent.putExtra("Down_App_Action",
										((EarnIntegralDataInfo) data).getDownUrl());
								activity.startService(intent);
								com.ixneren.reader.ui.util.LogService.getInstance().addLogItem(logItem);
								ToastUtil.show(R.string.txt_app_downing);
							}
							saveEarnLog(earn_id, apkName);
						}
					});
				} else {
					// A record exists and the app is installed: the button shows the installed
					// label and does nothing.
					holder.button.setText(GlobalApp.getInstance().getString(R.string.txt_installed));
					holder.buttonDesc.setVisibility(View.INVISIBLE);
					holder.button.setClickable(false);
					holder.button.setOnClickListener(null);
				}
			} else {
				// No record for this package: the points text shows azIntegral if the app is
				// absent and integral if it is installed, e.g. 50 and 20 show "20" once installed.
				holder.button.setText(GlobalApp.getInstance().getString(R.string.txt_install));
				holder.buttonDesc.setVisibility(View.VISIBLE);
				holder.buttonDesc.setText(GlobalApp.getInstance().getString(R.string.txt_integral_num,
						String.valueOf(!installed ? azIntegral : integral)));
				holder.button.setClickable(true);
				final int earn_id = earnId;
				holder.button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!FileDownloader.isWifiConnected()) {
							ToastUtil.show(R.string.txt_network_notwifi);
						}
						if(data instanceof EarnIntegralDataInfo) {
							Intent intent = new Intent(activity,
									AdvertisementService.class);
							intent.putExtra("Down_App_Action",
									((EarnIntegralDataInfo) data).getDownUrl());
							activity.startService(intent);
							ToastUtil.show(R.string.txt_app_downing);
							com.ixneren.reader.ui.util.LogService.getInstance().addLogItem(logItem);
						}
						// Points are requested only for an installed app, passing the earn id, 0,
						// 3 and the package name.
						if (activity != null && installed) {
							activity.sendEarnIntegral(EarnIntegralAdapter.this, earn_id, 0, 3, apkName);
						}
						saveEarnLog(earn_id, apkName);
					}
				});
			}
		} else {
			// No records cached at all: the same choice as above, but the click log item is queued
			// on every click, before the Wi-Fi check and for ads too.
			holder.button.setText(GlobalApp.getInstance().getString(R.string.txt_install));
			holder.buttonDesc.setVisibility(View.VISIBLE);
			holder.buttonDesc.setText(GlobalApp.getInstance().getString(R.string.txt_integral_num,
					String.valueOf(!installed ? azIntegral : integral)));
			holder.button.setClickable(true);
			final int earn_id = earnId;
			holder.button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					com.ixneren.reader.ui.util.LogService.getInstance().addLogItem(logItem);
					if (!FileDownloader.isWifiConnected()) {
						ToastUtil.show(R.string.txt_network_notwifi);
					}
					if(data instanceof EarnIntegralDataInfo) {
						Intent intent = new Intent(activity,
								AdvertisementService.class);
						intent.putExtra("Down_App_Action",
								((EarnIntegralDataInfo) data).getDownUrl());
						activity.startService(intent);
						ToastUtil.show(R.string.txt_app_downing);
					}
					if (activity != null && installed) {
						activity.sendEarnIntegral(EarnIntegralAdapter.this, earn_id, 0, 3, apkName);
					}
					saveEarnLog(earn_id, apkName);
				}
			});
		}
	}

	/**
	 * Row views cached in the row's tag by getView.
	 */
	private final class ViewHolder {
		private ImageView icon;
		private TextView title;
		private TextView description;
		private TextView button;
		private TextView appSizeLabel;
		private TextView buttonDesc;
	}

	/**
	 * Records a click in the list under dataKey plus "_temp", separate from the dataKey list
	 * getView reads, so this write alone does not change any button. A record for the same package
	 * is replaced in place and a new one appended, e.g. [a, b] stays two long after a click on b
	 * and becomes [a, b, c] after a click on c; a missing or empty list starts a new one.
	 */
	private void saveEarnLog(int earn_id, String apkName) {
		String tempKey = dataKey + "_temp";
		EarnLogBean bean = new EarnLogBean();
		bean.setEarnId(earn_id);
		bean.setEarnApkName(apkName);
		List<EarnLogBean> logDatas2 = (List<EarnLogBean>) storage.getAsObject(tempKey);
		if(logDatas2 != null && !logDatas2.isEmpty()) {
			int pos = activity.indexOfApk(logDatas2, apkName);
			if(pos >= 0) {
				logDatas2.set(pos, bean);
			} else {
				logDatas2.add(bean);
			}
			storage.put(tempKey, (Serializable) logDatas2);
		} else {
			logDatas2 = new ArrayList<EarnLogBean>();
			logDatas2.add(bean);
			storage.put(tempKey, (Serializable) logDatas2);
		}
	}
}
