/*
 * Checks, under Robolectric, the SDK jobs that run with no network calls: building and parsing
 * locations within their latitude and longitude bounds, the distance between two points, turning a
 * code URL into a black-and-white QR bitmap, column typing and key rules on objects, typed reads
 * of config values, and the key sets that order beans produce. Each test builds its inputs locally
 * and asserts only on return values, so the tests share no state and can run in any order.
 * PayAndQRCodeTest also uses the decode helper to read back QR images that come from the server.
 */
package cn.velsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import cn.velsalin.BCConstants.BCDataType;
import cn.velsalin.bean.BCRefundBean;
import cn.velsalin.bean.WechatOrderBean;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that need no server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

    @Test
    public void locationFromCoordinatesAndTextKeepsItsRanges() {
        // Latitude must lie in -90..90 and longitude in -180..180. The bounds themselves (90,
        // -180) are accepted, while 90.1 or -180.1 give null rather than an exception.
        BCLocation shanghai = BCLocation.locationWithLatitude(31.2304, 121.4737);
        assertEquals(121.4737, shanghai.getLongitude(), 0);
        assertEquals(90.0, BCLocation.locationWithLatitude(90.0, -180.0).getLatitude(), 0);
        assertNull(BCLocation.locationWithLatitude(90.1, 0));
        assertNull(BCLocation.locationWithLatitude(0, -180.1));

        // The text form is "lat,lng", and spaces around the parts are allowed. A round trip
        // through toString must give the same text. A wrong field count, an empty part, an
        // out-of-range value, empty text or non-numbers all give null.
        BCLocation fromText = BCLocation.locationWithString("30.5, 120.1");
        assertEquals(30.5, fromText.getLatitude(), 0);
        assertEquals(120.1, fromText.getLongitude(), 0);
        assertEquals(fromText.toString(), BCLocation.locationWithString(fromText.toString()).toString());
        assertNull(BCLocation.locationWithString("1,2,3"));
        assertNull(BCLocation.locationWithString(",120.1"));
        assertNull(BCLocation.locationWithString("91,0"));
        assertNull(BCLocation.locationWithString(""));
        assertNull(BCLocation.locationWithString("north,east"));
    }

    @Test
    public void distanceBetweenTwoPlaces() {
        BCLocation shanghai = BCLocation.locationWithLatitude(31.2304, 121.4737);
        BCLocation beijing = BCLocation.locationWithLatitude(39.9087, 116.3975);
        // Shanghai to Beijing is about 1067 km, checked within a 10 km tolerance rather than
        // exactly. The distance from a point to itself must be exactly 0.
        assertEquals(1067000, shanghai.distanceInMetersTo(beijing), 10000);
        assertEquals(0, shanghai.distanceInMetersTo(shanghai), 0);
    }

    @Test
    public void qrImageFollowsTheCodeAndDecodesBack() throws Exception {
        String url = "weixin://wxpay/bizpayurl?pr=abc123";
        // Width and height differ, so a swap of x and y would show in the size checks and the
        // pixel checks.
        Bitmap bitmap = BCQRCodePay.getInstance().createQRImage(url, 120, 100);
        assertEquals(120, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());

        // The expected matrix is rebuilt with ZXing from the same content, size and UTF-8 hint.
        // Every set module must be opaque black (0xff000000) and every clear one opaque white,
        // pixel for pixel.
        Map<EncodeHintType, String> hints = Map.of(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 120, 100, hints);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 120; x++) {
                assertEquals(matrix.get(x, y) ? 0xff000000 : 0xffffffff, bitmap.getPixel(x, y));
            }
        }
        assertEquals(url, decode(bitmap));
    }

    /**
     * Reads back a QR bitmap. It copies the ARGB pixels row by row (stride equals width) into one
     * array, converts them to luminance, binarizes with HybridBinarizer and returns the decoded
     * text. ZXing throws when no code is found, which fails the calling test.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void objectColumnsKeepTheirTypeRefuseSystemKeysAndMarkRemoval() {
        // Class names are lower-cased ("Book" gives "book") and must not start with a digit. An
        // object id that is not a UUID is refused with null.
        BCObject object = BCObject.newObject("Book");
        assertEquals("book", object.getClassName());
        assertNull(BCObject.newObject("9book"));
        assertNull(BCObject.existingObject("book", "not-a-uuid", false));

        // Keys match without regard to case, and the first set fixes a column's type. After setInt
        // on "Pages", a string for "pages" is refused but another int is taken, and the type reads
        // back as Int through "PAGES".
        assertTrue(object.setInt("Pages", 300));
        assertFalse(object.setString("pages", "many"));
        assertTrue(object.setInt("pages", 320));
        assertEquals(BCDataType.BCDataTypeInt, object.getDataTypeForKey("PAGES"));
        assertEquals(320, object.objectForKey("pages"));
        // System keys such as objectId and createdAt, keys containing a space, and null values are
        // all refused with false.
        assertFalse(object.setString("objectId", "x"));
        assertFalse(object.setDate("createdAt", new Date()));
        assertFalse(object.setString("bad key", "x"));
        assertFalse(object.setString("title", null));

        // Removing a key hides its value and drops it from userKeys. getColumns still lists that
        // column once, with the type code "n".
        object.removeObjectForKey("pages");
        assertNull(object.objectForKey("pages"));
        assertFalse(object.userKeys().contains("pages"));
        List<Map<String, Object>> columns = object.getColumns();
        assertEquals(1, columns.size());
        assertEquals("pages", columns.get(0).get("cname"));
        assertEquals("n", columns.get(0).get("type"));

        // A value is checked against a declared type by its Java box: a Boolean for Bool, a long
        // beyond int range for Long, a double for Double. An int 1 does not count as a Bool.
        assertTrue(BCUtilPrivate.isConsistentPrimitiveType(true, BCDataType.BCDataTypeBool));
        assertTrue(BCUtilPrivate.isConsistentPrimitiveType(9000000000L, BCDataType.BCDataTypeLong));
        assertTrue(BCUtilPrivate.isConsistentPrimitiveType(2.25, BCDataType.BCDataTypeDouble));
        assertFalse(BCUtilPrivate.isConsistentPrimitiveType(1, BCDataType.BCDataTypeBool));
    }

    @Test
    public void configResultReadsItsTypeOrGivesTheDefault() {
        // A config row holds a type code and a text value. Each getter parses the value only when
        // the code matches its type; otherwise it gives the default, which is 0 or false for
        // primitives and null for objects. For example, "42" with code "s" reads as int 0.
        assertEquals(42, (int) config("i", "42").getInt());
        assertEquals(0, (int) config("s", "42").getInt());
        assertEquals(true, config("b", "true").getBool());
        assertEquals(false, config("i", "true").getBool());
        assertEquals(9000000000L, (long) config("l", "9000000000").getLong());
        assertEquals(1.5f, config("f", "1.5").getFloat(), 0);
        assertEquals(2.25, config("d", "2.25").getDouble(), 0);
        assertEquals("hello", config("s", "hello").getString());
        assertNull(config("u", "hello").getString());
        assertEquals("a-b", config("u", "a-b").getUUID());
        // Dates use the "yyyy-MM-dd HH:mm:ss" form in local time, matching the Date constructor
        // with its 1900 year offset and month 0 for January. Unparsable text gives null.
        assertEquals(new Date(2020 - 1900, 0, 2, 3, 4, 5), config("t", "2020-01-02 03:04:05").getDate());
        assertNull(config("t", "not a date").getDate());
        assertEquals(30.5, config("g", "30.5,120.1").getLocation().getLatitude(), 0);
        assertNull(config("s", "30.5,120.1").getLocation());
        // A result built on a null object gives null instead of throwing.
        assertNull(new BCConfigResult(null).getString());
    }

    /**
     * Builds a config result from a "config__" object with only its type and value columns set,
     * without any server call.
     */
    private static BCConfigResult config(String type, String value) {
        BCObject object = BCObject.newObject("config__");
        object.setString("type", type);
        object.setString("value", value);
        return new BCConfigResult(object);
    }

    @Test
    public void orderBeansConvertToTheirKeys() {
        // The setters map to lower-case keys, except transactionID, which keeps its case. The map
        // holds all 14 fields even though only three are set here.
        WechatOrderBean order = new WechatOrderBean();
        order.setCreateDate("2020-01-02");
        order.setTraceId("t1");
        order.setTransactionID("tx");
        Map<String, Object> map = order.convertMap();
        assertEquals("2020-01-02", map.get("createdat"));
        assertEquals("t1", map.get("traceid"));
        assertEquals("tx", map.get("transactionID"));
        assertEquals(14, map.size());

        // A refund bean built for "WX" yields 11 keys, including out_refund_no and reject_reason,
        // but not the channel it was built with.
        Map<String, Object> refund = new BCRefundBean("WX").convertMap();
        assertEquals(11, refund.size());
        assertTrue(refund.containsKey("out_refund_no") && refund.containsKey("reject_reason"));
        assertFalse(refund.containsKey("channel"));
    }
}
