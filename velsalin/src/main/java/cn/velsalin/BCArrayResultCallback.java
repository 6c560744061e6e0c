package cn.velsalin;

import java.util.List;
import java.util.Map;

/**
 * VelsaLin CallBack class with array object data result
 */

public interface BCArrayResultCallback {
	/**
	 * Receives the results as a list, with each element a map of keys to values.
	 */
	public void done(List<Map<String, Object>> listResult);
}
