/*
 * Holds one order record as plain strings and flattens it into a map through convertMap,
 * fulfilling BCOrderBean together with getTraceId and getOutTradeNo. Its first six map keys, from
 * "body" through "traceid", are the same ones AliOrderBean writes, so a lookup by those keys works
 * on either bean's map. The other eight keys belong to this bean only. Values pass through setters
 * and getters unparsed and unchecked.
 */
package cn.velsalin.bean;

import java.util.HashMap;
import java.util.Map;

public class WechatOrderBean implements BCOrderBean {
	
	private String body;
	
	private String createDate;
	
	private String outTradeNo;
	
	private String spayResult;
	
	/**
	 * totalFee and cashFee are stored as text and must be parsed before comparing or summing.
	 */
	private String totalFee;
	
	private String traceId;
	
	private String appId;
	
	private String cashFee;
	
	private String feeType;
	
	private String mchId;
	
	private String openId;
	
	private String question;
	
	private String result;
	
	private String transactionID;
	
	/**
	 * Builds a new HashMap on each call with all 14 fields. Unset fields are stored as null, so
	 * the key set never varies.
	 */
	@Override
	public Map<String, Object> convertMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("body", this.body);
		// Written under "createdat" rather than the field name, matching the key the other beans
		// use.
		map.put("createdat", this.createDate);
		map.put("outTradeNo", this.outTradeNo);
		map.put("spayResult", this.spayResult);
		map.put("totalFee", this.totalFee);
		// The key is lowercase "traceid", while the interface exposes this value through
		// getTraceId.
		map.put("traceid", this.traceId);
		map.put("appId", this.appId);
		map.put("cashFee", this.cashFee);
		map.put("feeType", this.feeType);
		map.put("mchId", this.mchId);
		map.put("openId", this.openId);
		map.put("question", this.question);
		map.put("result", this.result);
		map.put("transactionID", this.transactionID);
		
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

	public String getAppId() {
		return appId;
	}

	public String getCashFee() {
		return cashFee;
	}

	public String getFeeType() {
		return feeType;
	}

	public String getMchId() {
		return mchId;
	}

	public String getOpenId() {
		return openId;
	}

	public String getQuestion() {
		return question;
	}

	public String getResult() {
		return result;
	}

	public String getTransactionID() {
		return transactionID;
	}
	
	/**
	 * There is no constructor, so each field is null until its setter runs, and setters store
	 * values as given.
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

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setCashFee(String cashFee) {
		this.cashFee = cashFee;
	}

	public void setFeeType(String feeType) {
		this.feeType = feeType;
	}

	public void setMchId(String mchId) {
		this.mchId = mchId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}
}
