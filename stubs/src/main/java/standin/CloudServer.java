package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud service the SDK talks to, which can't be had here: one small server on
 * 127.0.0.1 serving {@code http://127.0.0.1:PORT/1/} for one app (its id, secret and WeChat app
 * id). Every call but {@code nodes} and {@code status} must carry {@code appSign}, the MD5 of id
 * and secret. It keeps rows per table in memory; its pay calls record orders and refunds as rows
 * of the tables the SDK's order queries read, unpaid until a test marks one paid with
 * {@link #updateRows}. Its location calls know a few places only. Start it alone with
 * {@code main}: APP_ID APP_SECRET WECHAT_APP_ID [PORT].
 */
public class CloudServer {

    static final String BACKDOOR_KEY = "YOUR_BACKDOOR_KEY";
    static final double ADDRESS_RANGE_KM = 50;

    /** name, latitude, longitude, the IP prefix placed there, then the address fields. */
    static final String[][] PLACES = {
        {"Shanghai", "31.2304", "121.4737", "127.", "1 People's Avenue, Huangpu, Shanghai, China", "Shanghai",
            "Huangpu", "Shanghai", "People's Avenue", "1", "China", "CN", "Asia/Shanghai", "Asia"},
        {"Beijing", "39.9087", "116.3975", "192.0.2.", "1 Chang'an Avenue, Dongcheng, Beijing, China", "Beijing",
            "Dongcheng", "Beijing", "Chang'an Avenue", "1", "China", "CN", "Asia/Shanghai", "Asia"},
        {"Hangzhou", "30.2425", "120.1500", "198.51.100.", "2 Nanshan Road, Xihu, Hangzhou, China", "Hangzhou",
            "Xihu", "Zhejiang", "Nanshan Road", "2", "China", "CN", "Asia/Shanghai", "Asia"},
    };
    static final String[] ADDRESS_KEYS = {"formatted_address", "city", "district", "province", "street",
        "street_number", "country", "country_code", "time_zone", "continent"};

    private final Gson gson = new Gson();
    private final String appId;
    private final String appSecret;
    private final String appInfoId = UUID.randomUUID().toString();
    private final long appInfoTime = System.currentTimeMillis();
    private final String wechatAppId;
    private volatile String masterKey;
    private volatile int answerDelayMillis;
    private HttpServer server;
    private int port;

    /** table name to column types (column to type code) and rows (objectid to row); guarded by this. */
    private final Map<String, Map<String, String>> types = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> tables = new HashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();

    public CloudServer(String appId, String appSecret, String wechatAppId) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.wechatAppId = wechatAppId;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: CloudServer APP_ID APP_SECRET WECHAT_APP_ID [PORT]");
            System.exit(2);
        }
        CloudServer cloud = new CloudServer(args[0], args[1], args[2]);
        cloud.start(args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("Cloud stand-in serving " + cloud.getBaseUrl());
    }

    /**
     * Starts serving on 127.0.0.1; port 0 takes a free port the first time and the same port on a
     * later start, so a stopped server comes back where the SDK expects it, with its rows.
     */
    public synchronized CloudServer start(int wantedPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort != 0 ? wantedPort : port), 0);
        server.createContext("/1/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + "/1/";
    }

    /** Requests carrying a master key are refused unless it is this one (none by default). */
    public void setMasterKey(String key) {
        masterKey = key;
    }

    /** Every answer waits this long first, as a slow network would. */
    public void setAnswerDelay(int millis) {
        answerDelayMillis = millis;
    }

    /** Adds a row to a table, with the type code of each column; returns its objectid. */
    public synchronized String addRow(String table, Map<String, Object> values, Map<String, String> columnTypes) {
        Map<String, Object> row = newRow();
        row.putAll(values);
        types.computeIfAbsent(table, t -> new LinkedHashMap<>()).putAll(columnTypes);
        tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).put((String) row.get("objectid"), row);
        return (String) row.get("objectid");
    }

    /**
     * Puts the changes into every row of the table whose column holds value; returns how many. A new
     * column is typed by its value: b for a Boolean, d for a number, else s.
     */
    public synchronized int updateRows(String table, String column, Object value, Map<String, Object> changes) {
        List<Map<String, Object>> found = find(table, column, value);
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            Object changed = change.getValue();
            types.computeIfAbsent(table, t -> new LinkedHashMap<>()).putIfAbsent(change.getKey(),
                    changed instanceof Boolean ? "b" : changed instanceof Number ? "d" : "s");
        }
        for (Map<String, Object> row : found) {
            row.putAll(changes);
            row.put("updatedat", System.currentTimeMillis());
        }
        return found.size();
    }

    /** Copies of a table's rows. */
    public synchronized List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> row : table(table).values()) {
            copies.add(new LinkedHashMap<>(row));
        }
        return copies;
    }

    /** The analytics events received, oldest first. */
    public synchronized List<Map<String, Object>> events() {
        return new ArrayList<>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> answer;
        try {
            if (answerDelayMillis > 0) {
                Thread.sleep(answerDelayMillis);
            }
            String path = exchange.getRequestURI().getPath().substring("/1/".length());
            answer = answer(path, readParameters(exchange), exchange.getRemoteAddress().getAddress().getHostAddress());
            if (answer == null) {
                status = 404;
                answer = error(404, "no such call: " + path);
            }
        } catch (Exception e) {
            status = 500;
            answer = error(500, String.valueOf(e));
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET calls carry their JSON as ?para=, the others as the body. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> readParameters(HttpExchange exchange) throws IOException {
        String json = null;
        if ("GET".equals(exchange.getRequestMethod())) {
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("para=")) {
                        json = URLDecoder.decode(pair.substring(5), "UTF-8");
                    }
                }
            }
        } else {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            json = body.toString(StandardCharsets.UTF_8);
        }
        Map<String, Object> parameters = json == null || json.isEmpty() ? null : gson.fromJson(json, HashMap.class);
        return parameters == null ? new HashMap<>() : parameters;
    }

    private synchronized Map<String, Object> answer(String path, Map<String, Object> p, String callerIp) {
        if (path.equals("nodes")) {
            return ok("nodes", List.of("http://127.0.0.1:" + port));
        }
        if (path.equals("status")) {
            return ok();
        }
        if (!appId.equals(p.get("appId")) || !md5(appId + appSecret).equals(p.get("appSign"))) {
            return error(1, "invalid appSign");
        }
        if (p.get("masterKey") != null && !p.get("masterKey").equals(masterKey)) {
            return error(2, "invalid masterKey");
        }
        switch (path) {
            case "query/byId":
                return queryById(text(p.get("table")), text(p.get("objectId")));
            case "query/byCondition":
                return queryByCondition(text(p.get("table")), (Map<String, Object>) p.get("conditions"));
            case "insert":
                return save(text(p.get("table")), null, p.get("columns"));
            case "modify/byId":
                return save(text(p.get("table")), text(p.get("objectId")), p.get("columns"));
            case "delete/byId":
                return table(text(p.get("table"))).remove(text(p.get("objectId"))) == null
                        ? error(3, "object not found") : ok();
            case "location/getGpsByIp":
                return gpsByIp(p.get("ip") != null ? text(p.get("ip")) : callerIp);
            case "location/getInfo":
                return addressOf(number(p.get("latitude")), number(p.get("longitude")));
            case "analysis/event":
                events.add(p);
                return ok();
            case "pay/weChat/prepare":
                return weChatPrepare(p);
            case "pay/wxmp/prepare":
                return weChatQRPrepare(p);
            case "pay/weChat/refund/queryBill":
                return weChatQueryBill(text(p.get("wx_outTradeNo")));
            case "pay/weChat/refund/startRefund":
                return refund("wechat_pay_result__", "out_trade_no", "trade_state", "0", "total_fee",
                        "wechat_pre_refund__", p.get("out_trade_no"), p.get("out_refund_no"), p.get("refundAmount"),
                        p.get("refundReason"));
            case "pay/ali/sign":
                return aliSign(p);
            case "pay/ali/qrsign":
                return aliQRSign(p);
            case "pay/ali/refund/startRefund":
                return refund("ali_pay_result__", "out_trade_no", "trade_status", "TRADE_SUCCESS", "total_fee",
                        "ali_pre_refund__", p.get("out_trade_no"), p.get("batch_no"), p.get("refund_fee"),
                        p.get("refund_reason"));
            case "pay/un/sign":
                return unionPaySign(p);
            case "pay/un/refund/startRefund":
                return refund("un_pay_result__", "orderid", "respcode", "00", "txnamt",
                        "un_pre_refund__", p.get("orderId"), p.get("out_refund_no"), p.get("refund_fee"),
                        p.get("refund_reason"));
            default:
                return null;
        }
    }

    // ---- objects ----

    private Map<String, Object> queryById(String table, String objectId) {
        Map<String, Object> row;
        if ("tmp".equals(table) && BACKDOOR_KEY.equals(objectId)) {
            row = new LinkedHashMap<>();
            row.put("objectid", appInfoId);
            row.put("createdat", appInfoTime);
            row.put("updatedat", appInfoTime);
            row.put("wechat_appid", wechatAppId);
            return ok("results", List.of(row), "type", Map.of("wechat_appid", "s"));
        }
        row = table(table).get(objectId);
        // an unknown id finds nothing, which is no error
        return row == null ? ok() : ok("results", List.of(row), "type", types(table));
    }

    private Map<String, Object> queryByCondition(String table, Map<String, Object> conditions) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : table(table).values()) {
            boolean match = true;
            for (Map.Entry<String, Object> condition : (conditions == null ? Map.<String, Object>of() : conditions).entrySet()) {
                match &= same(row.get(condition.getKey()), condition.getValue());
            }
            if (match) {
                found.add(row);
            }
        }
        return ok("results", found, "type", types(table));
    }

    /** Insert (objectId null) or modify; a column of type n is dropped, a type change refused. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> save(String table, String objectId, Object columns) {
        Map<String, Object> row = objectId == null ? newRow() : table(table).get(objectId);
        if (row == null) {
            return error(3, "object not found");
        }
        if (table.isEmpty() || !(columns instanceof List)) {
            return error(4, "table and columns needed");
        }
        Map<String, String> columnTypes = types.computeIfAbsent(table, t -> new LinkedHashMap<>());
        for (Map<String, Object> column : (List<Map<String, Object>>) columns) {
            String name = text(column.get("cname"));
            String type = text(column.get("type"));
            String known = columnTypes.get(name);
            if (!type.equals("n") && known != null && !known.equals(type)) {
                return error(5, "column " + name + " has type " + known + ", not " + type);
            }
        }
        for (Map<String, Object> column : (List<Map<String, Object>>) columns) {
            String name = text(column.get("cname"));
            if (text(column.get("type")).equals("n")) {
                row.remove(name);
            } else {
                columnTypes.put(name, text(column.get("type")));
                row.put(name, column.get("value"));
            }
        }
        if (objectId == null) {
            table(table).put((String) row.get("objectid"), row);
            return ok("objectid", row.get("objectid"), "createdat", row.get("createdat"), "updatedat", row.get("updatedat"));
        }
        row.put("updatedat", Math.max(System.currentTimeMillis(), (Long) row.get("createdat")));
        return ok("updatedat", row.get("updatedat"));
    }

    // ---- location ----

    private Map<String, Object> gpsByIp(String ip) {
        for (String[] place : PLACES) {
            if (ip.startsWith(place[3])) {
                return ok("latitude", Double.parseDouble(place[1]), "longitude", Double.parseDouble(place[2]));
            }
        }
        return error(6, "no place known for ip " + ip);
    }

    /** The address of the nearest known place, if it lies within ADDRESS_RANGE_KM. */
    private Map<String, Object> addressOf(double latitude, double longitude) {
        String[] nearest = null;
        double nearestKm = Double.MAX_VALUE;
        for (String[] place : PLACES) {
            double km = distanceKm(latitude, longitude, Double.parseDouble(place[1]), Double.parseDouble(place[2]));
            if (km < nearestKm) {
                nearestKm = km;
                nearest = place;
            }
        }
        if (nearestKm > ADDRESS_RANGE_KM) {
            return error(7, "no address known within " + ADDRESS_RANGE_KM + " km");
        }
        Map<String, Object> address = new LinkedHashMap<>();
        for (int i = 0; i < ADDRESS_KEYS.length; i++) {
            address.put(ADDRESS_KEYS[i], nearest[4 + i]);
        }
        return ok("result", address);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- pay ----

    /** Records an unpaid order, unless its number is taken or its fee is not a positive whole number. */
    private Map<String, Object> newOrder(String table, String numberColumn, Object number, String feeColumn,
                                         Object fee, Object... columns) {
        if (text(number).isEmpty() || !text(fee).matches("[0-9]*[1-9][0-9]*")) {
            return error(8, "order number and a positive whole fee needed");
        }
        if (!find(table, numberColumn, number).isEmpty()) {
            return error(9, "order " + number + " exists");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, String> columnTypes = new LinkedHashMap<>();
        values.put(numberColumn, text(number));
        values.put(feeColumn, text(fee));
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], columns[i + 1] == null ? null : text(columns[i + 1]));
        }
        for (String column : values.keySet()) {
            columnTypes.put(column, "s");
        }
        values.values().removeIf(v -> v == null);
        addRow(table, values, columnTypes);
        return null;
    }

    private Map<String, Object> weChatPrepare(Map<String, Object> p) {
        Map<String, Object> refused = newOrder("wechat_pay_result__", "out_trade_no", p.get("out_trade_no"),
                "total_fee", p.get("total_fee"), "body", p.get("body"), "trace_id", p.get("trace_id"),
                "partner", partnerId());
        if (refused != null) {
            return refused;
        }
        // The prepay id is made up here, not issued by WeChat as a real one is.
        String prepareId = "wx" + UUID.randomUUID().toString().replace("-", "");
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        String signText = md5("appid=" + wechatAppId + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid="
                + partnerId() + "&prepayid=" + prepareId + "&timestamp=" + timeStamp + "&key=" + appSecret);
        return ok("appid", wechatAppId, "partnerId", partnerId(), "prepareId", prepareId, "package", "Sign=WXPay",
                "nonceStr", nonce, "timeStamp", timeStamp, "signText", signText);
    }

    private Map<String, Object> weChatQRPrepare(Map<String, Object> p) {
        // The code URL is derived from the order number, not issued by WeChat.
        String codeUrl = "weixin://wxpay/bizpayurl?pr=" + md5(p.get("out_trade_no") + appSecret).substring(0, 10);
        Map<String, Object> refused = newOrder("wechat_pay_result__", "out_trade_no", p.get("out_trade_no"),
                "total_fee", p.get("total_fee"), "body", p.get("body"), "trade_type", p.get("trade_type"),
                "partner", partnerId(), "code_url", codeUrl);
        return refused != null ? refused : ok("code_url", codeUrl);
    }

    private Map<String, Object> weChatQueryBill(String outTradeNo) {
        Map<String, Object> order = first(find("wechat_pay_result__", "out_trade_no", outTradeNo));
        if (order == null) {
            return error(10, "order " + outTradeNo + " not found");
        }
        boolean refunding = false;
        for (Map<String, Object> refund : find("wechat_pre_refund__", "out_trade_no", outTradeNo)) {
            refunding |= !Boolean.TRUE.equals(refund.get("finish"));
        }
        return ok("paySuccess", "0".equals(order.get("trade_state")), "isRefunding", refunding,
                "remainRefundLimit", remaining(order, "total_fee", "wechat_pre_refund__", "out_trade_no", outTradeNo));
    }

    private Map<String, Object> aliSign(Map<String, Object> p) {
        Map<String, Object> refused = newOrder("ali_pay_result__", "out_trade_no", p.get("out_trade_no"),
                "total_fee", p.get("total_fee"), "subject", p.get("subject"), "body", p.get("body"),
                "trace_id", p.get("trace_id"), "partner", partnerId(), "seller_id", partnerId());
        if (refused != null) {
            return refused;
        }
        String order = "partner=\"" + partnerId() + "\"&out_trade_no=\"" + text(p.get("out_trade_no"))
                + "\"&subject=\"" + text(p.get("subject")) + "\"&body=\"" + text(p.get("body"))
                + "\"&total_fee=\"" + text(p.get("total_fee")) + "\"";
        return ok("orderString", order + "&sign=\"" + md5(order + appSecret) + "\"");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> aliQRSign(Map<String, Object> p) {
        Map<String, Object> biz = p.get("biz_data") instanceof Map ? (Map<String, Object>) p.get("biz_data") : Map.of();
        if (text(p.get("method")).isEmpty()) {
            return error(8, "method needed");
        }
        Map<String, Object> refused = newOrder("ali_pay_result__", "out_trade_no", biz.get("out_trade_no"),
                "total_fee", biz.get("total_fee"), "subject", biz.get("subject"), "partner", partnerId());
        if (refused != null) {
            return refused;
        }
        // Without a given qrcode, the code is derived from the order number, not issued by Ali
        // Pay.
        Object qrCode = p.get("qrcode") != null ? p.get("qrcode") : "ali-qr:" + md5(biz.get("out_trade_no") + appSecret);
        return ok("method", p.get("method"), "out_trade_no", biz.get("out_trade_no"), "qr_code", qrCode);
    }

    private Map<String, Object> unionPaySign(Map<String, Object> p) {
        // The tn is derived here, not issued by UnionPay: the MD5 of order id and secret, read as
        // a number, keeps its last 21 decimal digits at most.
        String tn = new BigInteger(md5(p.get("orderId") + appSecret), 16).mod(BigInteger.TEN.pow(21)).toString();
        Map<String, Object> refused = newOrder("un_pay_result__", "orderid", p.get("orderId"), "txnamt",
                p.get("txnAmt"), "orderdesc", p.get("orderDesc"), "traceid", p.get("traceId"), "merid", partnerId(),
                "txntime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "tn", tn);
        return refused != null ? refused : ok("tn", tn);
    }

    /**
     * Records a refund of a paid order whose earlier refunds are finished and that has enough left.
     * The refund row names its order in the pay table's order column (orderid for UnionPay).
     */
    private Map<String, Object> refund(String payTable, String orderColumn, String paidColumn, String paidValue,
                                       String feeColumn, String refundTable, Object orderNo, Object refundNo,
                                       Object amount, Object reason) {
        Map<String, Object> order = first(find(payTable, orderColumn, orderNo));
        if (order == null) {
            return error(10, "order " + orderNo + " not found");
        }
        if (!paidValue.equals(order.get(paidColumn))) {
            return error(11, "order " + orderNo + " is not paid");
        }
        for (Map<String, Object> earlier : find(refundTable, orderColumn, orderNo)) {
            if (!Boolean.TRUE.equals(earlier.get("finish"))) {
                return error(12, "a refund of order " + orderNo + " is in progress");
            }
            if (text(refundNo).equals(earlier.get("out_refund_no"))) {
                return error(13, "refund " + refundNo + " exists");
            }
        }
        if (text(refundNo).isEmpty() || !text(amount).matches("[0-9]*[1-9][0-9]*")) {
            return error(14, "refund number and a positive whole amount needed");
        }
        long left = remaining(order, feeColumn, refundTable, orderColumn, orderNo);
        if (Long.parseLong(text(amount)) > left) {
            return error(15, "refund exceeds the " + left + " left");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(orderColumn, text(orderNo));
        values.put("out_refund_no", text(refundNo));
        values.put("refund_amount", text(amount));
        values.put("refund_reason", text(reason));
        values.put("total_fee", order.get(feeColumn));
        for (String copied : new String[] {"body", "orderdesc", "trace_id", "merid", "transaction_id", "trade_no"}) {
            if (order.get(copied) != null) {
                values.put(copied, order.get(copied));
            }
        }
        if (order.get("traceid") != null) {
            values.put("trace_id", order.get("traceid"));
        }
        values.put("bc_refund_status", "refunding");
        Map<String, String> columnTypes = new LinkedHashMap<>();
        for (String column : values.keySet()) {
            columnTypes.put(column, "s");
        }
        values.put("finish", false);
        columnTypes.put("finish", "b");
        addRow(refundTable, values, columnTypes);
        return ok();
    }

    private long remaining(Map<String, Object> order, String feeColumn, String refundTable, String orderColumn,
                           Object orderNo) {
        long left = Long.parseLong(text(order.get(feeColumn)));
        for (Map<String, Object> refund : find(refundTable, orderColumn, orderNo)) {
            left -= Long.parseLong(text(refund.get("refund_amount")));
        }
        return left;
    }

    private String partnerId() {
        return md5(appId).substring(0, 10);
    }

    // ---- helpers ----

    private Map<String, Object> newRow() {
        long now = System.currentTimeMillis();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("objectid", UUID.randomUUID().toString());
        row.put("createdat", now);
        row.put("updatedat", now);
        return row;
    }

    private Map<String, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, t -> new LinkedHashMap<>());
    }

    private Map<String, String> types(String table) {
        return types.getOrDefault(table, Map.of());
    }

    private List<Map<String, Object>> find(String table, String column, Object value) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : table(table).values()) {
            if (same(row.get(column), value)) {
                found.add(row);
            }
        }
        return found;
    }

    private static Map<String, Object> first(List<Map<String, Object>> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Equal values, numbers compared by value (JSON gives 5 back as 5.0). */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a != null && a.equals(b);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text(value));
    }

    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("resultCode", 0);
        answer.put("errMsg", "");
        for (int i = 0; i < pairs.length; i += 2) {
            answer.put((String) pairs[i], pairs[i + 1]);
        }
        return answer;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("resultCode", code);
        answer.put("errMsg", message);
        return answer;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
