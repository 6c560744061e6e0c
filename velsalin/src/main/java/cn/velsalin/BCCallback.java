package cn.velsalin;

/**
 * a callback block for asynchronous action
 */
public interface BCCallback {
    /**
     * return the result to registered block
     * @param ret the result of the operation
     */
    public void done(BCResult ret);
}
