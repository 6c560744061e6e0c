package cn.velsalin.async;

/**
 * Its only method is done, so Java 8 lambdas can implement it.
 */
public interface BCMapCallback {

    /**
     * callback where the operation is done.
     *
     * @param result - A <code>{@code BCMapResult}</code>
     */
    public void done(BCMapResult result);

}
