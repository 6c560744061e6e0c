package cn.velsalin;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * Geographic location with remote address lookup.
 *
 * We provide following functions:
 *
 * 1)Location lookup by latitude and longitude, or by ip address
 *
 * 2)Straight line distance between two locations
 */
public class BCLocation {

    /**
     * Latitude and longitude both 0 serve as the "no location" marker throughout this class and in
     * BCCache.
     */
    private double latitude;

    private double longitude;

    private Map<String, String> addressMap;

    /**
     * Becomes true only after a successful address lookup and is cleared when a coordinate is
     * set, so later getters read addressMap without a new request until the location changes.
     */
    private Boolean isSynced;

    /**
     * No range check here; locationWithLatitude checks before calling it.
     */
    private BCLocation(double lat, double lng) {
        latitude = lat;
        longitude = lng;

        isSynced = false;

        addressMap = new HashMap<String, String>();
    }

    /**
     * Builds the empty 0,0 location that results use to signal that no position was found.
     */
    public BCLocation() {
        latitude = 0;
        longitude = 0;

        isSynced = false;

        addressMap = new HashMap<String, String>();
    }

    /**
     * factory method
     *
     * @param latitude -90.0 ~ 90.0
     * @param longitude -180.0 ~ 180.0
     * @return init BCLocation object, or null if out of range
     */
    public static BCLocation locationWithLatitude(double latitude, double longitude) {

        // Bounds are inclusive: 90 and -180 are accepted, while 90.5 is rejected with null.
        if (latitude < -90 || latitude > 90) {
            System.out.println("Error:latitude should be in range [-90.0. 90.0].");
            return null;
        }

        if (longitude < -180 || longitude > 180) {
            System.out.println("Error:longitude should be in range [-180.0, 180.0]");
            return null;
        }

        return new BCLocation(latitude, longitude);
    }

    /**
     * factory method with string format "latitude,longitude"
     *
     * @param location -90.0 ~ 90.0 "," -180.0 ~ 180.0
     * @return init BCLocation object, or null if the string cannot be used
     */
    public static BCLocation locationWithString(String location) {
        if (StrUtil.empty(location)) {
            return null;
        }

        // Example: "39.9,116.4" gives latitude 39.9 and longitude 116.4. split drops trailing
        // empty parts, so "39.9," has one part and returns null. ",116.4" keeps an empty first
        // part and is caught below.
        String[] loc = location.split(",");

        if (loc.length != 2) {
            return null;
        }

        if (loc[0].length() == 0 || loc[1].length() == 0) {
            return null;
        }

        // Double.valueOf ignores surrounding spaces, so " 39.9, 116.4" parses. Text that is not a
        // number returns null.
        Double latitude, longitude;
        try {
            latitude = Double.valueOf(loc[0]);
            longitude = Double.valueOf(loc[1]);
        } catch (NumberFormatException e) {
            return null;
        }

        return locationWithLatitude(latitude, longitude);
    }

    /**
     * Get current location
     *
     * <p>
     *   If no location is cached yet, an empty location is returned and the location
     *   is looked up by ip asynchronously to fill the cache.
     * </p>
     *
     * @return BCLocation instance
     */
    public static BCLocation getCurrentLocation() {
        // BCCache holds a GPS fix written by BCLocationManager or an IP-based one written below.
        // Both 0 means none is known yet.
        double latitude = BCCache.getInstance().currentLatitude;
        double longitude = BCCache.getInstance().currentLongitude;
        if (latitude == 0 && longitude == 0) {
            // The lookup runs in the background, so this call returns the empty 0,0 location now
            // and only a later call sees the cached result.
            getLocationByIpAsync(null, new BCLocationCallback() {
                @Override
                public void done(BCLocationResult result) {
                    BCLocation location = result.getLocation();
                    if (location == null || (location.latitude == 0 && location.longitude == 0)) {
                        return;
                    }
                    System.out.println("Got response from IP to location "
                            + location.getLatitude() + " " + location.getLongitude());
                    // Re-checked because a GPS fix may have been cached while the request ran; an
                    // existing value is never overwritten by the IP result.
                    synchronized (BCCache.getInstance()) {
                        if (BCCache.getInstance().currentLatitude == 0 &&
                                BCCache.getInstance().currentLongitude == 0) {
                            BCCache.getInstance().currentLatitude = location.getLatitude();
                            BCCache.getInstance().currentLongitude = location.getLongitude();
                        }
                    }
                }
            });
            return new BCLocation();
        } else {
            // Out-of-range cached values make this return null.
            return BCLocation.locationWithLatitude(latitude, longitude);
        }
    }

    /**
     * Returns null when no appKey is set; the ip entry is left out when ip is null.
     */
    public static Map<String, Object> prepareParametersForIp(String ip) {
        Map<String, Object> parameters = new HashMap<String, Object>();

        if (BCCache.getInstance().appKey != null) {
            parameters.put("appKey", BCCache.getInstance().appKey);
        } else {
            return null;
        }

        if (ip != null) {
            parameters.put("ip", ip);
        }

        return parameters;
    }

    /**
     * Get location by a string format ip address.
     *
     * @param ip String which may be dotted, can specify null
     *
     * @return BCLocationResult object
     */
    public static BCLocationResult getLocationByIp(String ip) {
        Map<String, Object> parameters = prepareParametersForIp(ip);

        if (parameters == null) {
            return new BCLocationResult(null, "Empty parameters.");
        }

        String paramWrapper = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);

        String uri = "https://api.velsalin.cn/location/getGpsByIp?para=" + paramWrapper;
        // A null response is reported as a network error, and any non-200 status as "Unknown
        // error".
        HttpResponse response = BCUtil.httpGet(uri);
        if (response == null) {
            return new BCLocationResult(null, "Network error");
        }

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            String ret;
            try {
                ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                return new BCLocationResult(null, "Illegal return value");
            }

            Gson res = new Gson();
            // Gson parses untyped JSON with numbers as Double and nested objects as LinkedTreeMap.
            Map<String, Object> responseMap = res.fromJson(ret, HashMap.class);
            BCLocationResult result = dealLocationResponse(responseMap);
            return result;
        } else {
            return new BCLocationResult(null, "Unknown error");
        }
    }

    /**
     * The asynchronous call to get a location result.
     * If the location is null or empty (BCLocation.latitude and BCLocation.longitude will be 0),
     * developer need to analyze error information in BCLocationResult.msgInfo
     *
     * @param ip supply null the same way as getLocationByIp does
     * @param callBack callback list in BCLocationCallBack
     */
    public static void getLocationByIpAsync(final String ip, final BCLocationCallback callBack) {
        // A new thread per call. The callback runs on that thread, not the caller's, and is
        // skipped when null.
        new Thread() {
            @Override
            public void run() {
                BCLocationResult result = getLocationByIp(ip);
                if (callBack != null) {
                    callBack.done(result);
                }
            }
        }.start();
    }

    /**
     * Three outcomes. A server error gives an empty location with the message. Missing coordinates
     * give an empty location with a null message. Otherwise the coordinates go through the range
     * check, so out-of-range values give a null location.
     */
    private static BCLocationResult dealLocationResponse(Map<String, Object> response) {
        String basicErrorString = BCUtilPrivate.
                getErrorStringBasedOnResultCodeAndErrMsgInResponse(response);
        if (basicErrorString != null) {
            return new BCLocationResult(new BCLocation(), basicErrorString);
        }

        Object lat = response.get("latitude");
        Object lon = response.get("longitude");

        // do/while(false) acts as a block that break can leave early.
        do {
            if (lat == null || lon == null) {
                break;
            }
            // toString before parsing accepts both JSON numbers (Double) and numeric strings, e.g.
            // 39.9 or "39.9".
            BCLocation resultLocation = BCLocation.locationWithLatitude(Double.valueOf(lat.toString()),
                    Double.valueOf(lon.toString()));

            return new BCLocationResult(resultLocation, null);
        } while (false);

        return new BCLocationResult(new BCLocation(), null);
    }

    /**
     * get latitude
     *
     * @return latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * set latitude
     *
     * @param latitude latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
        isSynced = false;
    }

    /**
     * get longitude
     *
     * @return longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * set longitude
     *
     * @param longitude longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
        isSynced = false;
    }

    /**
     * get the distance in meters (straight line) between this location to another location
     *
     * @param location the other location to be used for the distance calculation
     * @return the distance between two location
     */
    public float distanceInMetersTo(BCLocation location) {
        // distanceBetween writes the distance in meters to distance[0]; a one-element array is
        // enough since no bearing is read. A null location throws NullPointerException.
        float[] distance = new float[1];
        Location.distanceBetween(this.getLatitude(), this.getLongitude(),
                location.getLatitude(), location.getLongitude(), distance);
        return distance[0];
    }

    /**
     * prepare parameter for lbs api request
     *
     * @return parameter map
     */
    private Map<String, Object> prepareParameters() {
        // Same appKey rule as prepareParametersForIp. masterKey is optional, and the current
        // coordinates are always sent.
        Map<String, Object> parameters = new HashMap<String, Object>();

        if (BCCache.getInstance().appKey != null) {
            parameters.put("appKey", BCCache.getInstance().appKey);
        } else {
            return null;
        }

        if (BCCache.getInstance().masterKey != null) {
            parameters.put("masterKey", BCCache.getInstance().masterKey);
        }

        parameters.put("latitude", latitude);
        parameters.put("longitude", longitude);

        return parameters;
    }

    /**
     * sync with remote address information data
     *
     * @return true if done properly, otherwise false
     */
    private synchronized Boolean lookUpAddress() {
        // A successful lookup is kept; once synced, no request is made again.
        if (isSynced) {
            return true;
        }

        // Only the 0,0 "no location" marker skips the request and returns false.
        if (latitude == 0 && longitude == 0) {
            return false;
        }

        Map<String, Object> parameters = prepareParameters();

        if (parameters == null) {
            System.out.println("Error:Prepare parameters: app key needs to be specified.");
            return false;
        }

        String paramWrapper = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);

        String uri = "https://api.velsalin.cn/location/getInfo?para=" + paramWrapper;
        HttpResponse response = BCUtil.httpGet(uri);
        if (response == null) {
            return false;
        }

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            String ret;
            try {
                ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                return false;
            }
            Gson res = new Gson();
            Map<String, Object> responseMap = res.fromJson(ret, HashMap.class);

            String basicError = BCUtilPrivate.
                    getErrorStringBasedOnResultCodeAndErrMsgInResponse(responseMap);
            if (basicError != null) {
                System.out.println("Error:" + basicError);
                return false;
            }

            // Gson returns nested JSON objects as LinkedTreeMap, hence this cast; a missing
            // "result" key gives null.
            LinkedTreeMap<String, String> map =
                    (LinkedTreeMap<String, String>) responseMap.get("result");

            if (map == null) {
                System.out.println("Error:No results in the response.");
                return false;
            }

            System.out.println("result " + map);

            // Only these keys are copied. Absent ones are stored as "", so after a sync every
            // getter returns a non-null string.
            String[] scope = {"formatted_address", "city", "district",
                    "province", "street", "street_number", "country", "country_code", "time_zone",
                    "continent"};

            for (String key : scope) {
                Object value = map.get(key);
                if (value != null) {
                    addressMap.put(key, (String) value);
                } else {
                    addressMap.put(key, "");
                }
            }
            // Set only after every key is stored, so a synced object always has the full map.
            isSynced = true;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Get latest address map
     * User can not set this value directly, please set longitude and latitude instead.
     *
     * <p>
     *   The address is looked up remotely, so the callback is only called when the
     *   lookup succeeded.
     * </p>
     *
     * @param callback BCAddressCallback
     */
    public void getAddressAsync(final BCAddressCallback callback) {
        // Runs on a new thread. On failure, or with a null callback, nothing is reported back.
        new Thread() {
            @Override
            public void run() {
                if (lookUpAddress() && callback != null) {
                    BCAddressResult result = new BCAddressResult(addressMap);
                    callback.done(result);
                }
            }
        }.start();
    }

    /**
     * Get formatted address
     *
     * @return String formatted address
     */
    public String getFormattedAddress() {
        // The first call makes a blocking network request on the calling thread. "" is returned
        // both on failure and for an absent key, so the two cannot be told apart here.
        if (this.lookUpAddress()) {
            return addressMap.get("formatted_address");
        }

        return "";
    }

    /**
     * Get street
     *
     * @return String street
     */
    public String getStreet() {
        if (this.lookUpAddress()) {
            return addressMap.get("street");
        }

        return "";
    }

    /**
     * Get street asynchronously
     *
     * @param callback BCCallback
     */
    public void getStreetAsync(final BCCallback callback) {
        // With a null callback no thread is started and no lookup is made.
        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = getStreet();

                // BCResult always gets true here, even when the lookup failed and the value is "".
                // The other *Async getters below follow the same pattern.
                BCResult mBCResult = new BCResult(true, result);
                if (null != callback) {
                    callback.done(mBCResult);
                }
            }
        }.start();
    }

    /**
     * Get street number
     *
     * @return String street number
     */
    public String getStreetNumber() {
        if (this.lookUpAddress()) {
            return addressMap.get("street_number");
        }

        return "";
    }

    /**
     * Get street number asynchronously
     *
     * @param callback BCCallback
     */
    public void getStreetNumberAsync(final BCCallback callback) {
        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = getStreetNumber();

                BCResult mBCResult = new BCResult(true, result);
                if (null != callback) {
                    callback.done(mBCResult);
                }
            }
        }.start();
    }

    /**
     * Get district
     *
     * @return String district
     */
    public String getDistrict() {
        if (this.lookUpAddress()) {
            return addressMap.get("district");
        }

        return "";
    }

    /**
     * Get district asynchronously
     *
     * @param callback BCCallback
     */
    public void getDistrictAsync(final BCCallback callback) {
        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = getDistrict();

                BCResult mBCResult = new BCResult(true, result);
                if (null != callback) {
                    callback.done(mBCResult);
                }
            }
        }.start();
    }

    /**
     * Get city
     *
     * @return String city
     */
    public String getCity() {
        if (this.lookUpAddress()) {
            return addressMap.get("city");
        }

        return "";
    }

    /**
     * Get city asynchronously
     *
     * @param callback BCCallback
     */
    public void getCityAsync(final BCCallback callback) {
        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = getCity();

                BCResult mBCResult = new BCResult(true, result);
                if (null != callback) {
                    callback.done(mBCResult);
                }
            }
        }.start();
    }

    /**
     * Get province
     *
     * @return String province
     */
    public String getProvince() {
        if (this.lookUpAddress()) {
            return addressMap.get("province");
        }

        return "";
    }

    /**
     * Get province asynchronously
     *
     * @param callback BCCallback
     */
    public void getProvinceAsync(final BCCallback callback) {
        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = getProvince();

                BCResult mBCResult = new BCResult(true, result);
                if (null != callback) {
                    callback.done(mBCResult);
                }
            }
        }.start();
    }

    /**
     * Get country
     *
     * @return String country
     */
    public String getCountry() {
        if (this.lookUpAddress()) {
            return addressMap.get("country");
        }

        return "";
    }

    /**
     * Get country asynchronously
     *
     * @param callback BCCallback
     */
    public void getCountryAsync(final BCCallback callback) {
        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = getCountry();

                BCResult mBCResult = new BCResult(true, result);
                if (null != callback) {
                    callback.done(mBCResult);
                }
            }
        }.start();
    }

    /**
     * Get country code
     *
     * @return String country code
     */
    public String getCountryCode() {
        if (this.lookUpAddress()) {
            return addressMap.get("country_code");
        }

        return "";
    }

    /**
     * Get country code asynchronously
     *
     * @param callback BCCallback
     */
    public void getCountryCodeAsync(final BCCallback callback) {
        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = getCountryCode();

                BCResult mBCResult = new BCResult(true, result);
                if (null != callback) {
                    callback.done(mBCResult);
                }
            }
        }.start();
    }

    /**
     * Get continent
     *
     * @return String continent
     */
    public String getContinent() {
        if (this.lookUpAddress()) {
            return addressMap.get("continent");
        }

        return "";
    }

    /**
     * Get continent asynchronously
     *
     * @param callback BCCallback
     */
    public void getContinentAsync(final BCCallback callback) {
        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = getContinent();

                BCResult mBCResult = new BCResult(true, result);
                if (null != callback) {
                    callback.done(mBCResult);
                }
            }
        }.start();
    }

    /**
     * Get the time zone
     *
     * @return String time zone
     */
    public String getTimeZone() {
        if (this.lookUpAddress()) {
            return addressMap.get("time_zone");
        }

        return "";
    }

    /**
     * Asynchronously get the time zone
     *
     * @param callback BCCallback
     */
    public void getTimeZoneAsync(final BCCallback callback) {
        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = getTimeZone();

                BCResult mBCResult = new BCResult(true, result);
                if (null != callback) {
                    callback.done(mBCResult);
                }
            }
        }.start();
    }

    /**
     * toString
     *
     * @return String record location
     */
    @Override
    public String toString() {
        // Same "latitude,longitude" form that locationWithString parses, e.g. "39.9,116.4".
        return latitude + "," + longitude;
    }
}
