/*
 * Reads named remote configuration entries. Each entry is a stored object of class config__ that
 * carries a type code and a value. getObjectWithName returns a cached copy while it is younger
 * than its TTL. Otherwise it queries by name, stamps the download time and caches the first match.
 * Each typed getter checks the type code against one letter and parses the value, and returns
 * false, zero or null when the entry is missing or of another type. getConfigWithNameAsync runs
 * the lookup on a new thread and passes the result to a callback.
 */
package cn.velsalin;

import java.util.Date;
import java.util.List;

public class BCConfig {

    /**
     * A null or empty name returns null without touching the cache or the server.
     */
    public static BCConfigResult getObjectWithName(String name) {
        if(name == null || name.length() == 0){
            return null;
        }

        BCObject object = (BCObject) BCCache.getInstance().getCachedObjectForClassName("config__", name);
        if(object != null) {
            Date lastDownloadTime = (Date)object.objectForKey("lastDownloadTime");
            // TTL is treated as milliseconds and turned into seconds; for example, TTL 60000 gives
            // 60.0, so a copy downloaded 59.5 s ago is reused and one downloaded 61 s ago is
            // fetched again.
            Long ttl = (Long)object.objectForKey("TTL");
            Double ttl_sec = ttl == null ? null : Double.valueOf(ttl.toString())/1000;
            // A cached object that lacks either the download time or TTL is always fetched again.
            if(lastDownloadTime != null && ttl != null && (new Date().getTime()-lastDownloadTime.getTime())/1000.0 <=
                    ttl_sec) {
                return new BCConfigResult(object);
            }
        }

        BCQuery q = BCQuery.queryWithClassName("config__");
        q.whereKeyEqualTo("name", name);

        BCQueryResult qRet = q.findObjects();
        List<BCObject> objects = qRet.getObjects();

        if(objects == null || objects.size() == 0){
            return null;
        } else {
            // When several objects share the name, only the first is used, after a printed
            // warning.
            if(objects.size() >= 2){
                System.out.println("BCConfig Error:more than one config object.");
            }

            object = objects.get(0);

            // The download time is set locally so the TTL check has a start point; the TTL itself
            // has to come from the stored object.
            object.setDate("lastDownloadTime", new Date());
            // Cached under class config__ and the name, which BCCache lowercases into the key.
            BCCache.getInstance().addObject(object, "config__", name);
            return new BCConfigResult(object);
        }
    }

    public static void getConfigWithNameAsync(final String name,
                                              final BCConfigCallback callBack) {
        Thread t = new Thread(){
            @Override
            public void run() {
                BCConfigResult ret = BCConfig.getObjectWithName(name);
                // Skipped only when the name or the callback is null; an entry that is not found
                // still reaches the callback as null.
                if (name != null && callBack != null){
                    callBack.done(ret);
                }
            }
        };
        t.start();
    }

    /**
     * getObjectWithName runs twice per typed getter; the second call is served from the cache when
     * the TTL allows.
     */
    public static Boolean getBoolWithName(String name) {
        if(getObjectWithName(name) == null)
            return false;

        BCObject config = getObjectWithName(name).getObject();
        // The value is parsed from its toString text, and Boolean.valueOf gives true only for
        // "true" in any case, so any other text yields false.
        if(config == null || !config.objectForKey("type").equals("b")) {
            System.out.println("BCConfig error: config not found or type mismatch (b expected)");
            return false;
        }
        return Boolean.valueOf(config.objectForKey("value").toString());
    }

    public static Integer getIntWithName(String name) {
        if(getObjectWithName(name) == null)
            return 0;

        BCObject config = getObjectWithName(name).getObject();
        if(config == null || !config.objectForKey("type").equals("i")) {
            System.out.println("BCConfig error: config not found or type mismatch (i expected)");
            return 0;
        }
        // Integer.valueOf throws NumberFormatException for text such as "1.5" or an out-of-range
        // number.
        return Integer.valueOf(config.objectForKey("value").toString());
    }

    public static Long getLongWithName(String name) {
        if(getObjectWithName(name) == null)
            return 0l;

        BCObject config = getObjectWithName(name).getObject();
        if(config == null || !config.objectForKey("type").equals("l")){
            System.out.println("BCConfig error: config not found or type mismatch (l expected)");
            return 0l;
        }
        // Long.valueOf also throws NumberFormatException for text with a decimal point.
        return Long.valueOf(config.objectForKey("value").toString());
    }

    public static Float getFloatWithName(String name) {
        if(getObjectWithName(name) == null)
            return 0f;

        BCObject config = getObjectWithName(name).getObject();
        if(config == null || !config.objectForKey("type").equals("f")){
            System.out.println("BCConfig error: config not found or type mismatch (f expected)");
            return 0f;
        }
        return Float.valueOf(config.objectForKey("value").toString());
    }

    public static Double getDoubleWithName(String name) {
        if(getObjectWithName(name) == null)
            return 0d;

        BCObject config = getObjectWithName(name).getObject();
        if(config == null || !config.objectForKey("type").equals("d")) {
            System.out.println("BCConfig error: config not found or type mismatch (d expected)");
            return 0d;
        }
        return Double.valueOf(config.objectForKey("value").toString());
    }

    public static String getStringWithName(String name) {
        if(getObjectWithName(name) == null)
            return null;

        BCObject config = getObjectWithName(name).getObject();
        if(config == null || !config.objectForKey("type").equals("s")) {
            System.out.println("BCConfig error: config not found or type mismatch (s expected)");
            return null;
        }
        // String.valueOf turns a null value into the text "null" rather than returning null.
        return String.valueOf(config.objectForKey("value"));
    }

    public static String getUUIDWithName(String name) {
        if(getObjectWithName(name) == null)
            return null;

        BCObject config = getObjectWithName(name).getObject();
        if(config == null || !config.objectForKey("type").equals("u")) {
            System.out.println("BCConfig error: config not found or type mismatch (u expected)");
            return null;
        }
        // UUID entries are returned as plain text, with no format check.
        return String.valueOf(config.objectForKey("value"));
    }

    public static Date getDateWithName(String name) {
        if(getObjectWithName(name) == null)
            return null;

        BCObject config = getObjectWithName(name).getObject();
        if(config == null || !config.objectForKey("type").equals("t")) {
            System.out.println("BCConfig error: config not found or type mismatch (t expected)");
            return null;
        }
        // The value text must follow the pattern yyyy-MM-dd HH:mm:ss to be parsed by StrUtil.
        return StrUtil.string2Date("yyyy-MM-dd HH:mm:ss", config.objectForKey("value").toString());
    }

    public static BCLocation getLocationWithName(String name) {
        if(getObjectWithName(name) == null)
            return null;

        BCObject config = getObjectWithName(name).getObject();
        if(config == null || !config.objectForKey("type").equals("g")) {
            System.out.println("BCConfig error: config not found or type mismatch (g expected)");
            return null;
        }
        // The value is cast to String before BCLocation parses it, so a value of another class
        // throws ClassCastException.
        return BCLocation.locationWithString((String) config.objectForKey("value"));
    }
}
