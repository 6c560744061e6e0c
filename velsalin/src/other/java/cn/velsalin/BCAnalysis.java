/*
 * Stores user attributes in the shared BCCache and posts analytics events to a remote endpoint
 * over HTTP. The setters only store values. logEventTowardsEntityWithNote reads those values back
 * and builds a parameter map of app key, event, optional user, entity, note, location and device
 * id. For the app start event it also adds a set of typed device and profile columns. The async
 * variant runs the same call on a new thread, and BCActivity uses it for start and end events. An
 * app key must already be in the cache, or nothing is sent.
 */
package cn.velsalin;

import android.os.Build;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class BCAnalysis {

    public static void setUserId(String userId) {
        BCCache.getInstance().userId = userId;
    }

    public static void setUserGender(boolean male) {
        if (male) {
            BCCache.getInstance().userGender = "male";
        } else {
            BCCache.getInstance().userGender = "female";
        }
    }

    /**
     * Ages outside the open range 0 to 120 are ignored and any earlier value is kept; for example
     * 0 or 120 is not stored, while 35.5 is.
     */
    public static void setUserAge(double age) {
        if (age > 0 && age < 120) {
            BCCache.getInstance().userAge = age;
        }
    }

    /**
     * Runs the whole post on the calling thread. On an empty event, a missing app key or a network
     * failure it prints a message and returns, and it gives no result back.
     */
    public static void logEventTowardsEntityWithNote(String event, String entity, String note) {
        if (event == null || event.length() ==  0) {
            System.out.println("Error: event should not be empty.");
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>();
        if (BCCache.getInstance().appKey == null) {
            System.out.println("Error: appKey not specified.");
            return;
        }

        parameters.put("appKey", BCCache.getInstance().appKey);

        parameters.put("event", event);

        String user = BCCache.getInstance().userId;
        if (user != null && user.length() > 0) {
            parameters.put("user", user);
        }

        if (entity != null && entity.length() > 0) parameters.put("entity", entity);
        if (note != null && note.length() > 0) parameters.put("note", note);

        BCLocation currentLocation = BCLocation.getCurrentLocation();
        // Location is sent only when both coordinates are non-zero, so a point lying exactly on
        // the equator or the prime meridian is left out.
        if (currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {
            parameters.put("latitude", currentLocation.getLatitude());
            parameters.put("longitude", currentLocation.getLongitude());
            System.out.println("Logging location " + currentLocation.getLatitude() + " " + currentLocation.getLongitude());
        }

        parameters.put("deviceId", BCUtil.getDeviceId(VelsaLin.appContext));

        // Only an event named exactly app_start__ carries the device and user profile columns; the
        // "s", "f" and "d" codes tag each value's type.
        if ("app_start__".equals(event)) {
            Set<Map<String, Object>> userInfo = new HashSet<>();
            setColumnForSet(userInfo, "device_id", "s", BCUtil.getDeviceId(VelsaLin.appContext));
            setColumnForSet(userInfo, "app_version", "s", BCUtil.getAppVersion(VelsaLin.appContext));
            setColumnForSet(userInfo, "device_type", "s", BCUtil.getDeviceType());
            setColumnForSet(userInfo, "device_model", "s", Build.MODEL);
            setColumnForSet(userInfo, "device_hardware", "s", Build.HARDWARE);
            setColumnForSet(userInfo, "device_manufacturer", "s", Build.MANUFACTURER);
            setColumnForSet(userInfo, "os_type", "s", BCUtil.getOsType());
            setColumnForSet(userInfo, "os_version", "s", BCUtil.getOsVersion());
            setColumnForSet(userInfo, "screen_size", "s", BCUtil.getScreenSize(VelsaLin.appContext));
            setColumnForSet(userInfo, "network_type", "s", BCUtil.getNetworkType(VelsaLin.appContext));
            setColumnForSet(userInfo, "carrier_name", "s", BCUtil.getCarrierName(VelsaLin.appContext));
            setColumnForSet(userInfo, "battery_level", "f", BCUtil.getBatteryLevel(VelsaLin.appContext));

            // Profile fields that were never set stay null in the cache and are omitted rather
            // than sent as null.
            if (BCCache.getInstance().userPayStatus != null) {
                setColumnForSet(userInfo, "pay_status", "s", BCCache.getInstance().userPayStatus);
            }
            if (BCCache.getInstance().userGender != null) {
                setColumnForSet(userInfo, "gender", "s", BCCache.getInstance().userGender);
            }
            if (BCCache.getInstance().userAge != null) {
                setColumnForSet(userInfo, "age", "d", BCCache.getInstance().userAge);
            }

            parameters.put("userInfo", userInfo);
        }

        HttpResponse res = BCUtil.httpPost("https://api.velsalin.cn/analysis/event", parameters);
        if (null == res) {
            System.out.println("network error");
            return;
        }

        String ret = "";
        // On status 200 the body is decoded as UTF-8 and printed; any other status code is not
        // printed.
        if (res.getStatusLine().getStatusCode() == 200) {
            try {
                ret = EntityUtils.toString(res.getEntity(), "UTF-8");
                System.out.println(ret);
            } catch (IOException e) {
                System.out.println("illegal network return value");
            }
        } else {
            ret = "error " + res.getStatusLine().getStatusCode();
        }
    }

    /**
     * Fire-and-forget: each call starts its own thread, so calls may reach the server in any
     * order.
     */
    public static void logEventTowardsEntityWithNoteAsync(final String event, final String entity, final String note) {
        Thread t = new Thread(){
            @Override
            public void run(){
                logEventTowardsEntityWithNote(event, entity, note);
            }
        };
        t.start();
    }

    /**
     * Each column is a map of cname, type code and value; because the set holds maps, two columns
     * with equal name, type and value collapse into one.
     */
    private static void setColumnForSet(Set<Map<String, Object>> userInfo, String cname, String type, Object value) {
        Map<String, Object> column = new HashMap<String, Object>();
        column.put("cname", cname);
        column.put("type", type);
        column.put("value", value);
        userInfo.add(column);
    }

}
