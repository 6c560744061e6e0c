/*
 * Translates between BCDataType values and the short type codes used in the data format, builds
 * type strings for containers and maps, encodes GET parameters and turns simple server replies
 * into BCResult objects. The static constants hold the endpoints, the response keys, the event
 * names and the reserved collection names that these helpers and their callers share. All methods
 * are static and keep no state. isPrimitiveDataType guards the other type helpers: a non-primitive
 * input makes them return false or null, so they never build a type string for it.
 */
package cn.velsalin;

import com.google.gson.Gson;

import cn.velsalin.BCConstants.BCDataType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import static cn.velsalin.BCConstants.BCDataType.*;

/**
 * VelsaLin internal use only
 */
public class BCUtilPrivate {

    static final String kErrorDomain = "cn.velsalin.api";

    // server api endpoint
    static final String kApiInsert = "https://api.velsalin.cn/insert";
    static final String kApiModifyById = "https://api.velsalin.cn/modify/byId";
    static final String kApiModifyByCondition = "https://api.velsalin.cn/modify/byCondition";
    /**
     * Query endpoints end in "?para=" so the string returned by getWrappedParametersForGetRequest
     * can be appended directly, while the modify and delete endpoints above carry no query suffix.
     */
    static final String kApiQueryById = "https://api.velsalin.cn/query/byId?para=";
    static final String kApiQueryByCondition = "https://api.velsalin.cn/query/byCondition?para=";
    static final String kApiQueryCount = "https://api.velsalin.cn/query/count?para=";
    static final String kApiDeleteById = "https://api.velsalin.cn/delete/byId";
    static final String kApiDeleteByCondition = "https://api.velsalin.cn/delete/byCondition";
    static final String kApiGetLocationInfo = "https://api.velsalin.cn/location/getInfo?para=";
    static final String kApiGetGpsByIp = "https://api.velsalin.cn/location/getGpsByIp?para=";

    static final String kApiLogEvent = "https://api.velsalin.cn/analysis/event";
    static final String kApiQueryAppInfo = "https://api.velsalin.cn/query/app_info?para=";

    // below for pay
    static final String kApiPayWeChatPrepare = "https://api.velsalin.cn/pay/weChat/prepare?para=";
    static final String kApiPayWeChatQueryBill = "https://api.velsalin.cn/pay/weChat/refund/queryBill?para=";
    static final String kApiPayWeChatStartRefund = "https://api.velsalin.cn/pay/weChat/refund/startRefund";
    static final String kApiPayWeChatConfirmRefund = "https://api.velsalin.cn/pay/weChat/refund/confirmRefund?para=";

    static final String kApiPayAliPreSign = "https://api.velsalin.cn/pay/ali/sign?para=";
    static final String kApiPayAliStartRefund = "https://api.velsalin.cn/pay/ali/refund/startRefund?para=";

    // json response key
    static final String kKeyACL = "acl";
    /**
     * These four lowercase names are the same ones isSystemKey matches, ignoring case.
     */
    static final String kKeyObjectId = "objectid";
    static final String kKeyCreatedAt = "createdat";
    static final String kKeyUpdatedAt = "updatedat";

    /**
     * resultCode and errMsg are the envelope fields that
     * getErrorStringBasedOnResultCodeAndErrMsgInResponse reads on every simple response.
     */
    static final String kKeyResponseType = "type";
    static final String kKeyResponseResult = "results";
    static final String kKeyResponseCount = "total";
    static final String kKeyResponseResultCode = "resultCode";
    static final String kKeyResponseErrMsg = "errMsg";

    static final String kEventAppStart = "app_start__";  //统计app开始使用的事件标识
    static final String kEventAppEnd = "app_end__";  //统计app结束使用的事件标识

    static final String kNewObjectId = "";

    static final String kBackdoorKey = "BACKDOOR_KEY_PLACEHOLDER";

    // data type code
    static final String kTypeEncodeBool = "b"; // bool
    /**
     * One-letter codes that getDataTypeForTypeString decodes and getPrimitiveTypeString encodes;
     * container and map type strings wrap them in angle brackets.
     */
    static final String kTypeEncodeInt = "i"; // int
    static final String kTypeEncodeLong = "l"; // long
    static final String kTypeEncodeFloat = "f"; // float
    static final String kTypeEncodeDouble = "d"; // double
    static final String kTypeEncodeString = "s"; // string
    static final String kTypeEncodeUUID = "u"; // uuid
    static final String kTypeEncodeDate = "t"; // date time
    static final String kTypeEncodeLocation = "g"; // gps

    /**
     * The null code is not a primitive code, so getPrimitiveTypeString never returns it; only
     * getNullTypeString hands it out.
     */
    static final String kTypeEncodeNull = "n"; // null data type

    // collection
    static final String kBCUserClassName = "user__";
    /**
     * Reserved collection names all end in a double underscore.
     */
    static final String kBCACLClassName = "acl__";

    static final String kBCConfigClassName = "config__";
    static final String kBCFileClassName = "file__";

    static final String kKeyLastDownloadTime = "lastDownloadTime";

    static final String kKeyName = "name";
    static final String kKeyType = "type";
    static final String kKeyValue = "value";

    static final String kKeyTTL = "TTL";

    // below collection for pay 
    static final String kBCWeChatPayClassName = "wechat_pay_result__";
    static final String KBCWeChatRefundClassName = "wechat_pre_refund__";

    static final String kBCAliPayClassName = "ali_pay_result__";
    static final String kBCAliRefundClassName = "ali_pre_refund__";

    static final String kBCUPPayClassName = "un_pay_result__";
    static final String kBCUPRefundClassName = "un_pre_refund__";

    /**
     *
     * @param dataType BCDataType enum type
     * @return if the data type is a primitive data type
     */
    static boolean isPrimitiveDataType(BCDataType dataType) {
        // A null type returns false here rather than reaching the switch, where a null enum would
        // throw NullPointerException; the other helpers rely on this to accept null types.
        if (dataType == null) {
            return false;
        }
        switch (dataType) {
            case BCDataTypeBool:
            case BCDataTypeInt:
            case BCDataTypeLong:
            case BCDataTypeFloat:
            case BCDataTypeDouble:
            case BCDataTypeString:
            case BCDataTypeUUID:
            case BCDataTypeDate:
            case BCDataTypeLocation:
                return true;

            // The remaining types, such as Null, Array, Set, Map and Unsupported, count as
            // non-primitive.
            default:
                return false;
        }
    }

    /**
     * Checks the runtime class with no widening. An Integer 5 checked against BCDataTypeLong gives
     * false, and a null object is always false.
     */
    static boolean isConsistentPrimitiveType(Object object, BCDataType type) {
        if (object == null) {
            return false;
        }

        if (isPrimitiveDataType(type) == false) {
            return false;
        }

        switch (type) {
            case BCDataTypeString:
                return object instanceof String;
            case BCDataTypeUUID:
                // A UUID only has to be a String; its format is not checked.
                return object instanceof String;
            case BCDataTypeDate:
                return object instanceof Date;
            case BCDataTypeLocation:
                return object instanceof BCLocation;
            case BCDataTypeBool:
                return object instanceof Boolean;
            case BCDataTypeLong:
                return object instanceof Long;
            case BCDataTypeFloat:
                return object instanceof Float;
            case BCDataTypeDouble:
                return object instanceof Double;
            // The primitive check above leaves Int as the only type that reaches the default case.
            default:
                return object instanceof Integer;
        }
    }

    /**
     * @param typeString data type string
     * @return BCDataType
     */
    static BCDataType getDataTypeForTypeString(String typeString) {
        // A null code maps to Unsupported instead of throwing from equals.
        if (typeString == null) {
            return BCDataTypeUnsupported;
        }

        // Matching is exact and case-sensitive, so "B" is not read as bool.
        if (kTypeEncodeBool.equals(typeString)) {
            return BCDataTypeBool;
        } else if (kTypeEncodeDouble.equals(typeString)) {
            return BCDataTypeDouble;
        } else if (kTypeEncodeFloat.equals(typeString)) {
            return BCDataTypeFloat;
        } else if (kTypeEncodeInt.equals(typeString)) {
            return BCDataTypeInt;
        } else if (kTypeEncodeLong.equals(typeString)) {
            return BCDataTypeLong;
        } else if (kTypeEncodeString.equals(typeString)) {
            return BCDataTypeString;
        } else if (kTypeEncodeUUID.equals(typeString)) {
            return BCDataTypeUUID;
        } else if (kTypeEncodeDate.equals(typeString)) {
            return BCDataTypeDate;
        } else if (kTypeEncodeLocation.equals(typeString)) {
            return BCDataTypeLocation;
        } else if (kTypeEncodeNull.equals(typeString)) {
            return BCDataTypeNull;
        }

        if (typeString.length() == 3) {
        }
        // Any five-character string is read as a map, whatever its content. The "<s,i>" built by
        // getMapTypeStringWithKeyType is one example.
        if (typeString.length() == 5) {
            return BCDataTypeMap;
        }

        return BCDataTypeUnsupported;
    }

    static String getPrimitiveTypeString(BCDataType dataTypeForPrimitiveTypeString) {
        if (isPrimitiveDataType(dataTypeForPrimitiveTypeString) == false) {
            return null;
        }

        // The guard above admits only the nine primitive types, so the default is only a fallback.
        switch (dataTypeForPrimitiveTypeString) {
            case BCDataTypeBool:
                return kTypeEncodeBool;

            case BCDataTypeInt:
                return kTypeEncodeInt;

            case BCDataTypeLong:
                return kTypeEncodeLong;

            case BCDataTypeFloat:
                return kTypeEncodeFloat;

            case BCDataTypeDouble:
                return kTypeEncodeDouble;

            case BCDataTypeString:
                return kTypeEncodeString;

            case BCDataTypeUUID:
                return kTypeEncodeUUID;

            case BCDataTypeDate:
                return kTypeEncodeDate;

            case BCDataTypeLocation:
                return kTypeEncodeLocation;

            default:
                return null;
        }
    }

    /**
     * @param containerType             BCDataTypeArray or BCDataTypeSet
     * @param primitiveKeyDataTypeString primitive string data type
     * @return container data type string
     */
    static String getContainerTypeString(BCDataType containerType, BCDataType primitiveKeyDataTypeString) {
        // Gives null when the element type is not primitive or the container is neither Array nor
        // Set. The string holds only the element code, so an Array of Int and a Set of Int both
        // give "<i>".
        if (isPrimitiveDataType(primitiveKeyDataTypeString) == false) {
            return null;
        }

        if (containerType == BCDataTypeArray) {
            return "<" + getPrimitiveTypeString(primitiveKeyDataTypeString) + ">";
        } else if (containerType == BCDataTypeSet) {
            return "<" + getPrimitiveTypeString(primitiveKeyDataTypeString) + ">";
        }

        return null;
    }

    /**
     *
     * @param primitiveKeyDataTypeString primitive string data type for key
     * @param primitiveValueDataTypeString primitive string data type for value
     * @return map type string
     */
    static String getMapTypeStringWithKeyType(BCDataType primitiveKeyDataTypeString, BCDataType primitiveValueDataTypeString) {
        // Both types must be primitive, or null is returned. For a String key and an Int value the
        // result is "<s,i>", five characters long, which decodes back as BCDataTypeMap.
        if (isPrimitiveDataType(primitiveKeyDataTypeString) == false || isPrimitiveDataType(primitiveValueDataTypeString) == false) {
            return null;
        }
        return "<" + getPrimitiveTypeString(primitiveKeyDataTypeString) + "," + getPrimitiveTypeString(primitiveValueDataTypeString) + ">";
    }

    static String getNullTypeString() {
        return kTypeEncodeNull;
    }

    /**
     * Serializes the map to JSON with Gson, then URL-encodes it as UTF-8 (spaces become "+") so it
     * is safe after "?para=". If the encoding exception occurs, the trace is printed and null is
     * returned.
     */
    public static String getWrappedParametersForGetRequest(Map<String, Object> BCParameters) {
        Gson gson = new Gson();
        String para = gson.toJson(BCParameters);

        String uri = null;
        try {
            uri = URLEncoder.encode(para, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Uses equalsIgnoreCase, so "ObjectId" counts as a system key and a null key gives false.
     */
    static boolean isSystemKey(String key) {
        return "acl".equalsIgnoreCase(key) || "objectid".equalsIgnoreCase(key) || "createdat".equalsIgnoreCase(key) || "updatedat".equalsIgnoreCase(key);
    }

    static String getErrorStringBasedOnResultCodeAndErrMsgInResponse(Map<String, Object> response) {
        // Gson parses untyped JSON numbers into Double, so resultCode is cast to Double. Any other
        // type would throw ClassCastException.
        Double resultCode = (Double) response.get(kKeyResponseResultCode);
        String errMsg = (String) response.get(kKeyResponseErrMsg);
        // If either field is missing, the reply counts as invalid, even when it might otherwise
        // mean success.
        if (resultCode == null || errMsg == null) {
            return "Invalid response";
        }

        // The Double is unboxed for the comparison. With {"resultCode": 1.0, "errMsg": "x"} this
        // returns "x", and a code of 0 gives null, meaning success.
        if (resultCode != 0) {
            return errMsg;
        }

        return null;
    }

    /**
     * constructs a BCResult according to simple response
     *
     * @param response like {"resultCode": 0, "errMsg": "message"}
     * @return BCResult
     */
    static BCResult reactToSimpleResponse(Map<String, Object> response) {
        // A non-null string from the check means failure, and that string becomes the result
        // message.
        String basicErrorString = getErrorStringBasedOnResultCodeAndErrMsgInResponse(response);
        if (basicErrorString != null) {
            return new BCResult(false, basicErrorString);
        }

        // Success carries an empty message, not null.
        return new BCResult(true, "");
    }
}
