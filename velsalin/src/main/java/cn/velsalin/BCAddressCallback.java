/*
 * Callback interface whose single done method is handed a BCAddressResult.
 */
package cn.velsalin;

public interface BCAddressCallback {
    public void done(BCAddressResult ret);
}
