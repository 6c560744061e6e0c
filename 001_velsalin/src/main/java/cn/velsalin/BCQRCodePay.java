package cn.velsalin;

import android.graphics.Bitmap;

import com.google.gson.Gson;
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

public class BCQRCodePay {
    private static final String TAG = "BCQRCodePay";

    private static BCQRCodePay instance = null;

    private BCQRCodePay() {
    }

    public static synchronized BCQRCodePay getInstance() {
        if (instance == null)
        {
            instance = new BCQRCodePay();
        }
        return instance;
    }

    private String getValidString(String str) {
        String result = "";
        if (BCUtil.isValidString(str)) {
            result = str;
        }
        return result;
    }

    private Map<String, Object> prepareParametersForPay() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (BCCache.getInstance().appId == null ||
                BCCache.getInstance().appSecret == null) {
            return null;
        }

        parameters.put("appId", BCCache.getInstance().appId);
        parameters.put("appSign",
                BCUtilPrivate.getAppSignature(BCCache.getInstance().appId,
                        BCCache.getInstance().appSecret));
        return parameters;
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
        String url = "http://203.0.113.10:8080/1/pay/wxmp/prepare?para=" + uri;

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
            Gson res = new Gson();
            Map<String, Object> responseMap = res.fromJson(ret, HashMap.class);
            String code_url = (String) responseMap.get("code_url");
            Bitmap bitmap = createQRImage(code_url, qrWidth, qrHeight);

            return new BCQRCodeResult(true, bitmap);
        } catch (IOException e) {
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

    public Bitmap createQRImage(String url, final int QR_WIDTH, final int QR_HEIGHT) throws WriterException {

        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        //图像数据转换，使用了矩阵转换
        BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
        int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
        //下面这里按照二维码的算法，逐个生成二维码的图片，
        //两个for循环是图片横列扫描的结果
        for (int y = 0; y < QR_HEIGHT; y++) {
            for (int x = 0; x < QR_WIDTH; x++) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * QR_WIDTH + x] = 0xff000000;
                } else {
                    pixels[y * QR_WIDTH + x] = 0xffffffff;
                }

            }

        }

        Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);

        bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
        return bitmap;
    }
}
