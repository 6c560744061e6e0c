package cn.velsalin;

import cn.velsalin.async.BCQueryResult;

/**
 * Callback of the asynchronous BCQuery calls.
 */
public interface BCQueryCallback {
    /**
     * Receives the outcome of the asynchronous call this callback was passed to.
     */
    public void done(BCQueryResult result);
}
