// Stand-in for the AMap location SDK's client (com.amap.api.location.AMapLocationClient), which
// no registry serves. The positioning hardware is a device this machine lacks, so the fix comes
// from a setting: the system properties amap.lat and amap.lng (decimal degrees) with optional
// amap.province, amap.city, amap.cityCode, amap.district, amap.address and amap.poi; each is also
// read from the app's manifest <meta-data> of the same name when the property is unset.
// Without amap.lat/amap.lng every request ends in error code 13 (no location source).
// startLocation delivers to the listener on the main looper: once, or every interval until
// stopLocation. getLastKnownLocation gives the last successful fix of this process, or null.
package com.amap.api.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AMapLocationClient {
    public static final int ERROR_NO_LOCATION_SOURCE = 13;
    private static AMapLocation lastKnown;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            // Each tick reads a fresh fix, so a changed amap.lat or amap.lng property shows up on
            // the next delivery without restarting.
            AMapLocation location = readFix();
            if (location.getErrorCode() == 0) lastKnown = location;
            AMapLocationListener l = listener;
            if (!option.isOnceLocation()) handler.postDelayed(this, option.getInterval());
            if (l != null) l.onLocationChanged(location);
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        // A null option is ignored and the previous one kept.
        if (option != null) this.option = option;
    }

    public void startLocation() {
        handler.removeCallbacks(locate);
        handler.post(locate);
    }

    public void stopLocation() {
        handler.removeCallbacks(locate);
    }

    public AMapLocation getLastKnownLocation() {
        return lastKnown;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation readFix() {
        AMapLocation location = new AMapLocation("lbs");
        // Coordinates come from settings instead of GPS or network positioning; a value that is
        // set but not a number also ends in error 13, as the catch covers both cases.
        String lat = setting("amap.lat");
        String lng = setting("amap.lng");
        try {
            if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) throw new NumberFormatException();
            location.setLatitude(Double.parseDouble(lat.trim()));
            location.setLongitude(Double.parseDouble(lng.trim()));
        } catch (NumberFormatException e) {
            location.errorCode = ERROR_NO_LOCATION_SOURCE;
            location.errorInfo = "no location source: amap.lat/amap.lng not set";
            return location;
        }
        location.setTime(System.currentTimeMillis());
        // The address parts are copied from settings rather than looked up from the coordinates,
        // and unset ones become empty strings, so they are never null.
        if (option.isNeedAddress()) {
            location.province = orEmpty(setting("amap.province"));
            location.city = orEmpty(setting("amap.city"));
            location.cityCode = orEmpty(setting("amap.cityCode"));
            location.district = orEmpty(setting("amap.district"));
            location.address = orEmpty(setting("amap.address"));
            location.poiName = orEmpty(setting("amap.poi"));
        }
        return location;
    }

    private String setting(String name) {
        String value = System.getProperty(name);
        if (value != null) return value;
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object metaValue = meta == null ? null : meta.get(name);
            return metaValue == null ? null : String.valueOf(metaValue);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
