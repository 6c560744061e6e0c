/*
 * Checks config reads, analytics events and location lookups end to end against a local server
 * that Cloud.start launches once per JVM and re-registers the SDK with before each test. Rows are
 * inserted with addRow, and received events are read back through events(). Cross-thread results
 * are polled with Cloud.await, and fixed sleeps appear only where a test must show that something
 * does not happen or that time has passed. Because the server outlives each test, event checks
 * count from the size seen when the test began, not from zero.
 */
package cn.velsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.CloudServer;

/** Config values, analytics events and location lookups through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAnalysisLocationTest {

    /**
     * Column types sent with every config row: name, type and value as strings, TTL as a long.
     */
    private static final Map<String, String> CONFIG_TYPES = Map.of("name", "s", "type", "s", "value", "s", "TTL", "l");

    private CloudServer server;

    @Before
    public void start() throws Exception {
        server = Cloud.start();
    }

    private void config(String name, String type, String value, long ttl) {
        // TTL is in milliseconds, as the 1 and 60000 values and the 50 ms sleep below rely on.
        server.addRow("config__", Map.of("name", name, "type", type, "value", value, "TTL", ttl), CONFIG_TYPES);
    }

    @Test
    public void typedConfigGettersReadTheirTypeOrGiveDefaults() throws Exception {
        // One row per type letter, each read back below through its matching typed getter.
        config("c_bool", "b", "true", 60000);
        config("c_int", "i", "7", 60000);
        config("c_long", "l", "9000000000", 60000);
        config("c_float", "f", "1.5", 60000);
        config("c_double", "d", "2.25", 60000);
        config("c_string", "s", "hello", 60000);
        config("c_uuid", "u", "11111111-2222-3333-4444-555555555555", 60000);
        config("c_date", "t", "2020-01-02 03:04:05", 60000);
        config("c_geo", "g", "31.5,121.5", 60000);

        assertEquals("c_int", BCConfig.getObjectWithName("c_int").getObject().objectForKey("name"));
        assertTrue(BCConfig.getBoolWithName("c_bool"));
        assertEquals(7, (int) BCConfig.getIntWithName("c_int"));
        assertEquals(9000000000L, (long) BCConfig.getLongWithName("c_long"));
        assertEquals(1.5f, BCConfig.getFloatWithName("c_float"), 0);
        assertEquals(2.25, BCConfig.getDoubleWithName("c_double"), 0);
        assertEquals("hello", BCConfig.getStringWithName("c_string"));
        assertEquals("11111111-2222-3333-4444-555555555555", BCConfig.getUUIDWithName("c_uuid"));
        // The deprecated constructor takes year minus 1900 and a zero-based month, so this is
        // 2020-01-02 03:04:05 local time.
        assertEquals(new Date(2020 - 1900, 0, 2, 3, 4, 5), BCConfig.getDateWithName("c_date"));
        // The "g" value "31.5,121.5" holds latitude then longitude, so longitude is the second
        // number.
        assertEquals(121.5, BCConfig.getLocationWithName("c_geo").getLongitude(), 0);

        // Type mismatches and missing or empty names give defaults (false, 0 or null) instead of
        // throwing.
        assertFalse(BCConfig.getBoolWithName("c_string"));
        assertEquals(0, (int) BCConfig.getIntWithName("c_string"));
        assertNull(BCConfig.getStringWithName("c_int"));
        assertNull(BCConfig.getObjectWithName("c_missing"));
        assertEquals(0L, (long) BCConfig.getLongWithName("c_missing"));
        assertNull(BCConfig.getLocationWithName("c_missing"));
        assertNull(BCConfig.getObjectWithName(""));

        AtomicReference<BCConfigResult> async = new AtomicReference<>();
        BCConfig.getConfigWithNameAsync("c_double", async::set);
        // Cloud.await polls until the callback has stored a result, failing after 10 s.
        assertEquals(2.25, Cloud.await(async::get).getDouble(), 0);
    }

    @Test
    public void cachedConfigIsReusedWithinItsTtlOnly() throws Exception {
        config("c_lasting", "s", "first", 60000);
        // A 1 ms TTL has expired by the 50 ms sleep below, while 60000 ms has not.
        config("c_brief", "s", "first", 1);
        assertEquals("first", BCConfig.getStringWithName("c_lasting"));
        assertEquals("first", BCConfig.getStringWithName("c_brief"));
        server.updateRows("config__", "name", "c_lasting", Map.of("value", "second"));
        server.updateRows("config__", "name", "c_brief", Map.of("value", "second"));
        // After this, c_brief must be fetched again and shows the update, while c_lasting is still
        // served from cache.
        Thread.sleep(50);
        assertEquals("first", BCConfig.getStringWithName("c_lasting"));
        assertEquals("second", BCConfig.getStringWithName("c_brief"));
    }

    @Test
    public void appStartEventCarriesTheDeviceAndProfile() throws Exception {
        BCAnalysis.setUserId("user-1");
        BCAnalysis.setUserGender(false);
        // 22.5 is kept; the 0 and 120 that follow are ignored, as the age=22.5 check below shows.
        BCAnalysis.setUserAge(22.5);
        BCAnalysis.setUserAge(0);
        BCAnalysis.setUserAge(120);
        // Earlier tests' events remain on the shared server, so indexes start from this count.
        int before = server.events().size();
        // An empty event name sends nothing, which is why the first event after before is
        // app_start__.
        BCAnalysis.logEventTowardsEntityWithNoteAsync("", null, null);
        BCAnalysis.logEventTowardsEntityWithNoteAsync("app_start__", "shop", "opened");
        Map<String, Object> event = Cloud.await(() -> server.events().size() > before ? server.events().get(before) : null);
        assertEquals("app_start__", event.get("event"));
        assertEquals("user-1", event.get("user"));
        assertEquals("shop", event.get("entity"));
        assertEquals("opened", event.get("note"));
        Set<String> columns = new HashSet<>();
        // userInfo is a list of cname/value maps, flattened to "name=value" strings for the
        // checks.
        for (Map<?, ?> column : (List<Map<?, ?>>) event.get("userInfo")) {
            columns.add(column.get("cname") + "=" + column.get("value"));
        }
        // setUserGender(false) is reported as female.
        assertTrue(columns.contains("gender=female"));
        assertTrue(columns.contains("age=22.5"));
        assertTrue(columns.contains("os_type=Android"));
        assertTrue(columns.toString(), columns.stream().anyMatch(c -> c.startsWith("screen_size=")));

        BCAnalysis.logEventTowardsEntityWithNoteAsync("tap", null, null);
        Map<String, Object> tap = Cloud.await(() -> server.events().size() > before + 1 ? server.events().get(before + 1) : null);
        assertEquals("tap", tap.get("event"));
        // Only app_start__ carries the profile and device columns; other events omit userInfo
        // altogether.
        assertFalse(tap.containsKey("userInfo"));
    }

    @Test
    public void activityLogsStartAndEndAsItsTimerSays() throws Exception {
        // Starting in the background makes this activity's start count as an app start.
        BCCache.getInstance().inBackground = true;
        int before = server.events().size();
        ActivityController<BCActivity> controller = Robolectric.buildActivity(BCActivity.class).setup();
        assertEquals("app_start__", Cloud.await(() -> lastEventAfter(before)));
        controller.pause();
        controller.resume();
        // A pause followed quickly by a resume must not end the session, so the count stays at
        // before + 1 through the wait.
        Thread.sleep(2500);
        assertEquals(before + 1, server.events().size());
        controller.pause();
        // A pause with no resume lets the activity's timer send app_end__ and mark the app as in
        // background again.
        assertEquals("app_end__", Cloud.await(() -> server.events().size() > before + 1 ? lastEventAfter(before) : null));
        assertTrue(BCCache.getInstance().inBackground);
    }

    private Object lastEventAfter(int before) {
        List<Map<String, Object>> events = server.events();
        // Name of the newest event, or null while none has arrived since before.
        return events.size() > before ? events.get(events.size() - 1).get("event") : null;
    }

    @Test
    public void locationByIpForAnAddressAndForTheCaller() throws Exception {
        BCLocation beijing = BCLocation.getLocationByIp("192.0.2.7").getLocation();
        assertEquals(39.9087, beijing.getLatitude(), 0);
        assertEquals(116.3975, beijing.getLongitude(), 0);
        // An unknown address gives a zero location and a null message, not an error text.
        BCLocationResult unknown = BCLocation.getLocationByIp("10.1.2.3");
        assertEquals(0, unknown.getLocation().getLatitude(), 0);
        assertNull(unknown.getMsgInfo());

        AtomicReference<BCLocationResult> own = new AtomicReference<>();
        // A null IP asks for the caller's own location, which the server answers with latitude
        // 31.2304.
        BCLocation.getLocationByIpAsync(null, own::set);
        assertEquals(31.2304, Cloud.await(own::get).getLocation().getLatitude(), 0);
    }

    @Test
    public void currentLocationStartsFromAnIpLookup() throws Exception {
        // Zeroed coordinates make the first call return 0 at once and start a background IP lookup
        // that fills the cache.
        BCCache.getInstance().currentLatitude = 0;
        BCCache.getInstance().currentLongitude = 0;
        assertEquals(0, BCLocation.getCurrentLocation().getLatitude(), 0);
        Cloud.await(() -> BCCache.getInstance().currentLatitude != 0);
        assertEquals(121.4737, BCLocation.getCurrentLocation().getLongitude(), 0);
    }

    @Test
    public void addressOfALocationAndItsGetters() throws Exception {
        BCLocation near = BCLocation.locationWithLatitude(31.25, 121.45);
        assertEquals("1 People's Avenue, Huangpu, Shanghai, China", near.getFormattedAddress());
        assertEquals("Shanghai", near.getCity());
        assertEquals("Huangpu", near.getDistrict());
        assertEquals("People's Avenue", near.getStreet());
        assertEquals("1", near.getStreetNumber());
        assertEquals("Shanghai", near.getProvince());
        assertEquals("China", near.getCountry());
        assertEquals("CN", near.getCountryCode());
        assertEquals("Asia/Shanghai", near.getTimeZone());
        assertEquals("Asia", near.getContinent());
        // Moving the location drops its earlier address, so the next getter reports Beijing.
        near.setLatitude(39.9);
        near.setLongitude(116.4);
        assertEquals("Beijing", near.getCity());

        BCLocation hangzhou = BCLocation.locationWithLatitude(30.25, 120.16);
        AtomicReference<BCAddressResult> address = new AtomicReference<>();
        hangzhou.getAddressAsync(address::set);
        assertEquals("Xihu", Cloud.await(address::get).getDistrict());
        assertEquals("Zhejiang", address.get().getProvince());

        // Each expected text maps to the asynchronous getter that should report it in getMsgInfo;
        // a new location is built for each getter.
        Map<String, BiConsumer<BCLocation, BCCallback>> getters = Map.of(
                "Nanshan Road", BCLocation::getStreetAsync, "2", BCLocation::getStreetNumberAsync,
                "Xihu", BCLocation::getDistrictAsync, "Hangzhou", BCLocation::getCityAsync,
                "China", BCLocation::getCountryAsync, "CN", BCLocation::getCountryCodeAsync,
                "Asia", BCLocation::getContinentAsync, "Asia/Shanghai", BCLocation::getTimeZoneAsync);
        for (Map.Entry<String, BiConsumer<BCLocation, BCCallback>> getter : getters.entrySet()) {
            AtomicReference<BCResult> result = new AtomicReference<>();
            getter.getValue().accept(BCLocation.locationWithLatitude(30.25, 120.16), result::set);
            assertEquals(getter.getKey(), Cloud.await(result::get).getMsgInfo());
        }
        AtomicReference<BCResult> province = new AtomicReference<>();
        hangzhou.getProvinceAsync(province::set);
        assertEquals("Zhejiang", Cloud.await(province::get).getMsgInfo());
    }

    @Test
    public void addressLookupFarFromKnownPlacesFails() throws Exception {
        BCLocation sydney = BCLocation.locationWithLatitude(-33.87, 151.21);
        // Far from any known place, the synchronous getter returns empty text, and the
        // asynchronous one succeeds with empty text rather than failing.
        assertEquals("", sydney.getCity());
        AtomicReference<BCResult> city = new AtomicReference<>();
        sydney.getCityAsync(city::set);
        assertTrue(Cloud.await(city::get).isSuccess());
        assertEquals("", city.get().getMsgInfo());
        AtomicReference<BCAddressResult> address = new AtomicReference<>();
        sydney.getAddressAsync(address::set);
        // Waiting is the check here: getAddressAsync never calls back for an unknown place, so
        // after 500 ms the reference is still null.
        Thread.sleep(500);
        assertNull(address.get());
    }

    @Test
    public void gpsFixLandsInTheCache() {
        LocationManager manager = (LocationManager) VelsaLin.mAppContext.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.3);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // startUpdate copies the last known GPS location into BCCache before returning.
        BCLocationManager.getInstance(VelsaLin.mAppContext).startUpdate();
        assertEquals(30.5, BCCache.getInstance().currentLatitude, 0);
        assertEquals(114.3, BCCache.getInstance().currentLongitude, 0);

        Location next = new Location(LocationManager.GPS_PROVIDER);
        next.setLatitude(31.5);
        next.setLongitude(115.3);
        // Timed a minute later so it counts as the newer location; idling the main looper then
        // runs the queued delivery to the listener.
        next.setTime(fix.getTime() + 60000);
        shadowOf(manager).simulateLocation(next);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.5, BCCache.getInstance().currentLatitude, 0);
        assertEquals(115.3, BCCache.getInstance().currentLongitude, 0);
    }
}
