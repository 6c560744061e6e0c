package cn.velsalin;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import cn.velsalin.BCConstants.BCDataType;
import cn.velsalin.BCConstants.CallerType;
import cn.velsalin.BCConstants.ColumnStatus;

/**
 * 
 * BCObject Class
 * 
 * This class represents VelsaLin objects
 */
public class BCObject {
  
  private String className; // maps to the table
  private String objectId;
  private Date createdAt;
  private Date updatedAt;
  
  private Map<String, Object> keyToValue = new HashMap<String, Object>();
  private Map<String, BCDataType> keyToType = new HashMap<String, BCDataType>();
  private Set<String> userKeys = new HashSet<String>(); // non-system columns
  private Map<String, ColumnStatus> keyToStatus = new HashMap<String, ColumnStatus>();
  
  /**
   * Use BCObject.existingObject or BCObject.newObject for creating BCObject object
   */
  private BCObject(String className) {
    this(className, "");
  }
  
  /**
   * 
   * @param className Table Name
   * @param objectId objectId for a particular row in the table, empty string if none
   */
  private BCObject(String className, String objectId) {
    this.className = className;
    this.objectId = objectId;
  }
  
  /**
   * Create a BCObject from existing className and objectId
   * 
   * @param className Table Name
   * @param objectId Object Id
   * @param cache If fetch from local cache
   * @return BCObject instance
   */
  public static BCObject existingObject(String className, String objectId, boolean cache) {
    // check if param is valid
    if (!BCUtil.isValidIdentifier(className)) {
      System.out.println("The given class name " + className + " is not valid");
      return null;
    }
    
    // An empty objectId is allowed and means the row has not been saved yet. Such objects are
    // never cached.
    if (!"".equals(objectId) && !BCUtil.isValidUUID(objectId)) {
      System.out.println("The given objectId " + objectId + " is not valid");
      return null;
    }
    
    if (cache) { // get existing object from cache
      // On a cache hit the shared instance is returned as is, so changes through one reference
      // show through all others. An instance reset by a delete has lost its id and is replaced.
      BCObject bcObject = (BCObject) BCCache.getInstance().getCachedObjectForClassName(className, objectId);
      if (null != bcObject && !"".equals(bcObject.objectId)) {
        return bcObject;
      }
    }
    
    // create new BCObject
    BCObject o = new BCObject(className, objectId);
    
    // add to cache
    if (!"".equals(objectId)) {
      // The instance is cached before it is reset and its fields restored. The cache key uses
      // className as passed, while the object's className is lowercased below.
      BCCache.getInstance().addObject(o, className, objectId);
    }
    // resetAll clears objectId, so the id must be assigned again afterwards.
    o.resetAll();
    
    // some fields need to go with object
    o.objectId = objectId;
    o.keyToValue.put("objectid", objectId);
    // Locale.ENGLISH keeps lowercasing independent of the default locale; under a Turkish locale
    // "I" would not become "i".
    o.className = className.toLowerCase(Locale.ENGLISH);
    
    return o;
  }
  
  /**
   * Create a new BCObject object
   * 
   * @param className Table Name
   * @return BCObject instance
   */
  public static BCObject newObject(String className) {
    // Unlike existingObject, an invalid name here returns null without printing anything.
    if (!BCUtil.isValidIdentifier(className)) {
      return null;
    }
    
    BCObject o = new BCObject(className);
    
    o.resetAll();
    
    o.className = className.toLowerCase(Locale.ENGLISH);
    return o;
  }
  
  /**
   * GetClassName
   * @return Table Name
   */
  public String getClassName() {
    return className;
  }
  
  /**
   * SetClassName
   * @param className Table Name
   */
  void setClassName(String className) {
    this.className = className;
  }
  
  /**
   * GetObjectId
   * @return Object Id
   */
  public String getObjectId() {
    return objectId;
  }
  
  /**
   * SetObjectId
   * @param objectId Object Id
   */
  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }
  
  /**
   * GetCreatedAt
   * @return CreatedAt
   */
  public Date getCreatedAt() {
    return createdAt;
  }
  
  /**
   * SetCreatedAt
   * @param createdAt CreatedAt
   */
  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }
  
  /**
   * GetUpdatedAt
   * @return UpdatedAt
   */
  public Date getUpdatedAt() {
    return updatedAt;
  }
  
  /**
   * SetUpdatedAt
   * @param updatedAt UpdatedAt
   */
  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
  }
  
  /**
   * Besides clearing user columns, this also drops objectId, so the next save inserts a new row.
   */
  private void resetAll() {
    objectId = "";
    createdAt = new Date();
    updatedAt = new Date();
    resetUserFields();
  }
  
  /**
   * Clears user columns, keeping only the system columns
   */
  private void resetUserFields() {
    userKeys = new HashSet<String>();
    keyToValue = new HashMap<String, Object>();
    // The system columns are always present in keyToValue, even in an otherwise empty object.
    keyToValue.put("objectid", objectId);
    keyToValue.put("createdat", createdAt);
    keyToValue.put("updatedat", updatedAt);
    
    keyToStatus = new HashMap<String, ColumnStatus>();
    keyToType = new HashMap<String, BCDataType>();
    keyToType.put("objectid", BCDataType.BCDataTypeUUID);
    keyToType.put("createdat", BCDataType.BCDataTypeDate);
    keyToType.put("updatedat", BCDataType.BCDataTypeDate);
  }
  
  /**
   * AllKeys
   * @return allKeys in the Object
   */
  public Set<String> allKeys() {
    // This is the map's live key view. It shrinks or grows with later set and remove calls, and is
    // replaced after a reset.
    return keyToValue.keySet();
  }
  
  /**
   * UserKeys
   * @return valid keys set by user of the Object
   */
  public Set<String> userKeys() {
    // This returns the internal set itself. A reset swaps in a new set, so a reference held from
    // before no longer tracks the object.
    return userKeys;
  }
  
  /**
   * 
   * @param key Column key
   * @return Value of key, null if not found
   */
  public Object objectForKey(String key) {
    // Lookup ignores case. A null key throws NullPointerException here, unlike getDataTypeForKey.
    return keyToValue.get(key.toLowerCase(Locale.ENGLISH));
  }
  
  /**
   * GetDataTypeForKey
   * @param key
   * @return BCDataType
   */
  public BCDataType getDataTypeForKey(String key) {
    // Both a null key and an unknown key map to BCDataTypeNull.
    if (key == null) {
      return BCDataType.BCDataTypeNull;
    }
    
    key = key.toLowerCase(Locale.ENGLISH);
    BCDataType type = keyToType.get(key);
    if (type == null) {
      return BCDataType.BCDataTypeNull;
    }
    
    return type;
  }
  
  /**
   * SetBool
   * @param key Column key
   * @param value Bool value
   * @return Success ?
   */
  public boolean setBool(String key, Boolean value) {
    return setObject(key, value, BCDataType.BCDataTypeBool);
  }
  
  /**
   * SetInt
   * @param key Column key
   * @param value Int value
   * @return Success ?
   */
  public boolean setInt(String key, Integer value) {
    return setObject(key, value, BCDataType.BCDataTypeInt);
  }
  
  /**
   * SetLong
   * @param key Column key
   * @param value Long value
   * @return Success ?
   */
  public boolean setLong(String key, Long value) {
    return setObject(key, value, BCDataType.BCDataTypeLong);
  }
  
  /**
   * SetFloat
   * @param key Column key
   * @param value Float value
   * @return Success ?
   */
  public boolean setFloat(String key, Float value) {
    return setObject(key, value, BCDataType.BCDataTypeFloat);
  }
  
  /**
   * SetDouble
   * @param key Column key
   * @param value Double value
   * @return Success ?
   */
  public boolean setDouble(String key, Double value) {
    return setObject(key, value, BCDataType.BCDataTypeDouble);
  }
  
  /**
   * SetString
   * @param key Column key
   * @param value String value
   * @return Success ?
   */
  public boolean setString(String key, String value) {
    return setObject(key, value, BCDataType.BCDataTypeString);
  }
  
  /**
   * SetUUID
   * @param key Column
   * @param value UUID value
   * @return Success ?
   */
  public boolean setUUID(String key, String value) {
    return setObject(key, value, BCDataType.BCDataTypeUUID);
  }
  
  /**
   * SetDate
   * @param key Column key
   * @param value Date value
   * @return Success ?
   */
  public boolean setDate(String key, Date value) {
    return setObject(key, value, BCDataType.BCDataTypeDate);
  }
  
  /**
   * 
   * @param key Column key
   * @param location BCLocation value
   * @return Success ?
   */
  public boolean setLocation(String key, BCLocation location) {
    return setObject(key, location, BCDataType.BCDataTypeLocation);
  }
  
  /**
   * SetObject
   * @param key Column key
   * @param object Object
   * @param dataType DataType
   * @return Success ?
   */
  private boolean setObject(String key, Object object, BCDataType dataType) {
    // Null is never stored through a setter. Use removeObjectForKey to clear a column.
    if (object == null || dataType == BCDataType.BCDataTypeNull) {
      System.out.println("Error in BCObject (setObject forKey): the key " + key
          + " can't be set to NULL value or NULL type.");
      return false;
    }
    if (!BCUtil.isValidIdentifier(key)) {
      System.out.println("Error in BCObject (setObject forKey): the key " + key + " is not valid.");
      return false;
    }
    
    // objectid, createdat and updatedat are written only from server responses.
    if (BCUtilPrivate.isSystemKey(key)) {
      System.out.println("Error in BCObject (setObject forKey): cant set system key " + key + ".");
      return false;
    }
    
    key = key.toLowerCase(Locale.ENGLISH);
    // An existing non-null value fixes the column's type. Setting a string on a column that holds
    // an int is rejected.
    if (keyToValue.get(key) != null) {
      // need to check datatype consistent
      BCDataType type = keyToType.get(key);
      if (type != null) {
        if (type != dataType) {
          System.out.println("Error in BCObject (setObject forKey): for key " + key
              + ",object type inconsistent with existing object.");
          return false;
        }
      }
      
      // This only marks keys with no status yet, so a column added since the last save stays
      // Added.
      markObjectAsModifiedForKey(key);
    } else {
      // new entry
      // let's keep track of all user keys for removal later
      if (!userKeys.contains(key)) {
        userKeys.add(key);
      }
      
      // KeyToType
      keyToType.put(key, dataType);
      
      // A key removed earlier also lands here, and its Deleted status is overwritten with Added.
      keyToStatus.put(key, ColumnStatus.ColumnStatusAdded);
    }
    
    // KeyToValue
    keyToValue.put(key, object);
    return true;
  }
  
  /**
   * MarkObjectAsModifiedForKey
   * @param key
   */
  public void markObjectAsModifiedForKey(String key) {
    if (key == null) {
      return;
    }
    
    key = key.toLowerCase(Locale.ENGLISH);
    ColumnStatus status = keyToStatus.get(key);
    
    if (status == null) {
      keyToStatus.put(key, ColumnStatus.ColumnStatusModified);
    }
  }
  
  /**
   * RemoveObjectForKey
   * @param key
   */
  public void removeObjectForKey(String key) {
    if (key == null) {
      return;
    }
    
    key = key.toLowerCase(Locale.ENGLISH);
    // System keys cannot be removed and are ignored silently.
    if (BCUtilPrivate.isSystemKey(key)) {
      return;
    }
    
    userKeys.remove(key);
    keyToValue.remove(key);
    // The key is marked Deleted even if it was never set, so the next save sends a delete for it.
    keyToStatus.put(key, ColumnStatus.ColumnStatusDeleted);
    keyToType.remove(key);
  }
  
  /**
   * PrepareParameters
   * @return parameter map
   */
  private Map<String, Object> prepareParameters() {
    Map<String, Object> parameters = new HashMap<String, Object>();
    
    // Without the app id and secret there is nothing to send, and every caller treats null as
    // failure. masterKey is added only alongside them.
    if (BCCache.getInstance().appId != null && BCCache.getInstance().appSecret != null) {
      parameters.put("appId", BCCache.getInstance().appId);
      parameters.put("appSign", BCUtilPrivate.getAppSignature(BCCache.getInstance().appId, BCCache.getInstance().appSecret));
      
      if (BCCache.getInstance().masterKey != null) {
        parameters.put("masterKey", BCCache.getInstance().masterKey);
      }
    } else {
      return null;
    }
    parameters.put("table", className);
    
    // With an empty id the request carries no objectId, which save uses to select the insert call.
    if (!"".equals(objectId)) {
      parameters.put("objectId", objectId);
    }
    
    return parameters;
  }
  
  /**
   * 
   * @param key Column key
   * @param value Column value
   * @param type Column type
   * @param caller Function user
   * @return Error msg
   */
  private String setColumnWithDictionary(String key, Object value, String type, CallerType caller) {
    String errorString = null;
    
    // System keys are matched ignoring case, and the type string is not used for them.
    if ("objectid".equalsIgnoreCase(key)) {
      if (!(value instanceof String)) {
        errorString = "invalid objectid";
      }
      
      // The server-assigned id is adopted only on save, and only while no id is held locally. On
      // refresh the incoming objectid never replaces the local one.
      if (caller == CallerType.CallerTypeSave && "".equals(objectId)) {
        objectId = StrUtil.toStr(value);
        keyToValue.put("objectid", objectId);
      }
    } else if ("acl".equalsIgnoreCase(key)) {
      // not implemented yet
    } else if ("createdat".equalsIgnoreCase(key)) {
      // Times are epoch milliseconds. The value is stored even when it is flagged as zero or
      // negative.
      long time = DateUtil.double2long(value);
      if (time <= 0) {
        errorString = "invalid createdate";
      }
      
      Date date = new Date(time);
      createdAt = date;
      keyToValue.put("createdat", createdAt);
      
      if (caller == CallerType.CallerTypeSave && "".equals(objectId)) {
        // for newly inserted object, updateTime == createTime
        updatedAt = date;
        keyToValue.put("updatedat", updatedAt);
      }
    } else if ("updatedat".equalsIgnoreCase(key)) {
      long time = DateUtil.double2long(value);
      if (time <= 0) {
        errorString = "invalid updatedate";
      }
      
      Date date = new Date(time);
      updatedAt = date;
      keyToValue.put("updatedat", updatedAt);
    } else {
      // A null or empty type rejects the column before any type dispatch.
      if (StrUtil.empty(type)) {
        return "Empty type";
      }
      
      BCDataType columnType = BCUtilPrivate.getDataTypeForTypeString(type);
      
      switch (columnType) {
        case BCDataTypeBool:
          if (null != value && value instanceof Boolean) {
            // The typed setters mark each key Added here, but loadObjectWithType clears all
            // statuses afterwards.
            setBool(key, Boolean.valueOf(StrUtil.toStr(value)));
          } else {
            errorString = "Invalid boolean column";
          }
          break;
        case BCDataTypeInt:
          if (null != value && value instanceof Number) {
            setInt(key, StrUtil.parseInt(StrUtil.toStr(value)));
          } else {
            errorString = "Invalid integer column";
          }
          
          break;
        case BCDataTypeLong:
          if (null != value && value instanceof Number) {
            setLong(key, StrUtil.parseLong(StrUtil.toStr(value)));
          } else {
            errorString = "Invalid long column";
          }
          break;
        case BCDataTypeFloat:
          if (null != value && value instanceof Number) {
            setFloat(key, StrUtil.parseFloat(StrUtil.toStr(value)));
          } else {
            errorString = "Invalid float column";
          }
          break;
        case BCDataTypeDouble:
          if (null != value && value instanceof Number) {
            setDouble(key, Double.valueOf(StrUtil.toStr(value)));
          } else {
            errorString = "Invalid double column";
          }
          break;
        case BCDataTypeString:
          if (null != value && value instanceof String) {
            setString(key, StrUtil.toStr(value));
          } else {
            errorString = "Invalid string column";
          }
          break;
        case BCDataTypeUUID:
          if (null != value && value instanceof String && BCUtil.isValidUUID(StrUtil.toStr(value))) {
            setUUID(key, StrUtil.toStr(value));
          } else {
            errorString = "Invalid uuid column";
          }
          break;
        case BCDataTypeDate:
          // Gson parses untyped JSON numbers into Double, so a date arrives as a Double such as
          // 1500.0 and becomes new Date(1500).
          if (null != value && value instanceof Double) {
            setDate(key, new Date(DateUtil.double2long(value)));
          } else {
            errorString = "Invalid date column";
          }
          break;
        case BCDataTypeLocation:
          // Locations arrive as a two-part comma string: "1,2" passes, while "1,2,3" and "1" are
          // rejected.
          if (null != value && value instanceof String
              && StrUtil.toStr(value).split(",").length == 2) {
            setLocation(key, BCLocation.locationWithString(StrUtil.toStr(value)));
          } else {
            errorString = "Invalid location column";
          }
          break;
        case BCDataTypeUnsupported:
          errorString = "Column " + key + " is of an invalid type " + type + ".";
          break;
        default:
          break;
      }
    }
    
    return errorString;
  }
  
  /**
   * 
   * @param type specification of a bunch of columns
   * @param result BCObject dictionary
   * @return error message when reset into BCObject
   */
  private String loadObjectWithType(Map<String, Object> type, Map<String, Object> result) {
    if (null == type || type.size() == 0) {
      return "Type object empty.";
    }
    
    if (result == null || result.size() == 0) {
      return "Result object empty";
    }
    
    // remove all of local data
    resetUserFields();
    
    for (String key : result.keySet()) {
      // need to use the object type info
      // Date and Location objects have special format
      String columnError = setColumnWithDictionary(key, result.get(key), (String) type.get(key),
          CallerType.CallerTypeRefresh);
      
      // Column errors are only printed. The method still returns null, so refresh reports success
      // unless type or result was empty.
      if (columnError != null) {
        System.out.println("Error loading column " + key + ": " + columnError);
      }
    }
    
    // the "refresh" puts all of the columns into the same state
    keyToStatus.clear();
    
    return null;
  }
  
  /**
   * GetColumns
   * @return columns
   */
  List<Map<String, Object>> getColumns() {
    List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
    
    // Only keys with a status are sent. After a load or save the map is empty, so save() returns
    // success without any request.
    Set<String> keySet = keyToStatus.keySet();
    
    // we have to iterate over all keys that have a status
    for (String key : keySet) {
      Map<String, Object> column = new HashMap<String, Object>();
      BCDataType type = keyToType.get(key.toLowerCase(Locale.ENGLISH));
      
      ColumnStatus status = keyToStatus.get(key);
      
      // A deleted key is sent with the null type string. removeObjectForKey has already dropped
      // its entry from keyToType.
      if (status == ColumnStatus.ColumnStatusDeleted) {
        column.put("type", BCUtilPrivate.getNullTypeString());
      } else if (BCUtilPrivate.isPrimitiveDataType(type)) {
        column.put("type", BCUtilPrivate.getPrimitiveTypeString(type));
      } else {
        // other types not implemented yet
        continue;
      }
      
      if (BCUtilPrivate.isPrimitiveDataType(type)) {
        Object object = keyToValue.get(key);
        if (type == BCDataType.BCDataTypeDate) {
          // convert date to long type
          column.put("value", ((Date) object).getTime());
        } else if (type == BCDataType.BCDataTypeLocation) {
          column.put("value", object.toString());
        } else {
          column.put("value", object);
        }
      } else if (type == BCDataType.BCDataTypeArray) {
        // array type not implemented yet
      } else if (type == BCDataType.BCDataTypeSet) {
        // set type not implemented yet
      } else if (type == BCDataType.BCDataTypeMap) {
        // map type not implemented yet
      }
      column.put("cname", key);
      columns.add(column);
    }
    
    return columns;
  }
  
  /**
   * Refresh object synchronously, return BCResult object to indicate if refresh is successful
   * 
   * @return BCResult
   */
  public BCResult refresh() {
    Map<String, Object> type = BCCache.getInstance().getCachedTypeForClassName(className, objectId);
    Map<String, Object> result = BCCache.getInstance().getCachedResultForClassName(className, objectId);
    
    // already in cache
    String errorString;
    // Refresh uses cached type and result data when both exist, so an unsaved object can still
    // succeed here before the "Not saved" check below.
    if (type != null && result != null) {
      errorString = loadObjectWithType(type, result);
      if (errorString != null && !errorString.equals("")) {
        return new BCResult(false, errorString);
      }
      
      return new BCResult(true, null);
    }
    
    if ("".equals(objectId)) {
      return new BCResult(false, "Not saved");
    }
    
    // construct the objects
    Map<String, Object> parameters = prepareParameters();
    if (parameters == null) {
      return new BCResult(false, "Empty object");
    }
    
    String uri = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
    uri = BCUtilPrivate.mApiQueryById + uri;
    
    HttpResponse response = BCUtil.httpGet(uri);
    
    // get the result
    if (null == response) { // network failed
      return new BCResult(false, "Network Error");
    }
    
    if (response.getStatusLine().getStatusCode() == 200) {
      String ret = null;
      try {
        ret = EntityUtils.toString(response.getEntity(), "UTF-8");
        Gson gson = new Gson();
        Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);
        return reactToRefreshResponse(responseMap);
      } catch (IOException | JsonSyntaxException e) {
        return new BCResult(false, "Invalid Response");
      }
    } else {
      return new BCResult(false, "Network Error");
    }
  }
  
  /**
   * Refresh object asynchronously without a callback
   */
  public void refreshAsync() {
    refreshAsync(null);
  }
  
  /**
   * Refresh object asynchronously, refresh result is returned in BCCallback.done()
   * @param callBack
   * @see cn.velsalin.BCCallback
   */
  public void refreshAsync(final BCCallback callBack) {
    // Each call starts a new thread. The callback runs on that thread, not on the caller's.
    new Thread() {
      public void run() {
        BCResult r = refresh();
        if (callBack != null) {
          callBack.done(r);
        }
      }
    }.start();
  }
  
  /**
   * ReactToRefreshResponse
   * @param response
   * @return Refresh Result
   */
  @SuppressWarnings("unchecked")
  private BCResult reactToRefreshResponse(Map<String, Object> response) {
    String basicErrorString = BCUtilPrivate.getErrorMsgInResponse(response);
    if (basicErrorString != null) {
      return new BCResult(false, basicErrorString);
    }
    
    // more error checks
    List<Map<String, Object>> results = (List<Map<String, Object>>) response.get("results");
    // A success response with no results list resets the object, including its objectId.
    if (results == null) {
      // reset the object fields
      resetAll();
      return new BCResult(true, null);
    } else if (results != null && results.size() != 1) {
      return new BCResult(false, "invalid result");
    }
    
    Map<String, Object> result = results.get(0);
    
    Map<String, Object> type = (Map<String, Object>) response.get("type");
    
    // reset user fields
    String errorString = loadObjectWithType(type, result);
    
    if (errorString != null && errorString.length() != 0) {
      return new BCResult(false, errorString);
    }
    
    return new BCResult(true, null);
  }
  
  /**
   * Save object to cloud synchronously, return BCResult object to indicate if save is successful
   * 
   * @return BCResult
   */
  public BCResult save() {
    Map<String, Object> parameters = prepareParameters();
    if (parameters == null) {
      return new BCResult(false, "empty parameters");
    }
    
    List<Map<String, Object>> columns = getColumns();
    
    if (columns == null || columns.size() == 0) {
      return new BCResult(true, null);
    }
    
    parameters.put("columns", columns);
    
    // This must be read before the request. After a successful insert, reactToSaveResponse fills
    // objectId.
    boolean isNewObject = "".equals(objectId);
    
    HttpResponse res;
    // if object never saved, then use insert api
    if (isNewObject) {
      res = BCUtil.httpPost(BCUtilPrivate.mApiInsert, parameters);
    } else {
      res = BCUtil.httpPut(BCUtilPrivate.mApiModifyById, parameters);
    }
    
    if (null == res) {
      return new BCResult(false, "network error");
    }
    
    String ret = "";
    
    if (res.getStatusLine().getStatusCode() == 200) {
      try {
        ret = EntityUtils.toString(res.getEntity(), "UTF-8");
      } catch (IOException e) {
        return new BCResult(false, "illegal network return value");
      }
      Gson gson = new Gson();
      
      @SuppressWarnings("unchecked")
      Map<String, Object> response = gson.fromJson(ret, HashMap.class);
      return reactToSaveResponse(response, isNewObject);
    } else {
      ret = "error " + res.getStatusLine().getStatusCode();
      return new BCResult(false, ret);
    }
  }
  
  /**
   * Save object to cloud asynchronously without a callback
   */
  public void saveAsync() {
    saveAsync(null);
  }
  
  /**
   * Save object to cloud asynchronously, result is returned in BCCallback.done()
   * @param callBack
   * @see cn.velsalin.BCCallback
   */
  public void saveAsync(final BCCallback callBack) {
    new Thread() {
      public void run() {
        BCResult r = save();
        if (callBack != null) {
          callBack.done(r);
        }
      }
    }.start();
  }
  
  /**
   * ReactToSaveResponse
   * @param response Server Response
   * @param isNewObject If a newly created object
   * @return BCResult
   */
  private BCResult reactToSaveResponse(Map<String, Object> response, boolean isNewObject) {
    String basicErrorString = BCUtilPrivate.getErrorMsgInResponse(response);
    if (null != basicErrorString) {
      return new BCResult(false, basicErrorString);
    }
    
    String errorString = "";
    String errorPiece = null;
    
    // the system keys should be added at last
    List<String> allKeys = new ArrayList<String>();
    Iterator<String> keys = response.keySet().iterator();
    while (keys.hasNext()) {
      allKeys.add(keys.next());
    }
    
    // For a new object, objectid is moved to the end because the createdat branch copies createdAt
    // into updatedAt only while objectId is still empty. Handling objectid first would skip that
    // copy.
    if (isNewObject) {
      allKeys.remove("objectid");
      allKeys.add("objectid");
    }
    // These are response envelope fields, not columns.
    allKeys.remove("resultCode");
    allKeys.remove("errMsg");
    
    for (String key : allKeys) {
      // Each key goes through the same loader used by refresh, with no type string. Errors are
      // joined with a leading space, so two failures give " invalid createdate invalid
      // updatedate".
      errorPiece = setColumnWithDictionary(key, response.get(key), null, CallerType.CallerTypeSave);
      if (errorPiece != null) {
        errorString += (" " + errorPiece);
      }
    }
    
    // reset keyToStatus
    keyToStatus.clear();
    if (errorString != null && errorString.length() != 0) {
      return new BCResult(false, errorString);
    }
    
    return new BCResult(true, null);
  }
  
  /**
   * Delete object from cloud synchronously, return BCResult object to indicate if delete is successful
   * 
   * @return BCResult
   */
  public BCResult delete() {
    if ("".equals(objectId)) {
      return new BCResult(false,
          "The current object id not saved to cloud yet,no need to delete.");
    }
    
    // check
    Map<String, Object> parameters = prepareParameters();
    if (parameters == null) {
      return new BCResult(false, "Prepare parameters: app key needs to be specified.");
    }
    
    String ret = "";
    HttpResponse res = BCUtil.httpPut(BCUtilPrivate.mApiDeleteById, parameters);
    
    if (null == res) {
      return new BCResult(false, "Network error");
    }
    
    if (res.getStatusLine().getStatusCode() == 200) {
      try {
        ret = EntityUtils.toString(res.getEntity(), "UTF-8");
      } catch (IOException e) {
        return new BCResult(false, "Illegal network return");
      }
      Gson gson = new Gson();
      
      @SuppressWarnings("unchecked")
      Map<String, Object> response = gson.fromJson(ret, HashMap.class);
      return reactToDeleteResponse(response);
    } else {
      return new BCResult(false, "error " + res.getStatusLine().getStatusCode());
    }
  }
  
  /**
   * Delete object from cloud asynchronously without a callback
   */
  public void deleteAsync() {
    deleteAsync(null);
  }
  
  /**
   * Delete object from cloud asynchronously, result is returned in BCCallback.done()
   * @param callBack
   * @see cn.velsalin.BCCallback
   */
  public void deleteAsync(final BCCallback callBack) {
    new Thread() {
      public void run() {
        BCResult r = delete();
        if (callBack != null) {
          callBack.done(r);
        }
      }
    }.start();
  }
  
  /**
   * ReactToDeleteResponse
   * @param response Server Response
   * @return BCResult
   */
  private BCResult reactToDeleteResponse(Map<String, Object> response) {
    String basicErrorString = BCUtilPrivate.getErrorMsgInResponse(response);
    if (null == basicErrorString || basicErrorString.equals("")) {
      // After a delete the id is cleared, so saving this object again inserts a new row.
      resetAll();
      return new BCResult(true, null);
    } else {
      return new BCResult(false, basicErrorString);
    }
  }
  
}
