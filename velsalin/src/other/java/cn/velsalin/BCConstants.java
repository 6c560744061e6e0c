/*
 * Package-wide constants and enums shared by the query, object and config code. They cover default
 * paging, a cap on order-by keys, debug tag names, a count error marker, sort direction strings,
 * and the kinds of conditions, queries, column changes, callers and data types.
 */
package cn.velsalin;

class BCConstants {

    /**
     * Default paging starts at offset 0 and returns up to 500 objects.
     */
    static final int kDefaultSkip = 0;
    static final int kDefaultLimit = 500;

    // max count of orderby
    static final int kOrderByCountMax = 5;
    static final String kDebugToStringTag = "ToString";
    static final String kDebugConditionCountTag = "ConditionCount";
    static final String kDebugSubqueryCountTag = "SubqueryCount";

    /**
     * Negative, so it cannot be mistaken for a real object count.
     */
    static final Double kObjectCountWhenError = -1.0;

    /**
     * Sort direction words, in lower case.
     */
    static final String kOrderByAscending = "asc";
    static final String kOrderByDescending = "desc";

    enum ConditionType {
        ConditionTypeEqualTo,         // 等于 (=)
        ConditionTypeLessThan,        // 小于 (<)
        ConditionTypeLessOrEqual,     // 小于或等于 (<=)
        ConditionTypeGreaterThan,     // 大于 (>)
        ConditionTypeGreaterOrEqual,  // 大于或等于 (>=)
        ConditionTypeNotEqualTo,      // 不等于 (!=)
        ConditionTypeContainedIn,     // in list
        ConditionTypePrefix,          // 前缀
        ConditionTypeSuffix,          // 后缀
        ConditionTypeSubstring,       // 子串
        ConditionTypeRegex,           // regular expression

        /**
         * A distance condition on a location, taken as less than or equal.
         */
        ConditionTypeGeoLessOrEqual   // 地理位置小于等于
    }

    enum QueryType {
        QueryTypeById,                // query by single id
        QueryTypeByCondition,         // query by condition
        QueryTypeCount,               // count objects
        QueryTypeModify,              // modify objects
        QueryTypeDelete               // delete objects
    }

    enum ColumnStatus {
        ColumnStatusAdded,            // add
        ColumnStatusModified,         // modify
        ColumnStatusDeleted           // delete
    }

    enum CallerType {
        CallerTypeRefresh,            // refresh
        CallerTypeSave,               // save
        CallerTypeDelete              // delete
    }

    /**
     * The first nine constants follow the same order as the type letters BCConfig checks: b, i, l,
     * f, d, s, u, t, g.
     */
    enum BCDataType {
        BCDataTypeBool,
        BCDataTypeInt,
        BCDataTypeLong,
        BCDataTypeFloat,
        BCDataTypeDouble,
        BCDataTypeString,
        BCDataTypeUUID,
        BCDataTypeDate,
        BCDataTypeLocation,
        BCDataTypeArray,
        BCDataTypeSet,
        BCDataTypeMap,
        BCDataTypeNull,
        BCDataTypeUnsupported
    }
}
