// Stand-in for the ride-hailing service's backend (not the real server): in-memory data loaded from
// seed.json and one handler per HTTP path. Every reply is computed from this state.
package stubserver;

import com.google.gson.*;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.*;

final class Backend {
    /** A refused request: becomes {code:1, msg}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String msg) { super(msg); }
    }

    interface Handler { JsonElement run(Map<String, String> p); }

    /** moduleId, home prefix, trip-step prefix, cancel prefix, name. */
    static final String[][] LINES = {
        {"2", "ec/driver/", "ec/driverOrder/", "ec/userOrder/", "快车"},
        {"4", "sp/driver/", "sp/driverOrder/", "sp/userOrder/", "专车"},
        {"3", "tc/driver/", "tc/driverOrder/", "tc/userOrder/", "出租车"},
        {"1", "jxycdriver/home/", "driverOrder/", "sb/userOrder/", "专线"}};
    private static final String[] USER_TEXT = {"avatar", "bankName", "cardNo", "driverName", "driverType", "gender",
        "idCard", "operatorName", "ownerName", "showId", "areaNo", "easemobId", "easemobPwd", "phone",
        "faceRecognitionUrl", "vehicleColor", "vehicleNo", "brand", "model"};
    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?(.*)");

    private final JsonObject seed;
    private final List<JsonObject> drivers, parents, orders, records, settlements, messages, evaluates;
    private final List<JsonObject> feedbacks = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, JsonObject> positions = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<String[]> outbox = new ArrayList<>();
    private final Random random = new Random();
    private long lastId;

    Backend(String seedPath) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        seed = resolveDates(new JsonParser().parse(text)).getAsJsonObject();
        drivers = list("drivers"); parents = list("parents"); orders = list("orders"); records = list("records");
        settlements = list("settlements"); messages = list("messages"); evaluates = list("evaluates");
        for (List<JsonObject> l : Arrays.asList(drivers, parents, orders, records, settlements, messages, evaluates))
            for (JsonObject o : l)
                for (String k : new String[]{"id", "parentOrderId"})
                    if (str(o, k).matches("\\d{1,15}")) lastId = Math.max(lastId, Long.parseLong(str(o, k)));
        routes();
    }

    // ---------------------------------------------------------------- entry points (all synchronized)

    synchronized JsonElement call(String path, Map<String, String> p) {
        Handler h = routes.get(path);
        if (h == null) throw new Fail("未知接口: " + path);
        return h.run(p);
    }

    /** Pushes queued by the last calls: {driverId, payload}. */
    synchronized List<String[]> drainOutbox() {
        List<String[]> l = new ArrayList<>(outbox);
        outbox.clear();
        return l;
    }

    synchronized void heartbeat(String driverId, double lat, double lon, double bearing) {
        positions.put(driverId, obj("lat", lat, "lon", lon, "bearing", bearing));
    }

    /** Socket code 23: the driver's position during a trip, kept on the order(s). */
    synchronized void tripLocation(JsonObject d) {
        List<JsonObject> targets = new ArrayList<>();
        JsonObject o = sub(str(d, "orderId"));
        if (o != null) targets.add(o);
        else for (JsonObject s : subs(first(pid(d), str(d, "orderId")))) if (st(s) < 8) targets.add(s);
        for (JsonObject t : targets) {
            t.addProperty("driverLat", dbl(d, "lat"));
            t.addProperty("driverLon", dbl(d, "lon"));
            t.addProperty("locationTime", stamp());
        }
    }

    synchronized JsonObject lastPosition(String driverId) {
        JsonObject p = positions.get(driverId);
        return p == null ? null : p.deepCopy();
    }

    synchronized String lastSmsCode(String phone) { return smsCodes.get(phone); }

    synchronized JsonObject driverByPhone(String phone) {
        JsonObject d = driverWithPhone(phone, "");
        return d == null ? null : d.deepCopy();
    }

    synchronized JsonObject order(String id) {
        JsonObject o = anyOrder(id);
        return o == null ? null : o.deepCopy();
    }

    /** HTML pages: h5/<name> from seed "pages", notice/<id> from the messages. Null if none. */
    synchronized String page(String path) {
        JsonObject pg = null;
        if (seed.has("pages") && seed.getAsJsonObject("pages").has(path)) pg = seed.getAsJsonObject("pages").getAsJsonObject(path);
        if (path.startsWith("notice/")) pg = find(messages, "id", path.substring(7));
        if (pg == null) return null;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(str(pg, "title")) + "</title></head><body><h3>"
            + esc(str(pg, "title")) + "</h3><p>" + esc(str(pg, "createTime")) + "</p><div>"
            + esc(first(str(pg, "content"), str(pg, "body"))).replace("\n", "<br>") + "</div></body></html>";
    }

    // ---------------------------------------------------------------- routes

    private void on(String path, Handler h) { routes.put(path, h); }

    private void routes() {
        on("api/querySet", p -> obj("authOpen", settings().get("authOpen").getAsBoolean()));
        on("more/queryAppSet", p -> seed.get("appSettings").deepCopy());
        on("common/cityList", p -> seed.get("cities").deepCopy());
        on("common/queryServiceLine", p -> {
            JsonArray a = new JsonArray();
            for (JsonObject l : list("lines"))
                if ((arg(p, "depCity").isEmpty() || arg(p, "depCity").equals(str(l, "depCity")))
                        && (arg(p, "destCity").isEmpty() || arg(p, "destCity").equals(str(l, "destCity")))) a.add(l.deepCopy());
            return a;
        });
        on("common/modelList", p -> {
            JsonArray a = new JsonArray();
            for (JsonObject e : list("carBrands")) {
                JsonObject b = e.deepCopy();
                JsonArray mods = (JsonArray) b.remove("moduleIds");
                if (arg(p, "moduleId").isEmpty() || mods == null || mods.contains(new JsonPrimitive(arg(p, "moduleId")))) a.add(b);
            }
            return a;
        });
        on("smsRecord/sendSms", this::sendSms);
        on("driver/auth", p -> {
            JsonObject d = driverWithPhone(need(p, "phone", "请输入手机号"), arg(p, "areaNo"));
            if (d == null) throw new Fail("该手机号未注册");
            if (!str(d, "driverPwd").equalsIgnoreCase(arg(p, "driverPwd"))) throw new Fail("密码错误");
            return new JsonPrimitive(id(d));
        });
        on("driver/detail", p -> userView(driver(p)));
        on("driver/register", this::register);
        on("driver/forgetPwd", p -> {
            String phone = need(p, "phone", "请输入手机号");
            JsonObject d = driverWithPhone(phone, arg(p, "areaNo"));
            if (d == null) throw new Fail("该手机号未注册");
            String pwd = need(p, "driverPwd", "请输入新密码");
            useCode(phone, arg(p, "code"));
            d.addProperty("driverPwd", pwd);
            return ok();
        });
        on("driver/updateWorkState", p -> {
            JsonObject d = driver(p);
            String ws = arg(p, "workState");
            if (!ws.equals("0") && !ws.equals("1")) throw new Fail("工作状态错误");
            d.addProperty("workState", Integer.parseInt(ws));
            return ok();
        });
        on("driver/safeZone/updatePhone", p -> {
            JsonObject d = driver(p);
            String phone = need(p, "newPhone", "请输入新手机号");
            if (driverWithPhone(phone, "") != null) throw new Fail("该手机号已注册");
            useCode(phone, arg(p, "code"));
            d.addProperty("phone", phone);
            if (!arg(p, "newAreaNo").isEmpty()) d.addProperty("areaNo", arg(p, "newAreaNo"));
            return ok();
        });
        on("safeZone/resetPayPwd", p -> {
            JsonObject d = driver(p);
            String phone = first(arg(p, "phone"), str(d, "phone"));
            if (!phone.equals(str(d, "phone"))) throw new Fail("手机号与账号不符");
            String pwd = need(p, "payPwd", "请输入交易密码");
            useCode(phone, arg(p, "code"));
            d.addProperty("payPwd", pwd);
            return ok();
        });
        on("safeZone/updatePayPwd", p -> {
            JsonObject d = driver(p);
            if (str(d, "payPwd").isEmpty()) throw new Fail("请先设置交易密码");
            if (!str(d, "payPwd").equalsIgnoreCase(arg(p, "payPwd"))) throw new Fail("原交易密码错误");
            d.addProperty("payPwd", need(p, "newPayPwd", "请输入新交易密码"));
            return ok();
        });
        on("more/feedback", p -> {
            String content = need(p, "content", "请输入反馈内容");
            feedbacks.add(obj("id", nextId(), "userId", arg(p, "userId"), "userType", arg(p, "userType"), "content", content,
                "createTime", stamp()));
            return ok();
        });
        walletRoutes();
        messageRoutes();
        on("easemob/userDriverOrderCount", p -> {
            String driverId = id(driver(p));
            int n = 0;
            for (JsonObject o : orders)
                if (driverId.equals(str(o, "driverId")) && str(o, "easemobId").equals(arg(p, "easemobId")) && st(o) >= 3
                        && st(o) <= 7 && (arg(p, "moduleId").isEmpty() || arg(p, "moduleId").equals(str(o, "moduleId")))) n++;
            return new JsonPrimitive(n);
        });
        on("driver/evaluateList", p -> page(p, ofDriver(evaluates, driver(p)), "createTime"));
        on("driver/home/deleteParentOrder", p -> {
            JsonObject par = parentOf(need(p, "parentOrderId", "缺少订单id"));
            int st = parentState(pid(par));
            if (st != 2 && st != 20) throw new Fail("订单未完成，不能删除");
            par.addProperty("deleted", true);
            return ok();
        });
        on("driverOrder/getSeatSubsidies", p -> subsidy(parentOf(need(p, "parentOrderId", "缺少订单id"))));
        on("driverOrder/applySeatSubsidies", p -> {
            JsonObject par = parentOf(need(p, "parentOrderId", "缺少订单id"));
            JsonObject s = subsidy(par);
            if (parentState(pid(par)) != 2) throw new Fail("行程未完成，不能申请");
            if (num(s, "auditState") != 0) throw new Fail("已申请过空座补贴");
            if (num(s, "applyNum") <= 0) throw new Fail("没有空座，无需申请");
            par.addProperty("subsidyState", 2);
            return subsidy(par);
        });
        for (String[] line : LINES) lineRoutes(line);
        on("driverOrder/completeTheTravelBatch", p -> {
            JsonObject par = parentOf(first(arg(p, "parentOrderId"), arg(p, "orderId")));
            List<String> only = arg(p, "orderIds").isEmpty() ? null : Arrays.asList(arg(p, "orderIds").split(","));
            int n = 0;
            for (JsonObject o : subs(pid(par)))
                if (st(o) == 7 && (only == null || only.contains(id(o)))) { finish(o); n++; }
            if (n == 0) throw new Fail("订单状态错误");
            return tripView(par);
        });
        on("driverOrder/stopOrder", p -> {
            JsonObject par = parentOf(first(arg(p, "parentOrderId"), arg(p, "orderId")));
            List<JsonObject> live = new ArrayList<>();
            for (JsonObject o : subs(pid(par))) {
                if (st(o) >= 7 && !cancelled(o)) throw new Fail("订单状态错误");
                if (!cancelled(o)) live.add(o);
            }
            if (live.isEmpty()) throw new Fail("订单已取消");
            par.addProperty("driverId", "");
            for (JsonObject o : live) {
                mark(o, "refusedBy", str(o, "driverId"));
                o.addProperty("state", 2);
                o.addProperty("driverId", "");
            }
            dispatch(par);
            return live.get(0).deepCopy();
        });
        on("passenger/createOrder", this::createOrder);
        on("passenger/cancelOrder", p -> {
            String id = need(p, "orderId", "缺少订单id");
            List<JsonObject> targets = new ArrayList<>();
            if (sub(id) != null) targets.add(sub(id));
            else targets.addAll(subs(parentOf(id).get("parentOrderId").getAsString()));
            JsonObject last = null;
            for (JsonObject o : targets) {
                if (cancelled(o) || st(o) >= 7) continue;
                o.addProperty("state", 20);
                o.addProperty("reason", first(arg(p, "reason"), "乘客取消"));
                if (!str(o, "driverId").isEmpty())
                    push(str(o, "driverId"), "11", obj("orderId", id(o), "parentOrderId", str(o, "orderId"), "moduleId", str(o, "moduleId")));
                last = o;
            }
            if (last == null) throw new Fail(targets.size() > 0 && cancelled(targets.get(0)) ? "订单已取消" : "订单状态错误");
            return last.deepCopy();
        });
        on("passenger/pay", p -> {
            JsonObject o = anyOrder(need(p, "orderId", "缺少订单id"));
            if (o == null) throw new Fail("订单不存在");
            if (st(o) != 8) throw new Fail("订单状态错误");
            o.addProperty("state", 9);
            o.addProperty("payMoney", dbl(o, "money"));
            o.addProperty("payType", Integer.parseInt(first(arg(p, "payType"), "1")));
            JsonObject d = driverById(str(o, "driverId"));
            if (d != null) {
                addRecord(d, "income", dbl(o, "money"), "订单收入 " + str(o, "orderNo"));
                push(id(d), "12", o.deepCopy());
            }
            return o.deepCopy();
        });
    }

    private void walletRoutes() {
        on("driver/wallet/home", p -> {
            JsonObject d = driver(p);
            return obj("balanceMoney", dbl(d, "balance"), "cancelOrderMoney", sum(ofDriver(records, d), "penalty"),
                "orderMoney", sum(ofDriver(records, d), "income"));
        });
        on("driver/wallet/penaltyList", p -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject r : ofDriver(records, driver(p))) {
                String day = str(r, "createTime").length() >= 10 ? str(r, "createTime").substring(0, 10) : "";
                if (str(r, "kind").equals("penalty") && (arg(p, "beginTime").isEmpty() || day.compareTo(arg(p, "beginTime")) >= 0)
                        && (arg(p, "endTime").isEmpty() || day.compareTo(arg(p, "endTime")) <= 0)) l.add(record(r));
            }
            return page(p, l, "createTime");
        });
        on("driver/wallet/incomeList", p -> {
            List<JsonObject> l = new ArrayList<>();
            JsonObject d = driver(p);
            for (JsonObject r : ofDriver(records, d)) if (str(r, "kind").equals("income")) l.add(record(r));
            return obj("sumMoney", sum(ofDriver(records, d), "income"), "list", page(p, l, "createTime"));
        });
        on("driver/wallet/settlementList", p -> page(p, ofDriver(settlements, driver(p)), "createTime"));
        on("driver/wallet/withdraw", p -> {
            JsonObject d = driver(p);
            double m = numArg(p, "money");
            if (m <= 0) throw new Fail("请输入提现金额");
            if (str(d, "payPwd").isEmpty()) throw new Fail("请先设置交易密码");
            if (!str(d, "payPwd").equalsIgnoreCase(arg(p, "payPwd"))) throw new Fail("交易密码错误");
            if (m > dbl(d, "balance") + 1e-9) throw new Fail("余额不足");
            d.addProperty("balance", money(dbl(d, "balance") - m));
            JsonObject s = obj("id", nextId(), "driverId", id(d), "applyMoney", money(m), "balance", dbl(d, "balance"),
                "auditMark", "", "auditState", 0, "auditTime", "", "createTime", stamp());
            settlements.add(s);
            return s.deepCopy();
        });
        on("driver/wallet/bindBank", p -> {
            JsonObject d = driver(p);
            String bank = arg(p, "bankName"), card = unbase64(arg(p, "cardNo")), owner = unbase64(arg(p, "ownerName"));
            if (bank.isEmpty() || card.isEmpty() || owner.isEmpty()) throw new Fail("请填写完整的银行卡信息");
            d.addProperty("bankName", bank);
            d.addProperty("cardNo", card);
            d.addProperty("ownerName", owner);
            // the first binding sets the trade password with it (SetTradePwdActivity)
            if (!arg(p, "payPwd").isEmpty()) d.addProperty("payPwd", arg(p, "payPwd"));
            return ok();
        });
    }

    private void messageRoutes() {
        on("driver/message/list", p -> {
            JsonObject d = driver(p);
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject m : messages) {
                if (!visible(m, d)) continue;
                JsonObject v = m.deepCopy();
                v.remove("driverId");
                int read = has(d, "readIds", id(m)) ? 1 : 0;
                v.addProperty("messageIsRead", read);
                v.addProperty("noticeIsRead", read);
                l.add(v);
            }
            return sorted(l, "createTime");
        });
        on("driver/message/read", p -> {
            JsonObject d = driver(p), m = find(messages, "id", arg(p, "id"));
            if (m == null || !visible(m, d)) throw new Fail("消息不存在");
            mark(d, "readIds", id(m));
            return ok();
        });
        on("driver/message/clear", p -> {
            JsonObject d = driver(p);
            for (JsonObject m : messages) if (visible(m, d)) mark(d, "clearedIds", id(m));
            return ok();
        });
    }

    /** The paths of one product line (module). */
    private void lineRoutes(String[] line) {
        String module = line[0], home = line[1], step = line[2], cancel = line[3];
        boolean sl = module.equals("1");
        Handler index = p -> homeInfo(driver(p));
        on(home + "index", index);
        on(home + "overview", index);
        on(home + "getServiceOrderList", p -> {
            String driverId = id(driver(p));
            JsonArray a = new JsonArray();
            for (JsonObject par : parents) {
                if (!module.equals(str(par, "moduleId"))) continue;
                for (JsonObject o : subs(pid(par)))
                    if (driverId.equals(str(o, "driverId")) && st(o) >= 3 && st(o) <= 7) { a.add(tripView(par)); break; }
            }
            return a;
        });
        on(home + "getOrderList", p -> {
            String driverId = id(driver(p));
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject par : parents) {
                if (!module.equals(str(par, "moduleId")) || par.has("deleted")) continue;
                if (sl && driverId.equals(str(par, "driverId"))) l.add(tripView(par));
                if (!sl) for (JsonObject o : subs(pid(par))) if (driverId.equals(str(o, "driverId"))) l.add(o.deepCopy());
            }
            return page(p, l, sl ? "orderTime" : "createTime");
        });
        on(home + "getOrderInfo", p -> {
            String id = first(arg(p, "parentOrderId"), arg(p, "orderId"));
            if (sl) return tripView(parentOf(id));
            JsonObject o = anyOrder(id);
            if (o == null) throw new Fail("订单不存在");
            return o.deepCopy();
        });
        on(step + "responseOrder", p -> grab(module, p));
        on(step + "toDepAddress", p -> step(module, p, 3, 4));
        on(step + "arriveDepAddress", p -> step(module, p, 4, 5));
        on(step + "confirmOnCar", p -> step(module, p, 5, 6));
        on(step + "completeTheTravel", p -> step(module, p, 7, 8));
        on(step + "beganToTravel", p -> {
            JsonObject par = parentOf(first(arg(p, "parentOrderId"), arg(p, "orderId")));
            List<JsonObject> ready = new ArrayList<>();
            for (JsonObject o : subs(pid(par))) {
                if (cancelled(o)) continue;
                if (st(o) < 6) throw new Fail("订单状态错误");
                if (st(o) == 6) ready.add(o);
            }
            if (ready.isEmpty()) throw new Fail(parentState(pid(par)) == 20 ? "订单已取消" : "订单状态错误");
            for (JsonObject o : ready) o.addProperty("state", 7);
            return ready.get(0).deepCopy();
        });
        on(step + "bindAmapTrack", p -> {
            JsonObject o = anyOrder(arg(p, "orderId"));
            if (o == null) throw new Fail("订单不存在");
            if (cancelled(o)) throw new Fail("订单已取消");
            JsonObject d = driverById(first(arg(p, "driverId"), str(o, "driverId")));
            if (d == null) throw new Fail("司机不存在");
            if (!d.has("terminalId")) d.addProperty("terminalId", nextId());
            if (!o.has("trackId")) o.addProperty("trackId", nextId());
            String sid = str(settings(), "amapServiceId");
            if (module.equals("4") || module.equals("2")) return obj("sid", sid, "tid", str(d, "terminalId"), "trid", str(o, "trackId"));
            if (module.equals("3"))
                return new JsonPrimitive(obj("serviceId", Long.parseLong(sid), "terminalId", Long.parseLong(str(d, "terminalId")),
                    "trackId", Long.parseLong(str(o, "trackId"))).toString());
            return ok();
        });
        on(cancel + "imputedCancelMoney", p -> obj("cancelMoney", cancelFee(cancelTarget(p), arg(p, "isCancelDriver"))));
        on(cancel + "cancelOrder", p -> {
            String id = need(p, "orderId", "缺少订单id");
            List<JsonObject> targets = new ArrayList<>();
            JsonObject first = cancelTarget(p);
            if (sub(id) != null) targets.add(first);
            else for (JsonObject o : subs(str(first, "orderId"))) if (!cancelled(o) && st(o) < 7) targets.add(o);
            for (JsonObject o : targets) {
                double fee = cancelFee(o, arg(p, "isCancelDriver"));
                o.addProperty("state", 21);
                o.addProperty("cancelMoney", fee);
                o.addProperty("reason", arg(p, "reason"));
                o.addProperty("reasonMark", arg(p, "reasonMark"));
                JsonObject d = driverById(str(o, "driverId"));
                if (fee > 0 && d != null) addRecord(d, "penalty", fee, "取消订单扣款 " + str(o, "orderNo"));
            }
            return new JsonPrimitive(id);
        });
    }

    // ---------------------------------------------------------------- handlers with more logic

    private JsonElement sendSms(Map<String, String> p) {
        String phone = need(p, "phone", "请输入手机号"), type = arg(p, "codeType");
        boolean taken = driverWithPhone(phone, "") != null;
        if ((type.equals("1") || type.equals("14")) && taken) throw new Fail("该手机号已注册");
        if (type.equals("2") && !taken) throw new Fail("该手机号未注册");
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return ok();
    }

    private JsonElement register(Map<String, String> p) {
        String phone = need(p, "phone", "请输入手机号");
        need(p, "driverPwd", "请输入密码");
        String modules = need(p, "serviceModuleIds", "请选择服务类型");
        need(p, "driverName", "请输入姓名");
        if (driverWithPhone(phone, "") != null) throw new Fail("该手机号已注册");
        useCode(phone, arg(p, "code"));
        JsonObject d = new JsonObject();
        d.addProperty("id", nextId());
        for (String k : new String[]{"phone", "areaNo", "driverPwd", "driverName", "gender", "idCard", "cityId", "modelId",
            "vehicleColor", "vehicleNo", "serviceLineIds", "serviceModuleIds", "operatorId", "faceRecognitionUrl"}) d.addProperty(k, arg(p, k));
        if (str(d, "areaNo").isEmpty()) d.addProperty("areaNo", "86");
        d.addProperty("driverType", modules.split(",")[0].trim());
        for (JsonObject e : list("carBrands"))
            for (JsonElement m : e.getAsJsonArray("modelList"))
                if (str(m.getAsJsonObject(), "modelId").equals(arg(p, "modelId"))) {
                    d.addProperty("brand", str(e, "brandName"));
                    d.addProperty("model", str(m.getAsJsonObject(), "modelName"));
                }
        for (JsonObject e : list("operators"))
            if (str(e, "id").equals(arg(p, "operatorId"))) d.addProperty("operatorName", str(e, "name"));
        d.addProperty("balance", 0.0);
        d.addProperty("workState", 0);
        d.addProperty("showId", "JX" + id(d));
        drivers.add(d);
        return ok();
    }

    private JsonObject homeInfo(JsonObject d) {
        String today = now("yyyy-MM-dd"), month = today.substring(0, 7);
        int dayCount = 0, monthCount = 0;
        double dayMoney = 0, monthMoney = 0;
        for (JsonObject o : orders) {
            int st = st(o);
            String at = first(str(o, "endTravelTime"), str(o, "ridingTime"));
            if (!id(d).equals(str(o, "driverId")) || (st != 8 && st != 9)) continue;
            if (at.startsWith(month)) { monthCount++; monthMoney += dbl(o, "money"); }
            if (at.startsWith(today)) { dayCount++; dayMoney += dbl(o, "money"); }
        }
        return obj("brand", str(d, "brand"), "model", str(d, "model"), "vehicleColor", str(d, "vehicleColor"),
            "vehicleNo", str(d, "vehicleNo"), "todayOrderCount", String.valueOf(dayCount), "monthOrderCount", String.valueOf(monthCount),
            "todayOrderMoney", money(dayMoney), "monthOrderMoney", money(monthMoney), "workState", num(d, "workState"));
    }

    private JsonElement grab(String module, Map<String, String> p) {
        JsonObject d = driver(p);
        JsonObject o = anyOrder(need(p, "orderId", "缺少订单id"));
        if (o == null) throw new Fail("订单不存在");
        if (!module.equals(str(o, "moduleId"))) throw new Fail("订单类型不符");
        if (cancelled(o)) throw new Fail("订单已取消");
        if (st(o) != 0 && st(o) != 2) throw new Fail("订单已接单");
        for (JsonObject s : subs(str(o, "orderId"))) // the whole parent goes to this driver (专线: all waiting passengers)
            if (st(s) == 0 || st(s) == 2) {
                s.addProperty("state", 3);
                s.addProperty("driverId", id(d));
            }
        parentOf(str(o, "orderId")).addProperty("driverId", id(d));
        return new JsonPrimitive(id(o));
    }

    /** A sub-order step from -> to. The id is a sub-order id, or a parent id (its first sub-order in state from). */
    private JsonElement step(String module, Map<String, String> p, int from, int to) {
        String id = first(arg(p, "orderId"), arg(p, "parentOrderId"));
        JsonObject o = sub(id);
        if (o == null) {
            for (JsonObject s : subs(id)) if (o == null || (st(s) == from && st(o) != from)) o = s;
        }
        if (o == null) throw new Fail("订单不存在");
        if (!module.equals(str(o, "moduleId"))) throw new Fail("订单类型不符");
        if (cancelled(o)) throw new Fail("订单已取消");
        if (st(o) != from) throw new Fail("订单状态错误");
        if (to == 8) finish(o);
        else o.addProperty("state", to);
        if (to == 5) o.addProperty("waitTimeDriver", stamp());
        return o.deepCopy();
    }

    private void finish(JsonObject o) {
        o.addProperty("state", 8);
        o.addProperty("endTravelTime", now("yyyy-MM-dd HH:mm"));
    }

    private JsonObject cancelTarget(Map<String, String> p) {
        String id = need(p, "orderId", "缺少订单id");
        JsonObject o = sub(id);
        if (o == null) for (JsonObject s : subs(id)) if (o == null || (cancelled(o) && !cancelled(s))) o = s;
        if (o == null) throw new Fail("订单不存在");
        if (cancelled(o)) throw new Fail("订单已取消");
        if (st(o) >= 7) throw new Fail("订单状态错误");
        return o;
    }

    /** Driver's cancellation fee: settings.cancelFeeRate x money once the driver has set off (state 4..6). */
    private double cancelFee(JsonObject o, String isCancelDriver) {
        if (!isCancelDriver.equals("1") || st(o) < 4) return 0.0;
        return money(dbl(o, "money") * dbl(settings(), "cancelFeeRate"));
    }

    private JsonObject subsidy(JsonObject par) {
        String pid = pid(par);
        int seats = seatNum(pid), total = num(par, "totalSeatNum"), empty = Math.max(0, total - seats);
        double cost = 0;
        for (JsonObject e : list("lines"))
            if (str(e, "lineId").equals(str(par, "serviceLineId")))
                cost = Double.parseDouble(str(e.getAsJsonArray("costList").get(0).getAsJsonObject(), "cost"));
        if (str(par, "moduleId").equals("2") && seats > 0) cost = dbl(tripView(par), "money") / seats; // 快车 has no line: a seat at the trip's own fare
        double rate = dbl(settings(), "seatSubsidyRate");
        return obj("applyCost", fmt(money(cost * rate)), "applyMoney", fmt(money(cost * rate * empty)), "applyNum", empty,
            "totalSeatNum", total, "auditState", num(par, "subsidyState"));
    }

    private JsonElement createOrder(Map<String, String> p) {
        String module = arg(p, "moduleId");
        if (!module.matches("[1-4]")) throw new Fail("业务类型错误");
        String dep = need(p, "depAddress", "请填写出发地");
        boolean appointment = arg(p, "isAppointmentOrder").equals("1");
        String time = first(arg(p, "orderTime"), now("yyyy-MM-dd HH:mm"));
        if (!time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) throw new Fail("时间格式应为 yyyy-MM-dd HH:mm");
        JsonObject par;
        if (!arg(p, "parentOrderId").isEmpty()) {
            par = parentOf(arg(p, "parentOrderId"));
            int st = parentState(pid(par));
            if (!module.equals(str(par, "moduleId")) || st == 2 || st == 20) throw new Fail("订单状态错误");
        } else {
            par = obj("parentOrderId", nextId(), "moduleId", module, "driverId", "", "orderTime", time,
                "orderType", module.equals("1") ? "拼车" : appointment ? "预约" : "实时", "totalSeatNum", (int) numArg(p, "totalSeatNum", 4),
                "isShopOrder", 0, "serviceLineId", arg(p, "serviceLineId"), "depCity", arg(p, "depCity"), "destCity", arg(p, "destCity"),
                "subsidyState", 0);
            par.addProperty("parentOrderNo", "JX" + time.replaceAll("\\D", "").substring(0, 8) + pid(par));
            parents.add(par);
        }
        JsonObject pas = list("passengers").get(0);
        for (JsonObject e : list("passengers")) if (str(e, "userId").equals(arg(p, "userId"))) pas = e;
        String driverId = str(par, "driverId");
        String id = nextId();
        JsonObject o = obj("id", id, "orderId", pid(par), "moduleId", module, "orderNo", "JX" + time.replaceAll("\\D", "").substring(0, 8) + id,
            "state", driverId.isEmpty() ? 2 : 3, "driverId", driverId, "createTime", stamp(),
            "depAddress", dep, "depLat", numArg(p, "depLat", 0), "depLon", numArg(p, "depLon", 0), "destAddress", arg(p, "destAddress"),
            "destLat", numArg(p, "destLat", 0), "destLon", numArg(p, "destLon", 0), "isDepPoint", 1, "isDestPoint", arg(p, "destAddress").isEmpty() ? 0 : 1,
            "money", money(numArg(p, "money", 0)), "serviceFee", 0.0, "payMoney", 0.0, "payType", 0, "couponMoney", 0.0, "cancelMoney", 0.0,
            "ridingNum", String.valueOf((int) numArg(p, "peopleNum", 1)), "ridingTime", time, "isAppointmentOrder", appointment ? 1 : 0,
            "mark", arg(p, "mark"), "serviceLineId", str(par, "serviceLineId"), "serviceName", LINES[lineIndex(module)][4],
            "appointmentServiceFeeDiscount", 10.0, "appointmentServiceDiscountFee", 0.0);
        for (String k : new String[]{"appointmentServiceFee", "appointmentServiceKm", "redPacketFee"}) o.addProperty(k, numArg(p, k, 0));
        for (String k : new String[]{"userId", "nickName", "gender", "phone", "secretPhone", "avatar", "easemobId"}) o.addProperty(k, str(pas, k));
        o.addProperty("linkman", str(pas, "nickName"));
        o.addProperty("linkphone", str(pas, "phone"));
        orders.add(o);
        if (!driverId.isEmpty()) push(driverId, "12", o.deepCopy());
        else if (module.equals("1")) dispatch(par);
        else broadcastNew(o);
        return o.deepCopy();
    }

    // ---------------------------------------------------------------- pushes

    private void push(String driverId, String code, JsonObject data) {
        outbox.add(new String[]{driverId, obj("code", code, "data", data.toString()).toString()});
    }

    /**
     * 专线 orders are not grabbed: the platform gives the trip's waiting passengers (state 2) to the first driver at
     * work (workState 1) who serves its line (driverType 1, the line in serviceLineIds) and refused none of them.
     * They join that driver's waiting trip on the line if it has the seats, else this trip becomes his; state 3,
     * each told with code 12. With no such driver they wait.
     */
    private void dispatch(JsonObject par) {
        List<JsonObject> waiting = new ArrayList<>();
        int seats = 0;
        for (JsonObject o : subs(pid(par))) if (st(o) == 2) { waiting.add(o); seats += num(o, "ridingNum"); }
        String line = str(par, "serviceLineId");
        for (JsonObject d : drivers) {
            boolean refused = false;
            for (JsonObject o : waiting) refused |= has(o, "refusedBy", id(d));
            if (refused || num(d, "workState") != 1 || !str(d, "driverType").equals("1")
                    || !Arrays.asList(str(d, "serviceLineIds").split(",")).contains(line)) continue;
            JsonObject trip = par;
            for (JsonObject t : parents)
                if (id(d).equals(str(t, "driverId")) && str(t, "moduleId").equals("1") && line.equals(str(t, "serviceLineId"))
                        && !t.has("deleted") && parentState(pid(t)) == 0 && seatNum(pid(t)) + seats <= num(t, "totalSeatNum")) trip = t;
            trip.addProperty("driverId", id(d));
            for (JsonObject o : waiting) {
                o.addProperty("orderId", pid(trip));
                o.addProperty("state", 3);
                o.addProperty("driverId", id(d));
                push(id(d), "12", o.deepCopy());
            }
            if (subs(pid(par)).isEmpty()) parents.remove(par);
            return;
        }
    }

    /**
     * Code 10 to every driver of the order's module who is at work (workState 1); the socket side drops offline ones.
     * Only express, special car and taxi orders: their drivers grab them.
     */
    private void broadcastNew(JsonObject o) {
        for (JsonObject d : drivers) {
            if (num(d, "workState") != 1 || !str(d, "driverType").equals(str(o, "moduleId"))) continue;
            JsonObject pos = positions.get(id(d));
            double km = pos == null ? 0 : distanceKm(dbl(pos, "lat"), dbl(pos, "lon"), dbl(o, "depLat"), dbl(o, "depLon"));
            JsonObject po = obj("orderId", id(o), "parentOrderId", str(o, "orderId"), "orderType",
                num(o, "isAppointmentOrder") == 1 ? "预约" : "实时", "orderTime", str(o, "ridingTime"), "distance",
                Math.round(km * 10) / 10.0, "peopleNum", num(o, "ridingNum"), "isAppointmentOrder", num(o, "isAppointmentOrder"));
            for (String k : new String[]{"depAddress", "destAddress", "mark"}) po.addProperty(k, str(o, k));
            for (String k : new String[]{"depLat", "depLon", "destLat", "destLon", "money", "appointmentServiceFee",
                "appointmentServiceKm", "appointmentServiceDiscountFee", "redPacketFee"}) po.addProperty(k, dbl(o, k));
            push(id(d), "10", po);
        }
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
            + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- views and lookups

    private JsonObject userView(JsonObject d) {
        JsonObject u = obj("driverId", id(d), "balance", dbl(d, "balance"));
        for (String k : USER_TEXT) u.addProperty(k, str(d, k));
        int taken = 0, done = 0, dropped = 0;
        for (JsonObject o : orders) {
            if (!id(d).equals(str(o, "driverId"))) continue;
            taken++;
            if (st(o) == 8 || st(o) == 9) done++;
            if (st(o) == 21) dropped++;
        }
        u.addProperty("orderCount", String.valueOf(done));
        u.addProperty("cancelRate", taken == 0 ? 0.0 : Math.round(dropped * 1000.0 / taken) / 10.0);
        u.addProperty("workState", num(d, "workState"));
        u.add("serviceModuleList", new JsonArray());
        return u;
    }

    /** A parent as a TripOrder: state and money computed from its sub-orders, which are in orderList. */
    private JsonObject tripView(JsonObject par) {
        JsonObject t = par.deepCopy();
        String pid = pid(par);
        int st = parentState(pid);
        t.addProperty("state", st);
        t.addProperty("parentOrderState", st);
        t.addProperty("seatNum", Math.max(0, num(par, "totalSeatNum") - seatNum(pid))); // empty seats: 拼车人数 = totalSeatNum - seatNum
        JsonArray list = new JsonArray();
        double sum = 0;
        String end = "";
        for (JsonObject o : subs(pid)) {
            list.add(o.deepCopy());
            if (!cancelled(o)) sum += dbl(o, "money");
            if (str(o, "endTravelTime").compareTo(end) > 0) end = str(o, "endTravelTime");
            if (str(t, "depAddress").isEmpty()) t.addProperty("depAddress", str(o, "depAddress"));
        }
        t.addProperty("money", money(sum));
        t.addProperty("endTravelTime", st == 2 ? end : "");
        t.add("orderList", list);
        return t;
    }

    /** 20 all cancelled, 2 all done (8/9), 1 under way (some sub-order past 3), else 0. */
    private int parentState(String pid) {
        boolean live = false, allDone = true, started = false;
        for (JsonObject o : subs(pid)) {
            if (cancelled(o)) continue;
            live = true;
            allDone &= st(o) >= 8;
            started |= st(o) >= 4;
        }
        return !live ? 20 : allDone ? 2 : started ? 1 : 0;
    }

    private int seatNum(String pid) {
        int n = 0;
        for (JsonObject o : subs(pid)) if (!cancelled(o)) n += num(o, "ridingNum");
        return n;
    }

    private static boolean cancelled(JsonObject o) { int s = st(o); return s == 15 || s >= 20; }

    private JsonObject driver(Map<String, String> p) {
        String id = first(arg(p, "driverId"), arg(p, "id"));
        if (id.isEmpty()) throw new Fail("缺少司机id");
        JsonObject d = driverById(id);
        if (d == null) throw new Fail("司机不存在");
        return d;
    }

    private JsonObject driverById(String id) { return find(drivers, "id", id); }

    private JsonObject driverWithPhone(String phone, String areaNo) {
        for (JsonObject d : drivers)
            if (str(d, "phone").equals(phone) && (areaNo.isEmpty() || areaNo.equals(str(d, "areaNo")))) return d;
        return null;
    }

    private JsonObject sub(String id) { return id.isEmpty() ? null : find(orders, "id", id); }

    private List<JsonObject> subs(String parentId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : orders) if (!parentId.isEmpty() && str(o, "orderId").equals(parentId)) l.add(o);
        return l;
    }

    /** A sub-order by its id, else the first sub-order of the parent with that id. */
    private JsonObject anyOrder(String id) {
        JsonObject o = sub(id);
        return o != null || subs(id).isEmpty() ? o : subs(id).get(0);
    }

    /** The parent by its id, or the parent of the sub-order with that id. */
    private JsonObject parentOf(String id) {
        JsonObject par = id.isEmpty() ? null : find(parents, "parentOrderId", id);
        if (par == null && sub(id) != null) par = find(parents, "parentOrderId", str(sub(id), "orderId"));
        if (par == null) throw new Fail("订单不存在");
        return par;
    }

    private void useCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) throw new Fail("验证码错误");
        smsCodes.remove(phone);
    }

    private boolean visible(JsonObject m, JsonObject d) {
        return (str(m, "driverId").isEmpty() || str(m, "driverId").equals(id(d))) && !has(d, "clearedIds", id(m));
    }

    private static boolean has(JsonObject d, String set, String id) {
        return d.has(set) && d.getAsJsonArray(set).contains(new JsonPrimitive(id));
    }

    private static void mark(JsonObject d, String set, String id) {
        if (!d.has(set)) d.add(set, new JsonArray());
        if (!has(d, set, id)) d.getAsJsonArray(set).add(id);
    }

    /** A wallet record; kind "income" (order paid) or "penalty" (cancellation fee). Balance changes with it. */
    private void addRecord(JsonObject d, String kind, double m, String remark) {
        boolean income = kind.equals("income");
        d.addProperty("balance", money(dbl(d, "balance") + (income ? m : -m)));
        records.add(obj("id", nextId(), "driverId", id(d), "kind", kind, "money", m, "type", 2, "isIncome", income ? 0 : 1,
            "remark", remark, "createTime", stamp()));
    }

    private List<JsonObject> ofDriver(List<JsonObject> l, JsonObject d) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : l) if (str(o, "driverId").equals(id(d))) r.add(o);
        return r;
    }

    private static double sum(List<JsonObject> recs, String kind) {
        double s = 0;
        for (JsonObject r : recs) if (str(r, "kind").equals(kind)) s += dbl(r, "money");
        return money(s);
    }

    private static JsonObject record(JsonObject r) {
        JsonObject c = r.deepCopy();
        c.remove("driverId");
        c.remove("kind");
        return c;
    }

    /** Newest first by key, then page `current` (1-based) of `size` (default 20). */
    private static JsonArray page(Map<String, String> p, List<JsonObject> l, String key) {
        JsonArray all = sorted(l, key), a = new JsonArray();
        int size = (int) numArg(p, "size", 20), from = ((int) numArg(p, "current", 1) - 1) * size;
        for (int i = Math.max(0, from); i < all.size() && i < from + size; i++) a.add(all.get(i).deepCopy());
        return a;
    }

    private static JsonArray sorted(List<JsonObject> l, String key) {
        List<JsonObject> c = new ArrayList<>(l);
        c.sort((x, y) -> str(y, key).compareTo(str(x, key)));
        JsonArray a = new JsonArray();
        for (JsonObject o : c) a.add(o);
        return a;
    }

    private static JsonObject find(List<JsonObject> l, String key, String value) {
        for (JsonObject o : l) if (str(o, key).equals(value)) return o;
        return null;
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> l = new ArrayList<>();
        if (seed.has(key)) for (JsonElement e : seed.getAsJsonArray(key)) l.add(e.getAsJsonObject());
        return l;
    }

    private String nextId() { return String.valueOf(++lastId); }

    private static int lineIndex(String module) {
        for (int i = 0; i < LINES.length; i++) if (LINES[i][0].equals(module)) return i;
        return 0;
    }

    // ---------------------------------------------------------------- small helpers

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String k) { return (int) dbl(o, k); }

    private static String id(JsonObject o) { return str(o, "id"); }

    private static String pid(JsonObject o) { return str(o, "parentOrderId"); }

    private static int st(JsonObject o) { return num(o, "state"); }

    private static JsonObject ok() { return new JsonObject(); }

    private JsonObject settings() { return seed.getAsJsonObject("settings"); }

    private static String stamp() { return now("yyyy-MM-dd HH:mm:ss"); }

    static double dbl(JsonObject o, String k) {
        try {
            return str(o, k).isEmpty() ? 0 : Double.parseDouble(str(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double money(double v) { return Math.round(v * 100) / 100.0; }

    private static String fmt(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v); }

    static String arg(Map<String, String> p, String k) { return p.get(k) == null ? "" : p.get(k).trim(); }

    private static String need(Map<String, String> p, String k, String msg) {
        if (arg(p, k).isEmpty()) throw new Fail(msg);
        return arg(p, k);
    }

    private static double numArg(Map<String, String> p, String k) { return numArg(p, k, 0); }

    private static double numArg(Map<String, String> p, String k, double def) {
        try {
            return arg(p, k).isEmpty() ? def : Double.parseDouble(arg(p, k));
        } catch (NumberFormatException e) {
            throw new Fail("参数格式错误: " + k);
        }
    }

    private static String first(String a, String b) { return a.isEmpty() ? b : a; }

    static String now(String pattern) { return new SimpleDateFormat(pattern).format(new Date()); }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static String unbase64(String s) {
        try {
            String t = new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
            return t.matches("[\\p{L}\\p{N} *-]+") ? t : s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], v == null ? null : v.toString());
        }
        return o;
    }

    /** Seed strings "today", "today-3 08:30", "today+1 10:00:00" become dates relative to the start day. */
    private static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(resolveDates(en.getValue()));
        else if (e.isJsonArray()) for (int i = 0; i < e.getAsJsonArray().size(); i++) e.getAsJsonArray().set(i, resolveDates(e.getAsJsonArray().get(i)));
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = TODAY.matcher(e.getAsString());
            if (m.matches()) return new JsonPrimitive(LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1))) + m.group(2));
        }
        return e;
    }
}
