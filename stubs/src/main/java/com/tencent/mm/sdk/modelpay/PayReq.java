package com.tencent.mm.sdk.modelpay;

/**
 * Stand-in for the WeChat SDK's pay request (no WeChat SDK here): the fields BCPay fills.
 */
public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
