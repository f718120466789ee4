/*
 * Keeps the client's small persistent settings as static read and write pairs over several private
 * SharedPreferences files: one for the signed-in user, one for upgrade info, one for open and hot
 * cities, one for holidays, one for refresh timestamps and periods, and a general "app" file.
 * Every setter builds an Editor and calls commit, so the write has finished when it returns. Lists
 * and maps are written as fastjson text and parsed back on read. A getter for a key never written
 * returns its fixed default (null, "", "-1", 0 or false). Most methods throw
 * IllegalArgumentException on a null context, while saveUserInfo does nothing and getUserInfo
 * returns null instead.
 */
package com.bravelin.client.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.bravelin.client.R;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.entity.CityOpenAndHot;
import com.bravelin.client.entity.HolidayEntity;
import com.bravelin.client.entity.VersionInfoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppPreferences {

	/**
	 * Names of the preference files. Each get and set pair below must use the same file name and
	 * key, or the read returns the default instead of the saved value. These fields are not final,
	 * so reassigning one at runtime moves every later read and write to another file.
	 */
	public static String userInfoPrefsName = "sp_name_userinfo";
	public static String versionPrefsName = "sp_name_version";
	public static String cityPrefsName = "sp_name_cityOpenAndHot";
	public static String holidayPrefsName = "sp_name_holidays";
	public static String appPrefsName = "app";
	public static String passengerPrefsName = "sp_name_passenger";
	public static String refreshPrefsName = "sp_refresh_period";

	/**
	 * Writes all eleven user fields in one commit, so a partly filled UserInfo overwrites every
	 * stored field. A field whose getter returns null has its key removed, because putString with
	 * null acts as remove. A null context or user is ignored without error.
	 */
	public static void saveUserInfo(Context context, UserInfo userInfo) {
		if (context == null || userInfo == null) {
			return;
		}
		Editor editor = context.getSharedPreferences(userInfoPrefsName,
				Context.MODE_PRIVATE).edit();
		editor.putString("account", userInfo.getAccount());
		editor.putString("userid", userInfo.getUserid());
		editor.putString("token", userInfo.getToken());
		editor.putString("purseid", userInfo.getPurseid());

		editor.putString("name", userInfo.getName());
		editor.putString("sex", userInfo.getSex());
		editor.putString("sexname", userInfo.getSexName());
		editor.putString("age", userInfo.getAge());
		editor.putString("uid", userInfo.getUid());
		editor.putString("oldToken", userInfo.getOldToken());
		editor.putString("loginType", userInfo.getLoginType());
		editor.commit();
	}

	/**
	 * Returns a new UserInfo for any non-null context, even when nothing was ever saved, with each
	 * missing key read as null. Only a null context gives null, so callers must test the token or
	 * uid rather than the object to tell whether a user is stored.
	 */
	public static UserInfo getUserInfo(Context context) {
		UserInfo ui = null;
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(
					userInfoPrefsName, Context.MODE_PRIVATE);
			ui = new UserInfo();
			ui.setAccount(prefs.getString("account", null));
			ui.setAge(prefs.getString("age", null));
			ui.setName(prefs.getString("name", null));
			ui.setPurseid(prefs.getString("purseid", null));
			ui.setSex(prefs.getString("sex", null));
			ui.setSexName(prefs.getString("sexname", null));
			ui.setToken(prefs.getString("token", null));
			ui.setOldToken(prefs.getString("oldToken", null));
			ui.setUserid(prefs.getString("userid", null));
			ui.setUid(prefs.getString("uid", null));
			ui.setLoginType(prefs.getString("loginType", null));
		}
		return ui;
	}

	public static void saveVersionInfo(Context context,
			VersionInfoEntity versionInfo) {
		// Unlike saveUserInfo, a null argument here throws instead of returning silently.
		if (context == null || versionInfo == null) {
			throw new IllegalArgumentException(
					"context or versionInfo can not be null");
		}
		Editor editor = context.getSharedPreferences(versionPrefsName,
				Context.MODE_PRIVATE).edit();
		editor.putString("downloadurl", versionInfo.getDownloadurl());
		editor.putString("newversion", versionInfo.getNewversion());
		editor.putString("upgradestatus", versionInfo.getUpgradestatus());
		editor.putString("versioncontent", versionInfo.getVersioncontent());
		editor.commit();
	}

	public static VersionInfoEntity getVersionInfo(Context context) {
		// As with getUserInfo, a non-null context always yields an object, and any field never
		// saved reads as null.
		VersionInfoEntity vi = null;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(
					versionPrefsName, Context.MODE_PRIVATE);
			vi = new VersionInfoEntity();
			vi.setDownloadurl(sp.getString("downloadurl", null));
			vi.setNewversion(sp.getString("newversion", null));
			vi.setUpgradestatus(sp.getString("upgradestatus", null));
			vi.setVersioncontent(sp.getString("versioncontent", null));
		}
		return vi;
	}

	/**
	 * The hot start list, the hot arrival list and the open-city map are stored as JSON text.
	 * getHotStart, getHotArrival and getOpenCities parse them back from the same keys, with
	 * "hotArrive" pairing with getHotArrival.
	 */
	public static void saveCityOpenAndHot(Context context,
			CityOpenAndHot cityOpenAndHot) {
		if (context == null || cityOpenAndHot == null) {
			throw new IllegalArgumentException(
					"context or cityOpenAndHot can not be null ");
		}
		Editor editor = context.getSharedPreferences(cityPrefsName,
				Context.MODE_PRIVATE).edit();
		editor.putString("openCountyVersion",
				cityOpenAndHot.getOpenCountyVersion());
		editor.putString("hotStart",
				JSON.toJSONString(cityOpenAndHot.getHotStart()));
		editor.putString("hotArrive",
				JSON.toJSONString(cityOpenAndHot.getHotArrival()));

		editor.putString("openCities",
				JSON.toJSONString(cityOpenAndHot.getOpen()));
		editor.commit();
	}

	/**
	 * Returns "-1" when no city data has been saved.
	 */
	public static String getOpenCountyVersion(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}
		return context.getSharedPreferences(cityPrefsName, Context.MODE_PRIVATE)
				.getString("openCountyVersion", "-1");
	}

	/**
	 * Returns an empty, non-null list when nothing is stored, and otherwise the list parsed from
	 * the JSON array. For example, stored text ["A","B"] gives a two-element list.
	 */
	public static List<String> getHotArrival(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}
		List<String> hotArrival = new ArrayList<String>();

		String hotArrivalStr = context.getSharedPreferences(cityPrefsName,
				Context.MODE_PRIVATE).getString("hotArrive", "");
		if (!TextUtils.isEmpty(hotArrivalStr)) {
			hotArrival = JSON.parseArray(hotArrivalStr, String.class);
		}
		return hotArrival;
	}

	/**
	 * Same shape as getHotArrival but for the "hotStart" key, so it also returns an empty list
	 * when nothing was saved.
	 */
	public static List<String> getHotStart(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}
		List<String> hotStart = new ArrayList<String>();

		String hotStartStr = context.getSharedPreferences(cityPrefsName,
				Context.MODE_PRIVATE).getString("hotStart", "");
		if (!TextUtils.isEmpty(hotStartStr)) {
			hotStart = JSON.parseArray(hotStartStr, String.class);
		}
		return hotStart;
	}

	/**
	 * Unlike the hot lists, this returns null when nothing is stored, so callers must check for
	 * null before a lookup, as AppUtils.getPresellDays does. The anonymous TypeReference subclass
	 * keeps the generic Map<String, Integer> type available to fastjson at runtime.
	 */
	public static Map<String, Integer> getOpenCities(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}

		Map<String, Integer> openCities = null;
		String openCitiesStr = context.getSharedPreferences(cityPrefsName,
				Context.MODE_PRIVATE).getString("openCities", "");
		if (!TextUtils.isEmpty(openCitiesStr)) {
			openCities = JSON.parseObject(openCitiesStr,
					new TypeReference<Map<String, Integer>>() {
					});
		}
		return openCities;
	}

	public static void setUserInsurePrefer(Context context, boolean prefer) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}

		Editor editor = context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).edit();
		editor.putBoolean("user_insure_prefer", prefer);
		editor.commit();
	}

	/**
	 * Returns 0 when no start time has been saved.
	 */
	public static long getLocStartTime(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}
		return context.getSharedPreferences(appPrefsName, Context.MODE_PRIVATE)
				.getLong("locStartTime", 0);
	}

	public static void setLocStartTime(Context context, long timestamp) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}

		Editor editor = context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).edit();
		editor.putLong("locStartTime", timestamp);
		editor.commit();
	}

	public static int getDefaultPresell(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}
		// The resource default is read on every call, even when a cached value exists, because
		// Java evaluates the fallback argument before getInt runs.
		int defaultDays = context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).getInt(
				"defaultPresell",
				context.getResources().getInteger(
						R.integer.client_sellday_rangle)); // 获取默认的可定天数方案，若有缓存的默认值则使用缓存值，无缓存值则使用客户端的默认值方案
		return defaultDays;
	}

	/**
	 * 保存默认的可预订天数，仅在城市无可定天数配置时使用
	 * 
	 * @param context
	 * @param newDefaultDays
	 */
	public static void setDefaultPresell(Context context, int newDefaultDays) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}
		Editor editor = context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).edit();
		// Once this key is set, getDefaultPresell returns it and no longer falls back to
		// R.integer.client_sellday_rangle.
		editor.putInt("defaultPresell", newDefaultDays);
		editor.commit();
	}

	/**
	 * 保存已加载数据文件的版本号
	 * @param context
	 * @param version
	 */
	public static void saveLoadedDataVersion(Context context, String version) {
		Editor edit = context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).edit();
		edit.putString("loadedDataVersion", version);
		edit.commit();
	}
	
	/**
	 * Returns "" when no data version has been saved.
	 */
	public static String getLoadedDataVersion(Context context) {
		return context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).getString("loadedDataVersion", "");
	}
	/**
	 * 保存起点站与到达站信息
	 * @param context
	 */
	public static void saveTripStations(Context context, String startShow, String startName, String arriveShow, String arriveName) {
		// The four values go into one commit, so getTripStations reads a set written together
		// rather than a mix of old and new values.
		Editor edit = context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).edit();
		edit.putString("startShow", startShow);
		edit.putString("startName", startName);
		edit.putString("arriveShow", arriveShow);
		edit.putString("arriveName", arriveName);
		edit.commit();
	}

	/**
	 * Index 0 holds startShow, 1 startName, 2 arriveShow and 3 arriveName, matching the parameter
	 * order of saveTripStations. Any entry never saved is "".
	 */
	public static String[] getTripStations(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE);
		String[] s = new String[4];
		s[0] = prefs.getString("startShow", "");
		s[1] = prefs.getString("startName", "");
		s[2] = prefs.getString("arriveShow", "");
		s[3] = prefs.getString("arriveName", "");
		return s;
	}
	
	/**
	 * getIgnoreVersion returns "" until this has been called.
	 */
	public static void setIgnoreVersion(Context context, String ignoreVersion) {
		if (context == null) {
			throw new IllegalArgumentException("context or version  can not be null ");
		}
		Editor edit = context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).edit();
		edit.putString("ignore_version", ignoreVersion);
		edit.commit();
	}
	
	/**
	 * getCityVersion returns "-1" until this has been called. This key lives in the app file,
	 * apart from openCountyVersion in the city file.
	 */
	public static void setCityVersion(Context context, String cityVersion) {
		if (context == null) {
			throw new IllegalArgumentException("context or cityVersion  can not be null ");
		}
		Editor edit = context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).edit();
		edit.putString("cityVersion", cityVersion);
		edit.commit();
	}
	
	public static String getCityVersion(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}
		return context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).getString("cityVersion", "-1");
	}
	public static String getIgnoreVersion(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}
		return context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).getString("ignore_version", "");
	}

	/**
	 * This and the timestamp setters after it write to the refresh file. Each matching getter
	 * returns 0 until its setter has run.
	 */
	public static void setRefreshApiPeriod(Context context,
			long refreshPeriod) {
		if (context == null) {
			throw new IllegalArgumentException("context or version  can not be null ");
		}
		Editor edit = context.getSharedPreferences(refreshPrefsName,
				Context.MODE_PRIVATE).edit();
		edit.putLong("refreshApiPeriod", refreshPeriod);
		edit.commit();
	}
	
	/**
	 * @return API接口刷新时间间隔，未保存时为0
	 */
	public static long getRefreshApiPeriod(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(refreshPrefsName,
					Context.MODE_PRIVATE).getLong("refreshApiPeriod", 0);
	}

	/**
	 * 保存订单列表刷新时间
	 * @param context
	 * @param refreshPeriod
	 */
	public static void setOrderlistRefreshTime(Context context,
			long refreshPeriod) {
		if (context == null) {
			throw new IllegalArgumentException("context or version  can not be null ");
		}
		Editor edit = context.getSharedPreferences(refreshPrefsName,
				Context.MODE_PRIVATE).edit();
		// AppUtils.logout resets this to 0, the same value an unset key reads as.
		edit.putLong("orderlistRefreshTime", refreshPeriod);
		edit.commit();
	}

	/**
	 * 获取订单列表刷新时间
	 * @param context
	 * @return
	 */
	public static long getOrderlistRefreshTime(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(refreshPrefsName,
					Context.MODE_PRIVATE).getLong("orderlistRefreshTime", 0);
	}
	/**
	 * 保存租车订单列表刷新时间
	 * @param context
	 * @param ms
	 */
	public static void setRentOrderlistRefreshTime(Context context,
			long ms) {
		if (context == null) {
			throw new IllegalArgumentException("context or version  can not be null ");
		}
		Editor edit = context.getSharedPreferences(refreshPrefsName,
				Context.MODE_PRIVATE).edit();
		// Also reset to 0 by AppUtils.logout, together with the order list time.
		edit.putLong("rentOrderlistRefreshTime", ms);
		edit.commit();
	}
	/**
	 * 获取租车订单列表刷新时间
	 * @param context
	 * @return
	 */
	public static long getRentOrderlistRefreshTime(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(refreshPrefsName,
					Context.MODE_PRIVATE).getLong("rentOrderlistRefreshTime", 0);
	}
	/**
	 * 保存会员中心Tab页刷新时间
	 * @param context
	 * @param ms
	 */
	public static void setUserCenterTabRefreshTime(Context context,
			long ms) {
		if (context == null) {
			throw new IllegalArgumentException("context or version  can not be null ");
		}
		Editor edit = context.getSharedPreferences(refreshPrefsName,
				Context.MODE_PRIVATE).edit();
		edit.putLong("userCenterTabRefreshTime", ms);
		edit.commit();
	}
	/**
	 * 获取会员中心Tab页刷新时间
	 * @param context
	 */
	public static long getUserCenterTabRefreshTime(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(refreshPrefsName,
					Context.MODE_PRIVATE).getLong("userCenterTabRefreshTime", 0);
	}
	/**
	 * 保存热点数据时间戳
	 * @param context
	 * @param time
	 */
	public static void setHotlineTime(Context context,
			long time) {
		if (context == null) {
			throw new IllegalArgumentException("context or version  can not be null ");
		}
		Editor edit = context.getSharedPreferences(refreshPrefsName,
				Context.MODE_PRIVATE).edit();
		edit.putLong("hotlineTime", time);
		edit.commit();
	}

	public static long getHotlineTime(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(refreshPrefsName,
					Context.MODE_PRIVATE).getLong("hotlineTime", 0);
	}
	/**
	 * 保存广告图片时间戳
	 * @param context
	 * @param time
	 */
	public static void setBannerTime(Context context,
			long time) {
		if (context == null) {
			throw new IllegalArgumentException("context or version  can not be null ");
		}
		Editor edit = context.getSharedPreferences(refreshPrefsName,
				Context.MODE_PRIVATE).edit();
		edit.putLong("bannerTime", time);
		edit.commit();
	}

	public static long getBannerTime(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(refreshPrefsName,
					Context.MODE_PRIVATE).getLong("bannerTime", 0);
	}
	/**
	 * 获取节假日列表刷新间隔时长
	 * @param context
	 * @return
	 */
	public static long getHolidaysPeriod(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			// The holidays period is kept in the refresh file, while the holidays timestamp and
			// list are kept in the holiday file.
			return context.getSharedPreferences(refreshPrefsName,
					Context.MODE_PRIVATE).getLong("holidaysPeriod", 0);
	}

	public static void setHolidaysPeriod(Context context, long period) {
		context.getSharedPreferences(refreshPrefsName, Context.MODE_PRIVATE).edit()
				.putLong("holidaysPeriod", period).commit();
	}
	
	public static void setHolidaysTime(Context context, long time) {
		if (context == null) {
			throw new IllegalArgumentException("context or version  can not be null ");
		}
		Editor edit = context.getSharedPreferences(holidayPrefsName,
				Context.MODE_PRIVATE).edit();
		edit.putLong("holidaysTime", time);
		edit.commit();
	}

	public static long getHolidaysTime(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(holidayPrefsName,
					Context.MODE_PRIVATE).getLong("holidaysTime", 0);
	}
	/**
	 * 保存节假日列表
	 * @param context
	 * @param holidays
	 */
	public static void saveHolidays(Context context, List<HolidayEntity> holidays) {
		if (context == null) {
			throw new IllegalArgumentException("context or version  can not be null ");
		}
		Editor edit = context.getSharedPreferences(holidayPrefsName,
				Context.MODE_PRIVATE).edit();
		// The whole list is replaced by its JSON text, and getHolidays parses it back into
		// HolidayEntity objects.
		edit.putString("holidayList", JSON.toJSONString(holidays));
		edit.commit();
	}
	/**
	 * 获取节假日列表
	 * @param context
	 * @return
	 */
	public static List<HolidayEntity> getHolidays(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}
		// Returns null, not an empty list, when no list has been saved.
		String holidayStr = context
				.getSharedPreferences(holidayPrefsName, Context.MODE_PRIVATE)
				.getString("holidayList", "");
		List<HolidayEntity> holidays = null;
		if (!TextUtils.isEmpty(holidayStr)) {
			holidays = JSON.parseArray(holidayStr, HolidayEntity.class);
		}
		return holidays;
	}
	/**
	 * 保存通知数据时间戳
	 * @param context
	 * @param time
	 */
	public static void setNoticeTime(Context context,
			long time) {
		if (context == null) {
			throw new IllegalArgumentException("context or version  can not be null ");
		}
		Editor edit = context.getSharedPreferences(refreshPrefsName,
				Context.MODE_PRIVATE).edit();
		edit.putLong("noticeTime", time);
		edit.commit();
	}

	public static long getNoticeTime(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(refreshPrefsName,
					Context.MODE_PRIVATE).getLong("noticeTime", 0);
	}
	/**
	 * switchInterval, serverTimeDiff and switchInsertTime all read as 0 until they are stored.
	 */
	public static long getSwitchInterval(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(appPrefsName,
					Context.MODE_PRIVATE).getLong("switchInterval", 0);
	}
	public static long getServerTimeDiff(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(appPrefsName,
					Context.MODE_PRIVATE).getLong("serverTimeDiff", 0);
	}

	public static void setServerTimeDiff(Context context, long serverTimeDiff) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
	
			Editor edit = context.getSharedPreferences(appPrefsName,
					Context.MODE_PRIVATE).edit();
			edit.putLong("serverTimeDiff", serverTimeDiff);
			edit.commit();
	}
	public static void setSwitchInterval(Context context, long switchInterval) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
	
			Editor edit = context.getSharedPreferences(appPrefsName,
					Context.MODE_PRIVATE).edit();
			edit.putLong("switchInterval", switchInterval);
			edit.commit();
	}
	public static long getSwitchInsertTime(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(appPrefsName,
					Context.MODE_PRIVATE).getLong("switchInsertTime", 0);
	}
	
	/**
	 * Reads false until saveVoiceCode stores a value.
	 */
	public static boolean getVoiceCodeSwitch(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(appPrefsName,
					Context.MODE_PRIVATE).getBoolean("voiceCodeSwitch", false);
	}

	public static String getVoicePhone(Context context){
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}
			return context.getSharedPreferences(appPrefsName, Context.MODE_PRIVATE).getString("voicePhone", "");
	}
	
	public static void saveVoiceCode(Context context, Long switchInsertTime, boolean voiceCodeSwitch, String phone){
			if (context == null) {
				throw new IllegalArgumentException("context  can not be null ");
			}

			Editor edit = context.getSharedPreferences(appPrefsName,
					Context.MODE_PRIVATE).edit();
			// The insert time, the switch flag and the phone share one commit, so
			// getSwitchInsertTime, getVoiceCodeSwitch and getVoicePhone read a set written
			// together.
			edit.putLong("switchInsertTime", switchInsertTime);
			edit.putBoolean("voiceCodeSwitch", voiceCodeSwitch);
			edit.putString("voicePhone", phone);
			edit.commit();
	}
	/**
	 * 设置租车Tab点击记录
	 * @param context
	 * @param b
	 */
	public static void setRentTabClicked(Context context, boolean b) {
		if (context == null) {
			throw new IllegalArgumentException("context  can not be null ");
		}
		Editor edit = context.getSharedPreferences(appPrefsName,
				Context.MODE_PRIVATE).edit();
		// getRentTabClicked reads false until this has stored a value.
		edit.putBoolean("rentTabClicked", b);
		edit.commit();

	}
	/**
	 * 是否点击过租车tab
	 * @param context
	 * @return
	 */
	public static boolean getRentTabClicked(Context context) {
		return context
				.getSharedPreferences(appPrefsName, Context.MODE_PRIVATE)
				.getBoolean("rentTabClicked", false);
	}
}
