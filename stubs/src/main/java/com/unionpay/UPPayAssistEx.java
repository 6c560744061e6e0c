package com.unionpay;

import android.app.Activity;

/**
 * Stand-in for the UnionPay SDK's pay starter (no UnionPay SDK or app here). It keeps the last
 * transaction number and answers NO_APP (unpaid), unless a test's own call to setAnswer says
 * otherwise.
 */
public class UPPayAssistEx {

    public static final int NO_APP = -1;

    private static volatile int answer = NO_APP;
    private static volatile String lastTn;

    /**
     * Opens no pay screen, unlike UnionPay's SDK.
     */
    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        lastTn = tn;
        return answer;
    }

    /** For tests: what startPay answers from now on. */
    public static void setAnswer(int payAnswer) {
        answer = payAnswer;
    }

    public static String getLastTn() {
        return lastTn;
    }
}
