// Stand-in for the AMap location SDK's fix (com.amap.api.location.AMapLocation), which no
// registry serves: a Location plus the error code (0 = a usable fix) and the address parts.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    /**
     * Fields are set only by this package's client; the SDK's class has public setters such as
     * setErrorCode.
     */
    int errorCode;
    String errorInfo = "success";
    String province = "";
    String city = "";
    String cityCode = "";
    String district = "";
    String address = "";
    String poiName = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }

    public String getPoiName() {
        return poiName;
    }
}
