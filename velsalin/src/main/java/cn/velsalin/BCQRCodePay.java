package cn.velsalin;

import android.graphics.Bitmap;
import android.graphics.Color;

import cn.velsalin.async.BCMapCallback;
import cn.velsalin.async.BCMapResult;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * BCQRCodePay class used for Wechat and Alipay payment by QRCode.
 */
public class BCQRCodePay {

    private final static String TAG = "BCQRCodePay";

    private static BCQRCodePay instance;
    /**
     *    private constructor.
    */
    private BCQRCodePay() {
    }

    /**
     * get the unique instance of this object
    */
    public static synchronized BCQRCodePay getInstance() {
        if (instance == null) {
            instance = new BCQRCodePay();
        }
        return instance;
    }

    private String getValidString(String str) {
        return BCUtil.isValidString(str) ? str: "";
    }

    /**
     * Construct basic parameters needed for payment, such as app id, signature
    */
    private Map<String, Object> prepareParametersForPay() {
        Map<String, Object> parameters = new HashMap<String, Object>();

        BCCache cache = BCCache.getInstance();
        if (cache.appId == null || cache.appSecret == null) {
            return null;
        } 
        parameters.put("appId", cache.appId);
        parameters.put("appSign", BCUtilPrivate.getAppSignature(cache.appId,
                    cache.appSecret));
        
        return parameters;
    }

    /**
     * Request wechat QRcode pay order.
     * @param body         Bill title.
     * @param total_fee    Total fee of the bill.
     * @param out_trade_no Bill number in your system.
     *
     * @return result whose data is the QRcode url on success, or an error message otherwise
     */
    BCResult reqWXQRCodePay(String body, String total_fee, String out_trade_no) {

        Map<String, Object> parameters = prepareParametersForPay();

        if (parameters == null) {
            return new BCResult(false, "parameters: app Key needs to be specified.");
        }

        // total_fee and out_trade_no are sent exactly as given. No format or range check is made
        // here.
        parameters.put("trade_type","NATIVE");
        parameters.put("body",body);
        parameters.put("total_fee",total_fee);
        parameters.put("out_trade_no",out_trade_no);

        // The wrapped query string is appended to the prepare endpoint's base address.
        String uri = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
        uri = BCUtilPrivate.mApiQRCodePayWeChatPrepare + uri;
        HttpResponse response = BCUtil.httpGet(uri);

        if (null == response) {
            return new BCResult(false, "Network Error");
        }

        if (response.getStatusLine().getStatusCode() == 200) {
            try {
                //get request return string
                String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
                //analyze request result
                Gson gson = new Gson();
                Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);

                String basicErrorMsg = BCUtilPrivate.getErrorMsgInResponse(responseMap);

                //handle with the errors
                if (basicErrorMsg != null) {
                    return new BCResult(false, basicErrorMsg);
                }

                // A response without "code_url" still counts as success, with null data.
                String code_url = (String) responseMap.get("code_url");
                return new BCResult(true, code_url);
            } catch (IOException | JsonSyntaxException e) {
                return new BCResult(false, "Invalid Response");
            }
            
        } else {
            // A non-200 status gives the same message as no response at all.
            return new BCResult(false, "Network Error");
        }
    }

    /**
     * Asynchronously request wechat QRcode pay order.
     * @param body         Bill title.
     * @param total_fee    Total fee of the bill.
     * @param out_trade_no Bill number in your system.
     * @param callback   a callback closure. If the request is successful, the 
     *                    data property of the result object will be a  String
     *                    holding the QRcode url. Nothing is done when it is null.
     *                    The closure method should be implemented
     *                    as BCCallback done(BCResult result).
     */
     public void reqWXQRCodePayAsync(final String body,
            final String total_fee,
            final String out_trade_no,
			final BCCallback callback) {

        // With a null callback, the order request is never sent.
        if (callback==null){
            return;
        }

        // The callback runs on this background thread, so UI work in it must be posted to the main
        // thread.
        new Thread(){
            public void run(){
            	BCResult result = reqWXQRCodePay(body, total_fee, out_trade_no);
                callback.done(result);
            }
        }.start();
    }

    /**
     * Request Alipay QRcode pay order.
     * @param method    Request method name.
     * @param qrcode    QRcode, only sent when not empty.
     * @param biz_data  Business data, only sent when not empty.
     * @return {@link cn.velsalin.async.BCMapResult BCMapResult} holding the response,
     *         or null when the request fails
     */
    BCMapResult reqAliQRCodePay(String method,String qrcode,Map<String,Object> biz_data){

        Map<String, Object> parameters = prepareParametersForPay();

        if (parameters == null) {
            return null;
        }

        parameters.put("method",method);
        // An empty qrcode or biz_data is omitted from the request rather than sent empty.
        if(!StrUtil.empty(qrcode))
            parameters.put("qrcode",qrcode);
        if(biz_data!=null && !biz_data.isEmpty())
            parameters.put("biz_data",biz_data);

        String uri = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
        uri = BCUtilPrivate.mApiPayAliQRSign + uri;
        HttpResponse response = BCUtil.httpGet(uri);
        if (response == null) {
            return null;
        }

        if (response.getStatusLine().getStatusCode() == 200) {
            try {
                Gson gson = new Gson();
                String ret = EntityUtils.toString(response.getEntity(),"UTF-8");
                Map<String,Object> responseMap = gson.fromJson(ret, HashMap.class);
                return new BCMapResult(responseMap);
            } catch (IOException | JsonSyntaxException e) {
            }
        }
        // Missing credentials, no response, a non-200 status or a read failure all end here. The
        // async callback then receives null, and callers must check for it.
        return null;
    }

    /**
     * Asynchronously request Alipay QRcode pay order.
     * @param method    Request method name.
     * @param qrcode    QRcode, only sent when not empty.
     * @param biz_data  Business data, only sent when not empty.
     * @param callback   a callback closure. If the request is successful, the
     *                    data property of the result object will be a  Map.
     *                    Nothing is done when it is null.
     *                    The closure method should be implemented
     *                    as BCMapCallback done(BCMapResult result).
     */
    public void reqAliQRCodePayAsync(final String method,final String qrcode
            ,final Map<String,Object> biz_data,final BCMapCallback callback){

        if (callback == null) {
            return;
        }

        new Thread() {
            public void run() {
                BCMapResult result = reqAliQRCodePay(method, qrcode, biz_data);
                callback.done(result);
            }
        }.start();
    }

    BCQRCodeResult reqWXQRCodePay(final String trade_type, final String body, final String total_fee,
                                  final String out_trade_no, final int qrWidth, final int qrHeight) {
        // 参数准备
        Map<String, Object> parameters = prepareParametersForPay();
        if (parameters == null) {
            return new BCQRCodeResult(false, null);
        }

        parameters.put("trade_type", trade_type);
        parameters.put("body", body);
        parameters.put("total_fee", total_fee);
        parameters.put("out_trade_no", out_trade_no);

        String uri = BCUtilPrivate.getWrappedParametersForGetRequest(parameters);
        String url = BCUtilPrivate.mApiQRCodePayWeChatPrepare + uri;

        HttpResponse response = BCUtil.httpGet(url);
        if (null == response) {
            return new BCQRCodeResult(false, null);
        }
        if (response.getStatusLine().getStatusCode() != 200) {
            // 网络请求出错
            return new BCQRCodeResult(false, null);
        }

        try {
            String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            Gson gson = new Gson();
            Map<String, Object> responseMap = gson.fromJson(ret, HashMap.class);
            // A refused order has no code_url to draw.
            if (BCUtilPrivate.getErrorMsgInResponse(responseMap) != null) {
                return new BCQRCodeResult(false, null);
            }
            String code_url = (String) responseMap.get("code_url");
            Bitmap bitmap = createQRImage(code_url, qrWidth, qrHeight);

            return new BCQRCodeResult(true, bitmap);
        } catch (IOException | JsonSyntaxException e) {
            return new BCQRCodeResult(false, null);
        } catch (WriterException e) {
            return new BCQRCodeResult(false, null);
        }
    }

    public void reqWXQRCodePayAsync(final String trade_type, final String body, final String total_fee,
                                    final String out_trade_no, final int qrWidth, final int qrHeight,
                                    final BCQRCodeCallback callback) {
        if (callback == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                BCQRCodeResult result = reqWXQRCodePay(trade_type, body, total_fee, out_trade_no,
                        qrWidth, qrHeight);
                callback.done(result);
            }
        }.start();
    }

    public Bitmap createQRImage(String url, final int qrWidth, final int qrHeight) throws WriterException {

        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        //图像数据转换，使用了矩阵转换
        BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, qrWidth, qrHeight, hints);
        int[] pixels = new int[qrWidth * qrHeight];
        //下面这里按照二维码的算法，逐个生成二维码的图片，
        //两个for循环是图片横列扫描的结果
        for (int y = 0; y < qrHeight; y++) {
            for (int x = 0; x < qrWidth; x++) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * qrWidth + x] = Color.BLACK;
                } else {
                    pixels[y * qrWidth + x] = Color.WHITE;
                }

            }

        }

        Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);

        bitmap.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);
        return bitmap;
    }
}
