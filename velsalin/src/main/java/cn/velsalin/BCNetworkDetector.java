package cn.velsalin;

import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Times the API nodes the server lists and keeps the fastest for the next start.
 */
class BCNetworkDetector {

    /**
     * Runs in the background: asks the current host for its node list, times the status call on
     * each node (BCCache.mMapHostRTT, in ms), and saves the fastest node with the API version
     * under VelsaLin.PREF_BEST_HOST.
     */
    static void startMeasurement() {
        // The list request and every timing run on the shared executor, so this returns at once
        // and the preference is written later, if at all.
        BCUtil.mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> nodeList = readAnswer(BCUtil.httpGet(BCUtilPrivate.mApiHostLists));
                if (nodeList == null || !(nodeList.get("nodes") instanceof List)) {
                    return;
                }
                String bestNode = null;
                long bestTime = Long.MAX_VALUE;
                for (Object node : (List<?>) nodeList.get("nodes")) {
                    long start = System.nanoTime();
                    // The timed span covers the request plus reading and parsing the body. A node
                    // that fails or reports an error is skipped and gets no entry in mMapHostRTT.
                    if (readAnswer(BCUtil.httpGet(node + BCUtilPrivate.mApiVersion + BCUtilPrivate.mApiStatus)) == null) {
                        continue;
                    }
                    // Nanoseconds are turned into whole milliseconds by truncation, so 250,400,000
                    // ns gives 250.
                    long time = (System.nanoTime() - start) / 1000000;
                    BCCache.getInstance().mMapHostRTT.put(node.toString(), time);
                    // The comparison is strict, so on a tie the node listed first is kept.
                    if (time < bestTime) {
                        bestTime = time;
                        bestNode = node.toString();
                    }
                }
                // Without an app context, the times stay only in mMapHostRTT.
                if (bestNode != null && VelsaLin.mAppContext != null) {
                    PreferenceManager.getDefaultSharedPreferences(VelsaLin.mAppContext).edit()
                            .putString(VelsaLin.PREF_BEST_HOST, bestNode + BCUtilPrivate.mApiVersion).apply();
                }
            }
        });
    }

    /**
     * @return the answer's map, or null when there is none or it reports an error
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readAnswer(HttpResponse response) {
        if (response == null || response.getStatusLine().getStatusCode() != 200) {
            return null;
        }
        try {
            Map<String, Object> map = new Gson().fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), HashMap.class);
            return BCUtilPrivate.getErrorMsgInResponse(map) == null ? map : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
