package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Ali Pay SDK's pay task (no Ali Pay SDK or app here). It keeps the last order
 * string and the Activity it was made for, and answers unpaid, unless a test's own call to
 * setAnswer says otherwise.
 */
public class PayTask {

    public static final String UNPAID = "unpaid: no Ali Pay app here";

    private static volatile String answer = UNPAID;
    private static volatile String lastOrderString;
    private static volatile Activity lastActivity;

    public PayTask(Activity activity) {
        lastActivity = activity;
    }

    /**
     * No Ali Pay screen opens here, unlike the SDK.
     */
    public String pay(String orderString) {
        lastOrderString = orderString;
        return answer;
    }

    /** For tests: what pay answers from now on. */
    public static void setAnswer(String payAnswer) {
        answer = payAnswer;
    }

    public static String getLastOrderString() {
        return lastOrderString;
    }

    public static Activity getLastActivity() {
        return lastActivity;
    }
}
