/*
 * Holds process-wide SDK state in one lazily created singleton: app credentials and settings, user
 * traits, host timing data and three keyed caches. Other classes read and write the public fields
 * directly, while the caches are reached through methods that build a case-insensitive key from a
 * class name and object id. Objects stay cached until cleared, whereas a cached result and its
 * type are removed when read, so each stored pair is handed out once.
 */
package cn.velsalin;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BCCache {
    private static BCCache instance;
    private final static String mIdConnector = ",";

    public String appId;

    public String appSecret;

    public String masterKey;

    public BCObject appInfo;

    public Integer networkTimeout;

    public double currentLatitude;

    public double currentLongitude;

    public String userId;

    public String userPayStatus;

    public String userGender;

    public Double userAge;

    public Map<String, Long> mMapHostRTT = new ConcurrentHashMap<>();

    public String bestHostWithVersion = "";

    public int failCount;

    public Boolean isFirst;

    public Boolean inBackground;

    /**
     * Long-lived objects keyed by cache id; reads leave entries in place.
     */
    private Map<String, Object> cacheForObjects = new ConcurrentHashMap<>();

    /**
     * Type and result entries are written together by addResult and removed when read.
     */
    private Map<String, Object> cacheForTypes = new ConcurrentHashMap<>();

    private Map<String, Object> cacheForResults = new ConcurrentHashMap<>();

    private Set setForUploaders;

    private BCCache() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. The three object
     * caches are synchronized maps, so async lookups on several threads can share them; unlike
     * the ConcurrentHashMaps of the field initialisers, they accept a null type or result.
     */
    public static synchronized BCCache getInstance() {
        if (instance == null) {
            instance = new BCCache();
            instance.appId = null;

            instance.appSecret = null;

            instance.masterKey = null;

            instance.appInfo = null;

            instance.networkTimeout = 30000;

            instance.currentLatitude = 0;

            instance.currentLongitude = 0;

            instance.userId = null;

            instance.userPayStatus = null;

            instance.userGender = null;

            instance.userAge = null;

            instance.cacheForObjects = Collections.synchronizedMap(new HashMap<String, Object>());

            instance.cacheForTypes = Collections.synchronizedMap(new HashMap<String, Object>());

            instance.cacheForResults = Collections.synchronizedMap(new HashMap<String, Object>());

            instance.mMapHostRTT = new ConcurrentHashMap<>();

            instance.bestHostWithVersion = "";

            instance.failCount = 0;

            instance.isFirst = true;

            instance.setForUploaders = new HashSet<>();

            instance.inBackground = true;
        }
        return instance;
    }

    /**
     * Empties only the three object caches; credentials, user fields and host data are kept.
     */
    static void clearAllCache() {
        getInstance().cacheForObjects.clear();
        getInstance().cacheForTypes.clear();
        getInstance().cacheForResults.clear();
    }

    /**
     * Joins the parts with a comma and lower-cases in the English locale so keys do not depend on
     * the device language; for class Config and id MyKey the key is config,mykey. A null part
     * yields null, which every caller here treats as a miss or a no-op.
     */
    static String getCacheIdForClassName(String className, String objectId) {
        String cacheId;
        if (className == null || objectId == null) {
            return null;
        }

        cacheId = className + mIdConnector + objectId;
        return cacheId.toLowerCase(Locale.ENGLISH);
    }

    Map<String, Object> getCachedTypeForClassName(String className, String objectId) {
        String cacheId;
        if ((cacheId = getCacheIdForClassName(className, objectId)) == null) {
            return null;
        }
        // The entry is removed right after this read, so a second call for the same key returns
        // null.
        Map<String, Object> type = (Map<String, Object>) cacheForTypes.get(cacheId);
        cacheForTypes.remove(cacheId);
        return type;
    }

    Map<String, Object> getCachedResultForClassName(String className, String objectId) {
        String cacheId;
        if ((cacheId = getCacheIdForClassName(className, objectId)) == null) {
            return null;
        }
        Map<String, Object> result = (Map<String, Object>) cacheForResults.get(cacheId);
        cacheForResults.remove(cacheId);
        return result;
    }

    /**
     * Overwrites any earlier pair stored under the same key.
     */
    void addResult(Object result, Object type, String className, String objectId) {
        String cacheId;
        if ((cacheId = getCacheIdForClassName(className, objectId)) == null) {
            return;
        }
        cacheForTypes.put(cacheId, type);
        cacheForResults.put(cacheId, result);
    }

    /**
     * Unlike the result and type lookups, this read leaves the object cached.
     */
    Object getCachedObjectForClassName(String className, String objectId) {
        String cacheId;
        if ((cacheId = getCacheIdForClassName(className, objectId)) == null) {
            return null;
        }
        return cacheForObjects.get(cacheId);
    }

    void addObject(Object object, String className, String objectId) {
        String cacheId;
        if ((cacheId = getCacheIdForClassName(className, objectId)) == null) {
            return;
        }
        cacheForObjects.put(cacheId, object);
    }

    /**
     * Drops a pending result and type without reading them; the cached object for the same key
     * stays.
     */
    void clearResultTypeCacheForClassName(String className, String objectId) {
        String cacheId;
        if ((cacheId = getCacheIdForClassName(className, objectId)) == null) {
            return;
        }
        cacheForTypes.remove(cacheId);
        cacheForResults.remove(cacheId);
    }

}
