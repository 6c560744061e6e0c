package cn.velsalin;

import android.util.Log;

import java.util.Date;
import java.util.List;

/**
 * Reads named objects of class "config__" from the server, caches them, and exposes typed getters
 * keyed by name.
 */
public class BCConfig {
    private static final String TAG = "BCConfig";

    /**
     * get bee cloud object which is registered on bee cloud server
     *
     * @param name unique name of bee cloud object
     * @return bee cloud object
     */
    public static BCConfigResult getObjectWithName(String name) {
        // A null or empty name returns null without issuing a query.
        if (name == null || name.length() == 0)
            return null;
        BCObject config = null;
        // A cached copy is reused while its age in seconds is at most TTL / 1000. For example,
        // with TTL 60000, a copy fetched 59.5 s ago is reused and one fetched 61 s ago triggers a
        // new query. A copy with no lastDownloadTime always falls through to a query.
        if ((config = (BCObject)BCCache.getInstance().getCachedObjectForClassName(BCUtilPrivate.mBCConfigClassName, name)) != null) {

            Date lastDownloadTime = (Date) config.objectForKey("lastDownloadTime");
            Long ttl = (Long) config.objectForKey("TTL");

            Double ttl_sec = Double.valueOf(ttl.toString()) / 1000;

            if (lastDownloadTime != null && (new Date().getTime() - lastDownloadTime.getTime()) / 1000.0 <= ttl_sec)
                return new BCConfigResult(config);
        }

        BCQuery q = BCQuery.queryWithClassName(BCUtilPrivate.mBCConfigClassName);
        q.whereKeyEqualTo("name", name);
        List<BCObject> objects = q.findObjects().getBCObjects();
        if (objects == null || objects.size() == 0) {
            return null;
        }
        // Names are expected to be unique. If duplicates exist, the first result is used and the
        // duplicates are only logged.
        if (objects.size() >= 2) {
            Log.d(TAG, "BCConfig Error:more than one config object.");
        }
        config = objects.get(0);

        // The download time is stamped before caching so that the freshness check above measures
        // from this fetch.
        config.setDate("lastDownloadTime", new Date());
        BCCache.getInstance().addObject(config, BCUtilPrivate.mBCConfigClassName, name);
        return new BCConfigResult(config);
    }

    /**
     * get bee cloud object - async version
     *
     * @param name     unique name of bee cloud object
     * @param callBack callback which get called when query is finished
     */
    public static void getConfigWithNameAsync(final String name, final BCConfigCallback callBack) {
        // The callback runs on the executor thread, not the caller's thread. It is skipped when
        // name is null; with an empty name it receives null.
        BCUtil.mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                BCConfigResult result = getObjectWithName(name);
                if (name != null && callBack != null){
                    callBack.done(result);
                }
            }
        });
    }

    /**
     * get server side key-value registered boolean value by key
     *
     * @param name name of the key
     * @return boolean value
     */
    public static Boolean getBoolWithName(String name) {
        // The second lookup is normally served from the cache filled by the first.
        if (BCConfig.getObjectWithName(name) == null) {
            return false;
        }
        BCObject config = BCConfig.getObjectWithName(name).getObject();
        // "type" holds a one-letter code that must match the getter: b, i, l, f, d, s, u, t or g.
        // A mismatch returns the default value instead of throwing.
        if (config != null && config.objectForKey("type").equals("b")) {
            return Boolean.valueOf(config.objectForKey("value").toString());
        } else {
            Log.d(TAG,"BCConfig error: config not found or type mismatch (b expected)");
            return false;
        }
    }

    /**
     * get server side key-value registered integer value by key
     *
     * @param name name of the key
     * @return integer value
     */
    public static Integer getIntWithName(String name) {
        // A missing config returns 0, which cannot be told apart from a stored 0.
        if (BCConfig.getObjectWithName(name) == null) {
            return 0;
        }
        BCObject config = BCConfig.getObjectWithName(name).getObject();
        if (config != null && config.objectForKey("type").equals("i")) {
            // The value is parsed from its string form. Text that is not a valid integer makes
            // Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(config.objectForKey("value").toString());
        } else {
            Log.d(TAG,"BCConfig error: config not found or type mismatch (i expected)");
            return 0;
        }
    }

    /**
     * get server side key-value registered long value by key
     *
     * @param name name of the key
     * @return long value
     */
    public static Long getLongWithName(String name) {
        if (BCConfig.getObjectWithName(name) == null) {
            return 0L;
        }
        BCObject config = BCConfig.getObjectWithName(name).getObject();
        if (config != null && config.objectForKey("type").equals("l")) {
            return Long.valueOf(config.objectForKey("value").toString());
        } else {
            Log.d(TAG,"BCConfig error: config not found or type mismatch (l expected)");
            return 0L;
        }
    }

    /**
     * get server side key-value registered float value by key
     *
     * @param name name of the key
     * @return float value
     */
    public static Float getFloatWithName(String name) {
        if (BCConfig.getObjectWithName(name) == null) {
            return 0F;
        }
        BCObject config = BCConfig.getObjectWithName(name).getObject();
        if (config != null && config.objectForKey("type").equals("f")) {
            return Float.valueOf(config.objectForKey("value").toString());
        } else {
            Log.d(TAG,"BCConfig error: config not found or type mismatch (f expected)");
            return 0F;
        }
    }

    /**
     * get server side key-value registered double value by key
     *
     * @param name name of the key
     * @return double value
     */
    public static Double getDoubleWithName(String name) {
        if (BCConfig.getObjectWithName(name) == null) {
            return 0D;
        }
        BCObject config = BCConfig.getObjectWithName(name).getObject();
        if (config != null && config.objectForKey("type").equals("d")) {
            return Double.valueOf(config.objectForKey("value").toString());
        } else {
            Log.d(TAG,"BCConfig error: config not found or type mismatch (d expected)");
            return 0D;
        }
    }

    /**
     * get server side key-value registered string value by key
     *
     * @param name name of the key
     * @return string value
     */
    public static String getStringWithName(String name) {
        if (BCConfig.getObjectWithName(name) == null) {
            return null;
        }
        BCObject config = BCConfig.getObjectWithName(name).getObject();
        if (config != null && config.objectForKey("type").equals("s")) {
            return String.valueOf(config.objectForKey("value"));
        } else {
            Log.d(TAG,"BCConfig error: config not found or type mismatch (s expected)");
            return null;
        }
    }

    /**
     * get server side key-value registered UUID value by key
     *
     * @param name name of the key
     * @return UUID value
     */
    public static String getUUIDWithName(String name) {
        if (BCConfig.getObjectWithName(name) == null) {
            return null;
        }
        BCObject config = BCConfig.getObjectWithName(name).getObject();
        if (config != null && config.objectForKey("type").equals("u")) {
            return String.valueOf(config.objectForKey("value"));
        } else {
            Log.d(TAG,"BCConfig error: config not found or type mismatch (u expected)");
            return null;
        }
    }

    /**
     * get server side key-value registered date value by key
     *
     * @param name name of the key
     * @return date value
     */
    public static Date getDateWithName(String name) {
        if (BCConfig.getObjectWithName(name) == null) {
            return null;
        }
        BCObject config = BCConfig.getObjectWithName(name).getObject();
        if (config != null && config.objectForKey("type").equals("t")) {
            // The stored text must follow the pattern "yyyy-MM-dd HH:mm:ss".
            return StrUtil.string2Date("yyyy-MM-dd HH:mm:ss", config.objectForKey("value").toString());
        } else {
            Log.d(TAG,"BCConfig error: config not found or type mismatch (t expected)");
            return null;
        }
    }

    /**
     * get server side key-value registered geo point value by key
     *
     * @param name name of the key
     * @return geo point value
     */
    public static BCLocation getLocationWithName(String name) {
        if (BCConfig.getObjectWithName(name) == null) {
            return null;
        }
        BCObject config = BCConfig.getObjectWithName(name).getObject();
        if (config != null && config.objectForKey("type").equals("g")) {
            // The value must be a String, otherwise the cast throws ClassCastException.
            return BCLocation.locationWithString((String)config.objectForKey("value"));
        } else {
            Log.d(TAG,"BCConfig error: config not found or type mismatch (g expected)");
            return null;
        }
    }
}
