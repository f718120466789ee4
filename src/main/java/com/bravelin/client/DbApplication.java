/*
 * Sets up the process-wide services when the app starts: multidex, the React Native host, leak
 * watching, push, the HTTP helper, the bundled city list, the image loader and analytics. It then
 * syncs base data from the server. The refresh runs once from onCreate and again each time an
 * activity resumes after the app went to the background, tracked by a flag in the lifecycle
 * callbacks. Each sync request is gated by a timestamp kept in AppPreferences. Its response
 * handler stores the results back there and may chain further requests. The city list is shared
 * with CityStore, and the asset loader and the API handler lock on the same store instance so a
 * version check never sees cities and version half-written.
 */
package com.bravelin.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.beans.Contacts;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.CityStore;
import com.bravelin.client.entity.CityOpenAndHot;
import com.bravelin.client.entity.HolidayEntity;
import com.bravelin.client.entity.VersionInfoEntity;
import com.bravelin.client.rn.CustomReactPackage;
import com.bravelin.client.util2.ThreadPool;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.tauth.Tencent;
import com.umeng.message.PushAgent;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DbApplication extends Application implements ReactApplication {

	/**
	 * Created lazily by getTencent and reused for the rest of the process.
	 */
	public static Tencent tencent;// 腾讯qq接入
	private com.squareup.leakcanary.RefWatcher refWatcher;

	/**
	 * Assigned at the start of onCreate; null before the application object is created.
	 */
	private static Context appContext;
	private static Handler mainHandler;

	public List<Activity> activities = new ArrayList<Activity>();

	private PushAgent pushAgent;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must run before any class from a secondary dex is touched, which is why it sits in
		// attachBaseContext ahead of onCreate.
		MultiDex.install(this);
	}

	/**
	 * Developer support is off, so the host loads the JS bundle from the packaged asset named
	 * below rather than from a dev server; getJSBundleFile only defers to the default.
	 */
	private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
		@Override
		protected boolean getUseDeveloperSupport() {
			return false;
		}

		@Override
		protected List<ReactPackage> getPackages() {
			return Arrays.<ReactPackage>asList(
					new MainReactPackage(),
					new CustomReactPackage());
		}

		@Override
		protected String getJSBundleFile() {
			return super.getJSBundleFile();
		}

		@Override
		protected String getJSMainModuleName() {
			return "index.android";
		}

		@Override
		protected String getBundleAssetName() {
			return "index.android.bundle";
		}
	};

	@Override
	public ReactNativeHost getReactNativeHost() {
		return reactNativeHost;
	}

	@Override
	public void onCreate() {
		// appContext and mainHandler are set first so later steps can use them, and
		// HttpHelper.init must precede refreshServerData, which posts through it.
		super.onCreate();
		appContext = this;
		// Created on the main thread here, so posts to it run on the UI thread.
		mainHandler = new Handler();
		refWatcher = com.squareup.leakcanary.LeakCanary.install(this);
		pushAgent = PushAgent.getInstance(this);
		pushAgent.setDebugMode(false);
		pushAgent.enable();
		HttpHelper.init(this);
		initCityData();
		initImageLoader(getApplicationContext());

		initUmengAnalytics();
		refreshServerData();

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			// Starts true because onCreate already runs the first refresh; it turns false only
			// after the app leaves the foreground.
			private boolean refreshOnResume = true;

			@Override
			public void onActivityStopped(Activity activity) {
				// When another activity of this app is still shown, the process stays foreground
				// and nothing happens; only the last visible stop counts as entering the
				// background.
				if (!isAppInForeground()) {
					onEnterBackground();
					this.refreshOnResume = false;
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity,
					Bundle outState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// The first resume after going to the background triggers one refresh and rearms
				// the flag, so switching between activities does not refresh again.
				if (!refreshOnResume) {
					refreshServerData();
					refreshOnResume = true;
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}
		});

		// The limit is in the units returned by sizeOf, here the byte length of the list's
		// toString, so the cache holds roughly 1 MiB of that text before evicting
		// least-recently-used entries. The field stays null until this line runs.
		contactsCache = new LruCache<String,List<Contacts>>(1024 * 1024) {
			@Override
			protected int sizeOf(String key, List<Contacts> value) {
				return this.entrySize(key, value);
			}

			protected int entrySize(String key, List<Contacts> value) {
				return value.toString().getBytes().length;
			}
		};

	}

	private void initUmengAnalytics() {
		// Puts the analytics agent in non-debug mode, pulls its online config and turns off
		// encryption of what it sends.
		com.umeng.analytics.MobclickAgent.setDebugMode(false);
		com.umeng.analytics.MobclickAgent.updateOnlineConfig(this);
		com.umeng.analytics.AnalyticsConfig.enableEncrypt(false);
	}

	protected void onEnterBackground() {
	}

	protected void refreshServerData() {
		// All gates compare epoch seconds. For example, with a stored refresh time of 1000 and
		// refresh_period 3600, refreshApi is posted only once now is at least 4600.
		long now = System.currentTimeMillis() / 1000;
		if (now >= AppPreferences.getRefreshApiPeriod(this.getApplicationContext()) + this.getResources().getInteger(R.integer.refresh_period)) {
			RequestParams refreshParams = HttpHelper.createDefaultParams(this);
			HttpHelper.post(this, "user/baseData/refreshApi.json", refreshParams, refreshApiHandler);
		}
		// Independent of the first gate; the interval itself comes from an earlier refreshApi
		// response, so both values may still be at their stored defaults on first run.
		if (now >= AppPreferences.getSwitchInsertTime(this.getApplicationContext()) + AppPreferences.getSwitchInterval(this.getApplicationContext()))
		{
			RequestParams refreshParams = HttpHelper.createDefaultParams(this);
			HttpHelper.post(this, "user/baseData/switchSet.json", refreshParams, switchSetHandler);
		}

		Long time = AppPreferences.getHolidaysTime(this.getApplicationContext());
		Long holidaysTime = AppPreferences.getHolidaysPeriod(this.getApplicationContext());
		// Uses a strict comparison, unlike the two gates above, so the holiday list is fetched
		// only after more than the stored period has passed.
		if(now - time > holidaysTime) {
			RequestParams refreshParams = HttpHelper.createDefaultParams(this.getApplicationContext());
			HttpHelper.post(this.getApplicationContext(), "/festival/list.json", refreshParams, holidaysHandler);
		}

	}

	JsonHttpResponseHandler switchSetHandler = new JsonHttpResponseHandler(){
		@Override
		public void onSuccess(int i, Header[] headers, JSONObject data) {
			try{
				Log.d("switchset", data.toString());
				// A non-zero code stores nothing, so the switch gate stays open and the request
				// repeats on the next refresh.
				if("0".equals(data.getString("code"))) {
					JSONObject version = data.getJSONObject("data");
					String voiceTxt = version.getString("switch_voice_code");
					// The value is expected as a flag and a code separated by a pipe, for example
					// "true|abc", giving voice true and code "abc". Without a pipe, reading index
					// 1 throws, the general catch below logs it, and nothing is saved.
					String[] voiceCode = voiceTxt.trim().split("\\|");
					boolean voice = voiceCode[0].equals("true");
					AppPreferences.saveVoiceCode(DbApplication.this.getApplicationContext(),
							Long.valueOf(System.currentTimeMillis() / 1000), voice, voiceCode[1]);
				}
			}
			catch (JSONException je){
				Log.e("switchset", "Exception: " + Log.getStackTraceString(je));
			}
			catch (Exception e){
				Log.e("switchset", "Exception: " + Log.getStackTraceString(e));
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject data) {
			Log.e("switchset", "Exception: " + Log.getStackTraceString(throwable));
		}
	};

	JsonHttpResponseHandler refreshApiHandler = new JsonHttpResponseHandler(){
		@Override
		public void onSuccess(int i, Header[] headers, JSONObject data) {
			try {
				Log.i("refreshapi", data.toString());
				// The refresh time is written only on code "0", so a failed or rejected call is
				// retried on the next resume.
				if ("0".equals(data.getString("code"))) {
					AppPreferences.setRefreshApiPeriod(DbApplication.this.getApplicationContext(),
							System.currentTimeMillis() / 1000);
					JSONObject jo = data.getJSONObject("data");
					String openCountyVersion = jo.getString("openCounty");
					String appVersion = jo.getString("app");
					String cityVersion = jo.getString("allCity");
					String serverTime = jo.getString("serverTime");
					String festivalPeriod = jo.getString("festivalPeriod");
					// A non-numeric festivalPeriod or serverTime throws here. The general catch
					// then skips every later step in this block, including the city, version and
					// county checks.
					AppPreferences.setHolidaysPeriod(DbApplication.this.getApplicationContext(), Long.parseLong(festivalPeriod));
					// Device clock in milliseconds minus the server's value as sent; it is stored
					// as given, with no unit conversion.
					Long serverTimeDiff = System.currentTimeMillis() - Long.parseLong(serverTime);
					AppPreferences.setServerTimeDiff(DbApplication.this.getApplicationContext(),
							serverTimeDiff.longValue());
					long switchInterval = jo.getLong("switchTimeInterval");
					AppPreferences.setSwitchInterval(DbApplication.this.getApplicationContext(),
							switchInterval);
					CityStore cityStore = CityStore.getInstance(DbApplication.this.getApplicationContext());
					// Waits for a running asset load, whose cities and version are saved together.
					synchronized (cityStore) {
						String localCityVersion = AppPreferences.getCityVersion(DbApplication.this.getApplicationContext());
						// An empty server version keeps the local cities. Any other mismatch
						// clears them, while the stored city version itself is left unchanged
						// here.
						if(!TextUtils.isEmpty(cityVersion) && !cityVersion.equals(localCityVersion)){
							cityStore.clearCities();
						}
					}
					try {
						String packageName = DbApplication.this.getPackageName();
						String version = DbApplication.this.getPackageManager().getPackageInfo(packageName,
								PackageManager.GET_CONFIGURATIONS).versionName;
						// Asks for version info whenever the server's app version is empty or
						// differs from the installed versionName; versionHandler then stores what
						// comes back.
						if(TextUtils.isEmpty(appVersion) || !appVersion.equals(version)){
							RequestParams params = HttpHelper.createParams(DbApplication.this.getApplicationContext(),
									"appVersion.json");
							HttpHelper.post(DbApplication.this.getApplicationContext(), "common/version/appVersion.json",
									params, versionHandler);
						}
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(getClass().getName(), e.getMessage());
					}
					String localOpenedCounty = AppPreferences.getOpenCountyVersion(DbApplication.this.getApplicationContext());
					if(TextUtils.isEmpty(openCountyVersion) || !openCountyVersion.equals(localOpenedCounty)){
						RequestParams params = HttpHelper.createParams(DbApplication.this.getApplicationContext(), "getOpenCounty.json");
						// Sends the locally stored county version with the request, so the server
						// sees what the client already has.
						params.put("openCountyVersion", localOpenedCounty);
						HttpHelper.post(DbApplication.this.getApplicationContext(), "common/area/getOpenCounty.json",
								params, openCityHandler);
					}
				}
			} catch (JSONException je) {
				Log.e("app basedata", "Exception: " + Log.getStackTraceString(je));
			} catch (Exception e) {
				Log.e("app basedata", "Exception: " + Log.getStackTraceString(e));
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject data) {
			Log.e("app basedata", "Exception: " + Log.getStackTraceString(throwable));
 		}
	};

	JsonHttpResponseHandler holidaysHandler = new JsonHttpResponseHandler(){

		@Override
		public void onSuccess(int i, Header[] headers, JSONObject data) {
			try{
				Log.i("holidays",data.toString());
				// The holiday list and its fetch time are stored only on code "0"; otherwise the
				// time gate stays open and the next refresh asks again.
				if(data.getString("code").equals("0")){
					String dataJsonArr = data.getString("data");
					// Parsed with fastjson, which throws its own exception type rather than
					// org.json's JSONException.
					List<HolidayEntity> list = JSON.parseArray(dataJsonArr,HolidayEntity.class);
					AppPreferences.saveHolidays(DbApplication.this.getApplicationContext(),list);
					AppPreferences.setHolidaysTime(DbApplication.this.getApplicationContext(),System.currentTimeMillis()/1000);
				}
				else{
					String msg = data.getString("msg");
				}
			}
			catch (JSONException je){
				Log.e("holidays", Log.getStackTraceString(je));
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject data) {
			Log.e("holidays", Log.getStackTraceString(throwable));
		}
	};

	JsonHttpResponseHandler openCityHandler = new JsonHttpResponseHandler(){

		@Override
		public void onSuccess(int i, Header[] headers, JSONObject data) {
			try{
				Log.d("getopencity", data.toString());
				if("0".equals(data.getString("code"))){
					String dataString = data.getString("data");
					if(!TextUtils.isEmpty(dataString)) {
						// An empty data string leaves the stored open and hot city data as it was.
						CityOpenAndHot cityOpenAndHot = JSON.parseObject(dataString, CityOpenAndHot.class);
						AppPreferences.saveCityOpenAndHot(DbApplication.this.getApplicationContext(), cityOpenAndHot);
					}
				}
			}
			catch (JSONException je){
				Log.e("getopencity", "Exception: " + Log.getStackTraceString(je));
			}
			catch (Exception e){
				Log.e("getopencity", "Exception: " + Log.getStackTraceString(e));
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject data) {
			Log.e("app_version", "Exception: " + Log.getStackTraceString(throwable));
		}
	};

	JsonHttpResponseHandler versionHandler = new JsonHttpResponseHandler(){

		@Override
		public void onSuccess(int i, Header[] headers, JSONObject data) {
			try{
				String key = "data";
				String code = data.getString("code");
				Log.d("app_version", data.toString());
				if("0".equals(code)){
					key = "data";
					String dataString = data.getString(key);
					if(!TextUtils.isEmpty(dataString)) {
						// The parsed entity replaces the stored version info; an empty data string
						// leaves the previous one in place.
						VersionInfoEntity versionInfo = JSON.parseObject(dataString, VersionInfoEntity.class);
						AppPreferences.saveVersionInfo(DbApplication.this.getApplicationContext(), versionInfo);
					}
				}
			}
			catch (JSONException je){
				Log.e("app_version", "Exception: " + Log.getStackTraceString(je));
			}
			catch (Exception e){
				Log.e("app_version", "Exception: " + Log.getStackTraceString(e));
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject data) {
			Log.e("app_version", "Exception: " + Log.getStackTraceString(throwable));
		}
	};

	public LruCache contactsCache;

	public void initCityData(){
		// The assets are reloaded whenever the installed versionName differs from the one recorded
		// after the last successful load. That covers the first run and each app update.
		String loadedVersion = AppPreferences.getLoadedDataVersion(this);
		String appVersion = "";
		PackageManager packageManager = this.getPackageManager();
		try {
			// If the lookup fails, appVersion stays empty and is compared as such, so the reload
			// decision depends on what the stored value is.
			appVersion = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (!appVersion.equals(loadedVersion)) {
			final String currentVersion = appVersion;
			// Reload the bundled city list in the background after an app update
			ThreadPool.execute( new Runnable() {
				@Override
				public void run() {
					try {
						InputStream in = getResources().getAssets().open("allCity.json");
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// Copies the asset through a 4 KB buffer into memory; bos.toString decodes
						// it with the platform default charset.
						byte[] buffer = new byte[1024 * 4];
						int len;
						while ((len = in.read(buffer)) != -1) {
							bos.write(buffer, 0, len);
						}
						in.close();
						com.alibaba.fastjson.JSONObject rootObject = com.alibaba.fastjson.JSONObject.parseObject(bos.toString());
						com.alibaba.fastjson.JSONObject data = rootObject.getJSONObject("data");
						String version = data.getString("cityVersion");
						List<CityEntity> cities = JSON.parseArray(data.getString("cities"), CityEntity.class);
						CityStore cityStore = CityStore.getInstance(DbApplication.this.getApplicationContext());
						// Clearing, saving and recording the city version happen under one lock,
						// so the refreshApi check never sees new cities with an old version or the
						// reverse.
						synchronized (cityStore) {
							cityStore.clearCities();
							cityStore.saveCities(cities);
							AppPreferences.setCityVersion(DbApplication.this.getApplicationContext(), version);
						}
						// Written only after the load and save finish. An IOException or parse
						// error skips it, so the asset load is tried again on the next launch.
						AppPreferences.saveLoadedDataVersion(DbApplication.this.getApplicationContext(), currentVersion);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (com.alibaba.fastjson.JSONException e) {
						e.printStackTrace();
					}

				}
			});
		}
	}

	public boolean isAppInForeground() {
		// Scans the running processes for the one named after this package and reports true only
		// when its importance is IMPORTANCE_FOREGROUND. A null list from the system counts as
		// background.
		ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
		String packageName = getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		if (appProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	public static Tencent getTencent(Context context) {
		if (tencent == null) {
			// Passing the application context keeps the static field from holding on to whichever
			// Activity first asked for it.
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
		}
		return tencent;
	}

	/**
	 * Must run before ImageLoader.getInstance() is used to load images; onCreate calls it with the
	 * application context.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Built once when the class is initialised, from the external storage root at that moment.
	 */
	public static final File cameraDir = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");

}
