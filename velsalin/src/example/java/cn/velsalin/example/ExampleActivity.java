/*
 * Runs the SDK's main calls once, in onCreate, against the host named in the static fields. It
 * stores that host as the preferred one and registers the app's id and secret before any other
 * call. Then it saves a book, reads it back through a fresh handle, reads a config value, sends an
 * event, looks up an IP location and waits for an asynchronous QR code answer. The static fields
 * must be set before the activity is created, as ExampleRun does.
 */
package cn.velsalin.example;

import android.os.Bundle;
import android.preference.PreferenceManager;

import cn.velsalin.BCActivity;
import cn.velsalin.BCAnalysis;
import cn.velsalin.BCConfig;
import cn.velsalin.BCLocation;
import cn.velsalin.BCObject;
import cn.velsalin.BCQRCodePay;
import cn.velsalin.BCResult;
import cn.velsalin.VelsaLin;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app's use of the SDK: points it at the cloud (HOST), then saves and reads back an object,
 * reads a config value, logs an event, looks up a location and its address and asks for a WeChat
 * QR code, printing what each call returned.
 */
public class ExampleActivity extends BCActivity {

    static String HOST;
    static String APP_ID;
    static String APP_SECRET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit writes synchronously, so the host is stored before setAppIdAndSecret runs, in the
        // same order Cloud.start uses.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(VelsaLin.PREF_BEST_HOST, HOST).commit();
        VelsaLin.setAppIdAndSecret(getApplicationContext(), APP_ID, APP_SECRET);

        BCObject book = BCObject.newObject("book");
        book.setString("title", "The Dream of the Red Chamber");
        book.setInt("pages", 2500);
        BCResult saved = book.save();
        System.out.println("save book: success=" + saved.isSuccess() + ", objectId=" + book.getObjectId());

        // A second handle over the same class and saved id; refresh fills it, so the printed
        // fields show what reading back produced rather than the local book.
        BCObject copy = BCObject.existingObject("book", book.getObjectId(), false);
        BCResult read = copy.refresh();
        System.out.println("read back: success=" + read.isSuccess() + ", title=" + copy.objectForKey("title")
                + ", pages=" + copy.objectForKey("pages"));

        System.out.println("config greeting: " + BCConfig.getStringWithName("greeting"));

        BCAnalysis.logEventTowardsEntityWithNoteAsync("book_read", book.getObjectId(), "first chapter");
        System.out.println("event book_read: sent");

        BCLocation place = BCLocation.getLocationByIp("192.0.2.7").getLocation();
        System.out.println("location of 192.0.2.7: " + place + ", address: " + place.getFormattedAddress());

        // A one-slot queue hands the callback's result from the worker thread to this one; poll
        // gives null after 10 s with no callback, printed as "no answer".
        BlockingQueue<BCResult> qrCode = new ArrayBlockingQueue<>(1);
        BCQRCodePay.getInstance().reqWXQRCodePayAsync("Red Chamber", "100", "example-" + book.getObjectId(), qrCode::add);
        try {
            BCResult url = qrCode.poll(10, TimeUnit.SECONDS);
            System.out.println("WeChat QR code: " + (url == null ? "no answer" : url.getMsgInfo()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared.
            Thread.currentThread().interrupt();
        }
    }
}
