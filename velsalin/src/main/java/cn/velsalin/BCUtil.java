/*
 * Static helpers used across the SDK: format checks for strings, identifiers and UUIDs, one HTTP
 * path that every GET, POST and PUT goes through, and readers for device facts. The HTTP path
 * turns each answer, error statuses included, into an Apache HttpResponse whose body is fully
 * buffered. Callers therefore check the status themselves and can read the entity after the
 * connection is closed. Each reader that takes a context returns null for a null context before
 * touching any Android service.
 */
package cn.velsalin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * Checks, HTTP calls and device facts shared by the SDK's classes.
 */
class BCUtil {

    /**
     * Runs the asynchronous calls that have no thread of their own.
     */
    static final ExecutorService mExecutorService = Executors.newCachedThreadPool();

    /**
     * Used with matches(), so the whole string must fit: "_a1" passes, while "1a" and "a-b" fail.
     */
    private static final Pattern mIdentifierPattern = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * Only the 8-4-4-4-12 hex layout is checked, in either letter case; version and variant digits
     * are not.
     */
    private static final Pattern mUUIDPattern =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    static boolean isValidString(String str) {
        // Whitespace-only text counts as empty, so "  " gives false.
        return str != null && str.trim().length() != 0;
    }

    static boolean isPureInt(String str) {
        // Digits only, with no sign or point, so "-5" and "5.0" fail and "007" passes; length is
        // unbounded, so a passing string may not fit in an int.
        return str != null && str.matches("[0-9]+");
    }

    /**
     * A class or column name: letters, digits and underscores, not starting with a digit.
     */
    static boolean isValidIdentifier(String str) {
        return str != null && mIdentifierPattern.matcher(str).matches();
    }

    static boolean isValidUUID(String str) {
        return str != null && mUUIDPattern.matcher(str).matches();
    }

    static HttpResponse httpGet(String url) {
        return httpRequest("GET", url, null);
    }

    static HttpResponse httpPost(String url, Map<String, Object> parameters) {
        return httpRequest("POST", url, parameters);
    }

    static HttpResponse httpPut(String url, Map<String, Object> parameters) {
        return httpRequest("PUT", url, parameters);
    }

    /**
     * Sends the parameters, if any, as a JSON body, waiting at most BCCache.networkTimeout ms.
     *
     * @return the answer with its status and body, or null when none came
     */
    private static HttpResponse httpRequest(String method, String url, Map<String, Object> parameters) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The same value bounds connecting and each read separately, so a slowly streamed
            // answer can take longer than this in total.
            int timeout = BCCache.getInstance().networkTimeout;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            // GET passes null, so no body is written and output stays off.
            if (parameters != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(new Gson().toJson(parameters).getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so a 404 or 500 still
            // yields a response with its body; getErrorStream may return null, which the check
            // below handles.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // Copying the bytes into a ByteArrayEntity lets callers read the body after the
            // connection is disconnected in finally.
            HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
                    connection.getResponseMessage());
            response.setEntity(new ByteArrayEntity(body.toByteArray()));
            return response;
        } catch (IOException | RuntimeException e) {
            // Any I/O failure, timeout, bad URL or runtime error becomes null, which BCQuery
            // reports as "Network Error" and BCNetworkDetector skips.
            return null;
        } finally {
            // Runs on success and failure alike; the returned response no longer needs the
            // connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String getDeviceId(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getVersionName(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static String getDeviceType() {
        return Build.DEVICE;
    }

    static String getOsType() {
        return "Android";
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    static String getScreenSize(Context context) {
        if (context == null) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    static String getNetworkType(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // With no active network this gives "none", so null means only a missing context or
        // service.
        return info == null ? "none" : info.getTypeName();
    }

    static String getCarrierName(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? null : manager.getNetworkOperatorName();
    }

    /**
     * @return the battery charge as a fraction from 0 to 1, null when the battery is not known
     */
    static Float getBatteryLevel(Context context) {
        if (context == null) {
            return null;
        }
        // Registering a null receiver for the sticky battery broadcast returns its last Intent
        // without subscribing to later ones.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras default to -1 and a zero scale would divide by zero, so both give null;
        // level 45 over scale 100 gives 0.45f.
        return level < 0 || scale <= 0 ? null : (float) level / scale;
    }
}
