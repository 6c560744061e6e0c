/*
 * Read-only view over a map of address fields keyed by fixed lowercase names, where each getter
 * returns the value stored under exactly one key, so an absent key yields null. The constructor
 * keeps the map reference it is given without copying it, so changes the caller makes to that map
 * later show through every getter.
 */
package cn.velsalin;

import java.util.Map;

/**
 * BCAddress的查询结果封装类，你可以使用BCAdress类的方法拿到你要查询的地址信息<br>
 * 请参考API文档
 *
 */
public class BCAddressResult {
	/**
	 * Shared by every getter; a null map passed to the constructor makes each getter throw
	 * NullPointerException, while an empty map makes each one return null.
	 */
	private Map<String,String> addressMap;
	
	public BCAddressResult(Map<String,String> addressMap){
		this.addressMap = addressMap;
	}
	
	
	/**
	 * 获取此BCAddress的Formatted_address，如：上海市沪南路沪南路泰和路公园里面 <br>
	 * 注意：此方法必须在getMapInfoWithCoordinateOnBaidu或者getMapInfoWithCoordinateOnGaode或者getMapInfoWithCoordinateOnGoogle方法执行成功后才可调用<br>
	 * 请参考API文档
	 */
	public String getFormattedAddress() {
		// Keys must match the producer of the map exactly, such as formatted_address with its
		// underscore; a key spelled differently here quietly returns null instead of failing.
		return addressMap.get("formatted_address");
	}
	/**
	 * 获取此BCAddress的Street，如：沪南路<br>
	 * 注意：
	 * 此方法必须在getMapInfoWithCoordinateOnBaidu或者getMapInfoWithCoordinateOnGaode或者getMapInfoWithCoordinateOnGoogle方法执行成功后才可调用
	 * 请参考API文档
	 */
	public String getStreet() {
		return addressMap.get("street");
	}
	/**
	 * 获取此BCAddress的Street Number，如：泰和路公园里面<br>
	 * 注意：
	 * 此方法必须在getMapInfoWithCoordinateOnBaidu或者getMapInfoWithCoordinateOnGaode或者getMapInfoWithCoordinateOnGoogle方法执行成功后才可调用
	 * 请参考API文档
	 */
	public String getStreetNumber() {
		// street_number is read as its own key, separate from street; the two values are never
		// joined by this class.
		return addressMap.get("street_number");
	}
	/**
	 * 获取此BCAddress的District，如：泸北区<br>
	 * 注意：
	 * 此方法必须在getMapInfoWithCoordinateOnBaidu或者getMapInfoWithCoordinateOnGaode或者getMapInfoWithCoordinateOnGoogle方法执行成功后才可调用
	 * 请参考API文档
	 */
	public String getDistrict() {
		return addressMap.get("district");
	}
	/**
	 * 获取此BCAddress的City，如：上海市<br>
	 * 注意：
	 * 此方法必须在getMapInfoWithCoordinateOnBaidu或者getMapInfoWithCoordinateOnGaode或者getMapInfoWithCoordinateOnGoogle方法执行成功后才可调用
	 * 请参考API文档
	 */
	public String getCity() {
		return addressMap.get("city");
	}
	/**
	 * 获取此BCAddress的Province，如：上海市<br>
	 * 注意：
	 * 此方法必须在getMapInfoWithCoordinateOnBaidu或者getMapInfoWithCoordinateOnGaode或者getMapInfoWithCoordinateOnGoogle方法执行成功后才可调用
	 * 请参考API文档
	 */
	public String getProvince() {
		return addressMap.get("province");
	}
	/**
	 * 获取此BCAddress的Country，如：中国<br>
	 * 注意：
	 * 此方法必须在getMapInfoWithCoordinateOnBaidu或者getMapInfoWithCoordinateOnGaode或者getMapInfoWithCoordinateOnGoogle方法执行成功后才可调用
	 * 请参考API文档
	 */
	public String getCountry() {
		return addressMap.get("country");
	}
	/**
	 * 获取此BCAddress的CountryCode，如：China<br>
	 * 注意：
	 * 此方法必须在getMapInfoWithCoordinateOnBaidu或者getMapInfoWithCoordinateOnGaode或者getMapInfoWithCoordinateOnGoogle方法执行成功后才可调用<br>
	 * 目前只有Google地图才会返回本参数
	 * 请参考API文档
	 */
	public String getCountryCode() {
		return addressMap.get("country_code");
	}
	/**
	 * 获取此BCAddress的Continent，如：Asia<br>
	 * 注意：
	 * 此方法必须在getMapInfoWithCoordinateOnBaidu或者getMapInfoWithCoordinateOnGaode或者getMapInfoWithCoordinateOnGoogle方法执行成功后才可调用<br>
	 * 目前只有Google地图才会返回本参数
	 * 请参考API文档
	 */
	public String getContinent() {
		return addressMap.get("continent");
	}
	/**
	 * 获取此BCAddress的TimeZone，如：北京时间(GMT+8:00) <br>
	 * 注意：
	 * 此方法必须在getMapInfoWithCoordinateOnBaidu或者getMapInfoWithCoordinateOnGaode或者getMapInfoWithCoordinateOnGoogle方法执行成功后才可调用
	 * 请参考API文档
	 */
	public String getTimeZone() {
		// time_zone comes back as the plain stored text, such as the display form shown above, and
		// is not parsed into a time zone object.
		return addressMap.get("time_zone");
	}
}
