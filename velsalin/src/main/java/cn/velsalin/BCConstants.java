/*
 * Package-private constants and enums shared within the package: debug tags, default paging
 * values, an order-by limit, sort direction strings and an error count value, plus enums naming
 * data types, column change states, caller kinds, query kinds and condition operators.
 */
package cn.velsalin;

class BCConstants {

    static final String mDebugToStringTag = "ToString";
    static final String mDebugConditionCountTag = "ConditionCount";
    static final String mDebugSubqueryCountTag = "SubqueryCount";
    static final int mDefaultLimit = 500;
    static final int mDefaultSkip = 0;
    static final int mOrderByCountMax = 5;
    static final String mOrderByAscending = "asc";
    static final String mOrderByDescending = "desc";
    /**
     * Negative, so it cannot be mistaken for a real count of zero or more.
     */
    static final Double mObjectCountWhenError = -1.0;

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

    enum ColumnStatus {
        ColumnStatusAdded,
        ColumnStatusModified,
        ColumnStatusDeleted
    }

    enum CallerType {
        CallerTypeRefresh,
        CallerTypeSave,
        CallerTypeDelete
    }

    enum QueryType {
        QueryTypeById,
        QueryTypeByCondition,
        QueryTypeCount,
        QueryTypeModify,
        QueryTypeDelete
    }

    enum ConditionType {
        ConditionTypeEqualTo,
        ConditionTypeLessThan,
        ConditionTypeLessOrEqual,
        ConditionTypeGreaterThan,
        ConditionTypeGreaterOrEqual,
        ConditionTypeNotEqualTo,
        ConditionTypeContainedIn,
        ConditionTypePrefix,
        ConditionTypeSuffix,
        ConditionTypeSubstring,
        ConditionTypeRegex,
        ConditionTypeGeoLessOrEqual
    }

}
