/*
 * Callback that receives a location lookup result when the lookup ends.
 */
package cn.velsalin;

public interface BCLocationCallback {
    /**
     * getLocationByIpAsync calls this on its own worker thread, not the caller's thread.
     */
    void done(BCLocationResult result);
}
