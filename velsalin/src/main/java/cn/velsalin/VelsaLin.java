/*
 * Entry point that configures the shared BCCache singleton. It stores the credentials, master key
 * and timeout. On the first call it also picks the API host, starts location updates and network
 * measurement, then fetches app information asynchronously. setAppIdAndSecret should run before
 * other SDK calls, because BCUtilPrivate builds its endpoint URLs from the host stored here when
 * that class first loads.
 */
package cn.velsalin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.velsalin.async.BCQueryResult;

import java.util.Arrays;
import java.util.List;

/**
 * 进行一些初始化、全局设置等操作<br>
 *
 */
public class VelsaLin {

    /**
     * velsalin sdk 版本号
     */
    static String mVelsaLinVersionString = "1.5";
    static double mVelsaLinVersionNumber = 4.0;

    /**
     * 本地SharedPreferences存储bestHost的key
     */
    public static final String PREF_BEST_HOST = "cn.velsalin.sdk.bestHost";


    /**
     * 初始化函数
     *
     * @param appId     BeeCloud平台应用的appId
     * @param appSecret BeeCloud平台应用的appSecret
     */
    public static void setAppIdAndSecret(Context context, String appId, String appSecret) {

        //第一次设置相应参数
        if (BCCache.getInstance().isFirst) {
            // Without a context, location updates and host selection are skipped, yet isFirst is
            // still cleared below, so a later call that has a context will not run this block.
            if (context != null) {
                //开启GPS位置缓存
                mAppContext = context;
                BCLocationManager locationManager = BCLocationManager.getInstance(mAppContext);
                locationManager.startUpdate();

                //从SharedPreferences中获取上一次测试的最快的api节点
                String defaultHost = mLocalDefaultHosts.get(0) + BCUtilPrivate.mApiVersion;
                // A host saved under PREF_BEST_HOST wins; otherwise the first entry of
                // mLocalDefaultHosts plus "/1/" is used.
                SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(mAppContext);
                String bestHost = share.getString(PREF_BEST_HOST, null);
                if(bestHost != null){
                    BCCache.getInstance().bestHostWithVersion = bestHost;
                } else {
                    BCCache.getInstance().bestHostWithVersion = defaultHost;
                }
                System.out.println("get best host from local SharedPreferences:" + bestHost);
            }
            BCCache.getInstance().isFirst = false;

            //开始测速
            BCNetworkDetector.startMeasurement();
        }

        // Credentials are overwritten on every call, unlike the one-time setup above.
        BCCache.getInstance().appId = appId;
        BCCache.getInstance().appSecret = appSecret;

        // The query's result object becomes appInfo whether or not the query succeeded, so a null
        // appInfo signals that loading failed.
        BCQuery query = BCQuery.queryWithClassName("tmp");
        query.getObjectAsync("YOUR_BACKDOOR_KEY", new BCQueryCallback() {
            @Override
            public void done(BCQueryResult result) {
                //这里不用判定结果是否成功
                //是否获取成功关联在appInfo是否为null
                BCCache.getInstance().appInfo = result.getBCObject();
            }
        });
    }

    /**
     * 设置MasterKey
     *
     * @param masterkey BeeCloud平台应用的MasterKey
     */
    public static void setMasterKey(String masterkey) {
        BCCache.getInstance().masterKey = masterkey;
    }

    /**
     * 设置全局的网络访问超时
     *
     * @param networkTimeout 传递进来的超时时间
     */
    public static void setNetworkTimeout(Integer networkTimeout) {
        BCCache.getInstance().networkTimeout = networkTimeout;
    }

    /**
     * {@hide}
     */
    public static void clearAllCache() {
        BCCache.clearAllCache();
    }

    /**
     * {@hide}
     */
    static Context mAppContext;
    /**
     * Fallback hosts; only the first entry is read here, as the default when no saved host exists.
     */
    static final List<String> mLocalDefaultHosts = Arrays.asList("https://203.0.113.1",
            "https://203.0.113.2",
            "https://203.0.113.3",
            "https://203.0.113.4",
            "https://203.0.113.5",
            "https://203.0.113.6");
}
