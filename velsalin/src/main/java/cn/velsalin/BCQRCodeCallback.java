package cn.velsalin;

/**
 * Callback of BCQRCodePay.reqWXQRCodePayAsync, receiving the QR code bitmap.
 */
public interface BCQRCodeCallback {
    /**
     * Runs on a background thread; on any failure the result's bitmap is null.
     */
    public void done(BCQRCodeResult result);
}
