package cn.velsalin;

/**
 * Callback of the asynchronous pay, refund and refund-check calls of BCPay.
 */
public interface BCPayCallback {
    /**
     * Receives whether the call succeeded and a message about the outcome.
     */
    public void done(boolean success, String msgInfo);
}
