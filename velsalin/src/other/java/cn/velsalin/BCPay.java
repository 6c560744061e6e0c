/*
 * Sends WeChat Pay and Alipay payment, refund and refund-check requests to the backend over HTTPS
 * and turns each JSON reply into a BCResult, then queries stored order and refund records. Each
 * request starts from a parameter map seeded with the cached app key. Payments pass the server's
 * signed data on to the WeChat or Alipay SDK, while refund and refund-check calls only report the
 * server's verdict. The singleton from sharedInstance holds shared static state (the Context, the
 * Activity, the registered WeChat API and the latest WeChat callback), so it must be obtained
 * before any request runs. Each request method has an Async twin that runs it on a new thread and
 * reports through a callback on that thread, and order queries map a key and order type to a
 * record class and field, then flatten the matching records into maps with common keys.
 */
package cn.velsalin;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class BCPay {
    private static final String TAG = "BCPay";
    /**
     * Set once, on the first sharedInstance call, and never cleared.
     */
    private static BCPay instance = null;
    /**
     * Selects both the record class that getQueryDataByKey reads and the branch of parseOrderList
     * that maps each record; the UnionPay values are used only by the queries, as no UnionPay
     * request is made here.
     */
    public static enum BCPayOrderType {
        BCPayWxPay,BCPayWxRefund,BCPayAliPay,BCPayAliRefund,BCPayUPPay,BCPayUPRefund
    }
    /**
     * Which merchant-side identifier queryOrderByKey matches on; the field name it turns into
     * depends on the order type.
     */
    public static enum BCPayOrderKey {
        OrderKeyTraceID,OrderKeyOutTradeNo,OrderKeyOutRefundNo
    }
    /**
     * Written by reqWXPaymentAsync just before it calls its callback, so it holds the callback of
     * the latest finished WeChat payment request; being static, every caller shares it.
     */
    public static BCPayCallback payCallback;
    /**
     * Kept from sharedInstance and passed back to it by reqWXPaymentAsync.
     */
    private static Context mContext;
    /**
     * Needed by reqAliPayment to build the Alipay PayTask; stays null when the singleton was first
     * built from a non-Activity Context and no Activity has been passed since.
     */
    private static Activity contextActivity;
    //微信支付
    private static IWXAPI api;//微信支付的api
    
    private BCPay() {	
    }
    
    /**
     * Only the first call builds the singleton. A later call with an Activity replaces the Context
     * and Activity kept, so payments use the caller's current Activity rather than a finished
     * one. Because the constructor is private, api and contextActivity are always set up before
     * any instance method can run.
     */
    public static synchronized BCPay sharedInstance(Context context) {
        if (instance == null) {
            instance = new BCPay();
            mContext = context;
            //支付宝需要当前的context，而且只能是activity
            try{
            	// A non-Activity Context makes this cast throw ClassCastException, which is caught
            	// so the singleton is still built, with contextActivity left null.
            	contextActivity = (Activity)context;
            }
            catch(Exception e){        	
	        	System.out.println("contextActivity Exception");
            }
            // Reached through the instance but static, so this clears whatever callback the shared
            // field held.
            instance.payCallback = null;//初始状态
            //微信支付
            api = WXAPIFactory.createWXAPI(context, null);
            // The WeChat app id comes from the cached app info, so BCCache must already hold it
            // when the singleton is first built; later calls never register again.
            api.registerApp((String) BCCache.sharedInstance().appInfo.objectForKey("wechat_appid"));
        }
        // Runs on every call, the first included, so Alipay uses the Activity seen most recently;
        // a non-Activity Context never replaces the stored one.
        if (context instanceof Activity) {
            mContext = context;
            contextActivity = (Activity) context;
        }
    	return instance;
    }
    
    /**
     * Turns any string BCUtil.isValidString rejects into the empty string, so the equalsIgnoreCase
     * checks in parseOrderList need no null check; for example an invalid trade_state yields "",
     * which then fails the "0" match.
     */
    private String getValidString(String str)
    {
    	String validStr = "";
    	if (BCUtil.isValidString(str)) {
    		validStr = str;	
		}
    	return validStr;
    }

    /**
     * Each call starts a fresh map, so the parameters of one request never leak into the next; a
     * null return means no app key is cached, and every caller turns it into the same app-key
     * error result.
     */
    private Map<String, Object> prepareParametersForPay() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (null != BCCache.sharedInstance().appKey) {
            parameters.put("appKey", BCCache.sharedInstance().appKey);
            return parameters;
        }
        else {
            return null;
        }
    }
    
    //微信支付
    public BCResult reqWXPayment(String wx_body, String wx_totalFee,
                                  String wx_outTradeNo, String wx_traceId)
    {
        // Unlike the other request methods, the body, fee, trade number and trace id are sent
        // without any validity check.
        Map<String, Object> parameters = prepareParametersForPay();
        if (null == parameters) {
            return new BCResult(false, "parameters: app key needs to be specified.");
        }
        else {
            parameters.put("body", wx_body);
            parameters.put("total_fee", wx_totalFee);
            parameters.put("out_trade_no", wx_outTradeNo);
            parameters.put("trace_id", wx_traceId);
            // The whole parameter map is packed by BCUtilPrivate into one string and sent as the
            // single para query value of a GET.
            String uri = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
            uri = "https://api.velsalin.cn/pay/weChat/prepare?para=" + uri;
            HttpResponse response = BCUtil.httpGet(uri);
            if (null == response) {
                return new BCResult(false, "Network Error");
            }
            else if (response.getStatusLine().getStatusCode() == 200) {
                String ret = null;
                try {
                    ret = EntityUtils.toString(response.getEntity(), "UTF-8");
                    Gson res = new Gson();
                    // Gson maps the JSON object into a raw HashMap, turning JSON numbers into
                    // Double, strings into String and booleans into Boolean.
                    Map<String, Object> responseMap = res.fromJson(ret, HashMap.class);
                    // A refused order carries no payment data, so nothing is sent to WeChat.
                    String basicErrorMsg = BCUtilPrivate.getErrorStringBasedOnResultCodeAndErrMsgInResponse(responseMap);
                    if (basicErrorMsg != null) {
                        return new BCResult(false, basicErrorMsg);
                    }
                    System.out.println("调起微信支付");
                    PayReq request = new PayReq();
                    // String.valueOf on a missing key yields the text "null" rather than a null
                    // reference, so absent fields still reach the PayReq as strings.
                    request.appId = String.valueOf(responseMap.get("appid"));
                    request.partnerId = String.valueOf(responseMap.get("partnerId"));
                    request.prepayId = String.valueOf(responseMap.get("prepareId"));
                    request.packageValue = String.valueOf(responseMap.get("package"));
                    request.nonceStr = String.valueOf(responseMap.get("nonceStr"));
                    request.timeStamp = String.valueOf(responseMap.get("timeStamp"));
                    request.sign = String.valueOf(responseMap.get("signText"));
                    // Goes through the api registered in sharedInstance, so the singleton must
                    // exist before this runs.
                    boolean isSuccess=api.sendReq(request);
                    System.out.println("isSuccess"+isSuccess+"");
                    return new BCResult(isSuccess, null);  //返回值不能真正表达支付成功与否
                } catch (IOException e) {
                    return new BCResult(false, "Invalid Response");
                }
            }
            else {
                return new BCResult(false, "Network Error");
            }
        }
    }

    /**
     * Returns at once without starting a thread when callback is null, so no request is sent at
     * all. The result reaches callback.done on the new thread, not on the caller's, so any UI work
     * in the callback has to be posted to the main thread.
     */
    public void reqWXPaymentAsync(
            final String wx_body, final String wx_totalFee,
            final String wx_outTradeNo, final String wx_traceId,
            final BCPayCallback callback) {
        if(callback == null){
            return ;
        }
        Thread thread = new Thread() {
            @Override
            public void run()
            {
                BCResult result = reqWXPayment(wx_body, wx_totalFee, wx_outTradeNo, wx_traceId);
                System.out.println("null != callback-->"+(null != callback)+"");
                if(null != callback){
                	// Re-fetches the singleton with the stored Context, then publishes this
                	// callback in the shared static field before reporting the result.
                	BCPay.sharedInstance(mContext);
                    BCPay.payCallback = callback;
                    callback.done(result.isSuccess(), result.getErrorInfo());
                }
            }
        };
        thread.start();
    }
    
    public BCResult refundWxPayStartRefund(String wx_outTradeNo,
                                            String wx_outRefundNo,
                                            String wx_refundReason,
                                            String wx_refundFee
                                            )
    {
        // All four values must pass BCUtil.isValidString and the fee must also pass
        // BCUtil.isPureInt; any failure returns the invalid-parameter result before the app key is
        // even looked at.
        if (BCUtil.isValidString(wx_outTradeNo) && BCUtil.isValidString(wx_outRefundNo) && BCUtil.isValidString(wx_refundReason) 
            && BCUtil.isValidString(wx_refundFee) && BCUtil.isPureInt(wx_refundFee))
        	{
	            Map<String, Object> parameters = prepareParametersForPay();
	            if (null == parameters) {
	                return new BCResult(false, "parameters: app key needs to be specified.");
	            }
	            else {
	                parameters.put("out_trade_no", wx_outTradeNo);
	                parameters.put("out_refund_no", wx_outRefundNo);
	                parameters.put("refundReason", wx_refundReason);
	                parameters.put("refundAmount", wx_refundFee);
	                String uri = "https://api.velsalin.cn/pay/weChat/refund/startRefund";
	                // Unlike the payment and refund-check calls, the parameters travel in a POST
	                // body through BCUtil.httpPost instead of being packed into the URL.
	                HttpResponse response = BCUtil.httpPost(uri, parameters);
	                if (null == response) {
	                    return new BCResult(false, "Network Error");
	                }
	                else if (response.getStatusLine().getStatusCode() == 200) {
	                    String ret = null;
	                    try {
	                        ret = EntityUtils.toString(response.getEntity(), "UTF-8");
	                        Gson res = new Gson();
	                        Map<String, Object> responseMap = res.fromJson(ret, HashMap.class);
	                        String basicErrorMsg = BCUtilPrivate.getErrorStringBasedOnResultCodeAndErrMsgInResponse(responseMap);
	                        if (basicErrorMsg != null) {
	                            return new BCResult(false, basicErrorMsg);
	                        }
	                        else {
	                            // Success only means the server answered with no error code; the
	                            // result carries no message.
	                            return new BCResult(true, null);
	                        }
	                    } catch (IOException e) {
	                        return new BCResult(false, "Invalid Response");
	                    }
	                }
	                else {
	                    return new BCResult(false, "Network Error");
	                }
	            }	        
        	}
        else
        {
        	return new BCResult(false, "parameters: 不合法的参数.");
        }
    }

    /**
     * Same threading rules as reqWXPaymentAsync, except the callback is not stored in the shared
     * payCallback field.
     */
    public void refundWxPayStartRefundAsync(final String wx_outTradeNo, 
    										final String wx_outRefundNo, 
    										final String wx_refundReason, 
    										final String wx_refundFee, 
    										final BCPayCallback callback)
    {
        if(callback == null){
            return ;
        }
        Thread thread = new Thread() {
            @Override
            public void run()
            {
                BCResult result = refundWxPayStartRefund(wx_outTradeNo, wx_outRefundNo, wx_refundReason, wx_refundFee);
                System.out.println("null != callback-->"+(null != callback)+"");
                if(null != callback){
                	callback.done(result.isSuccess(), result.getErrorInfo());
                }
            }
        };
        thread.start();
    }
    
    public BCResult canRefundForWeChatPay(String wx_outTradeNo)
    {
    	// Checked before the app key, so an invalid trade number never reaches the network.
    	if (!BCUtil.isValidString(wx_outTradeNo)) {
			return new BCResult(false, "parameters: 不合法的参数.");
		}
    	
    	Map<String, Object> parameters = prepareParametersForPay();
    	
    	if (null == parameters) {
		    return new BCResult(false, "parameters: app key needs to be specified.");
		} else {
		    // The key here is wx_outTradeNo, not the out_trade_no used by the payment and refund
		    // requests.
		    parameters.put("wx_outTradeNo", wx_outTradeNo);
		    String uri = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
		    uri = "https://api.velsalin.cn/pay/weChat/refund/queryBill?para=" + uri;
		    HttpResponse response = BCUtil.httpGet(uri);
		    if (null == response) {
		        return new BCResult(false, "Network Error");
		    }
		    else if (response.getStatusLine().getStatusCode() == 200) {
		        String ret = null;
		        // Stays empty when none of the explaining branches below matches, and is then
		        // returned as the message.
		        String result = "";
		        try {
		            ret = EntityUtils.toString(response.getEntity(), "UTF-8");
		            Gson res = new Gson();
		            Map<String, Object> responseMap = res.fromJson(ret, HashMap.class);
		            String basicErrorMsg = BCUtilPrivate.getErrorStringBasedOnResultCodeAndErrMsgInResponse(responseMap);
		            if (basicErrorMsg != null) {
		                return new BCResult(false, basicErrorMsg);
		            }
		            else {
		            	//判断是否可以退款
		            	if ((Boolean)responseMap.get("paySuccess") && !((Boolean)responseMap.get("isRefunding")) && ((Number)responseMap.get("remainRefundLimit")).doubleValue() > 0) {
							return new BCResult(true, String.valueOf(responseMap.get("remainRefundLimit")));
						} else {
							// Checked in this order, so an order still refunding is reported as
							// such even if its limit is also 0; paySuccess false with limit 0 gets
							// the no-amount message, not the failed-payment one; paySuccess true,
							// not refunding and limit -1 matches none and keeps the empty message.
							if ((Boolean)responseMap.get("isRefunding")) {
								result = "正在退款中";
							} else if (((Number)responseMap.get("remainRefundLimit")).doubleValue() == 0) {
								result= "该订单已没有可退款金额";
							} else if (!(Boolean)responseMap.get("paySuccess")) {
								result = "该订单支付失败，不支持退款";
							} 
							return new BCResult(true, result);
						}
		            }
		        } catch (IOException e) {
		            return new BCResult(false, "Invalid Response");
		        }
		    }
		    else {
		        return new BCResult(false, "Network Error");
		    }
		}        
    }

    /**
     * The callback receives the success flag and the message, that is the remaining limit or the
     * reason no refund is possible.
     */
    public void canRefundForWeChatPayAsync(final String wx_outTradeNo, 
    									   final BCPayCallback callback)
    {
        if(callback == null){
            return ;
        }
        Thread thread = new Thread() {
            @Override
            public void run()
            {
                BCResult result = canRefundForWeChatPay(wx_outTradeNo);
                if(null != callback){
                	callback.done(result.isSuccess(), result.getErrorInfo());
                }
            }
        };
        thread.start();
    }

    //支付宝支付
    public BCResult reqAliPayment(String ali_trace_id, String ali_out_trade_no, String ali_subject, String ali_body, String ali_total_fee)
    {
        // All five values must pass BCUtil.isValidString before any request is built; the fee is
        // not checked for being a number here.
        if (BCUtil.isValidString(ali_trace_id) && BCUtil.isValidString(ali_out_trade_no) && BCUtil.isValidString(ali_subject) 
        		&& BCUtil.isValidString(ali_body) && BCUtil.isValidString(ali_total_fee))
        {
		     Map<String, Object> parameters = prepareParametersForPay();
		     if (null == parameters) {
		         return new BCResult(false, "parameters: app key needs to be specified.");
		     }
		     else {
		         parameters.put("out_trade_no", ali_out_trade_no);
		         parameters.put("subject", ali_subject);
		         parameters.put("body", ali_body);
		         parameters.put("total_fee", ali_total_fee);
		         parameters.put("trace_id", ali_trace_id);
		         String uri = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
		         uri = "https://api.velsalin.cn/pay/ali/sign?para=" + uri;
		         HttpResponse response = BCUtil.httpGet(uri);
		         if (null == response) {
		             return new BCResult(false, "Network Error");
		         }
		         else if (response.getStatusLine().getStatusCode() == 200) {
		             String ret = null;
		             try {
		                 ret = EntityUtils.toString(response.getEntity(), "UTF-8");
		                 Gson res = new Gson();
		                 Map<String, Object> responseMap = res.fromJson(ret, HashMap.class);
		                 String basicErrorMsg = BCUtilPrivate.getErrorStringBasedOnResultCodeAndErrMsgInResponse(responseMap);
		                 if (basicErrorMsg != null) {
		                     return new BCResult(false, basicErrorMsg);
		                 }
		                 else {
		                	 // The server's signed order string goes to Alipay unchanged; a
		                	 // missing orderString field gives null here.
		                	 String orderString = (String) responseMap.get("orderString");    	
		                	 //支付 
		                	 if (contextActivity != null) {
		                		 PayTask alipay  = new PayTask(contextActivity);
		                		 // PayTask.pay blocks until the Alipay flow returns, which is why
		                		 // this should run through reqAliPaymentAsync rather than on the
		                		 // main thread.
		                		 alipay.pay(orderString);
							} else {
								System.out.println("contextActivity Exception in reqAliPayment");
								return new BCResult(false, "Context-Activity Exception in reqAliPayment");
							}	           	 	        	 
		            		 // Success means the server signed the order and the payment was shown
		            		 // on the Activity.
		            		 return new BCResult(true, null);
		                 }
		             } catch (IOException e) {
		                 return new BCResult(false, "Invalid Response");
		             }
		         }
		         else {
		             return new BCResult(false, "Network Error");
		         }
		     }
		}
        else
        {
        	 return new BCResult(false, "parameters: 不合法的参数.");
        }
    }

    /**
     * Same pattern as the other Async methods: nothing happens without a callback, and the result
     * arrives on a new thread.
     */
    public void reqAliPaymentAsync(final String ali_trace_id, final String ali_out_trade_no, final String ali_subject, final String ali_body,
    							   final String ali_total_fee,
    							   final BCPayCallback callback)
    {
        if(callback == null){
            return ;
        }
        Thread thread = new Thread() {
            @Override
            public void run()
            {
                BCResult result = reqAliPayment(ali_trace_id, ali_out_trade_no, ali_subject, ali_body, ali_total_fee);
                if(null != callback){
                	callback.done(result.isSuccess(), result.getErrorInfo());
                }
            }
        };
        thread.start();
    }
    
    public void reqAliRefundAsync(
    		final String ali_out_trade_no, final String ali_refund_no, final String ali_refund_fee, final String ali_refund_reason, 
    		final BCPayCallback callback)
    {
        if(callback == null){
            return ;
        }
        Thread thread = new Thread() {
            @Override
            public void run()
            {
                BCResult result = reqAliRefund(ali_out_trade_no, ali_refund_no, ali_refund_fee, ali_refund_reason);
                if(null != callback){
                	callback.done(result.isSuccess(), result.getErrorInfo());
                }
            }
        };
        thread.start();
    }
    
    /**
     * Checks the four values but, unlike the WeChat refund, does not require the fee to be an
     * integer; the refund number is sent to the server as batch_no.
     */
    public BCResult reqAliRefund(
    							final String ali_out_trade_no, final String ali_refund_no, final String ali_refund_fee, final String ali_refund_reason
    							)
	    {
	        if (BCUtil.isValidString(ali_out_trade_no) && BCUtil.isValidString(ali_refund_no) && BCUtil.isValidString(ali_refund_fee) 
	                && BCUtil.isValidString(ali_refund_reason))
	        {
			     Map<String, Object> parameters = prepareParametersForPay();
			     if (null == parameters) {
			         return new BCResult(false, "parameters: app key needs to be specified.");
			     }
			     else {
			         parameters.put("out_trade_no", ali_out_trade_no);
			         parameters.put("batch_no", ali_refund_no);
			         parameters.put("refund_fee", ali_refund_fee);
			         parameters.put("refund_reason", ali_refund_reason);
			         String uri = "https://api.velsalin.cn/pay/ali/refund/startRefund?para=";
			         HttpResponse response = BCUtil.httpPost(uri, parameters);
			         if (null == response) {
			             return new BCResult(false, "Network Error");
			         }
			         else if (response.getStatusLine().getStatusCode() == 200) {
			             String ret = null;
			             try {
			                 ret = EntityUtils.toString(response.getEntity(), "UTF-8");
			                 Gson res = new Gson();
			                 Map<String, Object> responseMap = res.fromJson(ret, HashMap.class);
			                 String basicErrorMsg = BCUtilPrivate.getErrorStringBasedOnResultCodeAndErrMsgInResponse(responseMap);
			                 if (basicErrorMsg != null) {
			                     return new BCResult(false, basicErrorMsg);
			                 }
			                 else {
			             		// Success means the server recorded the refund order; the fixed
			             		// message tells the user the merchant still has to handle it.
			             		return new BCResult(true, "退款订单已经生成，等待商家处理");
			                 }
			             } catch (IOException e) {
			                 return new BCResult(false, "Invalid Response");
			             }
			         }
			         else {
			             return new BCResult(false, "Network Error");
			         }
			     }
			}
	        else
	        {
	        	 return new BCResult(false, "parameters: 不合法的参数.");
	        }
	    }
    
    //查询订单流水
    public List<Map<String, Object>> parseOrderList(BCQueryResult queryResult, BCPayOrderType type)
    {
    	// Records are mapped by the order type passed in, not by anything stored in each record.
    	List<BCObject> lstBCObjects = queryResult.getObjects();
    	List<Map<String, Object>> lstMaps = new ArrayList<Map<String,Object>>();
    	// This first map is never added; each case replaces it before filling, so no two rows
    	// share a map.
    	Map<String, Object> map = new HashMap<String, Object>();
    	 
    	for (BCObject obj:lstBCObjects) {
    		switch (type) {
			case BCPayWxPay:
				map = new HashMap<String, Object>();
				map.put("subject", obj.objectForKey("body"));//微信支付的body对应ali支付的subject
    			map.put("out_trade_no", obj.objectForKey("out_trade_no"));
    			map.put("total_fee", obj.objectForKey("total_fee"));
    			map.put("trace_id", obj.objectForKey("trace_id"));
    			// A missing trade_state counts as cancelled; for example "0" becomes
    			// TRADE_SUCCESS, while "1", an invalid string or a null value all become
    			// TRADE_CANCEL.
    			if (obj.objectForKey("trade_state") == null) {
					map.put("trade_state", "TRADE_CANCEL");
				} else if (getValidString(obj.objectForKey("trade_state").toString()).equalsIgnoreCase("0")) {
					map.put("trade_state", "TRADE_SUCCESS");//微信支付查询时0代表成功
				} else {
					map.put("trade_state", "TRADE_CANCEL");
				}
    			// trace_time is set only when createdat is non-empty, so callers must expect the
    			// key to be absent.
    			if (!StrUtil.empty(obj.objectForKey("createdat"))) {
    				map.put("trace_time", obj.objectForKey("createdat"));
				}
    			map.put("partner", obj.objectForKey("partner"));
    			
    			map.put("openid", obj.objectForKey("openid"));
    			map.put("trace_no", obj.objectForKey("transaction_id"));
    			
    			lstMaps.add(map);
				break;
			case BCPayAliPay:
				map = new HashMap<String, Object>();
    			map.put("body", obj.objectForKey("body"));
    			map.put("buyer_id", obj.objectForKey("buyer_id"));
    			map.put("buyer_email", obj.objectForKey("buyer_email"));
    			if (!StrUtil.empty(obj.objectForKey("createdat"))) {
    				map.put("trace_time", obj.objectForKey("createdat"));
				}
    			map.put("out_trade_no", obj.objectForKey("out_trade_no"));
    			map.put("partner", obj.objectForKey("partner"));
    			map.put("seller_email", obj.objectForKey("seller_email"));
    			map.put("seller_id", obj.objectForKey("seller_id"));
    			map.put("subject", obj.objectForKey("subject"));
    			map.put("total_fee", obj.objectForKey("total_fee"));
    			map.put("trace_id", obj.objectForKey("trace_id"));
    			map.put("trace_no", obj.objectForKey("trade_no"));
    			// Ali Pay rows keep their own status text under trade_status, not trade_state as
    			// in WeChat and UnionPay rows; only a null or invalid value is replaced by
    			// TRADE_CANCEL.
    			if (obj.objectForKey("trade_status") == null) {
					map.put("trade_status", "TRADE_CANCEL");
				} else if (BCUtil.isValidString(getValidString(obj.objectForKey("trade_status").toString()))){
					map.put("trade_status", obj.objectForKey("trade_status").toString());
				} else {
					map.put("trade_status", "TRADE_CANCEL");
				}		
    			map.put("openid", obj.objectForKey("openid"));
    			// Ali Pay's trade number, as set above; Ali Pay rows hold no transaction_id.
    			map.put("trace_no", obj.objectForKey("trade_no"));
    			
    			lstMaps.add(map);
				break;
			// UnionPay rows use their own field names (orderid, merid, txnamt, traceid, queryid)
			// mapped onto the same output keys as the other channels; txntime goes into trace_time
			// without an empty check.
			case BCPayUPPay:
				map = new HashMap<String, Object>();
    			map.put("subject", obj.objectForKey("orderdesc"));
    			map.put("trace_time", obj.objectForKey("txntime"));
    			map.put("out_trade_no", obj.objectForKey("orderid"));
    			map.put("partner", obj.objectForKey("merid"));
    			map.put("total_fee", obj.objectForKey("txnamt"));
    			map.put("trace_id", obj.objectForKey("traceid"));
    			// "00" is the only success code; for example "01", an invalid string or a missing
    			// code all give TRADE_CANCEL.
    			if (obj.objectForKey("respcode") == null) {
					map.put("trade_state", "TRADE_CANCEL");
				} else if (getValidString(obj.objectForKey("respcode").toString()).equalsIgnoreCase("00")) {
					map.put("trade_state", "TRADE_SUCCESS");
				} else {
					map.put("trade_state", "TRADE_CANCEL");
				}
    			map.put("trace_no", obj.objectForKey("queryid"));
    			lstMaps.add(map);
				break;
			// Refund rows add refund fields: the stored refund_amount is renamed refund_fee and
			// finish becomes refund_finish.
			case BCPayWxRefund:
				map = new HashMap<String, Object>();
				map.put("refund_status", obj.objectForKey("bc_refund_status"));
    			if (!StrUtil.empty(obj.objectForKey("createdat"))) {
    				map.put("trace_time", obj.objectForKey("createdat"));
				}
    			// WeChat refund records carry the merchant order number in out_trade_no, the field
    			// that getQueryDataByKey queries; only UnionPay uses orderid.
    			map.put("out_trade_no", obj.objectForKey("out_trade_no"));
    			map.put("body", obj.objectForKey("body"));
    			map.put("total_fee", obj.objectForKey("total_fee"));
    			map.put("refund_fee", obj.objectForKey("refund_amount"));
    			map.put("refund_reason", obj.objectForKey("refund_reason"));
    			map.put("reject_reason", obj.objectForKey("reject_reason"));
    			map.put("trace_id", obj.objectForKey("trace_id"));
    			map.put("refund_finish", obj.objectForKey("finish"));
    			map.put("out_refund_no", obj.objectForKey("out_refund_no"));
    			map.put("trace_no", obj.objectForKey("transaction_id"));
    			
    			lstMaps.add(map);
				break;
			case BCPayAliRefund:
				map = new HashMap<String, Object>();
				map.put("refund_status", obj.objectForKey("bc_refund_status"));
    			if (!StrUtil.empty(obj.objectForKey("createdat"))) {
    				map.put("trace_time", obj.objectForKey("createdat"));
				}
    			map.put("out_trade_no", obj.objectForKey("out_trade_no"));
    			map.put("body", obj.objectForKey("body"));
    			map.put("total_fee", obj.objectForKey("total_fee"));
    			map.put("refund_fee", obj.objectForKey("refund_amount"));
    			map.put("refund_reason", obj.objectForKey("refund_reason"));
    			map.put("reject_reason", obj.objectForKey("reject_reason"));
    			map.put("trace_id", obj.objectForKey("trace_id"));
    			map.put("refund_finish", obj.objectForKey("finish"));
    			map.put("out_refund_no", obj.objectForKey("out_refund_no"));
    			// Ali refunds take trace_no from trade_no, as the Ali Pay case does.
    			map.put("trace_no", obj.objectForKey("trade_no"));
    			
    			lstMaps.add(map);
				break;
			// UnionPay refunds read the order number from orderid and the finish text from
			// respmsg, unlike the WeChat and Ali refund rows.
			case BCPayUPRefund:
				map = new HashMap<String, Object>();
				map.put("refund_status", obj.objectForKey("bc_refund_status"));
    			if (!StrUtil.empty(obj.objectForKey("createdat"))) {
    				map.put("trace_time", obj.objectForKey("createdat"));
				}
    			map.put("out_trade_no", obj.objectForKey("orderid"));
    			map.put("partner", obj.objectForKey("merid"));
    			map.put("body", obj.objectForKey("orderdesc"));
    			map.put("total_fee", obj.objectForKey("total_fee"));
    			map.put("refund_fee", obj.objectForKey("refund_amount"));
    			map.put("refund_reason", obj.objectForKey("refund_reason"));
    			map.put("reject_reason", obj.objectForKey("reject_reason"));
    			map.put("trace_id", obj.objectForKey("trace_id"));
    			map.put("refund_finish", obj.objectForKey("respmsg"));
    			map.put("out_refund_no", obj.objectForKey("out_refund_no"));
    			map.put("trace_no", obj.objectForKey("queryid"));
    			
    			lstMaps.add(map);
				break;
			default:
				break;
			}
    	}
    	
    	return lstMaps;
    }
    
    /**
     * Returns null, not an empty list, when value fails BCUtil.isValidString or no class and field
     * can be chosen; otherwise it runs one equality query and flattens the records through
     * parseOrderList with the same type.
     */
    public List<Map<String, Object>> queryOrderByKey(BCPayOrderKey key, String value, BCPayOrderType type)
    {
    	if(!BCUtil.isValidString(value)){
    		return null;
    	}
    	Map<String,String> map = getQueryDataByKey(key, type);
    	if (null != map) {
	    	// The map from getQueryDataByKey holds one entry, field name to class name, so reading
	    	// the first entry is enough.
	    	Set set = map.entrySet();  
	    	Iterator <Map.Entry> iterator = set.iterator(); 
	    	if(iterator.hasNext()){  
	    	    Map.Entry mapEntry = iterator.next();  
	    	    // For example OrderKeyOutTradeNo with BCPayUPRefund gives the entry orderid to
	    	    // un_pre_refund__, so records of that class whose orderid equals value are
	    	    // fetched.
	    	    BCQuery query = BCQuery.queryWithClassName(mapEntry.getValue().toString());
	    	    query.whereKeyEqualTo(mapEntry.getKey().toString(), value);
	    	    
	    	    BCQueryResult result = query.findObjects();
	    	    
	    	    return parseOrderList(result, type);
	    	} 
    	}
    	return null;   	
    }
    
    /**
     * The list, or null, goes to callback.done on a new thread; a null callback means no query
     * runs.
     */
    public void queryOrderByKeyAsync(final BCPayOrderKey key, final String value, final BCPayOrderType type, final BCArrayResultCallback callback)
    {
        if(callback == null){
            return ;
        }
        Thread thread = new Thread() {
            @Override
            public void run()
            {
            	List<Map<String, Object>> result = queryOrderByKey(key, value, type);
                if(null != callback){
                    callback.done(result);
                }
            }
        };
        thread.start();
    }

    /**
     * Builds a one-entry map from field name to record class: the type alone picks the class,
     * while the field depends on the key and, for trace id and trade number, on whether the type
     * is UnionPay.
     */
    private Map<String,String> getQueryDataByKey(BCPayOrderKey key, BCPayOrderType type) 
    {
    	String className = "";
    	String keyString = "";
		switch (key) {
		case OrderKeyTraceID:
			keyString = "trace_id";
			// UnionPay record classes name these fields traceid and orderid, the same fields
			// parseOrderList reads for them.
			if ((type == BCPayOrderType.BCPayUPPay) || (type == BCPayOrderType.BCPayUPRefund)) {
				keyString = "traceid";
			}
			break;
		case OrderKeyOutTradeNo:
			keyString = "out_trade_no";
			if ((type == BCPayOrderType.BCPayUPPay) || (type == BCPayOrderType.BCPayUPRefund)) {
				keyString = "orderid";
			}
			break;
		case OrderKeyOutRefundNo:
			// The refund number uses the same field name for every type.
			keyString = "out_refund_no";
			break;
		default:
			break;
		}
		
		switch (type) {
		case BCPayWxPay:
			className = "wechat_pay_result__";
			break;
		case BCPayAliPay:
			className = "ali_pay_result__";
			break;
		case BCPayUPPay:
			className = "un_pay_result__";
			break;
		case BCPayWxRefund:
			className = "wechat_pre_refund__";
			break;
		case BCPayAliRefund:
			className = "ali_pre_refund__";
			break;
		case BCPayUPRefund:
			className = "un_pre_refund__";
			break;

		default:
			break;
		}
		// Every key and type handled above sets both names, so null comes back only for input
		// neither switch matches.
		if (BCUtil.isValidString(keyString) && BCUtil.isValidString(className)) {
			Map<String,String> map = new HashMap<String, String>();
			map.put(keyString,className);
			return map;
		}
		return null;
	}
}
