/*
 * Holds helpers for the client: a connectivity check, number and date text formatting, the app
 * version lookup, and login state built on AppPreferences. logout and isLoggedIn both read the
 * stored user through AppPreferences.getUserInfo. getPresellDays combines the cached default, the
 * cached open-city map and a CityStore lookup to choose a day count.
 */
package com.bravelin.client.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.util2.CalendarUtils;
import com.bravelin.client.util2.DateFormatter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class AppUtils {
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		// Returns true as soon as any network the system reports is in the CONNECTED state. It
		// returns false when the array is null or when no network is connected.
		NetworkInfo[] info = cm.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 去掉小数尾部的0
	 * @param s
	 * @return
	 */
	public static String trimTrailingZeros(String s){
		// Only strings with a "." after the first character are trimmed. The end anchor makes the
		// reluctant pattern still take the whole trailing run of zeros: "12.500" becomes "12.5",
		// and "3.00" becomes "3." and then "3". "100" and ".50" come back unchanged.
		if(s.indexOf(".") > 0){
			s = s.replaceAll("0+?$", "");//去掉多余的0
			s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
		}
		return s;
	}
	/**
	 * get client version name
	 * @param context
	 * @return
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo packageInfo = context
					.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// If the package lookup throws, the method returns "", because the exception is only
			// printed.
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	} 
	
	
	/**
	 * 格式化成  例如 11月04日 今天  、 12月04日 周一
	 * @param context
	 * @param dateStr
	 * @return
	 */
	public static String formatDateLabel(Context context, String dateStr){
		// Both dates are reduced to the yyyy-MM-dd pattern, because the compareTo checks below
		// need identical instants to count as the same day.
		Date startDate = DateFormatter.parseDate(dateStr, "yyyy-MM-dd");
        Date current = DateFormatter.normalizeDate(new Date(), "yyyy-MM-dd");
        Calendar curDateTime = Calendar.getInstance();
        Calendar tripDateTime = Calendar.getInstance();
        curDateTime.setTime(current);
        tripDateTime.setTime(startDate);
        
        Calendar tripDateTime2 = Calendar.getInstance();
        tripDateTime2.setTime(startDate);
        String dateText = "";
        try {
			// If parsing fails, the date part stays "" and the result carries only the day label.
			dateText = DateFormatter.reformatDate(dateStr, "yyyy-MM-dd", "MM月dd日");
		} catch (ParseException e) {
			e.printStackTrace();
		}
        String dayDesc = "";
        if (tripDateTime.compareTo(curDateTime) == 0){
              dayDesc = "今天";
        } else {
			// Today is stepped forward one day at a time, so the same calendar is checked against
			// tomorrow and then the day after.
			curDateTime.add(Calendar.DATE, 1);
			if (tripDateTime.compareTo(curDateTime) == 0) {
				dayDesc = "明天";
			} else {
				curDateTime.add(Calendar.DATE, 1);
				if (tripDateTime.compareTo(curDateTime) == 0) {
					dayDesc = "后天";
				}
			}
		}
        if(!TextUtils.isEmpty(dayDesc)) {
			return dateText + " " + dayDesc;
		}else {
			// Any date outside the next three days gets " 周" plus the numeral for
			// Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, so a Monday passes 2.
			String dayInWeek = CalendarUtils.getChineseNumeral(context, tripDateTime2.get(Calendar.DAY_OF_WEEK));
			dayDesc =  " 周" + dayInWeek;
			return dateText + dayDesc;
		}
	}
	/**
	 * 退出登录
	 * @param context
	 */
	public static void logout(Context context) {
		// Only the account is carried over. Saving a fresh UserInfo writes every user key, so the
		// stored token, uid and other fields take the new object's values.
		String account = getUserInfo(context).getAccount();

		UserInfo userInfo = new UserInfo();
		userInfo.setAccount(account);
		HttpHelper.clearCookies(context);
		AppPreferences.saveUserInfo(context, userInfo);
		AppPreferences.setOrderlistRefreshTime(context, 0);
		AppPreferences.setRentOrderlistRefreshTime(context, 0);
	}
	

	/**
	 * 获取当前登录用户信息
	 * @return
	 */
	public static UserInfo getUserInfo(Context context) {
		UserInfo ui = null;
		ui = AppPreferences.getUserInfo(context);
		return ui;
	}
	public static boolean isLoggedIn(Context context){
		boolean loggedIn = false;
		UserInfo userInfo = getUserInfo(context);
		// Logged in means both the token and the uid are non-empty. getUserInfo returns an object
		// even when nothing is stored, so the null check alone proves nothing.
		loggedIn = userInfo != null && !TextUtils.isEmpty(userInfo.getToken()) 
				&& !TextUtils.isEmpty(userInfo.getUid());
		return loggedIn;
	}
	/**
	 * 获取指定城市的可定天数
	 * @param cityCountyName	城市名称
	 * @return	可定天数
	 */
	public static int getPresellDays(Context context, String cityCountyName){
		int sellDays = AppPreferences.getDefaultPresell(context);		// 获取缓存的默认值
		
		Map<String, Integer> openCityList = AppPreferences.getOpenCities(context);		// 获取缓存的各城市的可定天数列表
		// For example, if the city's county is "Y" and the cached map holds {"Y": 7}, the result
		// is 7. An unknown city name, a missing map or a county absent from the map leaves the
		// default.
		CityEntity city = CityStore.getInstance(context).getCityByName(cityCountyName);
		if(city != null){
			// 以城市所属县名作为可定天数列表的key
			String openCountyName = city.getCounty();
			if(openCityList != null){
				Integer presellDays = openCityList.get(openCountyName);
				if(presellDays != null){		// 若找到，则采用该值  否则，采用默认值
					sellDays = presellDays.intValue();
				}
			}
		}
		return sellDays;
	}
}
