/*
 * Part of the backend stand-in (see StubServer): VIP membership, points and orders (never paid).
 *
 * Products come from a small fixed catalogue (prices in fen) so the purchase pages render. An order
 * is created per account as UNPAID; submitting it for the WeChat app channel answers the payment
 * parameters the app hands to the WeChat SDK and the status "waiting", and nothing here ever marks
 * an order paid, so no VIP, uses or points are granted. The record pages are computed from the
 * account's paid orders (purchases) and its use logs (uses and points spent), with real paging.
 * Orders, their status and the logs are public so that a test, and only a test, can seed records.
 */
package com.lorbezo.stub;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PayRoutes {
    private PayRoutes() {}

    /** Pay order status of the pay centre: waiting for payment. Orders never leave it. */
    static final String STATUS_WAITING = "0";
    /** The only channel the app submits (WeChat app pay). */
    static final String CHANNEL_WX_APP = "wx_app";

    public static final class Product {
        public final int packageId;
        public final String id;
        public final String productName;
        public final long price;
        public final int days;
        public final String description;
        public final String productType;
        public final int pointNum;
        /** Video uses a member card grants (0: unlimited). */
        public final int times;

        Product(int packageId, String productName, long price, int days, String description, String productType, int pointNum, int times) {
            this.packageId = packageId;
            this.id = "P" + packageId;
            this.productName = productName;
            this.price = price;
            this.days = days;
            this.description = description;
            this.productType = productType;
            this.pointNum = pointNum;
            this.times = times;
        }

        /** The catalogue kind the app asks for: "vip" for member cards, "point" for point packages. */
        String kind() {
            return productType.startsWith("vip") ? "vip" : productType;
        }
    }

    /** The fixed catalogue; vip1/vip2/vip3 are the member cards, point the point packages. */
    public static final List<Product> CATALOGUE = List.of(
            new Product(1, "基础会员", 19900L, 365, "一年内可合成 100 条视频", "vip1", 0, 100),
            new Product(2, "高级会员", 49900L, 365, "一年内可合成 300 条视频", "vip2", 0, 300),
            new Product(3, "超级会员", 99900L, 365, "一年内不限合成条数", "vip3", 0, 0),
            new Product(11, "10000点数", 19900L, 365, "点数有效期一年", "point", 10000, 0),
            new Product(12, "30000点数", 49900L, 365, "点数有效期一年", "point", 30000, 0));

    public static final class Order {
        public final String id;
        public final String payOrderId;
        public final Product product;
        public final long payPrice;
        public long createTime = System.currentTimeMillis();
        /** UNPAID, then WAITING once submitted; nothing here sets PAID. */
        public String status = "UNPAID";
        public String prepayId;

        Order(String id, String payOrderId, Product product, long payPrice) {
            this.id = id;
            this.payOrderId = payOrderId;
            this.product = product;
            this.payPrice = payPrice;
        }
    }

    /**
     * Orders of every account, and logs of the uses and points each account spends
     * ({id, times | points, operateType, remark, createTime}; operateType 1 adds, others deduct).
     */
    public static final class Wallet {
        private final Map<Integer, List<Order>> orders = new HashMap<>();
        public final Map<Integer, List<Map<String, Object>>> timesLog = new HashMap<>();
        public final Map<Integer, List<Map<String, Object>>> pointLog = new HashMap<>();
        private long nextOrderId = 10001;
        /** Key the stand-in merchant signs the payment parameters with. */
        final String merchantKey = randomHex(16);
        final String partnerId = "19" + String.format("%08d", new SecureRandom().nextInt(100_000_000));

        public List<Order> orders(Store.Account a) {
            return orders.computeIfAbsent(a.id, k -> new ArrayList<>());
        }

        /** A new UNPAID order of the account for the product at its price. */
        public Order newOrder(Store.Account a, Product product) {
            long n = nextOrderId++;
            Order order = new Order(String.valueOf(n), String.valueOf(n + 500_000), product, product.price);
            orders(a).add(order);
            return order;
        }

        Order byPayOrderId(Store.Account a, String payOrderId) {
            for (Order o : orders(a)) {
                if (o.payOrderId.equals(payOrderId)) return o;
            }
            return null;
        }
    }

    static void register(StubServer server) {
        server.route("POST", "/app-api/pay/wallet-recharge/vipProducts", PayRoutes::products);
        server.route("POST", "/app-api/pay/wallet-recharge/create", PayRoutes::createOrder);
        server.route("POST", "/app-api/pay/order/submit", PayRoutes::submitOrder);
        server.route("POST", "/app-api/pay/wallet/vip-record/page", r -> recordPage(r, purchases(r, "vip"), false));
        server.route("POST", "/app-api/pay/wallet/vip-times-record/page",
                r -> recordPage(r, r.store.pay.timesLog.getOrDefault(r.account().id, List.of()), false));
        server.route("POST", "/app-api/pay/wallet/vip-record-super/page", r -> recordPage(r, purchases(r, "point"), false));
        server.route("POST", "/app-api/pay/wallet/vip-point-record/page",
                r -> recordPage(r, r.store.pay.pointLog.getOrDefault(r.account().id, List.of()), true));
    }

    /** {platform, productType: "vip" | "point"}: the catalogue entries of that kind, cheapest first. */
    static Object products(StubServer.Request r) {
        JsonObject body = r.json();
        String kind = body.has("productType") && !body.get("productType").isJsonNull()
                ? body.get("productType").getAsString() : "vip";
        List<Object> list = new ArrayList<>();
        for (Product p : CATALOGUE) {
            if (p.kind().equals(kind)) list.add(productJson(p));
        }
        return list;
    }

    static Map<String, Object> productJson(Product p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("packageId", p.packageId);
        m.put("id", p.id);
        m.put("productName", p.productName);
        m.put("price", p.price);
        m.put("days", p.days);
        m.put("description", p.description);
        m.put("productType", p.productType);
        m.put("pointNum", p.pointNum);
        return m;
    }

    /** {payPrice, packageId}: a new UNPAID order of the account, when the price is the product's. */
    static Object createOrder(StubServer.Request r) {
        Store.Account a = r.account();
        JsonObject body = r.json();
        int packageId = ContentRoutes.intField(body, -1, "packageId");
        Product product = null;
        for (Product p : CATALOGUE) {
            if (p.packageId == packageId) product = p;
        }
        if (product == null) throw new StubServer.ApiError(400, "商品不存在");
        long payPrice = body.has("payPrice") && !body.get("payPrice").isJsonNull() ? body.get("payPrice").getAsLong() : -1;
        if (payPrice != product.price) throw new StubServer.ApiError(400, "支付金额与商品价格不一致");
        Order order = r.store.pay.newOrder(a, product);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", order.id);
        data.put("payOrderId", order.payOrderId);
        return data;
    }

    /**
     * {id: payOrderId, channelCode, displayMode, returnUrl}: the order waits for payment; for the
     * WeChat app channel displayContent holds the signed parameters of the WeChat SDK's PayReq.
     */
    static Object submitOrder(StubServer.Request r) throws Exception {
        Store.Account a = r.account();
        JsonObject body = r.json();
        String payOrderId = body.has("id") && !body.get("id").isJsonNull() ? body.get("id").getAsString() : "";
        String channel = body.has("channelCode") && !body.get("channelCode").isJsonNull() ? body.get("channelCode").getAsString() : "";
        Order order = r.store.pay.byPayOrderId(a, payOrderId);
        if (order == null) throw new StubServer.ApiError(400, "支付订单不存在");
        if (!CHANNEL_WX_APP.equals(channel)) throw new StubServer.ApiError(400, "不支持的支付渠道");
        if (order.prepayId == null) order.prepayId = "wx" + System.currentTimeMillis() / 1000 + randomHex(8);
        order.status = "WAITING";

        // Signed like WeChat's app pay parameters (sorted key=value&...&key=<merchant key>, MD5,
        // upper case). The stand-in has no WeChat AppID of its own, so appid is left out and empty.
        Map<String, String> params = new TreeMap<>();
        params.put("noncestr", randomHex(16));
        params.put("package", "Sign=WXPay");
        params.put("partnerid", r.store.pay.partnerId);
        params.put("prepayid", order.prepayId);
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder toSign = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            toSign.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        toSign.append("key=").append(r.store.pay.merchantKey);
        String sign = String.format("%032X", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(toSign.toString().getBytes(StandardCharsets.UTF_8))));

        Map<String, Object> payParams = new LinkedHashMap<>();
        payParams.put("appId", "");
        payParams.put("partnerId", params.get("partnerid"));
        payParams.put("prepayId", params.get("prepayid"));
        payParams.put("packageValue", params.get("package"));
        payParams.put("nonceStr", params.get("noncestr"));
        payParams.put("timeStamp", params.get("timestamp"));
        payParams.put("sign", sign);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", STATUS_WAITING);
        data.put("displayMode", "app");
        data.put("displayContent", StubServer.GSON.toJson(payParams));
        return data;
    }

    /**
     * Purchase records of the account's paid orders of one kind ("vip" member cards, "point"
     * packages). No order is ever paid here, so these stay empty.
     */
    static List<Map<String, Object>> purchases(StubServer.Request r, String kind) {
        Store.Account a = r.account();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Order o : r.store.pay.orders(a)) {
            if (!"PAID".equals(o.status) || !o.product.kind().equals(kind)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", Integer.parseInt(o.id));
            m.put("rewardName", o.product.productName);
            m.put("price", (double) o.payPrice);
            if (kind.equals("vip")) {
                // uses are not counted per order, so a card's uses all remain; unlimited cards have no count
                Integer times = o.product.times > 0 ? o.product.times : null;
                m.put("totalTimes", times);
                m.put("remainingTimes", times);
            } else {
                m.put("totalPoints", o.product.pointNum);
                m.put("remainingPoints", o.product.pointNum);
            }
            m.put("createTime", o.createTime);
            m.put("endTime", o.createTime + o.product.days * 86_400_000L);
            list.add(m);
        }
        return list;
    }

    /** {platform, pageSize, pageNo}: one page of the given records, newest first. */
    static Object recordPage(StubServer.Request r, List<Map<String, Object>> records, boolean withPoints) {
        Store.Account a = r.account();
        JsonObject body = r.json();
        int pageNo = Math.max(1, ContentRoutes.intField(body, 1, "pageNo"));
        int pageSize = ContentRoutes.intField(body, 20, "pageSize");
        if (pageSize <= 0) pageSize = 20;
        List<Map<String, Object>> all = new ArrayList<>(records);
        all.sort((x, y) -> Long.compare((Long) y.get("createTime"), (Long) x.get("createTime")));
        int from = (pageNo - 1) * pageSize;
        List<Object> list = new ArrayList<>();
        for (int i = from; i < all.size() && i < from + pageSize; i++) list.add(all.get(i));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", list);
        data.put("total", all.size());
        if (withPoints) data.put("availablePoints", a.pointCount - a.usedPoint);
        return data;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
