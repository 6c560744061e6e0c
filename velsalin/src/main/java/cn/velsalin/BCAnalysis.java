/*
 * Records analytics events: static setters store user traits in the shared BCCache singleton, and
 * each event call reads them back with the app credentials, device id and current location to
 * build a parameter map that is posted to the event-logging endpoint. The public async method
 * hands the work to BCUtil's shared executor, so the post runs off the calling thread, while the
 * private method does the assembly and the post. The user id goes with every event, but pay
 * status, gender and age are sent only inside the profile attached to the app-start event, so they
 * must be set before that event is logged.
 */
package cn.velsalin;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class BCAnalysis {
    private static final String TAG = "BCAnalysis";

    /**
     * set customer bee cloud user id for log event. Be sure to clear this on logout
     *
     * @param userId user id to set
     */
    public static void setUserId(String userId) {
        BCCache.getInstance().userId = userId;
    }

    /**
     * set user genders - Example: true for males, false for females
     *
     * @param isMale whether current user is a male
     */
    public static void setUserGender(boolean isMale) {
        if (isMale)
            BCCache.getInstance().userGender = "male";
        else
            BCCache.getInstance().userGender = "female";
    }

    /**
     * set user age - Example: 22
     *
     * @param age age to set
     */
    public static void setUserAge(double age) {
        // Ages outside the open range 0 to 120 are ignored and leave any earlier value in place;
        // for example 0 and 120 are both dropped, while 119.5 is stored.
        if (age > 0 && age < 120)
            BCCache.getInstance().userAge = age;
    }

    /**
     * Returns without posting when the event is null or empty or when the app id or secret is
     * unset, logging the reason only at debug level, so callers get no result or error either way.
     */
    private static void logEventTowardsEntityWithNote(String event, String entity, String note) {
        if (event == null || event.length() == 0) {
            Log.d(TAG, "Error: event should not be empty.");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        BCCache cache = BCCache.getInstance();
        if (cache.appId == null || cache.appSecret == null) {
            Log.d(TAG, "Error: appSecret not specified.");
            return;
        }
        params.put("appId", cache.appId);
        // The signature is computed from the id and secret on every call.
        params.put("appSign", BCUtilPrivate.getAppSignature(cache.appId, cache.appSecret));
        params.put("event", event);
        // Optional fields are left out of the map entirely when null or empty, so blank user,
        // entity or note values are never sent.
        if (cache.userId != null && cache.userId.length() > 0)
            params.put("user", cache.userId);
        if (entity != null && entity.length() > 0)
            params.put("entity", entity);
        if (note != null && note.length() > 0)
            params.put("note", note);
        BCLocation location = BCLocation.getCurrentLocation();
        // Both coordinates must be non-zero, so a position exactly on the equator or the prime
        // meridian, such as latitude 0 and longitude 30, is left out.
        if (location.getLatitude() != 0 && location.getLongitude() != 0) {
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
            Log.d(TAG, "Logging location " + location.getLatitude() + " " + location.getLongitude());
        }

        params.put("deviceId", BCUtil.getDeviceId(VelsaLin.mAppContext));
        // Only the app-start event gets the userInfo profile; each entry is a map of column name,
        // type code and value, with code s used for string values, f for the battery level and d
        // for the age.
        if (BCUtilPrivate.mEventAppStart.equals(event)) {
            Set<Map<String, Object>> details = new HashSet<>();
            setColumnForSet(details, "device_id", "s", BCUtil.getDeviceId(VelsaLin.mAppContext));
            setColumnForSet(details, "app_version", "s", BCUtil.getVersionName(VelsaLin.mAppContext));
            setColumnForSet(details, "device_type", "s", BCUtil.getDeviceType());
            setColumnForSet(details, "device_model", "s", Build.MODEL);
            setColumnForSet(details, "device_hardware", "s", Build.HARDWARE);
            setColumnForSet(details, "device_manufacturer", "s", Build.MANUFACTURER);
            setColumnForSet(details, "os_type", "s", BCUtil.getOsType());
            setColumnForSet(details, "os_version", "s", BCUtil.getOsVersion());
            setColumnForSet(details, "screen_size", "s", BCUtil.getScreenSize(VelsaLin.mAppContext));
            setColumnForSet(details, "network_type", "s", BCUtil.getNetworkType(VelsaLin.mAppContext));
            setColumnForSet(details, "carrier_name", "s", BCUtil.getCarrierName(VelsaLin.mAppContext));
            setColumnForSet(details, "battery_level", "f", BCUtil.getBatteryLevel(VelsaLin.mAppContext));
            // Each of these three columns is added only once its setter has stored a value.
            if (cache.userPayStatus != null)
                setColumnForSet(details, "pay_status", "s", cache.userPayStatus);
            if (cache.userGender != null)
                setColumnForSet(details, "gender", "s", cache.userGender);
            if (cache.userAge != null)
                setColumnForSet(details, "age", "d", cache.userAge);

            params.put("userInfo", details);
        }

        // A null response is treated as a network failure; otherwise the body is read only for
        // status 200.
        HttpResponse res = BCUtil.httpPost(BCUtilPrivate.mApiLogEvent, params);
        if (null == res) {
            Log.d(TAG, "network error");
            return;
        }
        int respCode = res.getStatusLine().getStatusCode();
        String ret;
        if (respCode == 200)
            try {
                ret = EntityUtils.toString(res.getEntity(), "UTF-8");
            } catch (IOException e) {
                Log.d(TAG, "illegal network return value");
            }
        else
            ret = "error " + res.getStatusLine().getStatusCode();
    }

    /**
     * log an analytics event - async version
     *
     * @param event  required parameter to log the type of event
     * @param entity optional parameter to indicate which entity this event is related to
     * @param note   optional parameter to store other ad-hoc string data
     */
    public static void logEventTowardsEntityWithNoteAsync(final String event, final String entity, final String note) {
        // The caller returns at once, and any failure inside is only logged.
        BCUtil.mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                logEventTowardsEntityWithNote(event, entity, note);
            }
        });
    }

    /**
     * Builds one column entry and adds it to the set; because the set is a HashSet of maps, two
     * entries with equal name, type and value would collapse into one.
     */
    private static void setColumnForSet(Set<Map<String, Object>> set, String cname, String type, Object value) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("cname", cname);
        detail.put("type", type);
        detail.put("value", value);
        set.add(detail);
    }
}
