/*
 * Package-private helpers shared by the SDK. They map BCConstants.BCDataType values to and from
 * one-letter type codes, and check that a value's Java class matches a declared primitive type.
 * They also build the MD5-based app signature, wrap GET parameters as URL-encoded JSON, and turn a
 * server reply map into a BCResult. Every endpoint constant is built from the host held in BCCache
 * at the moment this class is initialized, so that host has to be set before first use. For the
 * nine primitive types, getPrimitiveTypeString and getDataTypeForTypeString are inverses, and the
 * container and map strings reuse the same codes.
 */
package cn.velsalin;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

class BCUtilPrivate {

    /**
     * @param appId     应用的ID
     * @param appSecret 应用的Secret
     * @return 根据appId和appSecret生成的签名
     */
    static String getAppSignature(String appId, String appSecret) {
        // The signature is the MD5Util digest of appId immediately followed by appSecret, with no
        // separator between them.
        String message = appId + appSecret;
        return MD5Util.getMessageDigest(message);
    }

    /**
     * 判断是否为基本数据类型
     *
     * @param type 数据类型
     */
    static boolean isPrimitiveDataType(BCConstants.BCDataType type) {
        // A null type counts as non-primitive, so callers can pass unchecked types straight to the
        // methods below.
        if (type == null)
            return false;
        switch (type) {
            // primitive type
            case BCDataTypeBool:
            case BCDataTypeInt:
            case BCDataTypeLong:
            case BCDataTypeFloat:
            case BCDataTypeDouble:
            case BCDataTypeString:
            case BCDataTypeUUID:
            case BCDataTypeDate:
            case BCDataTypeLocation:
                // Exactly nine types are primitive; any other type, including Null, Array, Set and
                // Map, falls to default.
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true only when a non-null value has the exact boxed Java class for a primitive type;
     * a null value or a non-primitive type gives false.
     */
    static boolean isConsistentPrimitiveType(Object object, BCConstants.BCDataType type) {
        if (null == object)
            return false;
        if (!isPrimitiveDataType(type))
            return false;
        // Only the nine primitive types reach this switch, so default is reached solely for
        // BCDataTypeInt and requires an Integer.
        switch (type) {
            case BCDataTypeString:
                return object instanceof String;
            // UUIDs are held as strings, so any String passes for BCDataTypeUUID without a format
            // check.
            case BCDataTypeUUID:
                return object instanceof String;
            case BCDataTypeDate:
                return object instanceof Date;
            case BCDataTypeLocation:
                return object instanceof BCLocation;
            case BCDataTypeBool:
                return object instanceof Boolean;
            // Checks use exact classes with no widening, e.g. an Integer given for BCDataTypeLong,
            // or a Float for BCDataTypeDouble, returns false.
            case BCDataTypeLong:
                return object instanceof Long;
            case BCDataTypeFloat:
                return object instanceof Float;
            case BCDataTypeDouble:
                return object instanceof Double;
            default:
                return object instanceof Integer;
        }
    }

    /**
     * 数据类型通讯标识符
     */
    // primitive type
    private static final String mTypeEncodeNull = "n";
    /**
     * Single-letter codes used in type strings; the container and map forms wrap these codes in
     * angle brackets.
     */
    static final String mTypeEncodeBool = "b";
    static final String mTypeEncodeInt = "i";
    static final String mTypeEncodeLong = "l";
    static final String mTypeEncodeFloat = "f";
    static final String mTypeEncodeDouble = "d";
    static final String mTypeEncodeString = "s";
    static final String mTypeEncodeUUID = "u";
    static final String mTypeEncodeDate = "t";
    static final String mTypeEncodeLocation = "g";

    /*
     * Get the data type for type string
     */
    static BCConstants.BCDataType getDataTypeForTypeString(String typeString) {
        // Switching on a null String throws NullPointerException, so null is turned into
        // Unsupported before the switch.
        if (typeString == null) {
            // unsupported
            return BCConstants.BCDataType.BCDataTypeUnsupported;
        }

        // The static final fields are compile-time constants, which a String switch needs as case
        // labels; "n" maps to BCDataTypeNull even though Null is not a primitive type.
        switch (typeString) {
            // primitive type
            case mTypeEncodeNull:
                return BCConstants.BCDataType.BCDataTypeNull;
            case mTypeEncodeBool:
                return BCConstants.BCDataType.BCDataTypeBool;
            case mTypeEncodeInt:
                return BCConstants.BCDataType.BCDataTypeInt;
            case mTypeEncodeLong:
                return BCConstants.BCDataType.BCDataTypeLong;
            case mTypeEncodeFloat:
                return BCConstants.BCDataType.BCDataTypeFloat;
            case mTypeEncodeDouble:
                return BCConstants.BCDataType.BCDataTypeDouble;
            case mTypeEncodeString:
                return BCConstants.BCDataType.BCDataTypeString;
            case mTypeEncodeUUID:
                return BCConstants.BCDataType.BCDataTypeUUID;
            case mTypeEncodeDate:
                return BCConstants.BCDataType.BCDataTypeDate;
            case mTypeEncodeLocation:
                return BCConstants.BCDataType.BCDataTypeLocation;
        }

        // array or set
        if (typeString.length() == 3) {
            // | < | elem | >|
        }

        // map
        if (typeString.length() == 5) {
            // | < | key | , | value | >|
            return BCConstants.BCDataType.BCDataTypeMap;
        }

        // unsupported data type
        return BCConstants.BCDataType.BCDataTypeUnsupported;
    }

    /**
     * Get the type string for primitive data type
     *
     * @param primitiveDataType primitive data type
     * @return the encoded string
     */
    static String getPrimitiveTypeString(BCConstants.BCDataType primitiveDataType) {
        // Gives null for null or non-primitive input; the container and map builders test
        // isPrimitiveDataType first, so this null never reaches their concatenation.
        if (!isPrimitiveDataType(primitiveDataType))
            return null;

        // Each case inverts getDataTypeForTypeString, e.g. BCDataTypeDate gives "t", and "t"
        // parses back to BCDataTypeDate.
        switch (primitiveDataType) {
            case BCDataTypeBool:
                return mTypeEncodeBool;
            case BCDataTypeInt:
                return mTypeEncodeInt;
            case BCDataTypeLong:
                return mTypeEncodeLong;
            case BCDataTypeFloat:
                return mTypeEncodeFloat;
            case BCDataTypeDouble:
                return mTypeEncodeDouble;
            case BCDataTypeString:
                return mTypeEncodeString;
            case BCDataTypeUUID:
                return mTypeEncodeUUID;
            case BCDataTypeDate:
                return mTypeEncodeDate;
            case BCDataTypeLocation:
                return mTypeEncodeLocation;
            default:
                return null;
        }
    }

    /**
     * Get the type string for container data type
     *
     * @param type    container data type, e.g. Array
     * @param keyType primitive element data type
     * @return the encoded string
     */
    static String getContainerTypeString(BCConstants.BCDataType type, BCConstants.BCDataType keyType) {
        // Only keyType is validated here; a primitive keyType paired with any type other than
        // Array or Set still ends at the null below.
        if (!isPrimitiveDataType(keyType))
            return null;

        // Array and Set encode identically, e.g. String elements give "<s>" for both, so the
        // string alone does not tell them apart.
        if (type == BCConstants.BCDataType.BCDataTypeArray)
            return "<" + getPrimitiveTypeString(keyType) + ">";

        if (type == BCConstants.BCDataType.BCDataTypeSet)
            return "<" + getPrimitiveTypeString(keyType) + ">";

        return null;
    }

    /**
     * Get the type string for map data type
     *
     * @param keyType   primitive key data type
     * @param valueType primitive value data type
     * @return the encoded string
     */
    static String getMapTypeStringWithKeyType(BCConstants.BCDataType keyType, BCConstants.BCDataType valueType) {
        // Both sides must be primitive. For example, Int keys with String values give "<i,s>",
        // which is five characters, the length getDataTypeForTypeString treats as a map.
        if (isPrimitiveDataType(keyType) && isPrimitiveDataType(valueType)) {
            return "<" + getPrimitiveTypeString(keyType) + "," + getPrimitiveTypeString(valueType) + ">";
        }

        return null;
    }

    /**
     * 获取描述null类型的字符串
     */
    static String getNullTypeString() {
        // Returns the "n" code, which getDataTypeForTypeString maps back to BCDataTypeNull.
        return mTypeEncodeNull;
    }

    /*
     * System keys
     */
    static final String mKeyACL = "acl", mKeyObjectId = "objectid", mKeyCreatedAt = "createdat", mKeyUpdatedAt = "updatedat";

    /**
     * 将参数转为JSON并进行URL编码，供GET请求使用
     *
     * @param parameters 参数Map
     * @return URL编码后的JSON字符串
     */
    public static String getWrappedParametersForGetRequest(Map<String, Object> parameters) {
        // Serializes the whole map to JSON with Gson, then percent-encodes it as UTF-8 so it can
        // follow the endpoints below that end in "?para=".
        String para = new Gson().toJson(parameters);
        String wrappedPara = null;
        try {
            wrappedPara = URLEncoder.encode(para, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, null would be returned.
            e.printStackTrace();
        }
        return wrappedPara;
    }

    static boolean isSystemKey(String key) {
        // Matching ignores case, so "ObjectId" or "ACL" count as system keys; a null key matches
        // none of them and returns false.
        if (BCUtilPrivate.mKeyACL.equalsIgnoreCase(key) || BCUtilPrivate.mKeyObjectId.equalsIgnoreCase(key)
                || BCUtilPrivate.mKeyCreatedAt.equalsIgnoreCase(key) || BCUtilPrivate.mKeyUpdatedAt.equalsIgnoreCase(key))
            return true;
        else
            return false;
    }

    /**
     * 自定义错误信息Domain的名字
     */
    final static String mErrorDomain = "cn.velsalin.api";

    /**
     * This literal is a compile-time constant, so reading it from another class does not
     * initialize BCUtilPrivate or evaluate mBaseUrl.
     */
    static final String mApiVersion = "/1/";

    /**
     * Read once, when the class is initialized. Every endpoint below is fixed from this value, so
     * later changes to bestHostWithVersion do not move them, and the host must already be in
     * BCCache when the class first loads.
     */
    private static final String mBaseUrl = BCCache.getInstance().bestHostWithVersion;

    final static String mApiHostLists = mBaseUrl + "nodes";

    final static String mApiInsert = mBaseUrl + "insert";

    final static String mApiModifyById = mBaseUrl + "modify/byId";

    final static String mApiModifyByCondition = mBaseUrl + "modify/byCondition";

    /**
     * Endpoints ending in "?para=" take the output of getWrappedParametersForGetRequest as their
     * query value; the others carry no query string here.
     */
    final static String mApiQueryById = mBaseUrl + "query/byId?para=";

    final static String mApiQueryByCondition = mBaseUrl + "query/byCondition?para=";

    final static String mApiQueryCount = mBaseUrl + "query/count?para=";

    final static String mApiDeleteById = mBaseUrl + "delete/byId";

    final static String mApiDeleteByCondition = mBaseUrl + "delete/byCondition";

    final static String mApiGetLocationInfo = mBaseUrl + "location/getInfo?para=";

    final static String mApiGetGpsByIp = mBaseUrl + "location/getGpsByIp?para=";

    final static String mApiLogEvent = mBaseUrl + "analysis/event";

    final static String mApiQueryAppInfo = mBaseUrl + "query/app_info?para=";

    final static String mApiPayWeChatPrepare = mBaseUrl + "pay/weChat/prepare?para=";

    final static String mApiQRCodePayWeChatPrepare = mBaseUrl + "pay/wxmp/prepare?para=";

    final static String mApiPayWeChatQueryBill = mBaseUrl + "pay/weChat/refund/queryBill?para=";

    final static String mApiPayWeChatStartRefund = mBaseUrl + "pay/weChat/refund/startRefund";

    final static String mApiPayWeChatConfirmRefund = mBaseUrl + "pay/weChat/refund/confirmRefund?para=";

    final static String mApiPayAliPreSign = mBaseUrl + "pay/ali/sign?para=";

    final static String mApiPayAliQRSign = mBaseUrl + "pay/ali/qrsign?para=";

    final static String mApiPayAliStartRefund = mBaseUrl + "pay/ali/refund/startRefund?para=";

    final static String mApiPayUnionPayGetTN = mBaseUrl + "pay/un/sign?para=";

    final static String mApiPayUnionPayRefund = mBaseUrl + "pay/un/refund/startRefund?para=";

    /**
     * 返回后台结果的种类
     */
    final static String mKeyResponseType = "type";
    /**
     * Reply map keys; getErrorMsgInResponse reads the same "resultCode" and "errMsg" names as
     * literals.
     */
    final static String mKeyResponseResult = "results";
    final static String mKeyResponseCount = "total";
    final static String mKeyResponseResultCode = "resultCode";
    final static String mKeyResponseErrMsg = "errMsg";

    /**
     * 离线分析所用事件
     */
    static final String mEventAppStart = "app_start__";
    static final String mEventAppEnd = "app_end__";
    static final String mApiStatus = "status";

    /**
     * insert保存时，Id不填
     */
    static final String mNewObjectId = "";

    /**
     * 万能Key，后台使用该Key后可以忽略ACL权限
     */
    static final String mBackdoorKey = "YOUR_BACKDOOR_KEY";

    /**
     * Class Name For Query
     */
    static final String mBCUserClassName = "user__";

    /**
     * Reserved class names end in a double underscore.
     */
    static final String mBCACLClassName = "acl__";

    static final String mBCConfigClassName = "config__";

    static final String mBCFileClassName = "file__";

    /**
     * Query for File
     */
    static final String mKeyLastDownloadTime = "lastDownloadTime";
    static final String mKeyName = "name", mKeyType = "type", mKeyValue = "value";
    static final String mKeyTTL = "TTL";

    /*
     * WeChatPay
     */
    static final String mBCWeChatPayClassName = "wechat_pay_result__";
    static final String mBCWeChatRefundClassName = "wechat_pre_refund__";

    /*
     * AliPay
     */
    static final String mBCAliPayClassName = "ali_pay_result__";
    static final String mBCAliRefundClassName = "ali_pre_refund__";

    /*
     * UnionPay
     */
    static final String mBCUPPayClassName = "un_pay_result__";
    static final String mBCUPRefundClassName = "un_pre_refund__";

    static String getErrorMsgInResponse(Map<String, Object> response) {
        // The cast expects a Double, the type Gson produces for JSON numbers when parsing into a
        // Map<String,Object>; any other numeric class would throw ClassCastException here.
        Double resultCode = (Double) response.get("resultCode");
        String errMsg = (String) response.get("errMsg");
        // A reply missing either field counts as an error with the fixed message "Invalid
        // response".
        if (resultCode == null || errMsg == null)
            return "Invalid response";
        // Compares the unboxed value: 0.0 means success and yields null, while {resultCode: 1.0,
        // errMsg: "denied"} returns "denied".
        if (resultCode != 0)     //post success, result code: 0
            return errMsg;
        return null;
    }

    /**
     * 根据后台返回结果生成简单的BCResult
     *
     * @param response 后台返回的结果
     * @return 处理结果
     */
    static BCResult reactToSimpleResponse(Map<String, Object> response) {
        // A null message means resultCode was 0, which gives a successful BCResult with an empty
        // message; otherwise the message becomes the failure text.
        String basicErrorString = BCUtilPrivate.getErrorMsgInResponse(response);

        if (basicErrorString != null) {
            return new BCResult(false, basicErrorString);
        } else
            return new BCResult(true, "");
    }
}
