/*
 * Builds a query over one table and sends it as an HTTP GET carrying the app id, a signature of id
 * and secret and, when set, the master key. The table name and each condition key are lowercased
 * with the English locale. findObjects blocks the calling thread, while getObjectAsync runs on the
 * shared executor and hands only the first found object to its callback. Each returned row is
 * cached with the response's column types and loaded into a BCObject by refresh, and one failed
 * load fails the whole result.
 */
package cn.velsalin;

import cn.velsalin.async.BCQueryResult;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Finds the objects of one class (table), by id or by the values of their columns.
 */
public class BCQuery {

    private final String className;

    /**
     * Column name to required value; calling whereKeyEqualTo again with the same key in any letter
     * case replaces the earlier value.
     */
    private final Map<String, Object> conditions = new HashMap<String, Object>();

    private BCQuery(String className) {
        this.className = className.toLowerCase(Locale.ENGLISH);
    }

    /**
     * @param className Table Name
     * @return a query over that table, with no condition yet
     */
    public static BCQuery queryWithClassName(String className) {
        return new BCQuery(className);
    }

    /**
     * Keeps only the objects whose column key holds value.
     */
    public void whereKeyEqualTo(String key, Object value) {
        // Lowercasing makes "Title" and "title" the same condition, matching the lowercased table
        // name.
        conditions.put(key.toLowerCase(Locale.ENGLISH), value);
    }

    /**
     * Find the objects matching every condition, synchronously.
     *
     * @return result whose getBCObjects holds the objects found; null objects on failure
     */
    public BCQueryResult findObjects() {
        Map<String, Object> parameters = prepareParameters();
        // prepareParameters gives null when no app id or secret is cached, so no request is sent.
        if (parameters == null) {
            return new BCQueryResult(false, "Empty parameters", (List<BCObject>) null);
        }
        // All conditions go as one nested map; with none added, an empty map is sent.
        parameters.put("conditions", conditions);
        return queryObjects(BCUtilPrivate.mApiQueryByCondition, parameters);
    }

    /**
     * Get one object by its id, asynchronously; the callback's getBCObject is null when no object
     * has that id.
     */
    public void getObjectAsync(final String objectId, final BCQueryCallback callback) {
        BCUtil.mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> parameters = prepareParameters();
                BCQueryResult result;
                if (parameters == null) {
                    result = new BCQueryResult(false, "Empty parameters", (List<BCObject>) null);
                } else {
                    parameters.put("objectId", objectId);
                    result = queryObjects(BCUtilPrivate.mApiQueryById, parameters);
                }
                List<BCObject> objects = result.getBCObjects();
                // Only the first object is kept; an empty or failed result gives the callback a
                // null object, together with the lookup's success flag and error text.
                BCObject object = objects == null || objects.isEmpty() ? null : objects.get(0);
                // A null callback is accepted: the lookup still runs and caches its rows, but
                // nothing is reported.
                if (callback != null) {
                    callback.done(new BCQueryResult(result.isSuccess(), result.getErrorInfo(), object));
                }
            }
        });
    }

    private Map<String, Object> prepareParameters() {
        BCCache cache = BCCache.getInstance();
        // Both are needed to build the signature; the master key is optional and added only when
        // present.
        if (cache.appId == null || cache.appSecret == null) {
            return null;
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("appId", cache.appId);
        parameters.put("appSign", BCUtilPrivate.getAppSignature(cache.appId, cache.appSecret));
        if (cache.masterKey != null) {
            parameters.put("masterKey", cache.masterKey);
        }
        parameters.put("table", className);
        return parameters;
    }

    /**
     * Each row found is cached with the column types and read into its BCObject by refresh.
     */
    @SuppressWarnings("unchecked")
    private BCQueryResult queryObjects(String api, Map<String, Object> parameters) {
        // Parameters travel in the query string, wrapped by BCUtilPrivate, not in a body.
        HttpResponse response = BCUtil.httpGet(api + BCUtilPrivate.getWrappedParametersForGetRequest(parameters));
        if (response == null || response.getStatusLine().getStatusCode() != 200) {
            return new BCQueryResult(false, "Network Error", (List<BCObject>) null);
        }
        Map<String, Object> responseMap;
        try {
            // Gson reads the body into a plain HashMap, so numbers arrive as Double and rows as
            // nested maps.
            responseMap = new Gson().fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), HashMap.class);
        } catch (IOException e) {
            return new BCQueryResult(false, "Invalid Response", (List<BCObject>) null);
        }
        String errorString = BCUtilPrivate.getErrorMsgInResponse(responseMap);
        if (errorString != null) {
            return new BCQueryResult(false, errorString, (List<BCObject>) null);
        }

        List<BCObject> objects = new ArrayList<BCObject>();
        List<Map<String, Object>> rows = (List<Map<String, Object>>) responseMap.get(BCUtilPrivate.mKeyResponseResult);
        // One type description for the whole response, cached with every row so refresh can
        // convert each column.
        Object type = responseMap.get(BCUtilPrivate.mKeyResponseType);
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                String objectId = StrUtil.toStr(row.get(BCUtilPrivate.mKeyObjectId));
                BCCache.getInstance().addResult(row, type, className, objectId);
                BCObject object = BCObject.existingObject(className, objectId, false);
                // A null from existingObject becomes a failed load naming the id.
                BCResult loaded = object == null ? new BCResult(false, "invalid objectid " + objectId) : object.refresh();
                if (!loaded.isSuccess()) {
                    // On the first failed load the row's cached entry is removed and the whole
                    // query fails, dropping objects already loaded from earlier rows.
                    BCCache.getInstance().clearResultTypeCacheForClassName(className, objectId);
                    return new BCQueryResult(false, loaded.getMsgInfo(), (List<BCObject>) null);
                }
                objects.add(object);
            }
        }
        // A response without a result list still succeeds, with an empty list.
        return new BCQueryResult(true, null, objects);
    }
}
