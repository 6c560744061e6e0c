package cn.velsalin;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import cn.velsalin.async.BCQueryResult;

/**
 * Singleton entry point for WeChat, Ali Pay and UnionPay payments, refunds and order queries. Each
 * synchronous method blocks on network I/O and reports network and parameter errors as a BCResult.
 * Each Async variant runs the matching synchronous method on a new thread.
 */
public class BCPay {

    private static final String TAG = "BCPay";

    private static BCPay instance = null;
    /**
     * Kept so the async threads can call getInstance(mContext) without a context of their own.
     * Each getInstance call with an Activity replaces it, together with contextActivity.
     */
    private static Context mContext = null;
    private static Activity contextActivity = null;
    private static IWXAPI api = null;
    public static BCPayCallback payCallback = null;

    private BCPay() {}

    /**
     * 创建BCPay实例，传入的context必须是Activity。
     */
    public static synchronized BCPay getInstance(Context context) {
        // Only the first call does any setup. Later calls return the same instance and only
        // replace the kept context when they pass an Activity.
        if (instance == null) {
            instance = new BCPay();
            mContext = context;
            // A context that is not an Activity makes this cast throw ClassCastException. Only the
            // first call reaches it; later calls with an Activity replace it below, so Ali Pay and
            // UnionPay requests start from the caller's current Activity, not a finished one.
            contextActivity = (Activity) context;
            // payCallback is cleared only here, on first creation. Afterwards it keeps whichever
            // callback an async WeChat or UnionPay call stored last.
            payCallback = null;
            api = WXAPIFactory.createWXAPI(context, null);
            // The WeChat API object is always created, but it is registered only if the cached app
            // info holds a wechat_appid.
            if (null != BCCache.getInstance().appInfo.objectForKey("wechat_appid")) {
                api.registerApp((String) BCCache.getInstance().appInfo.objectForKey("wechat_appid"));
            }
            
        }
        if (context instanceof Activity) {
            mContext = context;
            contextActivity = (Activity) context;
        }
        return instance;
    }

    /**
     * Maps any value BCUtil.isValidString rejects to "", so equalsIgnoreCase can be called on the
     * result without a null check.
     */
    private String getValidString(String sourceString) {
    	return BCUtil.isValidString(sourceString) ? sourceString : "";
    }

    /**
     * prepare fixed parameters for all payment requests.
     */
    private Map<String, Object> prepareParametersForPay() {
    	Map<String, Object> parameters = new HashMap<String, Object>();

    	// A missing app id or secret makes this return null instead of a map. Every caller checks
    	// for null and turns it into the "app key needs to be specified" result.
    	if(BCCache.getInstance().appId != null && BCCache.getInstance().appSecret != null) {
    		parameters.put("appId", BCCache.getInstance().appId);
    		parameters.put("appSign", BCUtilPrivate.getAppSignature(BCCache.getInstance().appId, BCCache.getInstance().appSecret));
    	} else {
    		return null;
    	}

    	// A new map is built per call, so each caller adds its own fields without affecting other
    	// requests.
    	return parameters;
    }

    /**
     *
     * This's the synchronous pay function for WeChat Pay.
     * Notice: Please call this at sub-thread.
     * 向服务端请求微信支付
     *
     * @param wx_body WeChat Pay 商品名称
     * @param wx_totalFee WeChat Pay 商品价格
     * @param wx_outTradeNo WeChat Pay 商品订单号
     * @param wx_traceId WeChat Pay 交易流水号
     * @return BCResult result. Pls see {@link BCResult} for more details.
     */
    @SuppressWarnings("unchecked")
	public BCResult reqWXPayment(String wx_body, String wx_totalFee, String wx_outTradeNo, String wx_traceId) {
    	// Unlike the other request methods, the WeChat parameters are sent without validity
    	// checks; only the app key is required.
    	Map<String, Object> parameters = prepareParametersForPay();

    	if(parameters == null) {
    		return new BCResult(false, "parameters: app key needs to be specified." );
		}

		parameters.put("body", wx_body);
		parameters.put("total_fee", wx_totalFee);
		parameters.put("out_trade_no", wx_outTradeNo);
		parameters.put("trace_id", wx_traceId);

    	// GET requests wrap the whole parameter map into a single para query value.
    	String uri = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
    	uri = BCUtilPrivate.mApiPayWeChatPrepare + uri;
    	HttpResponse response = BCUtil.httpGet(uri);

    	if(null == response) {
    		return new BCResult(false, "Network Error");
    	}
    	// Any status other than 200 is reported as "Network Error", the same as no response at
    	// all.
    	if(response.getStatusLine().getStatusCode() == 200) {
    		String ret = null;
    		try {
    			// An IOException while reading the body becomes "Invalid Response".
    			ret = EntityUtils.toString(response.getEntity(), "UTF-8");

    			Gson gson = new Gson();
    			Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);

    			// A refused order carries no payment data, so nothing is sent to WeChat.
    			String basicErrorMsg = BCUtilPrivate.getErrorMsgInResponse(responseMap);
    			if (basicErrorMsg != null) {
    				return new BCResult(false, basicErrorMsg);
    			}

    			PayReq request = new PayReq();
    			// String.valueOf turns a missing response field into the text "null" rather than
    			// failing. A partial response therefore still produces a PayReq, and the outcome
    			// rests on sendReq.
    			request.appId = String.valueOf(responseMap.get("appid"));
    			request.partnerId = String.valueOf(responseMap.get("partnerId"));
    			request.prepayId = String.valueOf(responseMap.get("prepareId"));
    			request.packageValue = String.valueOf(responseMap.get("package"));
    			request.nonceStr = String.valueOf(responseMap.get("nonceStr"));
    			request.timeStamp = String.valueOf(responseMap.get("timeStamp"));
    			request.sign = String.valueOf(responseMap.get("signText"));

    			// isSuccess reflects the return of sendReq, not a completed payment.
    			boolean isSuccess = api.sendReq(request);
    			return new BCResult(isSuccess, null);
    		} catch (IOException e) {
    			return new BCResult(false, "Invalid Response");
    		}
    	} else {
    		return new BCResult(false, "Network Error");
    	}
    }

    /**
     * This's the asynchronous pay function for WeChat.
     * 异步请求微信支付
     *
     * @param wx_body WeChat Pay 商品名称
     * @param wx_totalFee WeChat Pay 商品价格
     * @param wx_outTradeNo WeChat Pay 商品订单号
     * @param wx_traceId WeChat Pay 交易流水号
     * @param callback asynchronous callback, see {@link BCPayCallback} for details.
     */
    public void reqWXPaymentAsync(final String wx_body, final String wx_totalFee, final String wx_outTradeNo, final String wx_traceId, final BCPayCallback callback) {
    	// Without a callback the request is never sent at all, since there would be nowhere to
    	// deliver the result.
    	if (callback == null) {
    		return;
    	}

    	// The request runs on a new thread so the blocking HTTP call stays off the caller's
    	// thread. The callback is also invoked on that background thread, so UI work in it must be
    	// posted to the main thread.
    	new Thread() {
    		@Override
    		public void run() {
    			BCResult result = reqWXPayment(wx_body, wx_totalFee, wx_outTradeNo, wx_traceId);
    			if (null != callback) {
                    // getInstance(mContext) returns the existing singleton here. The callback is
                    // stored in the public static payCallback before done() runs, so other classes
                    // can read the most recent callback.
                    BCPay.getInstance(mContext);
                    BCPay.payCallback = callback;
                    callback.done(result.isSuccess(), result.getMsgInfo());
                }
    		}
    	}.start();
    }

    /**
     * This's the function for starting WeChat refund process
     *
     * @param wx_outTradeNo WeChat refund out trade number
     * @param wx_outRefundNo WeChat refund out refund number
     * @param wx_refundReason WeChat refund reason
     * @param wx_refundFee WeChat refund fee
     * @return BCResult result. Pls see {@link BCResult} for more details.
     */
    @SuppressWarnings("unchecked")
	public BCResult refundWxPayStartRefund(String wx_outTradeNo, String wx_outRefundNo, String wx_refundReason, String wx_refundFee) {
    	// 微信退款验证参数
    	if (!BCUtil.isValidString(wx_outTradeNo)
    			|| !BCUtil.isValidString(wx_outRefundNo)
    			|| !BCUtil.isValidString(wx_refundReason)
    			|| !BCUtil.isValidString(wx_refundFee)
    			|| !BCUtil.isPureInt(wx_refundFee)) {
    		// The WeChat refund fee must also pass isPureInt, a check the Ali Pay and UnionPay
    		// refunds do not make.
    		return new BCResult(false, "parameters: 不合法的参数.");
    	}

    	Map<String, Object> parameters = prepareParametersForPay();

    	if(parameters == null) {
    		return new BCResult(false, "parameters: app key needs to be specified." );
		}

		parameters.put("out_trade_no", wx_outTradeNo);
		parameters.put("out_refund_no", wx_outRefundNo);
		parameters.put("refundReason", wx_refundReason);
		parameters.put("refundAmount", wx_refundFee);

		String uri = BCUtilPrivate.mApiPayWeChatStartRefund;
		// Refunds post the parameter map instead of wrapping it into the URL.
		HttpResponse response = BCUtil.httpPost(uri, parameters);

		if(null == response) {
    		return new BCResult(false, "Network Error");
    	}
		if(response.getStatusLine().getStatusCode() == 200) {
			try {
                String ret = EntityUtils.toString(response.getEntity(), "UTF-8");

				Gson gson = new Gson();
				Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);

                // A 200 status alone is not enough. The result code and error message in the
                // response are checked, and any error string becomes a failure result.
                String basicErrorMsg = BCUtilPrivate.getErrorMsgInResponse(responseMap);
                if (basicErrorMsg != null) {
                    return new BCResult(false, basicErrorMsg);
                }

                return new BCResult(true, null);
			} catch (IOException e) {
				return new BCResult(false, "Invalid Response");
			}
		} else {
			return new BCResult(false, "Network Error");
		}
    }

    /**
     * This's the asynchronous refund function for WeChat.
     * 异步请求退款
     *
     * @param wx_outTradeNo WeChat refund out trade number
     * @param wx_outRefundNo WeChat refund out refund number
     * @param wx_refundReason WeChat refund reason
     * @param wx_refundFee WeChat refund fee
     * @param callback asynchronous callback, see {@link BCPayCallback} for details.
     */
    public void refundWxPayStartRefundAsync(final String wx_outTradeNo, final String wx_outRefundNo, final String wx_refundReason, final String wx_refundFee, final BCPayCallback callback) {
    	if (callback == null) {
    		return;
    	}

    	new Thread() {
    		public void run() {
    			BCResult result = refundWxPayStartRefund(wx_outTradeNo, wx_outRefundNo, wx_refundReason, wx_refundFee);
    			if (null != callback) {
                    callback.done(result.isSuccess(), result.getMsgInfo());
                }
    		}
    	}.start();
    }

    /**
     * This's the function check whether WeChat pay order can be revoked.
     *
     * @param wx_outTradeNo WeChat refund out trade number
     * @return BCResult result. Pls see {@link BCResult} for more details.
     */
    @SuppressWarnings("unchecked")
	public BCResult canRefundForWeChatPay(String wx_outTradeNo) {
    	// 微信退款验证参数
    	if (!BCUtil.isValidString(wx_outTradeNo)) {
    		return new BCResult(false, "parameters: 不合法的参数.");
    	}

    	Map<String, Object> parameters = prepareParametersForPay();

    	if(parameters == null) {
    		return new BCResult(false, "parameters: app key needs to be specified." );
		}

		parameters.put("wx_outTradeNo", wx_outTradeNo);

		String uri = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
		uri = BCUtilPrivate.mApiPayWeChatQueryBill + uri;
        HttpResponse response = BCUtil.httpGet(uri);

        if(null == response) {
            return new BCResult(false, "Network Error");
        }

        String result = "";
        if (response.getStatusLine().getStatusCode() == 200) {
            try {
                String ret = EntityUtils.toString(response.getEntity(), "UTF-8");

                Gson gson = new Gson();
                Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);

                String basicErrorMsg = BCUtilPrivate.getErrorMsgInResponse(responseMap);
                if (basicErrorMsg != null) {
                    return new BCResult(false, basicErrorMsg);
                }

				// Refund is possible only when the order was paid, is not currently refunding and
				// has a positive remaining refund limit. In that case the remaining limit is
				// returned as the message.
				if((Boolean)responseMap.get("paySuccess")
						&& !(Boolean)responseMap.get("isRefunding")
						&& ((Number)responseMap.get("remainRefundLimit")).doubleValue() > 0) {
					return new BCResult(true, String.valueOf(responseMap.get("remainRefundLimit")));
				} else {
					// Every other outcome is still returned with success true, and the message
					// carries the reason. The reasons are checked in this order: refunding,
					// nothing left to refund, payment failed. If none of them applies, the message
					// stays empty.
					if((Boolean)responseMap.get("isRefunding")) {
						result = "正在退款中";
					} else if(((Number)responseMap.get("remainRefundLimit")).doubleValue() == 0) {
						result = "该订单已没有可退款金额";
					} else if(!(Boolean)responseMap.get("paySuccess")) {
						result = "该订单支付失败，不支持退款";
					}
					return new BCResult(true, result);
				}
            } catch (IOException e) {
                return new BCResult(false, "Invalid Response");
            }
        } else {
            return new BCResult(false, "Network Error");
        }
    }

	/**
	 * This's the asynchronous callback function that checks whether WeChat order can be revoked.
	 * 异步查询是否可退款
	 *
	 * @param wx_outTradeNo WeChat refund out trade number
	 * @param callback asynchronous callback, see {@link BCPayCallback} for details.
	 */
	public void canRefundForWeChatPayAsync(final String wx_outTradeNo, final BCPayCallback callback) {
		if (callback == null) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				BCResult result = canRefundForWeChatPay(wx_outTradeNo);
				if (null != callback) {
					callback.done(result.isSuccess(), result.getMsgInfo());
				}
			}
		}.start();
	}

    /**
     * This's the synchronous pay function for Ali Pay.
     * Notice: Please call this at sub-thread.
     * 向服务端请求支付宝支付
     *
     * @param ali_trace_id trace id for Ali Pay
     * @param ali_out_trade_no Ali Pay out trade number
     * @param ali_subject subject for Ali Pay
     * @param ali_body Ali Pay body data
     * @param ali_total_fee Ali Pay total fee
     * @return BCResult result. Pls see {@link BCResult} for more details.
     */
    @SuppressWarnings("unchecked")
	public BCResult reqAliPayment(String ali_trace_id, String ali_out_trade_no, String ali_subject, String ali_body, String ali_total_fee) {
    	// 支付宝支付参数验证
    	if (!BCUtil.isValidString(ali_trace_id)
    			|| !BCUtil.isValidString(ali_out_trade_no)
    			|| !BCUtil.isValidString(ali_subject)
    			|| !BCUtil.isValidString(ali_body)
    			|| !BCUtil.isValidString(ali_total_fee)) {
    		return new BCResult(false, "parameters: 不合法的参数.");
    	}

    	Map<String, Object> parameters = prepareParametersForPay();

    	if(parameters == null) {
    		return new BCResult(false, "parameters: app key needs to be specified." );
		}

		parameters.put("out_trade_no", ali_out_trade_no);
		parameters.put("subject", ali_subject);
		parameters.put("body", ali_body);
		parameters.put("total_fee", ali_total_fee);
		parameters.put("trace_id", ali_trace_id);

		String uri = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
		uri = BCUtilPrivate.mApiPayAliPreSign + uri;
		HttpResponse response = BCUtil.httpGet(uri);

		if(null == response) {
    		return new BCResult(false, "Network Error");
    	}
		if(response.getStatusLine().getStatusCode() == 200) {
			try {
                String ret = EntityUtils.toString(response.getEntity(), "UTF-8");

				Gson gson = new Gson();
				Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);

                String basicErrorMsg = BCUtilPrivate.getErrorMsgInResponse(responseMap);
                if (basicErrorMsg != null) {
                    return new BCResult(false, basicErrorMsg);
                }

				String orderString = (String) responseMap.get("orderString");
	
				// PayTask needs the Activity captured by getInstance. Without one, the request
				// fails only after the signed order string has already been fetched.
				if(contextActivity != null) {
					PayTask alipay = new PayTask(contextActivity);
					// pay blocks until the Alipay flow returns, which is why this method must run
					// off the main thread. Its raw result string is passed back as the message
					// with success true.
					String result = alipay.pay(orderString);
					return new BCResult(true, result);
				} else {
					return new BCResult(false, "Context-Activity Exception in reqAliPayment" );
				}
			} catch (IOException e) {
				return new BCResult(false, "Invalid Response");
			}
		} else {
			return new BCResult(false, "Network Error");
		}
    }

    /**
     * This's the asynchronous pay function for Ali Pay.
     * 异步请求支付宝支付
     *
     * @param ali_trace_id trace id for Ali Pay
     * @param ali_out_trade_no Ali Pay out trade number
     * @param ali_subject subject for Ali Pay
     * @param ali_body Ali Pay body data
     * @param ali_total_fee Ali Pay total fee
     * @param callback asynchronous callback, see {@link BCPayCallback} for details.
     */
    public void reqAliPaymentAsync(final String ali_trace_id, final String ali_out_trade_no, final String ali_subject, final String ali_body,
    		final String ali_total_fee, final BCPayCallback callback) {
		if (callback == null) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				BCResult result = reqAliPayment(ali_trace_id, ali_out_trade_no, ali_subject, ali_body, ali_total_fee);
				if (null != callback) {
                    callback.done(result.isSuccess(),result.getMsgInfo());
                }
			}
		}.start();
    }

    /**
     * This's the function for starting Ali Pay refund process
     *
     * @param ali_out_trade_no Ali Pay out trade number
     * @param ali_refund_no Ali Pay refund out refund number
     * @param ali_refund_fee Ali Pay refund fee
     * @param ali_refund_reason Ali Pay refund reason
     * @return BCResult result. Pls see {@link BCResult} for more details.
     */
    @SuppressWarnings("unchecked")
	public BCResult reqAliRefund(String ali_out_trade_no, String ali_refund_no, String ali_refund_fee, String ali_refund_reason) {
		// 支付宝退款验证参数
		if (!BCUtil.isValidString(ali_out_trade_no)
				|| !BCUtil.isValidString(ali_refund_no)
				|| !BCUtil.isValidString(ali_refund_fee)
				|| !BCUtil.isValidString(ali_refund_reason)) {
    		return new BCResult(false, "parameters: 不合法的参数.");
    	}

		Map<String, Object> parameters = prepareParametersForPay();

		if(parameters == null) {
    		return new BCResult(false, "parameters: app key needs to be specified." );
		}

		parameters.put("out_trade_no", ali_out_trade_no);
		parameters.put("batch_no", ali_refund_no);
		parameters.put("refund_fee", ali_refund_fee);
		parameters.put("refund_reason", ali_refund_reason);
		String uri = BCUtilPrivate.mApiPayAliStartRefund;
		HttpResponse response = BCUtil.httpPost(uri, parameters);

		if(null == response) {
    		return new BCResult(false, "Network Error");
    	}
		if(response.getStatusLine().getStatusCode() == 200) {
			try {
                String ret = EntityUtils.toString(response.getEntity(), "UTF-8");

				Gson gson = new Gson();
				Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);

                String basicErrorMsg = BCUtilPrivate.getErrorMsgInResponse(responseMap);
                if (basicErrorMsg != null) {
                    return new BCResult(false, basicErrorMsg);
                }

				// The success message only says the refund order was created and awaits merchant
				// handling; the refund itself is not complete.
				return new BCResult(true, "退款订单已经生成，等待商家处理");
			} catch (IOException e) {
				return new BCResult(false, "Invalid Response");
			}
		} else {
			return new BCResult(false, "Network Error");
		}
    }

    /**
     * This's the asynchronous refund function for Ali.
     * 异步请求退款
     *
     * @param ali_out_trade_no Ali Pay out trade number
     * @param ali_refund_no Ali Pay refund out refund number
     * @param ali_refund_fee Ali Pay refund fee
     * @param ali_refund_reason Ali Pay refund reason
     * @param callback asynchronous callback, see {@link BCPayCallback} for details.
     */
    public void reqAliRefundAsync(final String ali_out_trade_no, final String ali_refund_no, final String ali_refund_fee, final String ali_refund_reason, final BCPayCallback callback) {
		if (callback == null) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				BCResult result = reqAliRefund(ali_out_trade_no, ali_refund_no, ali_refund_fee, ali_refund_reason);
				if (null != callback) {
                    callback.done(result.isSuccess(),result.getMsgInfo());
                }
			}
		}.start();
    }

     /**
     * This's the synchronous pay function for UnionPay.
     * Notice: Please call this at sub-thread.
     * 向服务端请求银联支付
     *
     * @param trace_id UnionPay trace id
     * @param body UnionPay order description
     * @param out_trade_no UnionPay out trade number
     * @param total_fee UnionPay total fee
     * @return BCResult result; on success getMsgInfo holds the value returned by UPPayAssistEx.startPay. Pls see {@link BCResult} for more details.
     */
    @SuppressWarnings("unchecked")
	public BCResult reqUnionPayment(String trace_id, String body, String out_trade_no, String total_fee) {
    	// 银联支付参数验证
    	if (!BCUtil.isValidString(trace_id)
    			|| !BCUtil.isValidString(body)
    			|| !BCUtil.isValidString(out_trade_no)
    			|| !BCUtil.isValidString(total_fee)) {
    		return new BCResult(false, "parameters: 不合法的参数.");
    	}

    	Map<String, Object> parameters = prepareParametersForPay();

    	if(parameters == null) {
    		return new BCResult(false, "parameters: app key needs to be specified." );
		}

		parameters.put("orderDesc", body);
		parameters.put("txnAmt", total_fee);
		parameters.put("orderId", out_trade_no);
		parameters.put("traceId", trace_id);

		String uri = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
		uri = BCUtilPrivate.mApiPayUnionPayGetTN + uri;
		HttpResponse response = BCUtil.httpGet(uri);

		if(null == response) {
    		return new BCResult(false, "Network Error");
    	}
		if(response.getStatusLine().getStatusCode() == 200) {
			try {
                String ret = EntityUtils.toString(response.getEntity(), "UTF-8");

				Gson gson = new Gson();
				Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);

                String basicErrorMsg = BCUtilPrivate.getErrorMsgInResponse(responseMap);
                if (basicErrorMsg != null) {
                    return new BCResult(false, basicErrorMsg);
                }

				String tn = (String) responseMap.get("tn");

				int resultPay = -1;
				// Without an Activity the payment UI is not started and resultPay stays -1. The
				// result is still reported as success with the message "-1", so callers must
				// inspect the message to tell the two cases apart.
				if(contextActivity != null) {
					resultPay = UPPayAssistEx.startPay(contextActivity, null, null, tn, "00");
				} else {
					System.out.println("Context-Activity Exception in reqUnionPayment");
				}

				// On success the message is the startPay return value as text, for example "-1"
				// when no Activity was available.
				return new BCResult(true, String.valueOf(resultPay));
			} catch (IOException e) {
				return new BCResult(false, "Invalid Response");
			}
		} else {
			return new BCResult(false, "Network Error");
		}
    }

    /**
     * This's the asynchronous pay function for UnionPay.
     * 异步请求银联支付
     *
     * @param trace_id UnionPay trace id
     * @param body UnionPay order description
     * @param out_trade_no UnionPay out trade number
     * @param total_fee UnionPay total fee
     * @param callback asynchronous callback, see {@link BCPayCallback} for details.
     */
    public void reqUnionPaymentAsync(final String trace_id, final String body, final String out_trade_no, final String total_fee, final BCPayCallback callback) {
		if (callback == null) {
			return;
		}
		
		new Thread() {			
			@Override
			public void run() {
				BCResult result = reqUnionPayment(trace_id, body, out_trade_no, total_fee);
				if (callback != null) {
                    // Same static callback hand-off as the WeChat async call, after the UnionPay
                    // request has already run.
                    BCPay.getInstance(mContext);
                    BCPay.payCallback = callback;
                    callback.done(result.isSuccess(), result.getMsgInfo());
				}
			}
		}.start();
    }

    /**
     * This's the function for starting UnionPay refund process
     *
     * @param out_trade_no UnionPay out trade number
     * @param refund_fee UnionPay refund fee
     * @param out_refund_no UnionPay refund out refund number
     * @param refund_reason UnionPay refund reason
     * @return BCResult result. Pls see {@link BCResult} for more details.
     */
    @SuppressWarnings("unchecked")
	public BCResult reqUnionRefund(String out_trade_no, String refund_fee, String out_refund_no, String refund_reason) {
    	// 银联退款验证参数
    	if (!BCUtil.isValidString(out_trade_no)
    			|| !BCUtil.isValidString(refund_fee)
    			|| !BCUtil.isValidString(out_refund_no)
    			|| !BCUtil.isValidString(refund_reason)) {
    		return new BCResult(false, "parameters: 不合法的参数.");
    	}

    	Map<String, Object> parameters = prepareParametersForPay();

    	if(parameters == null) {
    		return new BCResult(false, "parameters: app key needs to be specified." );
		}

		parameters.put("orderId", out_trade_no);
		parameters.put("out_refund_no", out_refund_no);
		parameters.put("refund_fee", refund_fee);
		parameters.put("refund_reason", refund_reason);
		String uri = BCUtilPrivate.mApiPayUnionPayRefund;
		HttpResponse response = BCUtil.httpPost(uri, parameters);

		if(null == response) {
    		return new BCResult(false, "Network Error");
    	}
		if(response.getStatusLine().getStatusCode() == 200) {
            try {
                String ret = EntityUtils.toString(response.getEntity(), "UTF-8");

                Gson gson = new Gson();
                Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);

                String basicErrorMsg = BCUtilPrivate.getErrorMsgInResponse(responseMap);
                if (basicErrorMsg != null) {
                    return new BCResult(false, basicErrorMsg);
                }

                return new BCResult(true, "退款订单已经生成，等待商家处理");
            } catch (IOException e) {
                return new BCResult(false, "Invalid Response");
            }
		} else {
			return new BCResult(false, "Network Error");
		}
    }

    /**
     * This's the asynchronous refund function for UnionPay.
     * 异步请求退款
     *
     * @param out_trade_no UnionPay out trade number
     * @param refund_fee UnionPay refund fee
     * @param out_refund_no UnionPay refund out refund number
     * @param refund_reason UnionPay refund reason
     * @param callback asynchronous callback, see {@link BCPayCallback} for details.
     */
    public void reqUnionRefundAsync(final String out_trade_no, final String refund_fee, final String out_refund_no, final String refund_reason, final BCPayCallback callback) {
		if (callback == null) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				BCResult result = reqUnionRefund(out_trade_no, refund_fee, out_refund_no, refund_reason);
				if (callback != null) {
                    // The same hand-off also applies to UnionPay refunds, so payCallback may end
                    // up holding a refund callback.
                    BCPay.getInstance(mContext);
                    BCPay.payCallback = callback;
                    callback.done(result.isSuccess(), result.getMsgInfo());
                }
			}
		}.start();
    }

    /**
     * Selects both the table queried and how its rows are mapped in parseOrderList.
     */
    public static enum BCPayOrderType {
        BCPayWxPay,
        BCPayWxRefund,
        BCPayAliPay,
        BCPayAliRefund,
        BCPayUPPay,
        BCPayUPRefund
    }

    /**
     * 解析查询到的签名后的订单/退款数据
     * @param queryResult 查询结果
     * @param type 查询类型
     * @return 解析后的数据，包括具体信息和业务参数等
     */
    public List<Map<String, Object>> parseOrderList(BCQueryResult queryResult, BCPayOrderType type) {
        // Each row is copied into a map with common key names (out_trade_no, total_fee, trace_id,
        // trace_no and so on). Callers can then read WeChat, Ali Pay and UnionPay rows the same
        // way even though the stored field names differ. For example, the UnionPay field orderid
        // becomes out_trade_no.
        List<BCObject> lstBCObjects = queryResult.getBCObjects();
        List<Map<String, Object>> lstMaps = new ArrayList<Map<String, Object>>();

        for (BCObject obj : lstBCObjects) {
            Map<String, Object> map;
            switch (type) {
                case BCPayWxPay:
                    map = new HashMap<String, Object>();
                    map.put("subject", obj.objectForKey("body"));
                    map.put("out_trade_no", obj.objectForKey("out_trade_no"));
                    map.put("total_fee", obj.objectForKey("total_fee"));
                    map.put("trace_id", obj.objectForKey("trace_id"));

                    // A missing trade state counts as cancelled; only the value "0" maps to
                    // TRADE_SUCCESS.
                    if (obj.objectForKey("trade_state") == null) {
                        map.put("trade_state", "TRADE_CANCEL");
                    } else {
                        if (getValidString(obj.objectForKey("trade_state").toString()).equalsIgnoreCase("0")) {
                            map.put("trade_state", "TRADE_SUCCESS");
                        } else {
                            map.put("trade_state", "TRADE_CANCEL");
                        }
                    }

                    // trace_time is added only when createdat is non-empty, so readers must allow
                    // the key to be absent.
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

                    // Ali Pay keeps its own status text under trade_status, not trade_state. Only
                    // a missing or empty value is replaced by TRADE_CANCEL.
                    if (obj.objectForKey("trade_status") == null) {
                        map.put("trade_status", "TRADE_CANCEL");
                    } else {
                        if (BCUtil.isValidString(getValidString(obj.objectForKey("trade_status").toString()))) {
                            map.put("trade_status", obj.objectForKey("trade_status").toString());
                        } else {
                            map.put("trade_status", "TRADE_CANCEL");
                        }
                    }

                    map.put("openid", obj.objectForKey("openid"));
                    // Ali Pay's trade number, as above; Ali Pay rows hold no transaction_id.
                    map.put("trace_no", obj.objectForKey("trade_no"));
                    lstMaps.add(map);
                    break;
                case BCPayUPPay:
                    map = new HashMap<String, Object>();
                    map.put("subject", obj.objectForKey("orderdesc"));
                    // UnionPay order rows always carry trace_time, taken from txntime rather than
                    // createdat.
                    map.put("trace_time", obj.objectForKey("txntime"));
                    map.put("out_trade_no", obj.objectForKey("orderid"));
                    map.put("partner", obj.objectForKey("merid"));
                    map.put("total_fee", obj.objectForKey("txnamt"));
                    map.put("trace_id", obj.objectForKey("traceid"));

                    if (obj.objectForKey("respcode") == null) {
                        map.put("trade_state", "TRADE_CANCEL");
                    } else {
                        // Only respcode "00" counts as success. Anything else, including a missing
                        // code, maps to TRADE_CANCEL.
                        if (getValidString(obj.objectForKey("respcode").toString()).equalsIgnoreCase("00")) {
                            map.put("trade_state", "TRADE_SUCCESS");
                        } else {
                            map.put("trade_state", "TRADE_CANCEL");
                        }
                    }

                    map.put("trace_no", obj.objectForKey("queryid"));
                    lstMaps.add(map);

                    break;
                case BCPayWxRefund:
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
                    map.put("trace_no", obj.objectForKey("trade_no"));
                    lstMaps.add(map);
                    break;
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
                    // UnionPay refunds fill refund_finish from respmsg, where the other refund
                    // types use finish.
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
     * This's the function for querying signature orders/refunds by key
     * @param key the field to query by
     * @param value the value the field must equal
     * @param type order or refund type
     * @return parsed orders/refunds, or null if the value or key/type is invalid
     */
    public List<Map<String, Object>> queryOrderByKey(BCPayOrderKey key, String value, BCPayOrderType type) {
        // An invalid value returns null before any query is made. A key and type pair with no
        // field or class name also returns null.
        if(!BCUtil.isValidString(value)) {
            return null;
        }

        // The map holds exactly one entry, field name to class name, so only the first entry is
        // read.
        Map<String, String> map = getQueryDataByKey(key, type);

        if (map != null) {
            Iterator<Map.Entry<String, String>> i = map.entrySet().iterator();

            if(i.hasNext()) {
                Map.Entry<String, String> mapEntry = i.next();
                // The class name picks the stored table, and the query matches the single field
                // against value.
                BCQuery query = BCQuery.queryWithClassName(mapEntry.getValue());
                query.whereKeyEqualTo(mapEntry.getKey(), value);
                BCQueryResult result = query.findObjects();

                return parseOrderList(result, type);
            }
        }

        return null;
    }

    /**
     * This's the asynchronous function for querying signature orders/refunds by key
     * @param key the field to query by
     * @param value the value the field must equal
     * @param type order or refund type
     * @param callback receives the result of {@link #queryOrderByKey}
     */
    public void queryOrderByKeyAsync(final BCPayOrderKey key, final String value, final BCPayOrderType type, final BCArrayResultCallback callback) {
        if (callback == null) {
            return;
        }

        new Thread() {
            public void run() {
                // The callback receives null whenever queryOrderByKey rejects its input.
                List<Map<String, Object>> result = queryOrderByKey(key, value, type);
                if (null != callback) {
                    callback.done(result);
                }
            }
        }.start();
    }

    /**
     * The field to query by; getQueryDataByKey translates it into the stored field name for each
     * payment type.
     */
    public static enum BCPayOrderKey {
        OrderKeyTraceID,
        OrderKeyOutTradeNo,
        OrderKeyOutRefundNo
    }

    private Map<String, String> getQueryDataByKey(BCPayOrderKey key, BCPayOrderType type) {
        String keyString = "";
        switch (key) {
            case OrderKeyTraceID:
                // UnionPay tables name these fields traceid and orderid, while WeChat and Ali Pay
                // use trace_id and out_trade_no. For example, OrderKeyOutTradeNo with
                // BCPayUPRefund queries orderid in un_pre_refund__.
                keyString = (type == BCPayOrderType.BCPayUPPay || type == BCPayOrderType.BCPayUPRefund)
                        ? "traceid"
                        : "trace_id";
                break;
            case OrderKeyOutTradeNo:
                keyString = type == BCPayOrderType.BCPayUPPay || type == BCPayOrderType.BCPayUPRefund
                        ? "orderid"
                        : "out_trade_no";
                break;
            case OrderKeyOutRefundNo:
                // out_refund_no is used for every type, including the pay types.
                keyString = "out_refund_no";
                break;
            default:
                break;
        }

        String className = "";
        switch (type) {
            case BCPayWxPay:
                className = BCUtilPrivate.mBCWeChatPayClassName;
                break;
            case BCPayAliPay:
                className = BCUtilPrivate.mBCAliPayClassName;
                break;
            case BCPayUPPay:
                className = BCUtilPrivate.mBCUPPayClassName;
                break;
            case BCPayWxRefund:
                className = BCUtilPrivate.mBCWeChatRefundClassName;
                break;
            case BCPayAliRefund:
                className = BCUtilPrivate.mBCAliRefundClassName;
                break;
            case BCPayUPRefund:
                className = BCUtilPrivate.mBCUPRefundClassName;
                break;
            default:
                break;
        }

        // The result is null unless both a field name and a class name were found, and callers
        // treat null as an invalid query.
        if(BCUtil.isValidString(keyString) && BCUtil.isValidString(className)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(keyString, className);
            return map;
        }

        return null;
    }
}
