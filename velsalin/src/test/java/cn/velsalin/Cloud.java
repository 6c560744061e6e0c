package cn.velsalin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.CloudServer;

/**
 * Starts the SDK as an app does, against one cloud stand-in for the whole test JVM: the best host
 * saved, then VelsaLin.setAppIdAndSecret (BCUtilPrivate builds its URLs once, on first use).
 */
final class Cloud {
    static final String APP_ID = "test-app";
    static final String SECRET = "test-secret";
    static final String WECHAT_APP_ID = "wx-test-app";

    /**
     * This field is static, so every test class in the JVM reuses one server and its rows.
     */
    static CloudServer server;

    static CloudServer start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (server == null) {
            server = new CloudServer(APP_ID, SECRET, WECHAT_APP_ID).start(0);
        }
        // Robolectric gives each test a fresh Application, so the host is saved and the SDK
        // started again every time, even when the server is reused. The host must be in place
        // before setAppIdAndSecret runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(VelsaLin.PREF_BEST_HOST, server.getBaseUrl()).commit();
        VelsaLin.setAppIdAndSecret(app, APP_ID, SECRET);
        // appInfo is set once the startup request has finished, so tests begin against a ready
        // SDK.
        await(() -> BCCache.getInstance().appInfo);
        return server;
    }

    /** Waits up to 10 s for a non-null, non-false value. */
    static <T> T await(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T t = value.call();
            // Treating false as not ready lets callers wait on conditions such as x != 0.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
        }
        fail("timed out");
        // fail always throws, so this line never runs. Java still needs a return on this path.
        return null;
    }
}
