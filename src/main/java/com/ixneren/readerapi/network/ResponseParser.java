/*
 * Turns server JSON strings into app objects and applies account changes. The get*OrDefault
 * helpers return 0, false or "" for keys that are missing or JSON null. parseVolumes and
 * parseVolumeArray build Volume lists from either compact "chapters" arrays (keys i and n) or full
 * "bookChapters" arrays (keys id and name). handleUserUpdate picks an action by a numeric type,
 * updates the user held by GlobalApp, then sends that user to other processes through
 * MessageCenter. parseModifyAvatarResult reuses it for logo changes.
 */
package com.ixneren.readerapi.network;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;

import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.entity.VersionInfo;
import com.ixneren.readerapi.entity.Volume;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	private static final String TAG = ResponseParser.class.getSimpleName();

	private static boolean getBooleanOrFalse(JSONObject jsonObject, String key)
			throws JSONException {
		// isNull is true both for an absent key and for an explicit JSON null. A present value
		// that is not a boolean, or the string "true" or "false", makes getBoolean throw
		// JSONException.
		if (!jsonObject.isNull(key)) {
			return jsonObject.getBoolean(key);
		} else {
			return false;
		}
	}

	/**
	 * The default here is 0, so a chapter with no id field gets id "0".
	 */
	private static int getIntOrDefault(JSONObject jsonObject, String key)
			throws JSONException {
		int defaultValue = 0;
		// getInt also converts numeric strings and truncates fractions, e.g. "12" or 12.7 both
		// give 12.
		if (!jsonObject.isNull(key)) {
			return jsonObject.getInt(key);
		} else {
			return defaultValue;
		}
	}

	private static long getLongOrDefault(JSONObject jsonObject, String key)
			throws JSONException {
		long defaultValue = 0;
		if (!jsonObject.isNull(key)) {
			return jsonObject.getLong(key);
		} else {
			return defaultValue;
		}
	}

	private static double getDoubleOrDefault(JSONObject jsonObject, String key)
			throws JSONException {
		double defaultValue = 0;
		if (!jsonObject.isNull(key)) {
			return jsonObject.getDouble(key);
		} else {
			return defaultValue;
		}
	}

	private static String getStringOrDefault(JSONObject jsonObject, String key)
			throws JSONException {
		String defaultValue = "";
		if (!jsonObject.isNull(key)) {
			return jsonObject.getString(key);
		} else {
			return defaultValue;
		}
	}

	public static boolean parseModifyAvatarResult(Activity activity, String resp) {
		boolean isOk = false;

		try {
			JSONObject jsonObject = new JSONObject(resp);
			// A missing code reads as "", which falls into the final failure branch.
			String code = jsonObject.optString("code");
			if (code.equalsIgnoreCase("0")) {
				isOk = true;
				String avatar = jsonObject.optString("logo");
				if (!TextUtils.isEmpty(avatar)) {
					// Builds a type-3 update so that handleUserUpdate's logo path stores the new
					// avatar; the null controller is fine because case 3 does not use it.
					handleUserUpdate(new JSONObject().put("type", 3).put("logo", avatar).toString(),
							activity, null);
				}
			} else if (code.equalsIgnoreCase("-1")) {
				ToastUtil.showToast("提交头像违规");
			} else {
				ToastUtil.showToast(R.string.txt_modify_fail);
				String errorMsg = jsonObject.optString("errorMsg");
				// This is caught just below and only printed, so a failure returns false after the
				// toast.
				throw new ErrorMsgException(errorMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ErrorMsgException e) {
			e.printStackTrace();
		}

		return isOk;
	}

	/**
	 * 处理用户变化
	 * 
	 * @param jsonStr
	 */
	public static void handleUserUpdate(String jsonStr, Activity activity,
			WebViewController controller) {

		// Null or empty input changes nothing and sends no broadcast.
		if (TextUtils.isEmpty(jsonStr))
			return;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);

			int type = jsonObject.optInt("type");

			int id = -1;
			AccountData userData = null;
			switch (type) {
			case 1: // 帐户变化
			{
				// Without a userId the update is ignored, so a partial account object is never
				// stored.
				id = jsonObject.optInt("userId", -1);

				if (id == -1)
					return;

				userData = new AccountData();
				userData.setId(id);
				userData.setName(jsonObject.optString("name"));
				userData.setNickName(jsonObject.optString("nickName"));
				userData.setIsVip(jsonObject.optInt("isVip", 0));
				userData.setVipChargeDate(jsonObject.optLong("chargeVipDate"));
				userData.setIsBind(jsonObject.optInt("isBind"));
				userData.setLoginNum(jsonObject.optInt("loginNum"));
				userData.setIntegral(jsonObject.optInt("integral"));
				// optDouble returns NaN for a missing key, which the cast keeps as a float NaN.
				userData.setInteDouble((float) jsonObject.optDouble("inteDouble"));
				userData.setLogo(jsonObject.optString("logo"));

				GlobalApp.getInstance().setUser(userData);

				// A full account update also closes the calling screen with RESULT_OK.
				if (activity != null && !activity.isFinishing()) {

					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}

				break;
			}
			case 2: // 修改昵称
			{
				String nickName = jsonObject.optString("nickName");

				if (TextUtils.isEmpty(nickName))
					return;

				GlobalApp sder = GlobalApp.getInstance();
				// Cases 2 to 4 change the current user in place; if there is no current user, the
				// resulting exception is swallowed by the catch below.
				userData = sder.getCurrentUser();
				userData.setNickName(nickName);
				sder.setUser(userData);

				break;
			}
			case 3: {
				String logo = jsonObject.optString("logo");
				if (TextUtils.isEmpty(logo))
					return;
				GlobalApp sder = GlobalApp.getInstance();
				userData = sder.getCurrentUser();
				userData.setLogo(logo);
				sder.setUser(userData);

				break;
			}
			case 4: // 绑定状态变化
			{
				GlobalApp sder = GlobalApp.getInstance();
				userData = sder.getCurrentUser();
				userData.setIsBind(jsonObject.optInt("isBind"));
				sder.setUser(userData);
				// controller must not be null here. Otherwise the bind state is already saved but
				// the exception skips the broadcast.
				controller.notifyDestroy();
				break;
			}
			default: {
				return;
			}
			}

			// Only the four known types get here; the default type returns early.
			if (userData != null) {
				Message msg = Message.obtain();
				msg.what = 1537;
				msg.obj = userData;
				MessageCenter.sendToOtherProcesses(msg);
			}

		} catch (Exception je) {
			// Every exception, runtime ones included, is printed and swallowed, so callers cannot
			// see a failed update.
			je.printStackTrace();
		}
	}

	// 获取Bookbase中的所有章节信息
	public static List<Volume> parseVolumes(String jStr)
			throws JSONException, ErrorMsgException {
		WvLogger.info(TAG, "Bookbase JStr = " + jStr);
		List<Volume> volumes = new ArrayList<Volume>();
		JSONObject jObj = new JSONObject(jStr);
		// A missing "list" key throws JSONException to the caller.
		JSONArray chapterLists = jObj.getJSONArray("list");

		if (chapterLists != null) {
			volumes = parseVolumeArray(chapterLists);
		}
		return volumes;
	}

	public static List<Volume> parseVolumeArray(JSONArray jsonArray)
			throws JSONException {
		List<Volume> volumes = new ArrayList<Volume>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jObj = jsonArray.getJSONObject(i);
				Volume volume = new Volume();

				JSONArray cpt = null;
				JSONArray bcpt = null;
				String volName = null;
				String volId = null;
				// "chapters" wins when both keys exist. A volume with neither key gets a null name
				// and id and no chapter list. Only the "bookChapters" form provides a volume id.
				if (!jObj.isNull("chapters")) {
					cpt = jObj.getJSONArray("chapters");
					volName = getStringOrDefault(jObj, "name");
				} else if (!jObj.isNull("bookChapters")) {
					bcpt = jObj.getJSONArray("bookChapters");
					volName = getStringOrDefault(jObj, "name");
					volId = getStringOrDefault(jObj, "id");
				}

				if (cpt != null) {
					List<Chapter> temChapters = new ArrayList<Chapter>();
					temChapters = parseCompactChapters(cpt);
					volume.setChapters(temChapters);
				} else if (bcpt != null) {
					List<Chapter> temChapters = new ArrayList<Chapter>();
					temChapters = parseChapterList(bcpt);
					volume.setChapters(temChapters);
				}

				// buyout is set only when the key is present, so otherwise Volume keeps its own
				// default.
				if (!jObj.isNull("buyout")) {
					volume.setBuyout(jObj.optInt("buyout"));
				}

				volume.setName(volName);
				volume.setId(volId);
				volumes.add(volume);
			}
		}
		return volumes;
	}

	private static List<Chapter> parseCompactChapters(JSONArray chapters)
			throws JSONException {
		List<Chapter> chapterList = new ArrayList<Chapter>();
		if (chapters != null) {
			for (int i = 0; i < chapters.length(); i++) {
				JSONObject jChapter = chapters.getJSONObject(i);
				Chapter chapter = new Chapter();
				// Compact chapters use key "i" for the id, e.g. {"i":42,"n":"Ch 1"} gives id "42"
				// and name "Ch 1"; a missing "i" gives "0".
				chapter.setId("" + getIntOrDefault(jChapter, "i"));
				chapter.setName(getStringOrDefault(jChapter, "n"));
				chapter.setIsVip(getStringOrDefault(jChapter, "isVip"));
				chapterList.add(chapter);
			}
		}
		return chapterList;
	}

	private static List<Chapter> parseChapterList(JSONArray chapters)
			throws JSONException {
		List<Chapter> chapterList = new ArrayList<Chapter>();
		if (chapters != null) {
			for (int i = 0; i < chapters.length(); i++) {
				JSONObject jChapter = chapters.getJSONObject(i);
				Chapter chapter = new Chapter();
				// The full chapter form uses "id" and "name"; the id is stored as a string in the
				// same way.
				chapter.setId("" + getIntOrDefault(jChapter, "id"));
				chapter.setName(getStringOrDefault(jChapter, "name"));
				chapter.setIsVip(getStringOrDefault(jChapter, "isVip"));
				chapterList.add(chapter);
			}
		}
		return chapterList;
	}

	// 判断首个非空卷的第一章是否带有isVip字段
	public static boolean hasVipChapters(String jStr) {
		try {
			JSONObject jObj = new JSONObject(jStr);
			JSONArray chapterLists = jObj.getJSONArray("list");
			if (chapterLists != null) {
				for (int i = 0; i < chapterLists.length(); i++) {
					JSONObject jo = chapterLists.getJSONObject(i);
					// Keys are tried in the order "c", "chapters", "bookChapters", and only the
					// first present one is examined. Volumes whose array is empty are skipped, so
					// the first non-empty volume decides, e.g.
					// [{"chapters":[]},{"bookChapters":[{"isVip":"1"}]}] gives true.
					if (!jo.isNull("c")) {
						JSONArray temArr = jo.getJSONArray("c");
						if (0 < temArr.length()) {
							JSONObject temObj = temArr.getJSONObject(0);
							if (!temObj.isNull("isVip")) {
								return true;
							}
							return false;
						}
					} else if (!jo.isNull("chapters")) {
						JSONArray temArr = jo.getJSONArray("chapters");
						if (0 < temArr.length()) {
							JSONObject temObj = temArr.getJSONObject(0);
							if (!temObj.isNull("isVip")) {
								return true;
							}
							return false;
						}
					} else if (!jo.isNull("bookChapters")) {
						JSONArray temArr = jo.getJSONArray("bookChapters");
						if (0 < temArr.length()) {
							JSONObject temObj = temArr.getJSONObject(0);
							if (!temObj.isNull("isVip")) {
								return true;
							}
							return false;
						}
					}

				}
			}
		} catch (JSONException je) {
			// Malformed JSON or a missing "list" gives false.
			je.printStackTrace();
		}
		return false;
	}

	public static String parseContent(String jStr) throws JSONException,
			ErrorMsgException {
		WvLogger.debug(ResponseParser.class, "Content JStr = " + jStr);
		String jContent = "";
		// Empty input returns "" without parsing.
		if (!TextUtils.isEmpty(jStr)) {
			JSONObject jsonObject = new JSONObject(jStr);
			String error_code = getStringOrDefault(jsonObject, "error_code");

			// A missing error_code reads as "", which is not "0", so this throws with error_msg,
			// which may itself be "".
			if (!error_code.equals("0")) {
				String error_msg = getStringOrDefault(jsonObject, "error_msg");
				throw new ErrorMsgException(error_msg);
			} else {
				// getString throws JSONException if a successful response has no content key.
				jContent = jsonObject.getString("content");
			}
		}
		return jContent;
	}

	public static VersionInfo parseVersionInfo(String jStr)
			throws JSONException, ErrorMsgException {
		WvLogger.debug(TAG, "getJSONVersionInfo JStr = " + jStr);
		final VersionInfo info = new VersionInfo();
		JSONObject jsonObject = new JSONObject(jStr);

		// A missing code reads as 0 and is treated as success.
		int errorCode = jsonObject.optInt("code");
		if (errorCode != 0) {
			info.setCode(errorCode);
			// info is not returned on this path, so callers get only the exception message and not
			// the code.
			throw new ErrorMsgException("服务器版本升级异常");
		}

		info.setCode(errorCode);
		info.setIsUpdate(jsonObject.optInt("isUpdate"));
		info.setType(jsonObject.optInt("type"));
		info.setUrl(jsonObject.optString("url"));
		info.setVersionInfo(jsonObject.optString("versionInfo"));

		return info;
	}
}
