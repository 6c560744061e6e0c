/*
 * Typed accessors over one configuration entry held as a BCObject that carries a "type" tag and a
 * "value". Each getter first checks that the object exists and that its tag equals one letter (b,
 * i, l, f, d, s, u, t or g). On a match it converts the value's text to the requested type.
 * Otherwise it prints an error line to standard output and returns a fallback of false, zero or
 * null, so callers must choose the getter that matches the stored tag.
 */
package cn.velsalin;

import java.util.Date;

/**
 * BCConfig查询结果封装类，你可以使用BCConfig类的方法拿到你要查询的config信息<br>
 * 请参考API文档
 *
 */
public class BCConfigResult {
	/**
	 * May be null; every getter checks it before reading the type or the value.
	 */
	private BCObject object;
	
	public BCConfigResult(BCObject object){
		this.object = object;
	}
	
	/**
	 * 获取此BCConfig对象
	 * 请参考API文档
	 * @return 返回BCObject对象；失败返回null
	 */
	public BCObject getObject(){
		return object;
	}
	
	/**
	 * 用来获取Boolean类型的配置信息<br>
	 * 请参考API文档
	 * @return Boolean型的配置信息；失败返回false
	 */
	public Boolean getBool() {

		// Boolean.valueOf returns true only for the text "true" in any letter case, so a stored
		// "yes" or "1" yields false and prints no error message.
		if (object != null && object.objectForKey("type").equals("b")) {
			return Boolean.valueOf(object.objectForKey("value").toString());
		}

		System.out
				.println("BCConfig error: config not found or type mismatch (b expected)");
		return false;
	}

	/**
	 * 用来获取Integer类型的配置信息<br>
	 * 请参考API文档
	 * @return Integer型的配置信息；失败返回0
	 */
	public Integer getInt() {

		if (object != null && object.objectForKey("type").equals("i")) {
			// For type i with value "42", toString gives "42" and Integer.valueOf returns 42;
			// non-numeric or out-of-range text throws NumberFormatException instead of returning
			// the fallback 0.
			return Integer.valueOf(object.objectForKey("value").toString());
		}

		System.out
				.println("BCConfig error: config not found or type mismatch (i expected)");
		return 0;
	}

	/**
	 * 用来获取Long类型的配置信息<br>
	 * 请参考API文档
	 * @return Long型的配置信息；失败返回0
	 */
	public Long getLong() {

		if (object != null && object.objectForKey("type").equals("l")) {
			return Long.valueOf(object.objectForKey("value").toString());
		}

		System.out
				.println("BCConfig error: config not found or type mismatch (l expected)");
		return 0L;
	}

	/**
	 * 用来获取Float类型的配置信息<br>
	 * 请参考API文档
	 * @return Float型的配置信息；失败返回0
	 */
	public Float getFloat() {

		if (object != null && object.objectForKey("type").equals("f")) {
			return Float.valueOf(object.objectForKey("value").toString());
		}

		System.out
				.println("BCConfig error: config not found or type mismatch (f expected)");
		return 0F;
	}

	/**
	 * 用来获取Double类型的配置信息<br>
	 * 请参考API文档
	 * @return Double型的配置信息；失败返回0
	 */
	public Double getDouble() {

		if (object != null && object.objectForKey("type").equals("d")) {
			return Double.valueOf(object.objectForKey("value").toString());
		}

		System.out
				.println("BCConfig error: config not found or type mismatch (d expected)");
		return 0D;
	}

	/**
	 * 用来获取String类型的配置信息<br>
	 * 请参考API文档
	 * @return String型的配置信息；失败返回null
	 */
	public String getString() {

		if (object != null && object.objectForKey("type").equals("s")) {
			// String.valueOf turns a null value into the text "null" rather than returning null.
			return String.valueOf(object.objectForKey("value"));
		}

		System.out
				.println("BCConfig error: config not found or type mismatch (s expected)");
		return null;
	}

	/**
	 * 用来获取UUID类型的配置信息<br>
	 * 请参考API文档
	 * @return UUID型的配置信息；失败返回null
	 */
	public String getUUID() {

		if (object != null && object.objectForKey("type").equals("u")) {
			return object.objectForKey("value").toString();
		}

		System.out
				.println("BCConfig error: config not found or type mismatch (u expected)");
		return null;
	}

	/**
	 * 用来获取Date类型的配置信息<br>
	 * 请参考API文档
	 * @return Date型的配置信息；失败返回null
	 */
	public Date getDate() {
		if (object != null && object.objectForKey("type").equals("t")) {
			// The value's text is parsed with the fixed pattern yyyy-MM-dd HH:mm:ss, so a stored
			// date must use that layout.
			return StrUtil.string2Date("yyyy-MM-dd HH:mm:ss",
					object.objectForKey("value").toString());
		}

		System.out
				.println("BCConfig error: config not found or type mismatch (t expected)");
		return null;
	}

	/**
	 * 用来获取GeoPoint类型的配置信息<br>
	 * 请参考API文档
	 * @return GeoPoint型的配置信息；失败返回null
	 */
	public BCLocation getLocation() {
		if (object != null && object.objectForKey("type").equals("g")) {
			// Unlike the other getters, this one casts the value to String, so a value of any
			// other class throws ClassCastException.
			return BCLocation.locationWithString((String) object.objectForKey("value"));
		}

		System.out
				.println("BCConfig error: config not found or type mismatch (g expected)");
		return null;
	}
}
