/*
 * Holds the user profile built by ThirdPartyAuth's toUserInfo and turns it into a flat JSON string
 * for callers.
 */
package com.ixneren.readerapi.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private String openId;
    private String nickname;
    private String headImgUrl;
    private String unionId;
    private String country;
    private String province;
    private String city;
    private String sex;
    private String platform;

    
    public String getOpenId() {
		return openId;
	}
	public void setOpenId(String openId) {
		this.openId = openId;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getHeadImgUrl() {
		return headImgUrl;
	}
	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}   
    public String getUnionId() {
		return unionId;
	}
	public void setUnionId(String unionId) {
		this.unionId = unionId;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	/**
	 * Builds a new JSONObject on each call and writes every field, putting an empty string in
	 * place of null so all nine keys are present; a JSONException is only printed, and the object
	 * filled so far is still returned.
	 */
	public String toJson(){
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("openid", openId == null ? "" :  openId);
			jObj.put("nickname", nickname == null ? "" : nickname);
			jObj.put("sex", sex == null ? "" : sex);
			jObj.put("country", country == null ? "" : country);
			jObj.put("province", province == null ? "" : province);
			jObj.put("city", city == null ? "" : city);
			// unionid falls back to openId when unionId is null, and to an empty string when both
			// are null; for example, openId "a" with no unionId writes unionid "a".
			jObj.put("unionid",  unionId == null ? ( openId == null ? "" : openId ) : unionId);
			jObj.put("headimgurl", headImgUrl == null ? "" : headImgUrl);
			jObj.put("platform", platform == null ? "" : platform);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}
    
}
