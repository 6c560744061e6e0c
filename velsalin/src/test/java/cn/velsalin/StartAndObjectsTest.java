/*
 * Exercises SDK start-up and the object lifecycle against a CloudServer that Cloud.start provides
 * before each test. It covers the host and app info chosen at start, the host measurement that
 * saves the fastest node, save, refresh and delete in blocking and async forms, the error messages
 * for a bad secret, master key, stopped server or timeout, the object cache, and queries. VelsaLin
 * settings and BCCache are reached through static calls, so tests that change them or the server
 * restore them in finally blocks.
 */
package cn.velsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.velsalin.async.BCQueryResult;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;

/** The SDK's start, and objects saved, read, queried and deleted through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartAndObjectsTest {

    private CloudServer server;

    @Before
    public void start() throws Exception {
        server = Cloud.start();
    }

    @Test
    public void startTakesTheSavedHostAndLoadsTheAppInfo() {
        // After start, the cache holds the server's base URL as the best host, plus the app info
        // object with the WeChat app id and a UUID object id.
        assertEquals(server.getBaseUrl(), BCCache.getInstance().bestHostWithVersion);
        assertEquals(Cloud.WECHAT_APP_ID, BCCache.getInstance().appInfo.objectForKey("wechat_appid"));
        assertTrue(BCUtil.isValidUUID(BCCache.getInstance().appInfo.getObjectId()));
    }

    @Test
    public void networkDetectorSavesTheFastestListedNode() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VelsaLin.mAppContext);
        // The saved host and the measured times are cleared first, so the checks see only what
        // this measurement writes.
        preferences.edit().remove(VelsaLin.PREF_BEST_HOST).commit();
        BCCache.getInstance().mMapHostRTT.clear();
        BCNetworkDetector.startMeasurement();
        // The measurement finishes in the background. The saved preference is the full base URL,
        // while the RTT map holds a single key: that URL with "/1/" removed.
        assertEquals(server.getBaseUrl(), Cloud.await(() -> preferences.getString(VelsaLin.PREF_BEST_HOST, null)));
        assertEquals(List.of(server.getBaseUrl().replace("/1/", "")),
                List.copyOf(BCCache.getInstance().mMapHostRTT.keySet()));
    }

    @Test
    public void objectIsInsertedModifiedRefreshedAndDeleted() {
        BCObject book = BCObject.newObject("book");
        book.setString("title", "Dream");
        book.setInt("pages", 300);
        book.setDate("published", new Date(1500000000000L));
        book.setLocation("shop", BCLocation.locationWithLatitude(31.5, 121.5));
        book.setBool("stocked", true);
        // The first save inserts the object. It sets a UUID id, and the created and updated times
        // are equal.
        assertTrue(book.save().isSuccess());
        String id = book.getObjectId();
        assertTrue(BCUtil.isValidUUID(id));
        assertEquals(book.getCreatedAt(), book.getUpdatedAt());
        assertEquals("Dream", server.rows("book").get(0).get("title"));

        // A second save updates the row. The int comes back from the row as the double 320.0, and
        // the removed key is dropped from the row.
        book.setInt("pages", 320);
        book.removeObjectForKey("stocked");
        assertTrue(book.save().isSuccess());
        Map<String, Object> row = server.rows("book").get(0);
        assertEquals(320.0, row.get("pages"));
        assertFalse(row.containsKey("stocked"));

        // Passing false skips the cache and gives a fresh copy. refresh fills it with each type
        // restored: the int as Integer, the Date, the BCLocation, and no value for the removed
        // key.
        BCObject copy = BCObject.existingObject("book", id, false);
        assertTrue(copy.refresh().isSuccess());
        assertEquals("Dream", copy.objectForKey("title"));
        assertEquals(320, copy.objectForKey("pages"));
        assertEquals(new Date(1500000000000L), copy.objectForKey("published"));
        assertEquals(31.5, ((BCLocation) copy.objectForKey("shop")).getLatitude(), 0);
        assertNull(copy.objectForKey("stocked"));
        assertEquals(book.getCreatedAt(), copy.getCreatedAt());

        // Delete sets the id to empty. Deleting the same row again through the first object
        // reports "object not found".
        assertTrue(copy.delete().isSuccess());
        assertEquals("", copy.getObjectId());
        assertTrue(server.rows("book").isEmpty());
        BCResult again = book.delete();
        assertFalse(again.isSuccess());
        assertEquals("object not found", again.getMsgInfo());
    }

    @Test
    public void asyncSaveRefreshAndDelete() throws Exception {
        BCObject pen = BCObject.newObject("pen");
        pen.setString("colour", "red");
        AtomicReference<BCResult> saved = new AtomicReference<>();
        // Each async call hands its result to the callback, and Cloud.await waits until it
        // arrives.
        pen.saveAsync(saved::set);
        assertTrue(Cloud.await(saved::get).isSuccess());

        BCObject copy = BCObject.existingObject("pen", pen.getObjectId(), false);
        AtomicReference<BCResult> refreshed = new AtomicReference<>();
        copy.refreshAsync(refreshed::set);
        assertTrue(Cloud.await(refreshed::get).isSuccess());
        assertEquals("red", copy.objectForKey("colour"));

        AtomicReference<BCResult> deleted = new AtomicReference<>();
        copy.deleteAsync(deleted::set);
        assertTrue(Cloud.await(deleted::get).isSuccess());
        assertTrue(server.rows("pen").isEmpty());
    }

    @Test
    public void errorsAreReportedAsTheServerGivesThem() throws Exception {
        BCObject ink = BCObject.newObject("ink");
        ink.setString("colour", "blue");
        try {
            // A wrong secret makes the server refuse the signature. The finally block calls
            // Cloud.start again, which restores the right secret even if an assertion fails.
            VelsaLin.setAppIdAndSecret(VelsaLin.mAppContext, Cloud.APP_ID, "wrong-secret");
            BCResult refused = ink.save();
            assertFalse(refused.isSuccess());
            assertEquals("invalid appSign", refused.getMsgInfo());
        } finally {
            Cloud.start();
        }
        assertTrue(ink.save().isSuccess());

        // Refreshing an id the server does not have still succeeds, but it sets the object's id to
        // empty.
        BCObject unknown = BCObject.existingObject("ink", "00000000-0000-0000-0000-000000000000", false);
        assertTrue(unknown.refresh().isSuccess());
        assertEquals("", unknown.getObjectId());

        ink.setString("colour", "black");
        // With the server stopped, save and refresh report differently cased messages. The finally
        // block restarts the server so the last save can succeed.
        server.stop();
        try {
            assertEquals("network error", ink.save().getMsgInfo());
            assertEquals("Network Error", ink.refresh().getMsgInfo());
        } finally {
            server.start(0);
        }
        assertTrue(ink.save().isSuccess());
    }

    @Test
    public void masterKeyAndTimeoutGoWithEveryCall() {
        BCObject cup = BCObject.newObject("cup");
        cup.setString("size", "large");
        // Once the master key is set, it goes with each call, and the server refuses a wrong one.
        // Both sides are reset to null afterwards.
        server.setMasterKey("master");
        try {
            VelsaLin.setMasterKey("not-master");
            assertEquals("invalid masterKey", cup.save().getMsgInfo());
            VelsaLin.setMasterKey("master");
            assertTrue(cup.save().isSuccess());
        } finally {
            VelsaLin.setMasterKey(null);
            server.setMasterKey(null);
        }

        cup.setString("size", "small");
        // A 1500 ms server delay against a 300 ms timeout makes save fail with "network error".
        // The timeout returns to 30000 ms afterwards.
        server.setAnswerDelay(1500);
        try {
            VelsaLin.setNetworkTimeout(300);
            assertEquals("network error", cup.save().getMsgInfo());
        } finally {
            VelsaLin.setNetworkTimeout(30000);
            server.setAnswerDelay(0);
        }
    }

    @Test
    public void clearAllCacheDropsTheCachedObjects() {
        String id = "11111111-2222-3333-4444-555555555555";
        // With the cache flag true, the same class and id give the same instance until
        // clearAllCache; after that, a new instance is made.
        BCObject cached = BCObject.existingObject("mug", id, true);
        assertSame(cached, BCObject.existingObject("mug", id, true));
        VelsaLin.clearAllCache();
        assertNotSame(cached, BCObject.existingObject("mug", id, true));
    }

    @Test
    public void queryFindsByValueAndGetsById() throws Exception {
        for (String colour : new String[] {"green", "green", "white"}) {
            BCObject car = BCObject.newObject("car");
            car.setString("colour", colour);
            car.setInt("wheels", 4);
            assertTrue(car.save().isSuccess());
        }
        BCQuery query = BCQuery.queryWithClassName("car");
        // Query keys match without regard to case ("Colour"). Two of the three cars are green, and
        // both come back with their int column typed.
        query.whereKeyEqualTo("Colour", "green");
        BCQueryResult green = query.findObjects();
        assertTrue(green.isSuccess());
        assertEquals(2, green.getBCObjects().size());
        assertEquals(4, green.getBCObjects().get(0).objectForKey("wheels"));

        String id = green.getBCObjects().get(1).getObjectId();
        AtomicReference<BCQueryResult> byId = new AtomicReference<>();
        BCQuery.queryWithClassName("car").getObjectAsync(id, byId::set);
        assertEquals(id, Cloud.await(byId::get).getBCObject().getObjectId());
        assertEquals("green", byId.get().getBCObject().objectForKey("colour"));

        AtomicReference<BCQueryResult> none = new AtomicReference<>();
        // Getting an unknown id succeeds with a null object rather than an error. Running
        // findObjects again on the same query still returns a list.
        BCQuery.queryWithClassName("car").getObjectAsync("00000000-0000-0000-0000-000000000000", none::set);
        assertTrue(Cloud.await(none::get).isSuccess());
        assertNull(none.get().getBCObject());
        assertNotNull(query.findObjects().getBCObjects());
    }
}
