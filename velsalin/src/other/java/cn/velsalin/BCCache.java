/*
 * A process-wide singleton that holds SDK settings, user profile values, location and three keyed
 * caches. A cache key joins a class name and an object id with a comma and is lowercased, so
 * lookups ignore case. Cached objects stay until they are cleared. addResult stores a result and
 * its type together, and each one is removed when it is read, so a second read returns null.
 * getInstance creates the instance on first use and fills in defaults.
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

    /**
     * Joins class name and object id into one cache key.
     */
    private static final String kIdConnector = ",";

    public String appKey;
    public String masterKey;
    public BCObject appInfo;
    public Integer networkTimeout;

    public double currentLatitude;
    public double currentLongitude;

    public String userId;

    public String userPayStatus;

    public String userGender;
    public Double userAge;

    public Map<String, Object> cacheForObjects = new ConcurrentHashMap<String, Object>();

    public Map<String, Object> cacheForTypes = new ConcurrentHashMap<String, Object>();
    public Map<String, Object> cacheForResults = new ConcurrentHashMap<String, Object>();

    public Boolean isFirst;
    public Set setForUploaders;

    /**
     * Read and written by BCActivity on the main thread and on its timer thread.
     */
    public Boolean inBackground;


    //----------------------------------------------
    //--------------singleton interface--------------
    //----------------------------------------------
    private BCCache() {}

    /**
     * Synchronized so that concurrent first calls create only one instance. The defaults set
     * networkTimeout to 35000 and inBackground to true.
     */
    public static synchronized BCCache getInstance() {
        if (instance == null) {
            instance = new BCCache();
            instance.appKey = null;
            instance.masterKey = null;
            instance.appInfo = null;
            instance.networkTimeout = 35000;
            instance.currentLatitude = 0;
            instance.currentLongitude = 0;
            instance.userId = null;
            instance.userPayStatus = null;
            instance.userGender = null;
            instance.userAge = null;

            // These assignments replace the ConcurrentHashMap initializers with synchronized
            // HashMaps; unlike ConcurrentHashMap these accept the null values addResult may be
            // given.
            instance.cacheForObjects = Collections.synchronizedMap(new HashMap<String, Object>());
            instance.cacheForTypes = Collections.synchronizedMap(new HashMap<String, Object>());
            instance.cacheForResults = Collections.synchronizedMap(new HashMap<String, Object>());

            instance.isFirst = true;
            instance.setForUploaders = new HashSet();
            instance.inBackground = true;
        }

        return instance;
    }

    /**
     * Empties all three caches but leaves settings and user fields untouched.
     */
    static void clearAllCache(){
        getInstance().cacheForObjects.clear();
        getInstance().cacheForTypes.clear();
        getInstance().cacheForResults.clear();
    }

    /**
     * Returns null if either part is null, and every caller then skips the cache; for example
     * ("Config__", "Theme") gives "config__,theme".
     */
    static String getCacheIdForClassName(String className, String objectId) {
        if (className == null || objectId == null) {
            return null;
        }
        String cacheId = className + kIdConnector + objectId;
        return cacheId.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Read-and-remove: only the type entry is taken out, and the paired result stays until it is
     * read or cleared.
     */
    Map<String, Object> getCachedTypeForClassName(String className, String objectId) {
        String cacheId = getCacheIdForClassName(className, objectId);
        if (cacheId == null) {
            return null;
        }

        Map<String, Object> type = (Map<String, Object>) cacheForTypes.get(cacheId);
        cacheForTypes.remove(cacheId);
        return type;
    }

    /**
     * Read-and-remove, like the type getter, so a result can be consumed once.
     */
    Map<String, Object> getCachedResultForClassName(String className, String objectId) {
        String cacheId = getCacheIdForClassName(className, objectId);
        if (cacheId == null) {
            return null;
        }

        Map<String, Object> result = (Map<String, Object>) cacheForResults.get(cacheId);
        cacheForResults.remove(cacheId);
        return result;
    }

    /**
     * Type and result share one key, so the two getters above can pair them up.
     */
    void addResult(Object result, Object type, String className, String objectId) {
        String cacheId = getCacheIdForClassName(className, objectId);
        if (cacheId == null) {
            return;
        }
        cacheForTypes.put(cacheId, type);
        cacheForResults.put(cacheId, result);
    }

    /**
     * Unlike the type and result getters, this leaves the object in the cache.
     */
    Object getCachedObjectForClassName(String className, String objectId) {
        String cacheId = getCacheIdForClassName(className, objectId);
        if (cacheId == null) {
            return null;
        }

        return cacheForObjects.get(cacheId);
    }

    void addObject(Object object, String className, String objectId) {
        String cacheId = getCacheIdForClassName(className, objectId);
        if (cacheId == null) {
            return;
        }
        cacheForObjects.put(cacheId, object);
    }

    /**
     * Drops a stored type and result pair without reading it.
     */
    void clearResultTypeCacheForClassName(String className, String objectId) {
        String cacheId = getCacheIdForClassName(className, objectId);
        if (cacheId == null) {
            return;
        }

        cacheForTypes.remove(cacheId);
        cacheForResults.remove(cacheId);
    }
    //single instance
    private static BCCache instance;
}
