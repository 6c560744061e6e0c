/*
 * Bundles a success flag with a bitmap so one call can return both.
 */
package cn.velsalin;

import android.graphics.Bitmap;

public class BCQRCodeResult {

    private final boolean success;
    private Bitmap bitmap;

    /**
     * Stores both values unchecked, so a null bitmap is accepted whatever the flag says.
     */
    public BCQRCodeResult(boolean success, Bitmap bitmap) {
        this.success = success;
        this.bitmap = bitmap;
    }

    /**
     * return a bitmap to be displayed
     *
     * @return bitmap
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
