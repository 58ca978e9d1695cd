// Part of the stand-in charging server (see ChargingServer.java): the API methods and their checks.
package standin;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import standin.Store.Order;
import standin.Store.Pile;
import standin.Store.Station;
import standin.Store.User;
import standin.Store.Voucher;

/** The methods of /app?method=..., each answering from and acting on the store. */
final class Api {
    private static final long SMS_VALIDITY = 10 * 60_000;
    private static final String PAY_SECRET = "standin-pay-secret";
    private static final Map<Integer, String> STATUS_NAMES = Map.of(-1, "已取消", -2, "确认中", -3, "充电桩拒绝",
            0, "充电中", 1, "待支付", 2, "已完成", 3, "暂停");
    private static final Map<String, String> PILE_STATUS_NAMES = Map.of("1", "空闲", "2", "使用中", "3", "故障");

    static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message, null, false, false);
        }
    }

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    private Map<String, String> params;
    private long now;

    Api(Store store) {
        this.store = store;
    }

    synchronized Map<String, Object> call(Map<String, String> requestParams) {
        params = requestParams;
        now = System.currentTimeMillis();
        store.advance(now);
        Map<String, Object> reply = Json.obj("appcode", "1", "appmsg", "成功");
        try {
            reply.putAll(dispatch(get("method")));
        } catch (Refused e) {
            return Json.obj("appcode", "0", "appmsg", e.getMessage());
        }
        return reply;
    }

    private Map<String, Object> dispatch(String method) {
        return switch (method) {
            case "login" -> login();
            case "userinfo" -> userInfo();
            case "smscode" -> smsCode();
            case "register" -> register();
            case "recover" -> recover();
            case "message" -> article();
            case "getMyMessagesList" -> paged(byNewest(user().messages, Store.Message::created),
                    m -> Json.obj("msg_content", m.content(), "create_date", Store.date(m.created())));
            case "getMyVoucherList" -> vouchers();
            case "getStationList" -> stations();
            case "getChargingPilesByStationID" -> station();
            case "getChargingPileById" -> pileInfo();
            case "getChargingPileStatus" -> pileStatus();
            case "addOrder" -> addOrder();
            case "getMyChargingOrder" -> currentOrder();
            case "getMyChargingById" -> orderInfo();
            case "stopCharging" -> stopCharging();
            case "getMyChargingList" -> orders();
            case "addPayment" -> addPayment();
            case "payrecharge" -> recharge();
            case "rechargetip" -> Json.obj("data", store.rechargeTip);
            case "getMyWalletList" -> paged(byNewest(user().wallet, Store.WalletRecord::created),
                    w -> Json.obj("create_date", Store.date(w.created()), "amt", money(w.amount()),
                            "type_name", w.typeName()));
            case "setUserInfo" -> {
                user().name = get("name_");
                yield Json.obj();
            }
            case "addFix" -> addFix();
            default -> throw new Refused("未知接口");
        };
    }

    private static void check(boolean ok, String refusal) {
        if (!ok) {
            throw new Refused(refusal);
        }
    }

    private String get(String name) {
        return params.getOrDefault(name, "").trim();
    }

    private User user() {
        User user = store.sessions.get(get("juid"));
        check(user != null, "请先登录");
        return user;
    }

    private Pile pile() {
        Pile pile = store.piles.get(get("cp_id"));
        check(pile != null, "充电桩不存在");
        return pile;
    }

    private Order order(User user) {
        return store.orders.stream().filter(o -> o.user == user && o.id.equals(get("co_id"))).findFirst()
                .orElseThrow(() -> new Refused("订单不存在"));
    }

    private double amount(String name, String refusal) {
        try {
            return Double.parseDouble(get(name));
        } catch (NumberFormatException e) {
            throw new Refused(refusal);
        }
    }

    private int number(String name, int fallback) {
        try {
            return Math.max(0, Integer.parseInt(get(name)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static <T> List<T> byNewest(List<T> items, Function<T, Long> time) {
        return items.stream().sorted(Comparator.comparing(time).reversed()).toList();
    }

    private <T> List<Object> page(List<T> all, Function<T, Map<String, Object>> row) {
        int start = Math.min(number("start", 0), all.size());
        int end = (int) Math.min(all.size(), (long) start + number("limit", 20));
        return all.subList(start, end).stream().<Object>map(row).toList();
    }

    private <T> Map<String, Object> paged(List<T> all, Function<T, Map<String, Object>> row) {
        return Json.obj("data", Json.obj("_rows", page(all, row), "_total", String.valueOf(all.size())));
    }

    private Map<String, Object> login() {
        User user = store.users.get(get("account"));
        check(user != null && user.password.equals(params.get("password")), "账号或密码错误");
        String juid = token(16);
        store.sessions.put(juid, user);
        return Json.obj("uid", user.uid, "juid", juid);
    }

    private Map<String, Object> userInfo() {
        User user = user();
        return Json.obj("data", Json.obj("name_", user.name, "grade_", user.grade, "grade_name", user.gradeName,
                "user_img", user.img, "gold_coins", money(user.balance)));
    }

    private Map<String, Object> smsCode() {
        String mobile = get("mobile");
        String type = get("type");
        check(mobile.matches("1\\d{10}"), "手机号格式错误");
        check(Set.of("0", "1").contains(type), "验证码类型错误");
        check(type.equals("1") || !store.users.containsKey(mobile), "该手机号已注册");
        check(type.equals("0") || store.users.containsKey(mobile), "该手机号未注册");
        // The code is printed to the server's standard output instead of being sent as an SMS to
        // the mobile number, so it has to be read from the server console.
        String code = String.format("%06d", random.nextInt(1_000_000));
        String sessionId = token(12);
        store.smsSessions.put(sessionId, new Store.Sms(mobile, type, code, now + SMS_VALIDITY));
        System.out.println("SMS " + mobile + " " + code);
        System.out.flush();
        return Json.obj("smsSessionId", sessionId);
    }

    private void checkSms(String mobile, String type) {
        Store.Sms sms = store.smsSessions.get(get("smsSessionId"));
        check(sms != null && sms.mobile().equals(mobile) && sms.type().equals(type)
                && sms.code().equals(get("sms_code")) && sms.expires() >= now, "验证码错误");
        store.smsSessions.remove(get("smsSessionId"));
    }

    private Map<String, Object> register() {
        String mobile = get("account");
        String password = params.getOrDefault("password", "");
        check(!store.users.containsKey(mobile), "该手机号已注册");
        check(!password.isEmpty(), "请输入密码");
        checkSms(mobile, "0");
        return Json.obj("uid", store.addUser(mobile, password).uid);
    }

    private Map<String, Object> recover() {
        User user = store.users.get(get("mobile"));
        String password = params.getOrDefault("new_pwd", "");
        check(user != null, "该手机号未注册");
        check(!password.isEmpty(), "请输入密码");
        check(password.equals(params.get("confirm_pwd")), "两次输入的密码不一致");
        checkSms(user.mobile, "1");
        user.password = password;
        return Json.obj();
    }

    private Map<String, Object> article() {
        Store.Article article = store.articles.get(get("type"));
        check(article != null, "文章不存在");
        return Json.obj("data", Json.obj("title", article.title(), "content", article.content()));
    }

    private Map<String, Object> vouchers() {
        User user = user();
        String type = get("type").isEmpty() ? "0" : get("type");
        check(Set.of("0", "1").contains(type), "优惠券类型错误");
        List<Voucher> matching = user.vouchers.stream().filter(v -> v.usable(now) == type.equals("0")).toList();
        return paged(byNewest(matching, v -> v.created),
                v -> Json.obj("voucher_id", v.id, "create_date", Store.date(v.created),
                        "voucher_amt", plain(v.amount), "effec_date", Store.date(v.effective)));
    }

    private Map<String, Object> stations() {
        long since = sinceTime(get("update_time"));
        List<Object> rows = store.stations.values().stream().filter(s -> s.updated() > since)
                .<Object>map(s -> Json.obj("id_", s.id(), "name_", s.name(), "addr_", s.addr(), "lat", s.lat(),
                        "lon", s.lon(), "charging_price", s.chargingPrice(), "parking_price", s.parkingPrice(),
                        "paytype", s.payType(), "num_all_fast", count(s, "2", false),
                        "num_all_slow", count(s, "1", false)))
                .toList();
        return Json.obj("data", Json.obj("_rows", rows, "update_time", Store.date(now)));
    }

    private static long sinceTime(String updateTime) {
        try {
            return updateTime.isEmpty() ? Long.MIN_VALUE : Store.parseDate(updateTime);
        } catch (DateTimeParseException e) {
            return Long.MIN_VALUE;
        }
    }

    private String count(Station station, String type, boolean freeOnly) {
        return String.valueOf(store.piles.values().stream()
                .filter(p -> p.station() == station && p.type().equals(type))
                .filter(p -> !freeOnly || store.pileStatus(p).equals("1"))
                .count());
    }

    private Map<String, Object> station() {
        Station s = store.stations.get(get("station_id"));
        check(s != null, "充电站不存在");
        Map<String, Object> info = Json.obj("lat", s.lat(), "lon", s.lon(), "name_", s.name(), "add_", s.addr(),
                "remark", s.remark(), "num_free_fast", count(s, "2", true), "num_all_fast", count(s, "2", false),
                "num_free_slow", count(s, "1", true), "num_all_slow", count(s, "1", false),
                "pay_type", s.payType(), "parking_price", s.parkingPrice(), "charging_price", s.chargingPrice(),
                "open_time", s.openTime(), "tel", s.tel());
        List<Object> piles = store.piles.values().stream().filter(p -> p.station() == s)
                .<Object>map(p -> Json.obj("cp_id", p.id(), "electricity", money(p.price()),
                        "cp_status", store.pileStatus(p)))
                .toList();
        return Json.obj("data", Json.obj("station_info", info, "all_piles", Json.obj("_rows", piles)));
    }

    private Map<String, Object> pileInfo() {
        Pile p = pile();
        String status = store.pileStatus(p);
        Order running = store.runningOrder(p);
        boolean charging = running != null && running.status == 0;
        return Json.obj("data", Json.obj("cp_id", p.id(), "serial", p.serial(), "cp_status", status,
                "cp_status_name", PILE_STATUS_NAMES.get(status), "cp_type", p.type(),
                "electricity", money(p.price()), "province", p.province(), "city", p.city(), "county", p.county(),
                "addr", p.addr(), "lat", p.lat(), "lon", p.lon(),
                "current", charging ? p.current() : "0", "power", charging ? plain(p.power()) : "0"));
    }

    private boolean gunReady(Pile pile) {
        return pile.plugged() && store.pileStatus(pile).equals("1");
    }

    private Map<String, Object> pileStatus() {
        Pile pile = pile();
        return Json.obj("gun_status", gunReady(pile) ? "1" : "0", "fault_code", pile.faultCode());
    }

    private Map<String, Object> addOrder() {
        User user = user();
        Pile pile = pile();
        check(gunReady(pile), "充电桩不可用");
        check(store.unfinishedOrder(user) == null, "您有未完成的订单");
        String type = get("co_type");
        check(Set.of("0", "3").contains(type), "充电方式错误");
        double limit = type.equals("0") ? amount("co_num", "请输入充电金额") : 0;
        check(type.equals("3") || limit > 0, "请输入充电金额");
        return Json.obj("co_id", store.addOrder(user, pile, type, limit, now).id);
    }

    private Map<String, Object> currentOrder() {
        Order order = store.unfinishedOrder(user());
        return Json.obj("data", order == null ? Json.obj() : Json.obj("co_id", order.id, "cp_id", order.pile.id()));
    }

    private Map<String, Object> orderInfo() {
        Order o = order(user());
        Map<String, Object> data = Json.obj("co_id", o.id, "cp_id", o.pile.id(), "cp_no", o.pile.serial(),
                "station_name", o.pile.station().name(), "status_", String.valueOf(o.status),
                "status_name", STATUS_NAMES.get(o.status), "create_date", Store.date(o.started),
                "electricity", String.format(Locale.ROOT, "%.3f", o.electricity), "amounted", money(o.amounted),
                "real_amt", o.realAmt == null ? null : money(o.realAmt), "dateed", String.valueOf(o.minutes(now)),
                "pay_source", o.paySource, "pay_time", Store.date(o.payTime));
        // Here the first read of an order that is awaiting confirmation starts charging at once
        // and resets its start time to now, in place of a pile confirming the order.
        if (o.status == -2) {
            o.status = 0;
            o.started = now;
        }
        return Json.obj("data", data);
    }

    private Map<String, Object> stopCharging() {
        Order order = order(user());
        check(order.status == -2 || order.status == 0, "订单不在充电中");
        store.stop(order, now);
        return Json.obj();
    }

    private Map<String, Object> orders() {
        User user = user();
        List<Order> mine = byNewest(store.orders.stream().filter(o -> o.user == user).toList(), o -> o.created);
        List<Object> rows = page(mine, o -> Json.obj("co_id", o.id, "cp_id", o.pile.id(),
                "create_date", Store.date(o.started != null ? o.started : o.created),
                "amounted", money(o.amounted), "dateed", String.valueOf(o.minutes(now)),
                "addr", o.pile.station().addr(), "station_name", o.pile.station().name(),
                "status_", String.valueOf(o.status)));
        return Json.obj("data", Json.obj("_rows", rows));
    }

    private Map<String, Object> addPayment() {
        User user = user();
        Order order = order(user);
        check(order.status == 1, "订单无需支付");
        String voucherId = get("voucher_id").isEmpty() ? "0" : get("voucher_id");
        Voucher voucher = voucherId.equals("0") ? null : user.vouchers.stream()
                .filter(v -> v.id.equals(voucherId) && v.usable(now)).findFirst()
                .orElseThrow(() -> new Refused("优惠券不可用"));
        double due = cents(Math.max(0, order.realAmt - (voucher == null ? 0 : voucher.amount)));
        check(Math.abs(amount("pay_amt", "支付金额不符") - due) <= 0.005, "支付金额不符");
        String source = get("pay_source");
        check(Set.of("0", "1", "2").contains(source), "支付方式错误");
        if (!source.equals("2")) {
            return Json.obj("pay_data", payData(store.addPayment(user, order, due, source, now), "充电订单" + order.id));
        }
        check(user.balance + 0.005 >= due, "余额不足");
        user.balance = cents(user.balance - due);
        if (voucher != null) {
            voucher.used = true;
        }
        if (due > 0) {
            user.wallet.add(new Store.WalletRecord(now, -due, "充电支付"));
        }
        order.status = 2;
        order.paySource = "2";
        order.payTime = now;
        return Json.obj();
    }

    private Map<String, Object> recharge() {
        User user = user();
        String source = get("pay_source");
        check(Set.of("0", "1").contains(source), "支付方式错误");
        double amount = amount("pay_amt", "充值金额错误");
        check(amount > 0, "充值金额错误");
        return Json.obj("pay_data", payData(store.addPayment(user, null, cents(amount), source, now), "钱包充值"));
    }

    private Map<String, Object> payData(Store.Payment payment, String subject) {
        Map<String, String> fields = new TreeMap<>();
        if (payment.source().equals("0")) {
            fields.putAll(Map.of("app_id", "2021000000000000", "method", "alipay.trade.app.pay",
                    "charset", "utf-8", "sign_type", "SHA256", "version", "1.0", "timestamp", Store.date(now),
                    "out_trade_no", "SI" + payment.id(), "subject", subject,
                    "total_amount", money(payment.amount())));
            String sign = sha256(join(fields, false) + "&key=" + PAY_SECRET);
            return Json.obj("sign", join(fields, true) + "&sign=" + sign);
        }
        // The prepay id is random hex made here, not one issued by WeChat Pay, and the nonce comes
        // from the same generator.
        fields.putAll(Map.of("appid", "wx0000000000000000", "partnerid", "1900000109", "prepayid", "wx" + token(14),
                "package", "Sign=WXPay", "noncestr", token(16), "timestamp", String.valueOf(now / 1000)));
        fields.put("sign", sha256(join(fields, false) + "&key=" + PAY_SECRET).toUpperCase(Locale.ROOT));
        return new LinkedHashMap<>(fields);
    }

    private static String join(Map<String, String> fields, boolean encode) {
        return fields.entrySet().stream()
                .map(e -> e.getKey() + "=" + (encode ? URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)
                        : e.getValue()))
                .collect(Collectors.joining("&"));
    }

    private Map<String, Object> addFix() {
        String content = get("content");
        check(!content.isEmpty(), "请填写故障描述");
        store.fixes.add(new Store.FixReport(pile().id(), content, params.get("juid"), now));
        return Json.obj();
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static double cents(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value + 0.0);
    }

    private static String plain(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
