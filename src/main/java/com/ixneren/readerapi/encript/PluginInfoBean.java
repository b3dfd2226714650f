/*
 * Holds update information for a plugin package (download URL, version, update flag, MD5, size,
 * bytes downloaded and a message) and moves it between JSON and Android Parcels. parseJson builds
 * a fresh instance from JSON through JsonUtils. writeToParcel and the Parcel constructor write and
 * read the seven fields in one fixed order, and CREATOR ties that constructor to the Parcelable
 * machinery.
 */
package com.ixneren.readerapi.encript;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;
import com.common.libraries.util.WvLogger;

public class PluginInfoBean extends BaseBean implements Parcelable{
	
	private static final String tag = PluginInfoBean.class.getSimpleName();
	public static final int UPDATE_YES = 0;//有新版本，需要更新；
	public static final int UPDATE_NO = 1;//没有新版本；
	public static final int UPDATE_FORCE = 2;//强制更新

	
	private String url;
	private String version;
	/**
	 * Meant to hold one of UPDATE_YES, UPDATE_NO or UPDATE_FORCE, though the setter and the Parcel
	 * constructor accept any int.
	 */
	private int isupdate;
	private String md5;
	private long apkSize;
	private long downloaded;
	private String updateMsg;
	
	public PluginInfoBean(){}
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing either order, or
	 * adding a field to one side alone, shifts every later value.
	 */
	protected PluginInfoBean(Parcel in){
		this.url = in.readString();
		this.version = in.readString();
		this.isupdate = in.readInt();
		this.md5 = in.readString();
		this.apkSize = in.readLong();
		this.downloaded = in.readLong();
		this.updateMsg = in.readString();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getIsupdate() {
		return isupdate;
	}

	public void setIsupdate(int isupdate) {
		this.isupdate = isupdate;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getApkSize() {
		return apkSize;
	}

	public void setApkSize(long apkSize) {
		this.apkSize = apkSize;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(long downloaded) {
		this.downloaded = downloaded;
	}

	public String getUpdateMsg() {
		return updateMsg;
	}

	public void setUpdateMsg(String updateMsg) {
		this.updateMsg = updateMsg;
	}
	
	
	/**
	 * Returns a new instance rather than filling this one. It yields null for null or empty JSON,
	 * and also, after printing the stack trace, for JSON that JsonUtils cannot parse.
	 */
	@Override
	public PluginInfoBean parseJson(String json) {
		PluginInfoBean t = null;
		if (!TextUtils.isEmpty(json)) {
			WvLogger.i3(tag, "PluginInfoBean json is " + json);
			try {
				t = JsonUtils.parseObject(json, PluginInfoBean.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return t;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.url);
		dest.writeString(this.version);
		dest.writeInt(this.isupdate);
		dest.writeString(this.md5);
		dest.writeLong(this.apkSize);
		dest.writeLong(this.downloaded);
		dest.writeString(this.updateMsg);
	}
	
	public static final Parcelable.Creator<PluginInfoBean> CREATOR = new Parcelable.Creator<PluginInfoBean>() {
		public PluginInfoBean createFromParcel(Parcel source) {
			return new PluginInfoBean(source);
		}
		
		public PluginInfoBean[] newArray(int size) {
			return new PluginInfoBean[size];
		}
	};
	
	

}
