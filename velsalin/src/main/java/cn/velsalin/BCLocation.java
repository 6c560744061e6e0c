package cn.velsalin;

import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * BCLocation class used for GPS location.
 */
public class BCLocation {
    private final static String TAG = "BCLocation";
    private double latitude;
    private double longitude;
    private Boolean isSynced; // If the address of this location has been looked up.
    private final Map<String, String> mAddressMap;

    /**
     * Skips the range check, so only callers that already validated the coordinates, such as
     * locationWithLatitude, may use it.
     */
    private BCLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.isSynced = false;
        this.mAddressMap = new HashMap<String, String>();
    }

    /**
     * 0,0 is the "unset" value. getCurrentLocation and lookUpAddress both treat zero coordinates
     * as having no location.
     */
    public BCLocation() {
        this.latitude = 0;
        this.longitude = 0;
        this.isSynced = false;
        this.mAddressMap = new HashMap<String, String>();
    }

    /**
     * Construct BCLocation object with latitude and longitude
     * @param latitude    latitude value
     * @param longitude   longitude value
     * @return            if parameters are legal locationWithLatitude will return     
     *                    a valid BCLocaiton object. Otherwise it will return null.
     */
    public static BCLocation locationWithLatitude(double latitude, double longitude) {

        // Bounds are inclusive, so exactly -90.0 and 90.0 are accepted.
        if (latitude < -90.0 || latitude > 90.0) {
            Log.d(TAG, "Error:latitude should be in range [-90.0. 90.0].");
            return null;
        }

        if (longitude < -180.0 || longitude > 180.0) {
            Log.d(TAG, "Error:longitude should be in range [-180.0, 180.0]");
            return null;
        }

        return new BCLocation(latitude, longitude);
    }

    /**
     * Construct BCLocation object with one string
     * @param location     location in string. It should be in format <latitude, longitude>
     * @return            if parameters are legal locationWithString will return     
     *                    a valid BCLocaiton object. Otherwise it will return null.
     */
    public static BCLocation locationWithString(String location) {
        if (StrUtil.empty(location)) {
            return null;
        }

        // Example: "30.5, 120.1" splits into "30.5" and " 120.1". Double.valueOf ignores the
        // surrounding spaces. Three parts, or none, give null.
        String[] loc = location.split(",");
        if (loc.length != 2) {
            return null;
        }

        // Catches a missing half such as ",120.1". Otherwise an empty string would reach
        // Double.valueOf.
        if (loc[0].length() == 0 || loc[1].length() == 0) {
            return null;
        }

        // Text that is not a number gives null, as an out-of-range number does.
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
     * Get the cached current location. If none is cached yet, a lookup based
     * on IP is started in the background and an empty location is returned.
     * @return    location of the caller
     */
    public static BCLocation getCurrentLocation() {
        // The cache holds the last coordinates obtained from the IP lookup, and 0,0 until one has
        // succeeded.
        BCCache currentCache = BCCache.getInstance();

        double latitude = currentCache.currentLatitude,
            longitude = currentCache.currentLongitude;
        // The first call never blocks. It starts the lookup and returns an empty location. Later
        // calls get the cached coordinates once the background thread has stored them.
        if (latitude == 0 && longitude == 0) {
            getLocationByIpAsync(null, new BCLocationCallback(){
                public void done(BCLocationResult result) {
                    final BCLocation location = result.getLocation();
                    if (location == null) {
                        return;
                    }
                    double latitude = location.latitude;
                    double longitude = location.longitude;

                    // A 0,0 answer is not stored, so the cache stays "unset" and the next call
                    // tries again.
                    if (latitude == 0 && longitude == 0) {
                        return;
                    }

                    Log.d(TAG, "BCLocation:Got response from IP to location "
                            + latitude + " "
                            + longitude);

                    BCCache currentCache = BCCache.getInstance();
                    // Checked again because several lookups may run at once. Only the first
                    // non-zero result is written to the cache, both coordinates together.
                    synchronized (currentCache) {
                        if (currentCache.currentLatitude == 0 
                            && currentCache.currentLongitude == 0) {
                            currentCache.currentLatitude = latitude;
                            currentCache.currentLongitude = longitude;
                        }
                    }
                }
            });

            // This is always 0,0, never the result of the lookup just started.
            return new BCLocation();
        } else {
            // The cached values go through the range check again, so this can return null.
            return BCLocation.locationWithLatitude(latitude, longitude);
        }
    }

    /**
     * Returns null when appId or appSecret is missing. The "ip" key is left out when ip is null.
     */
    public static Map<String, Object> prepareParametersForIp(String ip) {

        Map<String, Object> parameters = new HashMap<String, Object>();

        BCCache currentCache = BCCache.getInstance();
        //append app id and signature
        if (currentCache.appId == null || currentCache.appSecret == null) {
            return null;
        }

        parameters.put("appId", currentCache.appId);
        parameters.put("appSign", BCUtilPrivate.getAppSignature(currentCache.appId,
                    currentCache.appSecret));
        if (ip != null) {
            parameters.put("ip", ip);
        }

        return parameters;
    }

    /**
     * Get location based on IP. This is a synchronous method call. 
     * Do not use it in UI thread.
     * @param ip    IP address, null means get current IP by caller's IP.
     * @return      result holding the location, or an error message when the request fails.
     */
    public static BCLocationResult getLocationByIp(String ip) {

        Map<String, Object> parameters = prepareParametersForIp(ip);
        if (parameters == null) {
            return new BCLocationResult(null, "Empty parameters.");
        }

        String paramWrapper = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
        String uri = BCUtilPrivate.mApiGetGpsByIp + paramWrapper;

        HttpResponse response = BCUtil.httpGet(uri);
        if (response == null) {
            return new BCLocationResult(null, "Network error");
        }

        // Only a 200 response is parsed. Any other status is reported as "Unknown error".
        if (response.getStatusLine().getStatusCode() == 200) {
            String ret;
            try {
                ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                return new BCLocationResult(null, "Illegal return value");
            }
            Gson gson = new Gson();
            // Gson stores JSON numbers in a raw HashMap as Double and nested objects as
            // LinkedTreeMap. The parsing below relies on both.
            Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);
            return dealLocationResponse(responseMap);
        }

        return new BCLocationResult(null, "Unknown error");
    }

    /**
     * Get location based on IP. This is an asynchronous method call.
     * @param ip    IP address, null means get current IP by caller's IP.
     * @param callBack    callback process.
     */
    public static void getLocationByIpAsync(final String ip, final BCLocationCallback callBack) {
        // Each call starts a new thread. The callback runs on that thread, not on the caller's.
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
     * On a server error, or when coordinates are missing, the result holds a 0,0 location and no
     * error message. Callers can only tell this case apart by the zero coordinates.
     */
    private static BCLocationResult dealLocationResponse(Map<String, Object> response) {

        String basicErrorString = BCUtilPrivate.getErrorMsgInResponse(response);
        if (basicErrorString != null) {
            // an empty BCLocation object is returned on error
            return new BCLocationResult(new BCLocation(), null);
        }

        Object lat = response.get("latitude"),
                lon = response.get("longitude");

        if (lat != null && lon != null) {
            // toString first, so both numeric and string values parse. Out-of-range values give a
            // result with a null location.
            BCLocation resultLocation = BCLocation.locationWithLatitude(Double.valueOf(lat.toString()),
                    Double.valueOf(lon.toString()));
            return new BCLocationResult(resultLocation, null);
        } else {
            return new BCLocationResult(new BCLocation(), null);
        }

    }

    /**
     * @return latitude 
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Resets isSynced, so the next address getter looks up the address of the new coordinates.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
        this.isSynced = false;
    }

    /**
     * @return longitude 
     */
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        this.isSynced = false;
    }

    /**
     * Compute the distance of two location in meters
     * @param location    Another location instance.
     * @return            distance in meters
     */
    public float distanceInMetersTo(BCLocation location) {
        // distanceBetween writes the distance in meters into element 0. It only fills later
        // elements, the bearings, when the array is longer.
        float[] distance = new float[1];
        Location.distanceBetween(this.getLatitude(), 
            this.getLongitude(),
            location.getLatitude(), 
            location.getLongitude(),
            distance);

        return distance[0];
    }

    /**
     * Same as prepareParametersForIp, plus the optional master key and this location's
     * coordinates. Returns null without app credentials.
     */
    private Map<String, Object> prepareParameters () {
        Map<String, Object> parameters = new HashMap<String, Object>();

        BCCache currentCache = BCCache.getInstance();
        //append app id and signature
        if (currentCache.appId == null 
                || currentCache.appSecret == null) {
            return null;
        }

        parameters.put("appId", currentCache.appId);
        parameters.put("appSign", BCUtilPrivate.getAppSignature(currentCache.appId, 
                currentCache.appSecret));

        //append master key if it is not null
        if (currentCache.masterKey != null) {
            parameters.put("masterKey", currentCache.masterKey);
        }

        parameters.put("latitude", this.latitude);
        parameters.put("longitude", this.longitude);

        return parameters;
    }

    /**
     * Makes a blocking network request on first success and caches the result. Once isSynced is
     * true, no further request is made for this object. Synchronized, so getters called at once
     * on one object make one request and fill the map once.
     */
    private synchronized Boolean lookUpAddress() {
        if (this.isSynced) {
            return true;
        }

        // 0,0 is the unset value. Points on the equator or the prime meridian still get an address.
        if (this.latitude == 0 && this.longitude == 0) {
            return false;
        }

        Map<String, Object> parameters = prepareParameters();

        if (parameters == null) {
            Log.d(TAG, "Error:Prepare parameters: app Key needs to be specified.");
            return false;
        }

        String paramWrapper = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
        String uri = BCUtilPrivate.mApiGetLocationInfo + paramWrapper;

        HttpResponse response = BCUtil.httpGet(uri);

        if (response == null) {
            return false;
        }

        if (response.getStatusLine().getStatusCode() == 200) {
            String ret = null;
            try {
                ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                return false;
            }
            Gson gson = new Gson();
            Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);
            String basicErrorString = BCUtilPrivate.getErrorMsgInResponse(responseMap);

            if (basicErrorString != null) {
                Log.d(TAG, "Error:" + basicErrorString);
                return false;
            }

            // A "result" value that is not a JSON object makes this cast throw ClassCastException.
            LinkedTreeMap map = (LinkedTreeMap)responseMap.get("result");
            if (map == null) {
                Log.d(TAG, "Error:No results in the response.");
                return false;
            }

            Log.d(TAG, "result " + map);

            // Every key is always written. Keys missing from the response are stored as "", so the
            // getters return "" rather than null after a successful lookup.
            String[] scope = {"formatted_address", "city", "district", "province", "street", 
                "street_number", "country", "country_code", "time_zone", "continent"};

            for (String key : scope) {
                Object value = map.get(key);
                if (value != null) {
                    // A non-string JSON value, for example a number parsed as Double, throws
                    // ClassCastException here.
                    this.mAddressMap.put(key, (String)value);
                } else {
                    this.mAddressMap.put(key, "");
                }
            }

            // Set only after all keys are stored, so a failed lookup leaves the object unsynced
            // and the next call retries.
            this.isSynced = true;
            return true;
        }

        return false;
    }

    /**
     * Get address of this location.
     * @param callBack   a callback closure. The closure method should be implemented
     *                   as BCAddressCallback done(BCAddressResult result). BCAddressResult
     *                   has a Map of String, String type to the address info with keys
     *                   "formatted_address", "city", "district", "province", "street", 
     *                   "street_number", "country", "country_code", "time_zone", "continent".
     */
    public void getAddressAsync(final BCAddressCallback callBack) {

        new Thread() {

            @Override
            public void run() {
                // The callback is called only on success. When the lookup fails, it is never
                // called.
                if (lookUpAddress()) {
                    if (null != callBack) {
                        callBack.done(new BCAddressResult(mAddressMap));
                    }
                }
            }

        }.start();
    }

    /**
     * Get formatted address for current location.
     * @return   formatted address
     */
    public String getFormattedAddress() {
        // May block on the network on first use, so avoid calling it on the UI thread. Returns ""
        // when the lookup fails.
        if (lookUpAddress()) {
            return this.mAddressMap.get("formatted_address");
        }

        return "";
    }

    /**
     * Get street name for current location.
     * @return         street name
     */
    public String getStreet() {
        if (lookUpAddress()) {
            return this.mAddressMap.get("street");
        }

        return "";
    }

    /**
     * Get street name for current location asynchronously.
     * @param callback    a callback closure. If the request is successful, the 
     *                    data property of the result object will be a  string.
     *                    The closure method should be implemented
     *                    as BCCallback done(BCResult result).
     */
    public void getStreetAsync(final BCCallback callback) {

        // With a null callback no thread is started and no request is made.
        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = BCLocation.this.getStreet();
                // Success is always true. A failed lookup shows up only as "" in the data. The
                // same holds for the other get...Async methods.
                callback.done(new BCResult(true, result));
            }
        }.start();
    }

    /**
     * Get street number for current location.
     * @return    street number
     */
    public String getStreetNumber() {
        if (lookUpAddress()) {
            return this.mAddressMap.get("street_number");
        }

        return "";
    }

    /**
     * Get street number for current location asynchronously.
     * @param callback    a callback closure. If the request is successful, the 
     *                    data property of the result object will be a  string.
     *                    The closure method should be implemented
     *                    as BCCallback done(BCResult result).
     */
    public void getStreetNumberAsync(final BCCallback callback) {

        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = BCLocation.this.getStreetNumber();
                callback.done(new BCResult(true, result));
            }
        }.start();
    }

    /**
     * Get district name of current location. 
     * @return   district name
     */
    public String getDistrict() {
        if (lookUpAddress()) {
            return this.mAddressMap.get("district");
        }

        return "";
    }

    /**
     * Get district name of current location asynchronously. 
     * @param callback    a callback closure. If the request is successful, the 
     *                    data property of the result object will be a  string.
     *                    The closure method should be implemented
     *                    as BCCallback done(BCResult result).
     */
    public void getDistrictAsync(final BCCallback callback) {

        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = BCLocation.this.getDistrict();
                callback.done(new BCResult(true, result));
            }
        }.start();
    }

    /**
     * Get city name of current location. 
     * @return   city name
     */
    public String getCity() {
        if (lookUpAddress()) {
            return this.mAddressMap.get("city");
        }

        return "";
    }

    /**
     * Get city name of current location asynchronously.
     * @param callback    a callback closure. If the request is successful, the 
     *                    data property of the result object will be a  string.
     *                    The closure method should be implemented
     *                    as BCCallback done(BCResult result).
     */
    public void getCityAsync(final BCCallback callback) {

        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = BCLocation.this.getCity();
                callback.done(new BCResult(true, result));
            }
        }.start();
    }

    /**
     * Get province name of current location. 
     * @return   province name
     */
    public String getProvince() {
        if (lookUpAddress()) {
            return this.mAddressMap.get("province");
        }

        return "";
    }

    /**
     * Get province name of current location asynchronously. 
     * @param callback    a callback closure. If the request is successful, the 
     *                    data property of the result object will be a  string.
     *                    The closure method should be implemented
     *                    as BCCallback done(BCResult result).
     */
    public void getProvinceAsync(final BCCallback callback) {

        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = BCLocation.this.getProvince();
                callback.done(new BCResult(true, result));
            }
        }.start();
    }

    /**
     * Get country name of current location. 
     * @return   country name
     */
    public String getCountry() {
        if (lookUpAddress()) {
            return this.mAddressMap.get("country");
        }

        return "";
    }

    /**
     * Get country name of current location asynchronously. 
     * @param callback    a callback closure. If the request is successful, the 
     *                    data property of the result object will be a  string.
     *                    The closure method should be implemented
     *                    as BCCallback done(BCResult result).
     */
    public void getCountryAsync(final BCCallback callback) {

        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = BCLocation.this.getCountry();
                callback.done(new BCResult(true, result));
            }
        }.start();
    }

    /**
     * Get country code of current location. 
     * @return   country code
     */
    public String getCountryCode() {
        if (lookUpAddress()) {
            return this.mAddressMap.get("country_code");
        }

        return "";
    }

    /**
     * Get country code of current location asynchronously. 
     * @param callback    a callback closure. If the request is successful, the 
     *                    data property of the result object will be a  string.
     *                    The closure method should be implemented
     *                    as BCCallback done(BCResult result).
     */
    public void getCountryCodeAsync(final BCCallback callback) {

        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = BCLocation.this.getCountryCode();
                callback.done(new BCResult(true, result));
            }
        }.start();
    }

    /**
     * Get continent name of current location. 
     * @return   continent name
     */
    public String getContinent() {
        if (lookUpAddress()) {
            return this.mAddressMap.get("continent");
        }

        return "";
    }

    /**
     * Get continent name of current location asynchronously. 
     * @param callback    a callback closure. If the request is successful, the 
     *                    data property of the result object will be a  string.
     *                    The closure method should be implemented
     *                    as BCCallback done(BCResult result).
     */
    public void getContinentAsync(final BCCallback callback) {

        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = BCLocation.this.getContinent();
                callback.done(new BCResult(true, result));
            }
        }.start();
    }

    /**
     * Get timezone of current location. 
     * @return   timezone
     */
    public String getTimeZone() {
        if (lookUpAddress()) {
            return this.mAddressMap.get("time_zone");
        }

        return "";
    }

    /**
     * Get time zone of current location asynchronously. 
     * @param callback    a callback closure. If the request is successful, the 
     *                    data property of the result object will be a  string.
     *                    The closure method should be implemented
     *                    as BCCallback done(BCResult result).
     */
    public void getTimeZoneAsync(final BCCallback callback) {

        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String result = BCLocation.this.getTimeZone();
                callback.done(new BCResult(true, result));
            }
        }.start();
    }

    @Override
    public String toString() {
        // Same "latitude,longitude" form that locationWithString accepts, e.g. "30.5,120.1".
        // Double's exponent form, such as "1.0E-5", also parses back.
        return this.latitude + "," + this.longitude;
    }

}
