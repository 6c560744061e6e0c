/*
 * Callback interface that BCConfig.getConfigWithNameAsync calls with the looked-up BCConfigResult.
 */
package cn.velsalin;

public interface BCConfigCallback {
    public void done(BCConfigResult ret);
}
