/*
 * Holds one order record as plain strings and flattens it into a key-value map through convertMap,
 * which together with getTraceId and getOutTradeNo fulfils BCOrderBean. Values go in through
 * setters and come out through getters or the map, and nothing is parsed or checked on the way.
 * Most map keys repeat the field names, but createDate and traceId are written under the lowercase
 * keys "createdat" and "traceid", the same keys WechatOrderBean and BCRefundBean use.
 */
package cn.velsalin.bean;

import java.util.HashMap;
import java.util.Map;

public class AliOrderBean implements BCOrderBean {

	private String body;

	private String createDate;

	private String outTradeNo;

	private String spayResult;

	/**
	 * Amounts such as totalFee, price, discount and quantity are kept as text, so any arithmetic
	 * needs the caller to parse them first.
	 */
	private String totalFee;

	private String traceId;

	private String buyerEmail;

	private String buyerId;

	private String discount;

	private String price;

	private String quantity;

	private String subject;

	private String tradeNo;

	private String tradeStatus;

	private String sellerEmail;

	private String itBPay;

	private String sellerId;

	/**
	 * Builds a new HashMap on each call with all 17 fields. Unset fields go in as null values,
	 * which HashMap accepts, so the map always has 17 keys.
	 */
	@Override
	public Map<String, Object> convertMap() {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("body", this.body);
		// The key is "createdat", not the field name, so readers of the map must look up that
		// spelling.
		map.put("createdat", this.createDate);
		map.put("outTradeNo", this.outTradeNo);
		map.put("spayResult", this.spayResult);
		map.put("totalFee", this.totalFee);
		// The key is lowercase "traceid" here, while getTraceId exposes the same value through the
		// camel-case getter.
		map.put("traceid", this.traceId);
		map.put("buyerEmail", this.buyerEmail);
		map.put("buyerId", this.buyerId);
		map.put("discount", this.discount);
		map.put("price", this.price);
		map.put("quantity", this.quantity);
		map.put("subject", this.subject);
		map.put("tradeNo", this.tradeNo);
		map.put("tradeStatus", this.tradeStatus);
		map.put("sellerEmail", this.sellerEmail);
		map.put("itBPay", this.itBPay);
		map.put("sellerId", this.sellerId);

		return map;
	}

	public String getBody() {
		return body;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public String getSpayResult() {
		return spayResult;
	}

	public String getTotalFee() {
		return totalFee;
	}

	public String getTraceId() {
		return traceId;
	}

	public String getBuyerEmail() {
		return buyerEmail;
	}

	public String getBuyerId() {
		return buyerId;
	}

	public String getDiscount() {
		return discount;
	}

	public String getPrice() {
		return price;
	}

	public String getQuantity() {
		return quantity;
	}

	public String getSubject() {
		return subject;
	}

	public String getTradeNo() {
		return tradeNo;
	}

	public String getTradeStatus() {
		return tradeStatus;
	}

	public String getSellerEmail() {
		return sellerEmail;
	}

	public String getItBPay() {
		return itBPay;
	}

	public String getSellerId() {
		return sellerId;
	}

	/**
	 * Setters store the value as given, including null or empty strings. With no constructor,
	 * every field is null until it is set.
	 */
	public void setBody(String body) {
		this.body = body;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public void setSpayResult(String spayResult) {
		this.spayResult = spayResult;
	}

	public void setTotalFee(String totalFee) {
		this.totalFee = totalFee;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public void setBuyerEmail(String buyerEmail) {
		this.buyerEmail = buyerEmail;
	}

	public void setBuyerId(String buyerId) {
		this.buyerId = buyerId;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}

	public void setTradeStatus(String tradeStatus) {
		this.tradeStatus = tradeStatus;
	}

	public void setSellerEmail(String sellerEmail) {
		this.sellerEmail = sellerEmail;
	}

	public void setItBPay(String itBPay) {
		this.itBPay = itBPay;
	}

	public void setSellerId(String sellerId) {
		this.sellerId = sellerId;
	}

}
