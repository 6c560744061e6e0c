/*
 * Drives BCPay's payment, refund and order-query calls and BCQRCodePay's QR calls against a
 * CloudServer and the WeChat, Alipay and UnionPay SDK classes, whose static getters expose what
 * they were last handed. Before each test, Cloud.start supplies the server and BCPay is fetched
 * for a new activity. Orders are created through the SDK, then marked paid, or their refunds
 * marked finished, by editing server rows directly. The SDK's queries and refund checks are then
 * asserted against those rows. Async variants are checked by waiting with Cloud.await until their
 * callback has stored a result.
 */
package cn.velsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import cn.velsalin.BCPay.BCPayOrderKey;
import cn.velsalin.BCPay.BCPayOrderType;
import cn.velsalin.async.BCMapResult;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;

/** Payments, refunds, order queries and QR codes through the cloud and payment stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PayAndQRCodeTest {

    /**
     * This is the message the server returns for missing or malformed parameters, such as an empty
     * description, a blank amount, a null fee or a WeChat fee of 1.5.
     */
    private static final String INVALID = "parameters: 不合法的参数.";
    /**
     * This is the message for a refund request that was stored and is waiting for the merchant to
     * handle it.
     */
    private static final String REFUND_MADE = "退款订单已经生成，等待商家处理";

    private CloudServer server;
    private BCPay pay;

    @Before
    public void start() throws Exception {
        server = Cloud.start();
        pay = BCPay.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Sets one column on the order row found by its order number. Exactly one row must change, so
     * a wrong table or key fails here rather than in a later assertion.
     */
    private void markPaid(String table, String column, String orderNo, String paidColumn, String paidValue) {
        assertEquals(1, server.updateRows(table, column, orderNo, Map.of(paidColumn, paidValue)));
    }

    /**
     * Marks the refund with this number finished. After that, the order accepts its next refund,
     * as the WeChat refund test relies on.
     */
    private void finishRefund(String table, String refundNo) {
        assertEquals(1, server.updateRows(table, "out_refund_no", refundNo, Map.of("finish", true)));
    }

    /**
     * Queries orders by key and requires exactly one match before returning it.
     */
    private Map<String, Object> onlyOrder(BCPayOrderKey key, String value, BCPayOrderType type) {
        List<Map<String, Object>> orders = pay.queryOrderByKey(key, value, type);
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    @Test
    public void weChatPayHandsTheServersRequestToWeChat() {
        // WeChat must already be registered with the app id from the server's app info before any
        // payment call is made.
        assertEquals(Cloud.WECHAT_APP_ID, WXAPIFactory.getRegisteredAppId());
        // With the wallet answer off, the request is still built and handed to WeChat, but the
        // call reports failure. The PayReq carries the server's prepay id, the fixed package
        // "Sign=WXPay" and a 32-hex-digit sign.
        BCResult unpaid = pay.reqWXPayment("Book", "100", "wx-1", "trace-w1");
        assertFalse(unpaid.isSuccess());
        PayReq request = WXAPIFactory.getLastRequest();
        assertEquals(Cloud.WECHAT_APP_ID, request.appId);
        assertTrue(request.prepayId.startsWith("wx"));
        assertEquals("Sign=WXPay", request.packageValue);
        assertTrue(request.sign.matches("[0-9a-f]{32}"));
        // A second order with the same number is refused, and nothing new reaches WeChat, so the
        // last request is still the same object.
        assertEquals("order wx-1 exists", pay.reqWXPayment("Book", "100", "wx-1", "trace-w1").getMsgInfo());
        assertSame(request, WXAPIFactory.getLastRequest());

        // An unpaid WeChat order reads as TRADE_CANCEL. After trade_state is set to "0" on its
        // row, it reads as TRADE_SUCCESS, found here by trace id.
        Map<String, Object> order = onlyOrder(BCPayOrderKey.OrderKeyOutTradeNo, "wx-1", BCPayOrderType.BCPayWxPay);
        assertEquals("TRADE_CANCEL", order.get("trade_state"));
        assertEquals("Book", order.get("subject"));
        assertEquals("100", order.get("total_fee"));
        markPaid("wechat_pay_result__", "out_trade_no", "wx-1", "trade_state", "0");
        assertEquals("TRADE_SUCCESS",
                onlyOrder(BCPayOrderKey.OrderKeyTraceID, "trace-w1", BCPayOrderType.BCPayWxPay).get("trade_state"));
        // Querying by refund number for a payment type finds an empty list, while a blank value
        // gives null rather than a list.
        assertTrue(pay.queryOrderByKey(BCPayOrderKey.OrderKeyOutRefundNo, "wx-1", BCPayOrderType.BCPayWxPay).isEmpty());
        assertNull(pay.queryOrderByKey(BCPayOrderKey.OrderKeyOutTradeNo, " ", BCPayOrderType.BCPayWxPay));

        // The wallet answer is static on WXAPIFactory, so the finally block turns it off again for
        // the tests that follow.
        WXAPIFactory.setWalletAnswer(true);
        try {
            assertTrue(pay.reqWXPayment("Pen", "5", "wx-2", "trace-w2").isSuccess());
        } finally {
            WXAPIFactory.setWalletAnswer(false);
        }
    }

    @Test
    public void weChatRefundFollowsWhatTheOrderAllows() {
        pay.reqWXPayment("Lamp", "100", "wx-r", "trace-wr");
        // Unpaid orders cannot be refunded ("this order's payment failed, refund not supported"),
        // and a refund attempt on them is refused as not paid.
        assertEquals("该订单支付失败，不支持退款", pay.canRefundForWeChatPay("wx-r").getMsgInfo());
        assertEquals("order wx-r is not paid", pay.refundWxPayStartRefund("wx-r", "rf-1", "broken", "60").getMsgInfo());
        markPaid("wechat_pay_result__", "out_trade_no", "wx-r", "trade_state", "0");

        // A paid order reports its refundable amount as "100.0". A fee of 1.5 and an empty order
        // number are both rejected as invalid parameters.
        BCResult refundable = pay.canRefundForWeChatPay("wx-r");
        assertTrue(refundable.isSuccess());
        assertEquals("100.0", refundable.getMsgInfo());
        assertEquals(INVALID, pay.refundWxPayStartRefund("wx-r", "rf-1", "broken", "1.5").getMsgInfo());
        assertEquals(INVALID, pay.canRefundForWeChatPay("").getMsgInfo());

        // While rf-1 is open, the check reports a refund in progress and a second refund is
        // refused. Once rf-1 finishes, 100 - 60 = 40 remains, so 50 is refused and 40 is taken.
        // After that finishes, nothing is left to refund.
        assertTrue(pay.refundWxPayStartRefund("wx-r", "rf-1", "broken", "60").isSuccess());
        assertEquals("正在退款中", pay.canRefundForWeChatPay("wx-r").getMsgInfo());
        assertFalse(pay.refundWxPayStartRefund("wx-r", "rf-2", "again", "10").isSuccess());
        finishRefund("wechat_pre_refund__", "rf-1");
        assertEquals("refund exceeds the 40 left", pay.refundWxPayStartRefund("wx-r", "rf-2", "all", "50").getMsgInfo());
        assertTrue(pay.refundWxPayStartRefund("wx-r", "rf-2", "rest", "40").isSuccess());
        finishRefund("wechat_pre_refund__", "rf-2");
        assertEquals("该订单已没有可退款金额", pay.canRefundForWeChatPay("wx-r").getMsgInfo());

        // Refund rows can be found by refund number or by order number; the order-number query
        // returns both rf-1 and rf-2.
        Map<String, Object> refund = onlyOrder(BCPayOrderKey.OrderKeyOutRefundNo, "rf-1", BCPayOrderType.BCPayWxRefund);
        assertEquals("wx-r", refund.get("out_trade_no"));
        assertEquals("60", refund.get("refund_fee"));
        assertEquals(true, refund.get("refund_finish"));
        assertEquals(2, pay.queryOrderByKey(BCPayOrderKey.OrderKeyOutTradeNo, "wx-r", BCPayOrderType.BCPayWxRefund).size());
    }

    @Test
    public void aliPayHandsTheOrderStringToPayTaskAndRefunds() {
        // PayTask receives the current activity and an order string containing the quoted
        // out_trade_no. Its UNPAID answer comes back as the message of a successful call.
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        BCResult unpaid = BCPay.getInstance(current).reqAliPayment("trace-a1", "ali-1", "Pen", "Blue pen", "200");
        assertTrue(unpaid.isSuccess());
        assertEquals(PayTask.UNPAID, unpaid.getMsgInfo());
        assertSame(current, PayTask.getLastActivity());
        assertTrue(PayTask.getLastOrderString().contains("out_trade_no=\"ali-1\""));
        assertEquals(INVALID, pay.reqAliPayment("trace-a1", "ali-1", "Pen", "", "200").getMsgInfo());
        assertEquals("order ali-1 exists", pay.reqAliPayment("trace-a1", "ali-1", "Pen", "Blue pen", "200").getMsgInfo());

        // A refund needs a paid order. Once trade_status and trade_no are set, the order query
        // shows the trade number under trace_no. A null fee is invalid, and a valid request is
        // stored as a pending refund row.
        assertEquals("order ali-1 is not paid", pay.reqAliRefund("ali-1", "ar-1", "150", "broken").getMsgInfo());
        markPaid("ali_pay_result__", "out_trade_no", "ali-1", "trade_status", "TRADE_SUCCESS");
        server.updateRows("ali_pay_result__", "out_trade_no", "ali-1", Map.of("trade_no", "2020010200001"));
        Map<String, Object> order = onlyOrder(BCPayOrderKey.OrderKeyTraceID, "trace-a1", BCPayOrderType.BCPayAliPay);
        assertEquals("TRADE_SUCCESS", order.get("trade_status"));
        assertEquals("2020010200001", order.get("trace_no"));
        assertEquals(INVALID, pay.reqAliRefund("ali-1", "ar-1", null, "broken").getMsgInfo());
        assertEquals(REFUND_MADE, pay.reqAliRefund("ali-1", "ar-1", "150", "broken").getMsgInfo());
        Map<String, Object> refund = onlyOrder(BCPayOrderKey.OrderKeyOutTradeNo, "ali-1", BCPayOrderType.BCPayAliRefund);
        assertEquals("150", refund.get("refund_fee"));
        assertEquals("ar-1", refund.get("out_refund_no"));
        assertEquals("ali-1", refund.get("out_trade_no"));
    }

    @Test
    public void unionPayHandsTheTnToUnionPayAndRefunds() {
        // UnionPay gets the tn the server stored on the order row. With no UnionPay app present,
        // the call still succeeds and reports the NO_APP code as text.
        BCResult started = pay.reqUnionPayment("trace-u1", "Cup", "un-1", "300");
        assertTrue(started.isSuccess());
        assertEquals(String.valueOf(UPPayAssistEx.NO_APP), started.getMsgInfo());
        assertEquals(server.rows("un_pay_result__").get(0).get("tn"), UPPayAssistEx.getLastTn());
        assertEquals(INVALID, pay.reqUnionPayment("trace-u1", "Cup", "un-1", " ").getMsgInfo());

        Map<String, Object> order = onlyOrder(BCPayOrderKey.OrderKeyTraceID, "trace-u1", BCPayOrderType.BCPayUPPay);
        assertEquals("un-1", order.get("out_trade_no"));
        assertEquals("TRADE_CANCEL", order.get("trade_state"));
        assertEquals("order un-1 is not paid", pay.reqUnionRefund("un-1", "100", "ur-1", "late").getMsgInfo());
        // UnionPay rows are keyed by orderid and count as paid when respcode is "00". An empty
        // refund number is invalid, and a valid refund copies the order's body into its row.
        markPaid("un_pay_result__", "orderid", "un-1", "respcode", "00");
        assertEquals("TRADE_SUCCESS",
                onlyOrder(BCPayOrderKey.OrderKeyOutTradeNo, "un-1", BCPayOrderType.BCPayUPPay).get("trade_state"));
        assertEquals(INVALID, pay.reqUnionRefund("un-1", "100", "", "late").getMsgInfo());
        assertEquals(REFUND_MADE, pay.reqUnionRefund("un-1", "100", "ur-1", "late").getMsgInfo());
        Map<String, Object> refund = onlyOrder(BCPayOrderKey.OrderKeyOutRefundNo, "ur-1", BCPayOrderType.BCPayUPRefund);
        assertEquals("un-1", refund.get("out_trade_no"));
        assertEquals("100", refund.get("refund_fee"));
        assertEquals("Cup", refund.get("body"));
    }

    /**
     * Runs an async call with a callback that records "success:msgInfo", then waits until it is
     * set. A null message shows as "null", so a missing message stays visible in the compared
     * text.
     */
    private static String callback(Consumer<BCPayCallback> call) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        call.accept((success, msgInfo) -> answer.set(success + ":" + msgInfo));
        return Cloud.await(answer::get);
    }

    @Test
    public void asyncPayRefundAndQueryCallBack() throws Exception {
        // Async payments end in the same answers as the blocking calls, and BCPay.payCallback
        // remains set afterwards. WeChat reports false with no message while the wallet answer is
        // off.
        assertEquals("false:null", callback(c -> pay.reqWXPaymentAsync("Box", "100", "wx-a", "trace-wa", c)));
        assertEquals("true:" + PayTask.UNPAID, callback(c -> pay.reqAliPaymentAsync("trace-aa", "ali-a", "Box", "Big box", "100", c)));
        assertEquals("true:-1", callback(c -> pay.reqUnionPaymentAsync("trace-ua", "Box", "un-a", "100", c)));
        assertNotNull(BCPay.payCallback);
        markPaid("wechat_pay_result__", "out_trade_no", "wx-a", "trade_state", "0");
        markPaid("ali_pay_result__", "out_trade_no", "ali-a", "trade_status", "TRADE_SUCCESS");
        markPaid("un_pay_result__", "orderid", "un-a", "respcode", "00");

        // A WeChat refund gives no message on success, while Alipay and UnionPay refunds give the
        // pending-refund text.
        assertEquals("true:100.0", callback(c -> pay.canRefundForWeChatPayAsync("wx-a", c)));
        assertEquals("true:null", callback(c -> pay.refundWxPayStartRefundAsync("wx-a", "rf-a", "why", "100", c)));
        assertEquals("true:" + REFUND_MADE, callback(c -> pay.reqAliRefundAsync("ali-a", "ar-a", "100", "why", c)));
        assertEquals("true:" + REFUND_MADE, callback(c -> pay.reqUnionRefundAsync("un-a", "100", "ur-a", "why", c)));

        AtomicReference<List<Map<String, Object>>> refunds = new AtomicReference<>();
        // The query callback receives the list of order maps itself rather than a BCResult.
        pay.queryOrderByKeyAsync(BCPayOrderKey.OrderKeyOutTradeNo, "un-a", BCPayOrderType.BCPayUPRefund, refunds::set);
        assertEquals("ur-a", Cloud.await(refunds::get).get(0).get("out_refund_no"));
    }

    /**
     * Returns code_url from the WeChat order row with this order number, or null when no row
     * matches. The QR results are compared with this stored value.
     */
    private String codeUrlOf(String orderNo) {
        for (Map<String, Object> row : server.rows("wechat_pay_result__")) {
            if (orderNo.equals(row.get("out_trade_no"))) {
                return (String) row.get("code_url");
            }
        }
        return null;
    }

    @Test
    public void qrCodesForWeChatAndAliPay() throws Exception {
        BCQRCodePay qr = BCQRCodePay.getInstance();
        // The plain form returns the code URL as its message. The form taking a trade type and a
        // size encodes that URL into a bitmap of exactly that size, which decodes back to the
        // stored URL. A repeated order number fails in both forms.
        BCResult url = qr.reqWXQRCodePay("QR book", "100", "qr-1");
        assertTrue(url.isSuccess());
        assertTrue(url.getMsgInfo().startsWith("weixin://"));
        assertEquals(codeUrlOf("qr-1"), url.getMsgInfo());
        assertEquals("order qr-1 exists", qr.reqWXQRCodePay("QR book", "100", "qr-1").getMsgInfo());

        BCQRCodeResult image = qr.reqWXQRCodePay("NATIVE", "QR pen", "100", "qr-2", 240, 200);
        assertTrue(image.isSuccess());
        assertEquals(240, image.getBitmap().getWidth());
        assertEquals(200, image.getBitmap().getHeight());
        assertEquals(codeUrlOf("qr-2"), OfflineJobsTest.decode(image.getBitmap()));
        assertFalse(qr.reqWXQRCodePay("NATIVE", "QR pen", "100", "qr-2", 240, 200).isSuccess());

        Map<String, Object> biz = Map.of("out_trade_no", "aq-1", "total_fee", "100", "subject", "QR cup");
        // Alipay QR takes a method name, an optional buyer code and the business fields as a map.
        // precreate answers with a qr_code and the order number. An empty method returns its error
        // under errMsg instead of throwing.
        BCMapResult ali = qr.reqAliQRCodePay("alipay.trade.precreate", null, biz);
        assertEquals("aq-1", ali.getMap().get("out_trade_no"));
        assertTrue(((String) ali.getMap().get("qr_code")).startsWith("ali-qr:"));
        assertEquals("method needed", qr.reqAliQRCodePay("", null, biz).getMap().get("errMsg"));

        AtomicReference<BCResult> asyncUrl = new AtomicReference<>();
        qr.reqWXQRCodePayAsync("QR mug", "100", "qr-3", asyncUrl::set);
        String asyncCodeUrl = Cloud.await(asyncUrl::get).getMsgInfo();
        assertEquals(codeUrlOf("qr-3"), asyncCodeUrl);
        AtomicReference<BCQRCodeResult> asyncImage = new AtomicReference<>();
        qr.reqWXQRCodePayAsync("NATIVE", "QR cap", "100", "qr-4", 200, 200, asyncImage::set);
        Bitmap bitmap = Cloud.await(asyncImage::get).getBitmap();
        assertEquals(codeUrlOf("qr-4"), OfflineJobsTest.decode(bitmap));
        AtomicReference<BCMapResult> asyncAli = new AtomicReference<>();
        // For alipay.trade.pay, the buyer code passed as the second argument comes back as
        // qr_code.
        qr.reqAliQRCodePayAsync("alipay.trade.pay", "buyer-code-9", Map.of("out_trade_no", "aq-2", "total_fee", "5"), asyncAli::set);
        assertEquals("buyer-code-9", Cloud.await(asyncAli::get).getMap().get("qr_code"));
    }
}
