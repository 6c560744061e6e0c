package cn.velsalin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text helpers for values read from server responses, where Gson gives numbers as Double
 * (so an int column arrives as "5.0" once turned into text).
 */
class StrUtil {

    static boolean empty(Object value) {
        return value == null || value.toString().trim().length() == 0;
    }

    static String toStr(Object value) {
        return value == null ? "" : value.toString();
    }

    static Integer parseInt(String text) {
        // Fractions are cut off, e.g. "5.0" gives 5 and "2.9" gives 2; "1e3" gives 1000.
        return parseNumber(text).intValue();
    }

    static Long parseLong(String text) {
        return parseNumber(text).longValue();
    }

    static Float parseFloat(String text) {
        return parseNumber(text).floatValue();
    }

    /**
     * @return the number the text holds, in plain or exponent form; 0 when it holds none
     */
    private static BigDecimal parseNumber(String text) {
        try {
            // Null or non-numeric text gives 0, because the exception thrown is caught.
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * @return the date the text holds in the given SimpleDateFormat pattern, null when it holds none
     */
    static Date string2Date(String pattern, String text) {
        try {
            // Builds a new format on each call because SimpleDateFormat keeps state while parsing.
            // Text after a match is ignored, and null text throws.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
