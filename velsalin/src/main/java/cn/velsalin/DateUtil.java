package cn.velsalin;

/**
 * Date helpers for values read from server responses.
 */
class DateUtil {

    /**
     * @param value epoch milliseconds as Gson reads them (a Double), or any other number or text
     * @return the milliseconds, 0 when the value is missing or not a number
     */
    static long double2long(Object value) {
        if (value instanceof Number) {
            // Fractions are dropped, e.g. a Double of 1.7E12 gives 1700000000000; text such as
            // "5.0" gives 5.
            return ((Number) value).longValue();
        }
        return StrUtil.parseLong(StrUtil.toStr(value));
    }
}
