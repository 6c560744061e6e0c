package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK's factory (no WeChat SDK or app here). The API object it makes
 * keeps the registered app id and the last request, and answers unpaid: sendReq returns false,
 * as when no WeChat app is installed, unless a test's own call to setWalletAnswer says otherwise.
 */
public class WXAPIFactory {

    private static volatile boolean walletAnswer = false;
    private static volatile String registeredAppId;
    private static volatile PayReq lastRequest;

    /**
     * Context and appId go unused, unlike WeChat's SDK; registerApp's id is kept.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(PayReq request) {
                lastRequest = request;
                return walletAnswer;
            }
        };
    }

    /** For tests: what sendReq answers from now on. */
    public static void setWalletAnswer(boolean answer) {
        walletAnswer = answer;
    }

    public static String getRegisteredAppId() {
        return registeredAppId;
    }

    public static PayReq getLastRequest() {
        return lastRequest;
    }
}
