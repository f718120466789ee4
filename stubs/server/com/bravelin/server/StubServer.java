/*
 * Stand-in for the app's backend server: the service behind the manifest's BASE_SERVER_URL and
 * BASE_SERVER_H5_URL (user/, newOrder/, ops/, activity/, common/, osapi/ ... and the H5 pages),
 * which cannot be had. A small working replacement on plain JDK com.sun.net.httpserver, bound to
 * 127.0.0.1, with in-memory state seeded from stubs/server/seed.json (path overridable with the
 * system property "stub.seed"). It answers what the app's code reads, computed from the request
 * and the state. Used by the tests and the run command only; not compiled into the app.
 */
package com.bravelin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Every HTTP request goes through Handler, which parses it into a Req and looks up an Api by path.
 * The call runs while holding this object's monitor, after overdue orders are expired, and a
 * thrown Fail becomes a {code, msg, data:null} answer. All state lives in the maps below and is
 * lost on stop. The public methods are synchronized on the same monitor, so they never interleave
 * with a request.
 */
public class StubServer {

    /**
     * Used by main when no port argument is given; start(0) instead lets the OS choose and port()
     * reports the result.
     */
    public static final int DEFAULT_PORT = 18080;
    /**
     * Handler reads the session id from this cookie, newSession sets it and logout clears it.
     */
    private static final String COOKIE = "KBSID";

    /**
     * One endpoint. A String result is sent as XML (only queryBcLine returns one); any other
     * result is serialized to JSON.
     */
    private interface Api {
        Object call(Req r) throws Exception;
    }

    /** A failed call: answered as {code, msg}. */
    private static class Fail extends RuntimeException {
        /**
         * An application code such as "1", "108" or "304", sent with HTTP 200 like a success; only
         * uncaught non-Fail exceptions give HTTP 500.
         */
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * Either a logged-in session (userId set) or one waiting for a phone bind after OAuth
     * (oauthType/oauthCode set, userId null). bindPhone needs the second kind, and me() rejects it
     * with "304".
     */
    private static class Session {
        String userId;
        String oauthType;
        String oauthCode;
    }

    /**
     * Built fresh for each request. p holds the query parameters and then the form body's
     * parameters, so a form value wins over a query value with the same key. sid comes from the
     * cookie, session is looked up under the lock, and setCookie is filled by login/logout and
     * sent after the call.
     */
    private static class Req {
        String path;
        String body = "";
        final Map<String, String> p = new HashMap<String, String>();
        String sid;
        Session session;
        String setCookie;

        /**
         * Missing keys give "" and values are trimmed, so handlers test isEmpty() without null
         * checks; a parameter sent with no value also reads as "".
         */
        String p(String key) {
            String v = p.get(key);
            return v == null ? "" : v.trim();
        }
    }

    /**
     * Parsed with field order kept. It is changed at run time: the constructor adds "county" to
     * each station, and setAppVersion rewrites the version entries.
     */
    private final JSONObject seed;
    /**
     * Keyed by request path without the leading slash, for example "newOrder/pay.json".
     */
    private final Map<String, Api> apis = new HashMap<String, Api>();
    private final Random random = new Random();
    private HttpServer http;
    /**
     * One counter for order, charge and rent ids, passenger ids and message ids alike, so numbers
     * are unique across kinds and each kind sees gaps. It is only advanced while the monitor is
     * held.
     */
    private int seq = 1;

    // seed lookups
    private final Map<String, JSONObject> counties = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> stations = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> lines = new LinkedHashMap<String, JSONObject>();

    // state
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    /**
     * Session ids ended by resetPwd, kept so me() can answer "108" rather than "304" for them.
     */
    private final Set<String> revokedSessions = new HashSet<String>();
    /**
     * codes is keyed "phone|group" and a code is removed once used. lastCodes is keyed by phone,
     * keeps the newest code of any group and is never cleared, so tests can read a code after it
     * was consumed.
     */
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    /**
     * Maps "oAuthType|tpCode" to a userid; bindPhone writes it and appOAuth reads it.
     */
    private final Map<String, String> oauthBindings = new HashMap<String, String>();
    /**
     * Insertion order is creation order; orderList reverses it to list newest first. Orders are
     * never removed, only flagged _deleted.
     */
    private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
    /**
     * Run id to taken seat numbers. A run with no entry has every seat free; createOrder adds the
     * set on first sale.
     */
    private final Map<String, Set<Integer>> seatsTaken = new HashMap<String, Set<Integer>>();
    /**
     * Keyed by the payStream id that scanCharge hands out as tradeNo.
     */
    private final Map<String, JSONObject> charges = new LinkedHashMap<String, JSONObject>();
    /**
     * Entries are never removed, so the id size+1 given in advise stays unique.
     */
    private final JSONArray feedback = new JSONArray();
    private final List<String> unknownKeywords = new ArrayList<String>();
    /**
     * Order ids that have already earned share coins, so one order pays out at most once.
     */
    private final Set<String> shares = new HashSet<String>();

    /**
     * Indexes the seed, then registers the endpoints; the maps hold the seed's own objects, not
     * copies.
     */
    private StubServer(JSONObject seed) {
        this.seed = seed;
        for (Object o : seed.getJSONArray("counties")) {
            JSONObject c = (JSONObject) o;
            counties.put(c.getString("name"), c);
            for (Object s : c.getJSONArray("stations")) {
                JSONObject st = (JSONObject) s;
                // Writes the county name into the seed's station object; lineStatus, arriveList,
                // countyOf and nearest all reach a county through this field.
                st.put("county", c.getString("name"));
                stations.put(st.getString("name"), st);
            }
        }
        for (Object o : seed.getJSONArray("lines")) {
            JSONObject l = (JSONObject) o;
            lines.put(l.getString("id"), l);
        }
        register();
    }

    // ------------------------------------------------------------------ test and run API

    /** Starts a server on 127.0.0.1 (port 0 = any free port) with a fresh state from the seed. */
    public static StubServer start(int port) {
        try {
            // Each start reads the seed file again, so every server begins from the same state and
            // servers do not share data.
            File file = new File(System.getProperty("stub.seed", "stubs/server/seed.json"));
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // OrderedField keeps the seed's key order, so answers built from seed objects list
            // their keys as written in the file.
            StubServer server = new StubServer(JSON.parseObject(text, Feature.OrderedField));
            // A read or bind failure becomes an IllegalStateException, so callers need not handle
            // IOException.
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            // A single context at "/" catches every path; Handler does all routing.
            server.http.createContext("/", server.new Handler());
            // Requests may arrive on many threads, but the state is only touched under the
            // monitor, so API calls run one at a time.
            server.http.setExecutor(Executors.newCachedThreadPool());
            server.http.start();
            log("listening on http://127.0.0.1:" + server.port() + "/ (seed " + file + ")");
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        // Joining the current thread never returns, which keeps main blocked while the server
        // threads work.
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        // Stops at once, without waiting for exchanges in progress.
        http.stop(0);
    }

    /** The verification code last "sent" to this phone (null if none). */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** Marks a bus order paid; the server then issues its tickets (status "10"). */
    public synchronized void setOrderPaid(String orderId) {
        JSONObject o = orders.get(orderId);
        if (o == null) {
            throw new IllegalArgumentException("no order " + orderId);
        }
        issueTickets(o);
    }

    /** Settles a cash-desk charge (its tradeNo / payStream): paid or failed. */
    public synchronized void settleCharge(String chargeId, boolean success) {
        JSONObject c = charges.get(chargeId);
        if (c == null) {
            throw new IllegalArgumentException("no charge " + chargeId);
        }
        c.put("payStatus", success ? 1 : -1);
        c.put("payTime", success ? now() : 0L);
    }

    /** Books copies of one user's first ride for another user (both phones have logged in). */
    public synchronized void copyRentOrders(String fromPhone, String toPhone, int copies) {
        // The source user's first ride is copied; every field is taken over and only orderId is
        // replaced by a new "R" id, so the copies keep the same start and end times.
        JSONObject ride = userByAccount(fromPhone).getJSONArray("rentOrders").getJSONObject(0);
        JSONArray rides = userByAccount(toPhone).getJSONArray("rentOrders");
        for (int i = 0; i < copies; i++) {
            JSONObject copy = new JSONObject(true);
            copy.putAll(ride);
            copy.put("orderId", nextId("R"));
            rides.add(copy);
        }
    }

    /** Takes every seat of a run, as if other buyers had bought it out. */
    public synchronized void sellOut(String lineBcId) {
        // Replaces the run's seat set with seats 1..seats. Orders that already hold seats keep
        // their _seats; if one is cancelled later, releaseSeats removes its seats from this set
        // and they count as free again.
        Set<Integer> taken = new TreeSet<Integer>();
        for (int seat = 1; seat <= run(lineBcId).getJSONObject("line").getIntValue("seats"); seat++) {
            taken.add(seat);
        }
        seatsTaken.put(lineBcId, taken);
    }

    /** A cash-desk charge as the server holds it (null if none). */
    public synchronized JSONObject charge(String tradeNo) {
        // Returns the stored object itself, not a copy, so changing it changes what the cash-desk
        // endpoints answer.
        return charges.get(tradeNo);
    }

    /** Seats still free on a run (the lineBcId the run list hands out). */
    public synchronized int seatsLeft(String lineBcId) {
        JSONObject run = run(lineBcId);
        if (run == null) {
            throw new IllegalArgumentException("no run " + lineBcId);
        }
        // Expiring first counts the seats of overdue unpaid orders as free, just as a request
        // would see them.
        expireAll();
        return remaining(run);
    }

    /** A copy of a stored order (with its internal fields), or null. */
    public synchronized JSONObject order(String orderId) {
        JSONObject o = orders.get(orderId);
        if (o != null) {
            // Expiring first makes the status show a cancellation that is due but not yet applied;
            // the underscore fields (_user, _seats, ...) that detail() hides are included.
            expire(o);
        }
        return o == null ? null : (JSONObject) o.clone();
    }

    /** A copy of the user with this phone (passengers, coupons, messages, coins ...), or null. */
    public synchronized JSONObject user(String phone) {
        JSONObject u = userByAccount(phone);
        // A JSON round trip gives a deep copy, so the caller's changes never reach the server
        // state.
        return u == null ? null : (JSONObject) JSON.parse(JSON.toJSONString(u));
    }

    public synchronized JSONArray passengers(String phone) {
        JSONObject u = userByAccount(phone);
        // An unknown phone gives an empty array, not null.
        return u == null ? new JSONArray() : (JSONArray) u.getJSONArray("passengers").clone();
    }

    /** Feedback received through user/advise/advise.json: [{id, userid, content, time}]. */
    public synchronized JSONArray feedback() {
        return (JSONArray) feedback.clone();
    }

    /** Staff answer to a feedback entry: reaches the user as an "advise" message. */
    public synchronized void answerFeedback(int feedbackId, String answer) {
        for (Object o : feedback) {
            JSONObject f = (JSONObject) o;
            if (f.getIntValue("id") == feedbackId) {
                // The message goes to the head of the feedback author's list as unread, with the
                // feedback text as its content and the staff answer in a separate field.
                JSONObject m = message(users.get(f.getString("userid")), "意见反馈回复", f.getString("content"), "advise");
                m.put("adviseTime", f.getString("time"));
                m.put("answer", answer);
                return;
            }
        }
        throw new IllegalArgumentException("no feedback " + feedbackId);
    }

    public synchronized List<String> unknownKeywords() {
        return new ArrayList<String>(unknownKeywords);
    }

    /** Publishes another app release (upgradestatus "1" forced, "2" optional). */
    public synchronized void setAppVersion(String newversion, String upgradestatus) {
        // Changes both the version refreshApi reports and the data appVersion answers, so the app
        // sees the release on its next check; apk() also labels downloads with the new version.
        // The change lasts only for this server.
        seed.getJSONObject("versions").put("app", newversion);
        seed.getJSONObject("appVersion").put("newversion", newversion);
        seed.getJSONObject("appVersion").put("upgradestatus", upgradestatus);
    }

    // ------------------------------------------------------------------ transport

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                Req r = new Req();
                // Runs of slashes are collapsed first, so "//user//x.json" and "/user/x.json" both
                // become "user/x.json" after the leading slash is cut.
                String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
                r.path = path.startsWith("/") ? path.substring(1) : path;
                parseParams(ex.getRequestURI().getRawQuery(), r.p);
                InputStream in = ex.getRequestBody();
                r.body = new String(readAll(in), StandardCharsets.UTF_8);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                // Only url-encoded bodies become parameters; any other body, such as the XML
                // queryBcLine reads, stays only in r.body.
                if (type != null && type.contains("x-www-form-urlencoded")) {
                    parseParams(r.body, r.p);
                }
                String cookies = ex.getRequestHeaders().getFirst("Cookie");
                if (cookies != null) {
                    // Matches the cookie at the start of the header or after a semicolon: "a=1;
                    // KBSID=abc; b=2" gives "abc", while "XKBSID=abc" does not match.
                    Matcher m = Pattern.compile("(?:^|;\\s*)" + COOKIE + "=([^;]*)").matcher(cookies);
                    if (m.find()) {
                        r.sid = m.group(1);
                    }
                }
                // "h5/user/x.json" is served as "user/x.json", so JSON endpoints also answer under
                // the H5 base; h5 paths not ending in ".json" fall through to page().
                String apiPath = r.path.startsWith("h5/") && r.path.endsWith(".json") ? r.path.substring(3) : r.path;
                Api api = apis.get(apiPath);
                if (api != null) {
                    Object out;
                    // Session lookup, order expiry and the call all happen under the monitor that
                    // the public methods use, so state is never seen half-changed.
                    synchronized (StubServer.this) {
                        r.session = r.sid == null ? null : sessions.get(r.sid);
                        // Runs before every API call, so every endpoint sees overdue unpaid orders
                        // as cancelled, with their seats and coupons back.
                        expireAll();
                        try {
                            out = api.call(r);
                        } catch (Fail f) {
                            // The catch only covers Fail; other exceptions reach the outer handler
                            // and give HTTP 500.
                            out = result(f.code, f.getMessage(), null);
                        }
                    }
                    // Added after the call because login, OAuth and logout decide the cookie while
                    // running.
                    if (r.setCookie != null) {
                        ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
                    }
                    if (out instanceof String) {
                        send(ex, 200, "text/xml;charset=UTF-8", ((String) out).getBytes(StandardCharsets.UTF_8));
                    } else {
                        // WriteMapNullValue keeps keys whose value is null, such as data:null,
                        // which would otherwise vanish. DisableCircularReferenceDetect writes an
                        // object that appears twice in full, instead of as a "$ref" entry.
                        String json = JSON.toJSONString(out, SerializerFeature.WriteMapNullValue,
                                SerializerFeature.DisableCircularReferenceDetect);
                        log(ex.getRequestMethod() + " " + apiPath + " " + r.p + " -> " + abbreviate(json));
                        send(ex, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
                    }
                } else if (r.path.startsWith("img/")) {
                    // Images and downloads are made from the name alone, with no lock and no
                    // session.
                    send(ex, 200, "image/png", image(r.path.substring(4)));
                } else if (r.path.startsWith("download/")) {
                    send(ex, 200, "application/vnd.android.package-archive", apk(r.path.substring(9)));
                } else if (r.path.startsWith("h5/")) {
                    String html;
                    // Rent pages read the session's user, so the lookup and page() run under the
                    // monitor; no order expiry happens on this path.
                    synchronized (StubServer.this) {
                        r.session = r.sid == null ? null : sessions.get(r.sid);
                        html = page(r.path.substring(3), r);
                    }
                    // page() gives null for a path it does not know.
                    if (html == null) {
                        send(ex, 404, "text/plain", ("no page " + r.path).getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    log(ex.getRequestMethod() + " " + r.path + " -> 404");
                    send(ex, 404, "text/plain", ("no such path " + r.path).getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // Any other error, including one thrown by a Fail-free bug in an endpoint, is
                // printed and answered as HTTP 500 with the exception text.
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is fixed before the body is written; closing the stream ends the exchange.
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * Pairs split on "&" and then on the first "=": "a=1&b&=x" gives a="1" and b="", and "=x" is
     * dropped because its key is empty. A repeated key keeps the last value.
     */
    private static void parseParams(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!k.isEmpty()) {
                into.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns "+" into a space; a malformed escape such as "%zz" throws, and
            // the text is then kept as it came.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void log(String s) {
        System.out.println("[stub-server] " + s);
    }

    private static String abbreviate(String s) {
        // Shortens only what is logged; the answer itself is sent whole.
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    private static JSONObject result(String code, String msg, Object data) {
        // Ordered, so answers always read code, msg, data in that order.
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("msg", msg);
        o.put("data", data);
        return o;
    }

    private static JSONObject ok(Object data) {
        // Success here is code "0"; some endpoints answer success as "100" through result()
        // instead.
        return result("0", "", data);
    }

    private static Fail fail(String code, String msg) {
        return new Fail(code, msg);
    }

    /**
     * Takes alternating String keys and values and keeps their order; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key a ClassCastException.
     */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private void register() {
        // base data
        apis.put("user/baseData/refreshApi.json", this::refreshApi);
        apis.put("user/baseData/switchSet.json", r -> ok(obj("switch_voice_code", seed.getString("switchVoiceCode"))));
        apis.put("common/version/appVersion.json", this::appVersion);
        apis.put("common/area/getOpenCounty.json", this::openCounty);
        apis.put("festival/list.json", r -> ok(seed.getJSONArray("holidays")));
        apis.put("common/area/allCity.json", r -> allCity());
        apis.put("user/bcLine/getArriveList.json", this::arriveList);
        apis.put("user/area/locPoi.json", this::locPoi);
        apis.put("user/bcLine/hotLines.json", this::hotLines);
        apis.put("ops/notice/getInfo.json", this::notices);
        apis.put("ops/banner/getBanners.json", this::banners);
        apis.put("area/logUnknownKeyWord.json", this::unknownKeyword);
        apis.put("user/bcLine/queryLineList.json", this::queryLineList);
        apis.put("user/bcLine/queryStationLine.json", this::queryStationLine);
        apis.put("user/bcLine/queryBcLine.do", this::queryBcLine);
        apis.put("ops/adSpace/getData.json", this::ads);
        apis.put("ops/insure/listProduct.json", this::insurances);
        apis.put("ops/insure/getDesc.json", r -> ok(obj("insDesc", seed.getString("insuranceDesc"))));
        // account
        apis.put("user/user/sendVerifyCode.json", this::sendVerifyCode);
        apis.put("user/kbUser/verifyCodeLogin.json", this::verifyCodeLogin);
        apis.put("user/kbUser/userLogin.json", this::userLogin);
        apis.put("user/kbUser/userRegister.json", this::userRegister);
        apis.put("user/kbUser/resetPwd.json", this::resetPwd);
        apis.put("user/kbUser/appOAuth.json", this::appOAuth);
        apis.put("user/kbUser/bindPhone.json", this::bindPhone);
        apis.put("user/kbUser/autoLogin.json", this::autoLogin);
        apis.put("user/kbUser/logout.json", this::logout);
        apis.put("user/advise/advise.json", this::advise);
        // passengers
        apis.put("user/passenger/queryPassengers.json", r -> ok(me(r).getJSONArray("passengers")));
        apis.put("user/passenger/addPassenger.json", this::addPassenger);
        apis.put("user/passenger/updatePassenger.json", this::updatePassenger);
        apis.put("user/passenger/deletePassenger.json", this::deletePassenger);
        // bus orders
        apis.put("newOrder/createOrder.json", this::createOrder);
        apis.put("newOrder/orderList.json", this::orderList);
        apis.put("newOrder/orderDetail.json", r -> ok(detail(myOrder(r))));
        apis.put("newOrder/cancelOrder.json", this::cancelOrder);
        apis.put("newOrder/deleteOrder.json", this::deleteOrder);
        apis.put("newOrder/refund.json", this::refund);
        apis.put("newOrder/pay.json", this::pay);
        apis.put("newOrder/cancelPay.json", this::cancelPay);
        apis.put("newOrder/confirmPay.json", this::confirmPay);
        // coupons, messages, member
        apis.put("activity/getCoupons.json", this::getCoupons);
        apis.put("activity/validCoupons.json", this::validCoupons);
        apis.put("ops/push/getMyPushs.json", this::pushes);
        apis.put("ops/push/getPushDetail.json", this::pushDetail);
        // Clears every message of the user, whatever id was sent.
        apis.put("ops/push/deletePush.json", r -> {
            me(r).getJSONArray("messages").clear();
            return ok(null);
        });
        apis.put("ops/push/getUnCheck.json", this::unCheck);
        apis.put("ops/membership/getUserInfo.json", r -> ok(obj("level", level(me(r)))));
        apis.put("ops/coin/getData.json", this::coins);
        apis.put("ops/share/toShare.json", this::share);
        // cash desk
        apis.put("osapi/cashier/amI.json", r -> ok(obj("payMethods", merchant(r).getString("payMethods"))));
        apis.put("osapi/cashier/commonPrice/query.json", this::priceQuery);
        apis.put("osapi/cashier/commonPrice/change.json", this::priceChange);
        apis.put("osapi/cashier/scanCharge.json", this::scanCharge);
        apis.put("osapi/cashier/confirmCharge.json", this::confirmCharge);
        apis.put("osapi/cashier/queryStream.json", this::queryStream);
        apis.put("osapi/cashier/queryStreamDetail.json", this::queryStreamDetail);
        // rent (the app posts this one to the H5 base)
        apis.put("osapi/rent/passenger/listOrder.json", this::rentOrders);
    }

    // ------------------------------------------------------------------ time and money

    private long now() {
        return System.currentTimeMillis();
    }

    private static String fmt(long millis, String pattern) {
        // Uses the JVM's default time zone, as do parse, today and addDays, so all dates and times
        // here are local.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    private static long parse(String text, String pattern) {
        // Not lenient, so a day 30 in February gives -1 instead of rolling into March; callers
        // treat a negative result as invalid.
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            return f.parse(text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private long today() {
        // Formatting and parsing back drops the time of day, leaving local midnight of the current
        // day.
        return parse(fmt(now(), "yyyy-MM-dd"), "yyyy-MM-dd");
    }

    private static long addDays(long day, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        // Calendar handles month ends and clock changes, so the result stays on local midnight
        // when the input was.
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    private static int cents(double yuan) {
        // Rounds away binary float error: 0.1 * 100 is 10.000000000000002 and gives 10, and 12.5
        // gives 1250.
        return (int) Math.round(yuan * 100);
    }

    private static String yuan(long cents) {
        // Shortest form: 1250 gives "12.5", 1200 gives "12", 5 gives "0.05". toPlainString matters
        // because stripping 120000 gives 1.2E+3, printed plainly as "1200".
        return BigDecimal.valueOf(cents).movePointLeft(2).stripTrailingZeros().toPlainString();
    }

    private static String money2(long cents) {
        // Always two decimals: 1250 gives "12.50", 5 gives "0.05".
        return BigDecimal.valueOf(cents).movePointLeft(2).setScale(2).toPlainString();
    }

    private synchronized String nextId(String prefix) {
        // A prefix, the local day as yyMMdd, and seq padded to four digits; past 9999 the number
        // just grows wider. seq is shared, so consecutive ids of one kind may skip numbers.
        return prefix + fmt(now(), "yyMMdd") + String.format("%04d", seq++);
    }

    private String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each digit is drawn on its own, so leading zeros are kept and the length is always
            // n.
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static boolean in(String s, String... values) {
        return Arrays.asList(values).contains(s);
    }

    private static boolean isPhone(String s) {
        // Exactly 11 digits starting with 1; spaces, dashes or a country prefix fail.
        return s.matches("1\\d{10}");
    }

    /** Mainland ID card: 18 characters with a valid check digit, or the old 15-digit form. */
    private static boolean isIdCard(String s) {
        if (s.matches("\\d{15}")) {
            return true;
        }
        if (!s.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        // Each of the first 17 digits is multiplied by its weight and the products are summed.
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (s.charAt(i) - '0') * w[i];
        }
        // The remainder picks the expected check character: a sum with remainder 2 needs "X", and
        // a lowercase "x" passes through toUpperCase. The 15-digit form above has no check digit
        // and passes on its pattern alone.
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(s.charAt(17));
    }

    // ------------------------------------------------------------------ users and sessions

    private JSONObject userByAccount(String account) {
        // Returns the first match in creation order, or null.
        for (JSONObject u : users.values()) {
            if (u.getString("account").equals(account)) {
                return u;
            }
        }
        return null;
    }

    private JSONObject createUser(String account, String password) {
        JSONObject u = new JSONObject(true);
        // Users are never removed, so 10001 + size gives sequential ids that are never reused.
        String id = String.valueOf(10001 + users.size());
        u.put("userid", id);
        u.put("account", account);
        // An empty password, as set by code login and phone binding, means userLogin can never let
        // this account in by password.
        u.put("password", password);
        // The auto-login token; resetPwd replaces it.
        u.put("token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
        u.put("name", "");
        u.put("sex", "");
        u.put("sexName", "");
        u.put("age", "");
        u.put("purseid", "");
        u.put("passengers", new JSONArray());
        u.put("coupons", new JSONArray());
        u.put("messages", new JSONArray());
        u.put("coins", new JSONArray());
        u.put("rentOrders", new JSONArray());
        users.put(id, u);
        for (Object o : seed.getJSONArray("newUserCoupons")) {
            // Each seed coupon is copied so users do not share coupon objects, and gets an id
            // "C<userid>-<n>".
            JSONObject c = (JSONObject) ((JSONObject) o).clone();
            c.put("couponId", "C" + id + "-" + (u.getJSONArray("coupons").size() + 1));
            // Ends one second before midnight of today plus validDays: validDays 7 gives 23:59:59
            // six days after today, so today counts as the first of seven days.
            c.put("endTime", fmt(addDays(today(), c.getIntValue("validDays")) - 1000, "yyyy-MM-dd HH:mm:ss"));
            c.remove("validDays");
            // Status "0" marks a coupon as unused; createOrder sets "1" and returnCoupon sets "0"
            // again.
            c.put("status", "0");
            u.getJSONArray("coupons").add(c);
        }
        for (Object o : seed.getJSONArray("welcomeMessages")) {
            JSONObject m = (JSONObject) o;
            message(u, m.getString("title"), m.getString("content"), m.getString("tag"));
        }
        addCoins(u, seed.getJSONObject("coinRules").getIntValue("register"), "注册奖励");
        // Seed rides listed under this phone are copied with times relative to now: startInHours 2
        // and durationHours 3 give a start of now + 7200000 ms and an end three hours after that.
        // The helper keys are left out of the copy.
        for (Object o : seed.getJSONArray("rentOrders")) {
            JSONObject ro = (JSONObject) o;
            if (account.equals(ro.getString("account"))) {
                JSONObject copy = new JSONObject(true);
                copy.put("orderId", nextId("R"));
                long start = now() + ro.getLongValue("startInHours") * 3600000L;
                for (String k : ro.keySet()) {
                    if (!k.equals("account") && !k.equals("startInHours") && !k.equals("durationHours")) {
                        copy.put(k, ro.get(k));
                    }
                }
                copy.put("startTime", start);
                copy.put("endTime", start + ro.getLongValue("durationHours") * 3600000L);
                u.getJSONArray("rentOrders").add(copy);
            }
        }
        log("new user " + id + " " + account);
        return u;
    }

    private JSONObject userInfo(JSONObject u) {
        JSONObject o = new JSONObject(true);
        // The password is never copied into the answer.
        for (String k : new String[]{"account", "userid", "token", "purseid", "name", "sex", "sexName", "age"}) {
            o.put(k, u.getString(k));
        }
        // uid repeats userid; autoLogin expects it back as "uid".
        o.put("uid", u.getString("userid"));
        o.put("oldToken", "");
        return o;
    }

    /** Starts a new session (cookie) for the user and answers the user info. */
    private JSONObject login(Req r, JSONObject u) {
        // Any session the cookie already named is dropped first, including a pending OAuth one, so
        // one client holds one session.
        if (r.sid != null) {
            sessions.remove(r.sid);
        }
        Session s = new Session();
        s.userId = u.getString("userid");
        newSession(r, s);
        return ok(userInfo(u));
    }

    private void newSession(Req r, Session s) {
        // Random hex followed by the current time in hex.
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(now());
        sessions.put(sid, s);
        r.sid = sid;
        r.session = s;
        // HttpOnly and Path=/ let the client send the cookie on every path, the H5 pages included.
        r.setCookie = COOKIE + "=" + sid + "; Path=/; HttpOnly";
    }

    /** The user of this request's session; "108" when a password change ended it, "304" when there is none. */
    private JSONObject me(Req r) {
        // "108" is given only when the request's cookie names a session that resetPwd revoked; a
        // cookie removed by logout, or one never issued, gives "304".
        if (r.session == null && revokedSessions.contains(r.sid)) {
            throw fail("108", "密码已修改，请重新登录");
        }
        // A pending OAuth session has no userId and so also gets "304".
        if (r.session == null || r.session.userId == null || users.get(r.session.userId) == null) {
            throw fail("304", "请先登录");
        }
        return users.get(r.session.userId);
    }

    /**
     * SMS and voice requests for the same purpose share one group, so "5" and then "6" leave only
     * the second code valid. An unknown type gives null, which sendVerifyCode rejects.
     */
    private static String codeGroup(String type) {
        if (type.equals("0") || type.equals("2")) {
            return "register";
        } else if (type.equals("1") || type.equals("7")) {
            return "reset";
        } else if (type.equals("3") || type.equals("8")) {
            return "bind";
        } else if (type.equals("4")) {
            return "pay";
        } else if (type.equals("5") || type.equals("6")) {
            return "login";
        }
        return null;
    }

    private void checkCode(String phone, String group, String code) {
        String expected = codes.get(phone + "|" + group);
        // An empty code always fails, so a phone with no code pending (expected null) cannot pass.
        // A wrong code leaves the stored one in place, with no limit on tries.
        if (code.isEmpty() || !code.equals(expected)) {
            throw fail("1", "验证码错误或已失效");
        }
        // Removed only after success, so each code works once.
        codes.remove(phone + "|" + group);
    }

    private Object sendVerifyCode(Req r) {
        String phone = r.p("account");
        String group = codeGroup(r.p("type"));
        if (!isPhone(phone)) {
            throw fail("1", "手机号码不合法");
        }
        if (group == null) {
            throw fail("1", "验证码类型错误");
        }
        JSONObject u = userByAccount(phone);
        // Only the register and reset groups depend on whether the phone has an account; login,
        // bind and pay codes go to any valid phone.
        if (group.equals("register") && u != null) {
            throw fail("1", "该手机号已注册，请直接登录");
        }
        if (group.equals("reset") && u == null) {
            throw fail("1", "该手机号尚未注册");
        }
        String code = randomDigits(6);
        // A new code for the same phone and group replaces the old one; there is no rate limit.
        codes.put(phone + "|" + group, code);
        lastCodes.put(phone, code);
        // Voice types only change the log line; the code is made and stored the same way.
        boolean voice = r.p("type").equals("6") || r.p("type").equals("7") || r.p("type").equals("8");
        log((voice ? "voice" : "SMS") + " verification code for " + phone + " (" + group + "): " + code);
        // Success here is code "100", not "0".
        return result("100", "验证码已发送", null);
    }

    private Object verifyCodeLogin(Req r) {
        String phone = r.p("account");
        if (!isPhone(phone)) {
            throw fail("1", "手机号码不合法");
        }
        checkCode(phone, "login", r.p("code"));
        JSONObject u = userByAccount(phone);
        if (u == null) {
            // A first code login creates the account, with an empty password.
            u = createUser(phone, "");
        }
        return login(r, u);
    }

    private Object userLogin(Req r) {
        JSONObject u = userByAccount(r.p("account"));
        // Accounts without a password are refused even when an empty password is sent.
        if (u == null || u.getString("password").isEmpty() || !u.getString("password").equals(r.p("password"))) {
            throw fail("1", "账号或密码错误");
        }
        return login(r, u);
    }

    private Object userRegister(Req r) {
        String phone = r.p("account");
        if (!isPhone(phone)) {
            throw fail("1", "手机号码不合法");
        }
        // These checks come before checkCode, so a code is only used up once phone, account and
        // password are valid.
        if (userByAccount(phone) != null) {
            throw fail("1", "该手机号已注册，请直接登录");
        }
        if (r.p("password").isEmpty()) {
            throw fail("1", "密码不能为空");
        }
        checkCode(phone, "register", r.p("code"));
        return login(r, createUser(phone, r.p("password")));
    }

    private Object resetPwd(Req r) {
        // The account is not checked as a phone here, only looked up.
        JSONObject u = userByAccount(r.p("account"));
        if (u == null) {
            throw fail("1", "该手机号尚未注册");
        }
        if (r.p("password").isEmpty()) {
            throw fail("1", "密码不能为空");
        }
        // The code is consumed before the password changes, so a wrong code leaves the old
        // password.
        checkCode(u.getString("account"), "reset", r.p("code"));
        u.put("password", r.p("password"));
        // the password changed: every session of this user ends, and so does its auto-login token
        for (Map.Entry<String, Session> e : new ArrayList<Map.Entry<String, Session>>(sessions.entrySet())) {
            if (u.getString("userid").equals(e.getValue().userId)) {
                sessions.remove(e.getKey());
                revokedSessions.add(e.getKey());
            }
        }
        // A new token makes any stored uid/token pair fail in autoLogin.
        u.put("token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
        return result("0", "密码已重置", null);
    }

    private Object appOAuth(Req r) {
        String type = r.p("oAuthType");
        String code = r.p("tpCode");
        if (type.isEmpty() || code.isEmpty()) {
            throw fail("1", "第三方授权失败");
        }
        // A pair already bound logs in at once; an unknown pair opens a user-less session whose
        // cookie lets bindPhone find the pair, answered as "308".
        String userId = oauthBindings.get(type + "|" + code);
        if (userId != null) {
            return login(r, users.get(userId));
        }
        Session s = new Session();
        s.oauthType = type;
        s.oauthCode = code;
        newSession(r, s);
        return result("308", "请绑定手机号", null);
    }

    private Object bindPhone(Req r) {
        Session s = r.session;
        if (s == null || s.oauthType == null) {
            throw fail("1", "第三方授权已失效，请重新登录");
        }
        String phone = r.p("phone");
        if (!isPhone(phone)) {
            throw fail("1", "手机号码不合法");
        }
        // The code must come from the "bind" group, requested with type "3" or "8".
        checkCode(phone, "bind", r.p("verifyCode"));
        JSONObject u = userByAccount(phone);
        if (u == null) {
            u = createUser(phone, "");
        }
        // A pair bound before is moved to this user. login then replaces the OAuth session with a
        // normal one.
        oauthBindings.put(s.oauthType + "|" + s.oauthCode, u.getString("userid"));
        return login(r, u);
    }

    private Object autoLogin(Req r) {
        JSONObject u = users.get(r.p("uid"));
        // The uid is the userid, not the phone, and the token must match exactly; resetPwd changes
        // it.
        if (u == null || !u.getString("token").equals(r.p("token"))) {
            throw fail("1", "自动登录失败，请重新登录");
        }
        return login(r, u);
    }

    private Object logout(Req r) {
        // Called only for its check, so a client that is not logged in gets "304" or "108" rather
        // than success.
        me(r);
        sessions.remove(r.sid);
        // Max-Age=0 tells the client to drop the cookie; the sid is not added to revokedSessions.
        r.setCookie = COOKIE + "=; Path=/; Max-Age=0";
        return ok(null);
    }

    private Object advise(Req r) {
        JSONObject u = me(r);
        if (r.p("content").isEmpty()) {
            throw fail("1", "反馈内容不能为空");
        }
        feedback.add(obj("id", feedback.size() + 1, "userid", u.getString("userid"), "content", r.p("content"),
                "platformType", r.p("platformType"), "time", fmt(now(), "yyyy-MM-dd HH:mm")));
        return ok(null);
    }

    // ------------------------------------------------------------------ base data, cities

    private Object refreshApi(Req r) {
        // Each version is an opaque string the app compares with what it holds. serverTime is the
        // current time in milliseconds, sent as a string.
        JSONObject v = seed.getJSONObject("versions");
        return ok(obj("openCounty", v.getString("openCounty"), "app", v.getString("app"),
                "allCity", v.getString("allCity"), "serverTime", String.valueOf(now()),
                "festivalPeriod", seed.getString("festivalPeriod"),
                "switchTimeInterval", seed.getLongValue("switchTimeInterval")));
    }

    private Object appVersion(Req r) {
        JSONObject a = seed.getJSONObject("appVersion");
        return ok(obj("newversion", a.getString("newversion"), "upgradestatus", a.getString("upgradestatus"),
                "versioncontent", a.getString("versioncontent"),
                "downloadurl", baseUrl() + "download/" + a.getString("apk")));
    }

    private Object openCounty(Req r) {
        String version = seed.getJSONObject("versions").getString("openCounty");
        // A client already on the current version gets data "" (not null) and no county list.
        if (version.equals(r.p("openCountyVersion"))) {
            return ok("");
        }
        JSONObject open = new JSONObject(true);
        for (JSONObject c : counties.values()) {
            // Maps each county name to its presale days; lineStatus uses the same presell value.
            open.put(c.getString("name"), c.getIntValue("presell"));
        }
        return ok(obj("openCountyVersion", version, "hotStart", seed.getJSONArray("hotStart"),
                "hotArrival", seed.getJSONArray("hotArrival"), "open", open));
    }

    private static JSONObject city(JSONObject c, String county, String province) {
        return obj("name", c.getString("name"), "spell", c.getString("spell"), "letter", c.getString("letter"),
                "cityType", c.getString("type"), "county", county, "displayName", null, "provinceName", province);
    }

    /** The city list; src/main/assets/allCity.json holds this same answer. */
    private JSONObject allCity() {
        // Each county is followed by its stations, and every entry carries the county's name and
        // province. Success is code "100".
        JSONArray cities = new JSONArray();
        for (JSONObject c : counties.values()) {
            cities.add(city(c, c.getString("name"), c.getString("province")));
            for (Object s : c.getJSONArray("stations")) {
                cities.add(city((JSONObject) s, c.getString("name"), c.getString("province")));
            }
        }
        return result("100", "", obj("cityVersion", seed.getJSONObject("versions").getString("allCity"),
                "defaultPreSell", seed.getIntValue("defaultPreSell"), "cities", cities));
    }

    /** Stations named by a key: a county name gives all its stations, a station name itself. */
    private Set<String> stationsOf(String key) {
        Set<String> out = new LinkedHashSet<String>();
        // A station name is checked first, so a name that is both a station and a county means
        // only the station. An unknown key gives an empty set and so matches no line.
        if (stations.containsKey(key)) {
            out.add(key);
        } else if (counties.containsKey(key)) {
            for (Object s : counties.get(key).getJSONArray("stations")) {
                out.add(((JSONObject) s).getString("name"));
            }
        }
        return out;
    }

    private String countyOf(String key) {
        // Any key that is not a station is returned as it is: a county name, or unknown text.
        return stations.containsKey(key) ? stations.get(key).getString("county") : key;
    }

    private Object arriveList(Req r) {
        String version = seed.getJSONObject("versions").getString("allCity");
        JSONArray list = new JSONArray();
        // A client already holding the current city version gets an empty list.
        if (!version.equals(r.p("cityVersion"))) {
            Set<String> from = stationsOf(r.p("startCity"));
            Set<String> names = new LinkedHashSet<String>();
            for (JSONObject l : lines.values()) {
                if (from.contains(l.getString("from"))) {
                    // For every line starting at one of the start's stations, the destination
                    // county comes before the destination station; a set drops repeats. One line
                    // to station B in county C gives [C, B].
                    names.add(stations.get(l.getString("to")).getString("county"));
                    names.add(l.getString("to"));
                }
            }
            for (String n : names) {
                JSONObject c = stations.containsKey(n) ? stations.get(n) : counties.get(n);
                list.add(obj("name", n, "letter", c.getString("letter"), "spell", c.getString("spell")));
            }
        }
        return result("100", "", obj("cityVersion", version, "stations", list));
    }

    private JSONObject nearest(String lng, String lat) {
        try {
            double x = Double.parseDouble(lng);
            double y = Double.parseDouble(lat);
            JSONObject best = null;
            double bestD = Double.MAX_VALUE;
            for (JSONObject s : stations.values()) {
                // Squared difference in degrees, with no earth curvature; only the order of the
                // values matters here.
                double d = Math.pow(s.getDoubleValue("lng") - x, 2) + Math.pow(s.getDoubleValue("lat") - y, 2);
                if (d < bestD) {
                    bestD = d;
                    best = s;
                }
            }
            return best;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Object locPoi(Req r) {
        JSONObject s = nearest(r.p("lon"), r.p("lat"));
        // data is null when no coordinates came.
        return ok(s == null ? null : obj("name", s.getString("name"), "county", s.getString("county")));
    }

    private Object hotLines(Req r) {
        String loc = r.p("locCounty");
        JSONArray local = new JSONArray();
        JSONArray other = new JSONArray();
        for (Object o : seed.getJSONArray("hotLines")) {
            JSONObject h = (JSONObject) o;
            String start = h.getString("start");
            String arrive = h.getString("arrive");
            int min = Integer.MAX_VALUE;
            Set<String> from = stationsOf(start);
            Set<String> to = stationsOf(arrive);
            for (JSONObject l : lines.values()) {
                if (from.contains(l.getString("from")) && to.contains(l.getString("to"))) {
                    // The cheapest matching line gives the text: lines at 12.5 and 10 give "¥10起".
                    // No matching line leaves desc "".
                    min = Math.min(min, cents(l.getDoubleValue("price")));
                }
            }
            JSONObject out = obj("startKey", start, "startCaption", start, "startCounty", countyOf(start),
                    "arriveKey", arrive, "arriveCaption", arrive, "arriveCounty", countyOf(arrive),
                    "desc", min == Integer.MAX_VALUE ? "" : "¥" + yuan(min) + "起", "hot", h.getString("hot"));
            (!loc.equals("common") && loc.contains(countyOf(start)) ? local : other).add(out);
        }
        local.addAll(other);
        return ok(local);
    }

    /** Entries for a city: those with no city, and those whose city is in the (AMap) name given. */
    private JSONArray forCity(String key, String city, String... fields) {
        JSONArray out = new JSONArray();
        for (Object o : seed.getJSONArray(key)) {
            JSONObject e = (JSONObject) o;
            // A seed entry with an empty city applies everywhere; otherwise the given city name
            // only has to contain the entry's city.
            if (e.getString("city").isEmpty() || city.contains(e.getString("city"))) {
                JSONObject item = new JSONObject(true);
                for (int i = 0; i < fields.length; i += 2) {
                    String v = e.getString(fields[i + 1]);
                    // fields holds pairs of (answer key, seed key). Answer keys ending in "mgUrl"
                    // become image URLs, other keys ending in "rl" become H5 page URLs, the rest
                    // keep the raw value: ("url", "page") with page "x" gives baseUrl +
                    // "h5/page/x.html".
                    item.put(fields[i], fields[i].endsWith("mgUrl") ? baseUrl() + "img/" + v + ".png"
                            : fields[i].endsWith("rl") ? baseUrl() + "h5/page/" + v + ".html" : v);
                }
                out.add(item);
            }
        }
        return out;
    }

    private Object notices(Req r) {
        return ok(obj("notices", forCity("notices", r.p("city"), "notice", "notice", "url", "page")));
    }

    private Object banners(Req r) {
        return ok(obj("banners", forCity("banners", r.p("city"), "imgUrl", "img", "goUrl", "page"),
                "rent", forCity("rentBanners", r.p("city"), "imgUrl", "img", "goUrl", "page")));
    }

    private Object ads(Req r) {
        Set<String> channels = new HashSet<String>();
        // Without channelId the set holds only the empty string.
        for (String c : r.p("channelId").split(",")) {
            channels.add(c.trim());
        }
        JSONArray out = new JSONArray();
        for (Object o : seed.getJSONArray("ads")) {
            JSONObject a = (JSONObject) o;
            if (channels.contains(a.getString("channelId"))) {
                out.add(obj("imgUrl", baseUrl() + "img/" + a.getString("img") + ".png", "title", a.getString("title"),
                        "goUrl", baseUrl() + "h5/page/" + a.getString("page") + ".html"));
            }
        }
        return ok(obj("adSpace", out));
    }

    private Object unknownKeyword(Req r) {
        if (r.p("keyWord").isEmpty()) {
            throw fail("1", "关键字不能为空");
        }
        // Kept for unknownKeywords(); repeats are kept too.
        unknownKeywords.add(r.p("keyWord"));
        return ok(null);
    }

    private Object insurances(Req r) {
        JSONArray out = new JSONArray();
        for (Object o : seed.getJSONArray("insurances")) {
            JSONObject i = (JSONObject) o;
            if (i.getString("sup").equals(r.p("sup"))) {
                // The answer gets a copy so removing "sup" leaves the seed entry whole.
                JSONObject copy = (JSONObject) i.clone();
                copy.remove("sup");
                out.add(copy);
            }
        }
        return ok(obj("insurances", out));
    }

    // ------------------------------------------------------------------ lines and runs

    /** A run: one departure of a line on a date. Its id is lineId_yyyyMMdd_HHmm. */
    private JSONObject run(String id) {
        // Runs are not stored; they are rebuilt from the id each time, and seat state is kept
        // under the same id in seatsTaken. A bad id gives null.
        String[] parts = id.split("_");
        if (parts.length != 3 || !lines.containsKey(parts[0])) {
            return null;
        }
        long day = parse(parts[1], "yyyyMMdd");
        // "0830" becomes "08:30"; any other length gives "", which no line time equals.
        String time = parts[2].length() == 4 ? parts[2].substring(0, 2) + ":" + parts[2].substring(2) : "";
        JSONObject line = lines.get(parts[0]);
        // The time must be one of the line's own departure times, so ids for made-up times give
        // null.
        if (day < 0 || !line.getJSONArray("times").contains(time)) {
            return null;
        }
        return newRun(line, fmt(day, "yyyy-MM-dd"), time);
    }

    private static JSONObject newRun(JSONObject line, String date, String time) {
        // The reverse of run(): separators are dropped, so date "yyyy-MM-dd" and time "08:30" give
        // "lineId_yyyyMMdd_0830".
        return obj("id", line.getString("id") + "_" + date.replace("-", "") + "_" + time.replace(":", ""),
                "line", line, "date", date, "time", time);
    }

    private int remaining(JSONObject run) {
        Set<Integer> taken = seatsTaken.get(run.getString("id"));
        // Seats minus taken seats; a run with no set has all its seats free.
        return run.getJSONObject("line").getIntValue("seats") - (taken == null ? 0 : taken.size());
    }

    private long departure(JSONObject run) {
        // Local time; an unparseable date or time gives -1.
        return parse(run.getString("date") + " " + run.getString("time"), "yyyy-MM-dd HH:mm");
    }

    /** Line status on a date: the seed's, "2" (no online sale) outside the presale days, "4" sold out. */
    private int lineStatus(JSONObject line, String date) {
        int status = line.getIntValue("status");
        // Seed statuses other than 3 are returned as they are, for example 1, which queryLineList
        // treats as query only.
        if (status != 3) {
            return status;
        }
        long day = parse(date, "yyyy-MM-dd");
        int presell = counties.get(stations.get(line.getString("from")).getString("county")).getIntValue("presell");
        // A status-3 line sells from today to today + presell - 1: presell 3 covers today and the
        // next two days, and presell 0 makes every date 2.
        if (day < today() || day > addDays(today(), presell - 1)) {
            return 2;
        }
        for (Object t : line.getJSONArray("times")) {
            // "4" only when every departure of that date has no seat left.
            if (remaining(newRun(line, date, (String) t)) > 0) {
                return 3;
            }
        }
        return 4;
    }

    private static boolean tempClosed(JSONObject run) {
        JSONArray closed = run.getJSONObject("line").getJSONArray("tempClose");
        // tempClose lists departure times closed on every date; a line without the list has none
        // closed.
        return closed != null && closed.contains(run.getString("time"));
    }

    /** Whether a run can be bought now: line on sale that day, not closed, before the sales stop. */
    private boolean onSale(JSONObject run) {
        JSONObject line = run.getJSONObject("line");
        return lineStatus(line, run.getString("date")) == 3 && !tempClosed(run)
                && now() < departure(run) - line.getIntValue("startSaleMin") * 60000L;
    }

    private List<JSONObject> findLines(String start, String arrive) {
        Set<String> from = stationsOf(start);
        Set<String> to = stationsOf(arrive);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject l : lines.values()) {
            // Lines come back in seed order.
            if (from.contains(l.getString("from")) && to.contains(l.getString("to"))) {
                out.add(l);
            }
        }
        return out;
    }

    private String checkDate(String date) {
        // An unparseable date ends the call with code "1".
        if (parse(date, "yyyy-MM-dd") < 0) {
            throw fail("1", "出发日期格式错误");
        }
        return date;
    }

    private Object queryLineList(Req r) {
        String start = r.p("start");
        String arrive = r.p("arrive");
        String date = checkDate(r.p("startDate"));
        List<JSONObject> found = findLines(start, arrive);
        // With coordinates, the start station of the found lines that lies nearest to the user's
        // nearest station gets the "离你最近" tag.
        JSONObject near = nearest(r.p("lng"), r.p("lat"));
        String nearName = null;
        if (near != null) {
            double best = Double.MAX_VALUE;
            for (JSONObject l : found) {
                JSONObject s = stations.get(l.getString("from"));
                double d = Math.pow(s.getDoubleValue("lng") - near.getDoubleValue("lng"), 2)
                        + Math.pow(s.getDoubleValue("lat") - near.getDoubleValue("lat"), 2);
                if (d < best) {
                    best = d;
                    nearName = s.getString("name");
                }
            }
        }
        JSONArray lineList = new JSONArray();
        JSONArray stationList = new JSONArray();
        Set<String> suppliers = new LinkedHashSet<String>();
        // Starts false when nothing was found, so "2" (query only) needs at least one line, all of
        // status 1.
        boolean allQueryOnly = !found.isEmpty();
        for (JSONObject l : found) {
            JSONArray times = l.getJSONArray("times");
            int remain = 0;
            for (Object t : times) {
                // The sum over every departure time of that date.
                remain += remaining(newRun(l, date, (String) t));
            }
            int status = lineStatus(l, date);
            allQueryOnly &= status == 1;
            lineList.add(obj("startStation", l.getString("from"), "arriveStation", l.getString("to"),
                    "price", l.getDoubleValue("price"), "discount", "", "seatType", l.getString("seatType"),
                    "firstBus", times.getString(0) + ":00", "lastBus", times.getString(times.size() - 1) + ":00",
                    "startSaleMin", l.getIntValue("startSaleMin"),
                    "distanceTag", l.getString("from").equals(nearName) ? "离你最近" : "",
                    "sellBackTicket", l.getBooleanValue("sellBackTicket"), "lineStatus", status,
                    "remainTicket", remain, "busCount", times.size()));
            JSONObject st = obj("name", l.getString("from"));
            // JSONObject equality compares contents, so each start station appears once.
            if (!stationList.contains(st)) {
                stationList.add(st);
            }
            suppliers.add(l.getString("supplierId"));
        }
        String startCounty = countyOf(start);
        return ok(obj("stationList", stationList, "lineList", lineList, "lineType", allQueryOnly ? "2" : "0",
                "supplierIdList", new ArrayList<String>(suppliers), "startCity", startCounty,
                "arriveCity", countyOf(arrive), "startDate", date,
                "cityOpenSale", counties.containsKey(startCounty) && counties.get(startCounty).getIntValue("presell") > 0,
                "tempCloseStart", "", "tempCloseEnd", ""));
    }

    private Object queryStationLine(Req r) {
        String date = checkDate(r.p("startDate"));
        String from = r.p("startStation");
        String to = r.p("arriveStation");
        // Bounds are compared as strings against "HH:mm:00": "08:30:00" is after a start of
        // "08:30", so the bound is inclusive. This only works for zero-padded times.
        String first = r.p("startTime").isEmpty() ? "00:00" : r.p("startTime");
        String last = r.p("endTime").isEmpty() ? "23:59:59" : r.p("endTime");
        JSONArray runs = new JSONArray();
        for (JSONObject l : lines.values()) {
            // Station names must match exactly here; counties are not expanded.
            if (!l.getString("from").equals(from) || !l.getString("to").equals(to)) {
                continue;
            }
            for (Object t : l.getJSONArray("times")) {
                String time = (String) t;
                if ((time + ":00").compareTo(first) < 0 || (time + ":00").compareTo(last) > 0) {
                    continue;
                }
                JSONObject run = newRun(l, date, time);
                // Every departure in the window is listed, even one not on sale; tickets is the
                // seats left.
                runs.add(obj("lineBcId", run.getString("id"), "time", time + ":00", "price", l.getDoubleValue("price"),
                        "tickets", remaining(run), "tempClose", tempClosed(run) ? 1 : 0, "tag", l.getJSONArray("tags")));
            }
        }
        return ok(obj("busTripInfoSet", runs, "colourList", seed.getJSONArray("tagStyles")));
    }

    private static List<String> xmlValues(String xml, String tag) {
        List<String> out = new ArrayList<String>();
        // Non-greedy and DOTALL, so each value may span lines and repeated tags each give a value.
        // Tags with attributes do not match, entities are not decoded, and blank values are
        // skipped.
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            if (!m.group(1).trim().isEmpty()) {
                out.add(m.group(1).trim());
            }
        }
        return out;
    }

    private static String xmlValue(String xml, String tag) {
        List<String> v = xmlValues(xml, tag);
        return v.isEmpty() ? "" : v.get(0);
    }

    private static String esc(String s) {
        // "&" goes first so the entities added after it are not escaped again. Quotes are left as
        // they are, so the result only fits text content.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Legacy XML run search (BcListActivity): the request's XML may come in any envelope. */
    private Object queryBcLine(Req r) {
        // The XML may be the raw body, the body URL-encoded, or a form parameter; a parameter
        // holding "<startcity>" wins. Text around the tags does no harm because values are found
        // by pattern.
        String xml = r.body.contains("<") ? r.body : decode(r.body);
        for (String v : r.p.values()) {
            if (v.contains("<startcity>")) {
                xml = v;
            }
        }
        String start = xmlValue(xml, "startcity");
        String end = xmlValue(xml, "endcity");
        String date = xmlValue(xml, "startdate");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><body>");
        // A bad date or a missing city gives statuscode 1 and no list.
        if (parse(date, "yyyy-MM-dd") < 0 || start.isEmpty() || end.isEmpty()) {
            return sb.append("<result><statuscode>1</statuscode><msg>查询条件不完整</msg></result></body></response>").toString();
        }
        List<String> fromFilter = xmlValues(xml, "fromstation");
        List<String> toFilter = xmlValues(xml, "arrivestation");
        Set<String> startList = new LinkedHashSet<String>();
        Set<String> arriveList = new LinkedHashSet<String>();
        List<String> items = new ArrayList<String>();
        for (JSONObject l : findLines(start, end)) {
            startList.add(l.getString("from"));
            arriveList.add(l.getString("to"));
            // The station filters only drop items; startlist and arrivelist still name every
            // station of the found lines.
            if ((!fromFilter.isEmpty() && !fromFilter.contains(l.getString("from")))
                    || (!toFilter.isEmpty() && !toFilter.contains(l.getString("to")))) {
                continue;
            }
            int status = lineStatus(l, date);
            for (Object t : l.getJSONArray("times")) {
                JSONObject run = newRun(l, date, (String) t);
                // isStartSaleTicket is "2" when the run is closed or past its sales stop,
                // otherwise "1".
                boolean stopped = tempClosed(run)
                        || now() >= departure(run) - l.getIntValue("startSaleMin") * 60000L;
                // isbuy is "2" when the line is on sale that date (status 3) and "1" otherwise;
                // sellprice uses the short form, so 12.50 gives "12.5".
                items.add("<linebc><linebcid>" + run.getString("id") + "</linebcid><startcity>"
                        + esc(countyOf(l.getString("from"))) + "</startcity><endcity>" + esc(countyOf(l.getString("to")))
                        + "</endcity><startdate>" + date + "</startdate><starttime>" + t + "</starttime><startstation>"
                        + esc(l.getString("from")) + "</startstation><arrivestation>" + esc(l.getString("to"))
                        + "</arrivestation><sellprice>" + yuan(cents(l.getDoubleValue("price"))) + "</sellprice><remainticket>"
                        + remaining(run) + "</remainticket><busseat>" + l.getIntValue("seats")
                        + "</busseat><isStartSaleTicket>" + (stopped ? "2" : "1") + "</isStartSaleTicket><startSaleMin>"
                        + l.getIntValue("startSaleMin") + "</startSaleMin><tickettype>" + esc(l.getString("ticketType"))
                        + "</tickettype><ticketstarttime>" + esc(l.getString("ticketStartTime")) + "</ticketstarttime>"
                        + "<ticketendtime>" + esc(l.getString("ticketEndTime")) + "</ticketendtime><ticketaddress>"
                        + esc(l.getString("ticketAddress")) + "</ticketaddress><busNumber>" + esc(l.getString("busNumber"))
                        + "</busNumber><driverName>" + esc(l.getString("driverName")) + "</driverName><isbuy>"
                        + (status == 3 ? "2" : "1") + "</isbuy></linebc>");
            }
        }
        // Page defaults to 1 and size to every item; size is kept at least 1 so an empty list does
        // not divide the pages by zero.
        int page = parseInt(xmlValue(xml, "pstart"), 1);
        int size = parseInt(xmlValue(xml, "psize"), items.size());
        List<String> shown = page(items, page, Math.max(size, 1));
        sb.append("<result><statuscode>100</statuscode><msg></msg></result><dadalinebc><linebcs>");
        for (String item : shown) {
            sb.append(item);
        }
        sb.append("</linebcs><total>").append(items.size()).append("</total><startlist>");
        for (String s : startList) {
            sb.append("<station><stationname>").append(esc(s)).append("</stationname></station>");
        }
        sb.append("</startlist><arrivelist>");
        for (String s : arriveList) {
            sb.append("<station><stationname>").append(esc(s)).append("</stationname></station>");
        }
        return sb.append("</arrivelist></dadalinebc></body></response>").toString();
    }

    private static int parseInt(String s, int dflt) {
        try {
            // Trims first. Non-numbers and values outside the int range both throw
            // NumberFormatException and give the default.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        // Pages start at 1 and page 0 or below counts as 1: 25 items, size 10, page 3 gives items
        // 21 to 25; page 4 gives an empty list.
        int from = Math.max(page - 1, 0) * size;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ------------------------------------------------------------------ passengers

    private JSONObject passenger(JSONObject u, String id) {
        for (Object o : u.getJSONArray("passengers")) {
            // Matched by the id addPassenger gave; an unknown id ends the call with "1".
            if (((JSONObject) o).getString("cyuserid").equals(id)) {
                return (JSONObject) o;
            }
        }
        throw fail("1", "乘客不存在");
    }

    private void checkPassenger(JSONObject u, String name, String card, JSONObject self) {
        if (name.isEmpty()) {
            throw fail("1", "姓名不能为空");
        }
        if (!isIdCard(card)) {
            throw fail("102", "身份证格式不对");
        }
        for (Object o : u.getJSONArray("passengers")) {
            // The card is compared ignoring case and skipping the passenger being edited, so an
            // update may keep its own card.
            if (o != self && ((JSONObject) o).getString("cyusercard").equalsIgnoreCase(card)) {
                throw fail("310", "常用联系人已存在");
            }
        }
    }

    private void setDefault(JSONObject u, JSONObject p, String pType) {
        // "1" makes this passenger the only default and moves it to the front; any other value
        // just clears its flag, leaving others and the order as they were.
        if ("1".equals(pType)) {
            for (Object o : u.getJSONArray("passengers")) {
                ((JSONObject) o).put("pType", 0);
            }
            u.getJSONArray("passengers").remove(p);
            u.getJSONArray("passengers").add(0, p);
        }
        p.put("pType", "1".equals(pType) ? 1 : 0);
    }

    private Object addPassenger(Req r) {
        JSONObject u = me(r);
        // Spaces are removed and letters upper-cased before checking, so "x" and spaced input are
        // stored in one form.
        String card = r.p("pId").replace(" ", "").toUpperCase();
        checkPassenger(u, r.p("pName"), card, null);
        // The id is "P" plus the shared seq counter.
        JSONObject p = obj("cyuserid", "P" + (seq++), "cyusername", r.p("pName"), "cyusercard", card,
                "userid", u.getString("userid"), "pType", 0);
        u.getJSONArray("passengers").add(p);
        setDefault(u, p, r.p("pType"));
        return ok(p);
    }

    private Object updatePassenger(Req r) {
        JSONObject u = me(r);
        JSONObject p = passenger(u, r.p("passengerId"));
        // The parameter names differ from addPassenger: passengerId, name and id.
        String card = r.p("id").replace(" ", "").toUpperCase();
        checkPassenger(u, r.p("name"), card, p);
        p.put("cyusername", r.p("name"));
        p.put("cyusercard", card);
        setDefault(u, p, r.p("pType"));
        return ok(p);
    }

    private Object deletePassenger(Req r) {
        JSONObject u = me(r);
        u.getJSONArray("passengers").remove(passenger(u, r.p("passengerId")));
        return ok(null);
    }

    // ------------------------------------------------------------------ coupons

    private boolean couponUsable(JSONObject c) {
        return "0".equals(c.getString("status"))
                && now() <= parse(c.getString("endTime"), "yyyy-MM-dd HH:mm:ss");
    }

    /** The coupon as the app reads it, with canUse/orderAmount for an order amount (or -1: none). */
    private JSONObject couponView(JSONObject c, long amountCent) {
        JSONObject v = (JSONObject) c.clone();
        boolean usable = couponUsable(c);
        // An unused coupon that has expired is shown with status "2"; the stored status stays "0".
        if (!usable && "0".equals(c.getString("status"))) {
            v.put("status", "2");
        }
        // An amount of -1 means no order, and then the payLimit does not apply.
        boolean enough = amountCent < 0 || amountCent >= c.getIntValue("payLimit");
        v.put("orderAmount", enough);
        v.put("canUse", usable && enough ? 1 : 0);
        // Without an order the face value is shown; with one, the real discount.
        v.put("couponFeeCent", amountCent < 0 ? c.getIntValue("minusAmountCent") : discount(c, amountCent));
        return v;
    }

    private static int discount(JSONObject c, long amountCent) {
        long off;
        // Type 3 is a rate in tenths: disCount 8 on 5000 cents takes off round(5000 × 2 / 10) =
        // 1000. limitDisCount, in yuan, caps it, so "5" limits that to 500.
        if (c.getIntValue("couponType") == 3) {
            off = Math.round(amountCent * (10 - c.getDoubleValue("disCount")) / 10);
            String limit = c.getString("limitDisCount");
            if (limit != null && !limit.isEmpty()) {
                off = Math.min(off, cents(Double.parseDouble(limit)));
            }
        } else {
            off = c.getIntValue("minusAmountCent");
        }
        // Never more than the amount itself, so a payment cannot go below zero.
        return (int) Math.min(off, amountCent);
    }

    private Object getCoupons(Req r) {
        JSONArray out = new JSONArray();
        for (Object o : me(r).getJSONArray("coupons")) {
            // All coupons, used and expired ones included.
            out.add(couponView((JSONObject) o, -1));
        }
        return ok(out);
    }

    private Object validCoupons(Req r) {
        JSONObject u = me(r);
        int orderType;
        long amount;
        if (!r.p("lineBcId").isEmpty()) {
            JSONObject run = run(r.p("lineBcId"));
            if (run == null) {
                throw fail("1", "车次不存在");
            }
            orderType = 99;
            // A bus run sets type 99 and the amount to the ticket price times passengerNum
            // (default 1): 12.5 for 3 people gives 3750 cents.
            amount = (long) cents(run.getJSONObject("line").getDoubleValue("price")) * parseInt(r.p("passengerNum"), 1);
        } else {
            orderType = parseInt(r.p("orderType"), 0);
            // orderPrice is already in cents and only rounded; a non-number gives 0.
            amount = Math.round(parseDouble(r.p("orderPrice")));
        }
        JSONArray out = new JSONArray();
        for (Object o : u.getJSONArray("coupons")) {
            JSONObject c = (JSONObject) o;
            // Only usable coupons of the type are listed, but canUse can still be 0 when the
            // amount is under payLimit.
            if (c.getIntValue("orderType") == orderType && couponUsable(c)) {
                out.add(couponView(c, amount));
            }
        }
        return ok(out);
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ bus orders

    private JSONObject myOrder(Req r) {
        JSONObject u = me(r);
        JSONObject o = orders.get(r.p("orderId"));
        // Orders of other users and deleted orders answer as "not found" rather than as forbidden.
        if (o == null || !o.getString("_user").equals(u.getString("userid")) || o.getBooleanValue("_deleted")) {
            throw fail("1", "订单不存在");
        }
        expire(o);
        return o;
    }

    private void expireAll() {
        for (JSONObject o : orders.values()) {
            expire(o);
        }
    }

    /** An unpaid order past its close time is cancelled: seats and coupon go back. */
    private void expire(JSONObject o) {
        String s = o.getString("status");
        // Statuses 1, 2 and 4 are the unpaid ones. closetime is in minutes: "15" cancels at the
        // first check more than 900000 ms after creation.
        if (in(s, "1", "2", "4") && now() > o.getLongValue("_created") + o.getIntValue("closetime") * 60000L) {
            cancel(o);
        }
    }

    private void cancel(JSONObject o) {
        o.put("status", "5");
        releaseSeats(o);
        returnCoupon(o);
    }

    private void releaseSeats(JSONObject o) {
        Set<Integer> taken = seatsTaken.get(o.getString("linebcid"));
        for (Object seat : o.getJSONArray("_seats")) {
            // Removes this order's seats from the run's set; refund uses it too.
            taken.remove(seat);
        }
    }

    private void returnCoupon(JSONObject o) {
        String couponId = o.getString("_couponId");
        if (couponId != null) {
            for (Object c : users.get(o.getString("_user")).getJSONArray("coupons")) {
                if (((JSONObject) c).getString("couponId").equals(couponId)) {
                    ((JSONObject) c).put("status", "0");
                }
            }
        }
    }

    private Object createOrder(Req r) {
        JSONObject u = me(r);
        JSONObject run = run(r.p("lineBcId"));
        if (run == null) {
            throw fail("1", "车次不存在");
        }
        JSONObject line = run.getJSONObject("line");
        // Covers the presale window, sellout, temporary closing and the sales stop in one check.
        if (!onSale(run)) {
            throw fail("1", "该车次已停止网上售票");
        }
        // A limit of -1 keeps trailing empty parts, so "A,B," gives three names and fails on the
        // empty one instead of dropping it.
        String[] names = r.p("pName").isEmpty() ? new String[0] : r.p("pName").split(",", -1);
        String[] cards = r.p("pId").isEmpty() ? new String[0] : r.p("pId").split(",", -1);
        if (names.length == 0 || names.length != cards.length) {
            throw fail("1", "请填写乘客姓名和身份证号");
        }
        int max = seed.getIntValue("maxPassengers");
        if (names.length > max) {
            throw fail("1", "每单最多购买" + max + "张车票");
        }
        JSONArray persons = new JSONArray();
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < names.length; i++) {
            String card = cards[i].replace(" ", "").trim().toUpperCase();
            if (names[i].trim().isEmpty() || !isIdCard(card)) {
                throw fail("1", "乘客" + (i + 1) + "的姓名或身份证号有误");
            }
            // One ID card may appear only once per order.
            if (!seen.add(card)) {
                throw fail("1", "同一乘客不能重复购票");
            }
            persons.add(obj("username", names[i].trim(), "usercard", card, "eTicket", ""));
        }
        if (!isPhone(r.p("phone"))) {
            throw fail("1", "请填写正确的取票人手机号");
        }
        int n = names.length;
        // Seats are checked after passenger validation, so the message names the true count left.
        if (remaining(run) < n) {
            throw fail("1", "余票不足，仅剩" + remaining(run) + "张");
        }
        int price = cents(line.getDoubleValue("price"));
        int ticketsCent = price * n;
        int insuranceCent = 0;
        String insuranceId = r.p("insuranceId");
        if (!insuranceId.isEmpty()) {
            JSONObject ins = null;
            for (Object o : seed.getJSONArray("insurances")) {
                if (((JSONObject) o).getString("id").equals(insuranceId)) {
                    ins = (JSONObject) o;
                }
            }
            if (ins == null) {
                throw fail("1", "保险产品不存在");
            }
            // Insurance is charged once per passenger; an unknown id fails before any state
            // changes.
            insuranceCent = cents(ins.getDoubleValue("isrPrice")) * n;
        }
        int couponCent = 0;
        JSONObject coupon = null;
        if (!r.p("couponId").isEmpty()) {
            for (Object o : u.getJSONArray("coupons")) {
                if (((JSONObject) o).getString("couponId").equals(r.p("couponId"))) {
                    coupon = (JSONObject) o;
                }
            }
            // The coupon must be unused, in date, for bus orders (type 99), and its payLimit is
            // compared with the ticket total without insurance.
            if (coupon == null || coupon.getIntValue("orderType") != 99 || !couponUsable(coupon)
                    || ticketsCent < coupon.getIntValue("payLimit")) {
                throw fail("1", "优惠券不可用");
            }
            couponCent = discount(coupon, ticketsCent);
            // Marked used here; cancel and expiry give it back through returnCoupon, while refund
            // does not.
            coupon.put("status", "1");
        }
        Set<Integer> taken = seatsTaken.get(run.getString("id"));
        if (taken == null) {
            taken = new TreeSet<Integer>();
            seatsTaken.put(run.getString("id"), taken);
        }
        JSONArray seats = new JSONArray();
        // Takes the lowest free numbers: taken {1, 2, 4} and two passengers give seats 3 and 5.
        // The remaining check above ensures the loop ends.
        for (int seat = 1; seats.size() < n; seat++) {
            if (taken.add(seat)) {
                seats.add(seat);
            }
        }
        String orderId = nextId("B");
        // With no ticket collector given, the first passenger's name is used.
        String taker = r.p("buypersonname").isEmpty() ? persons.getJSONObject(0).getString("username") : r.p("buypersonname");
        // Two tickets at 12.5 (2500), insurance 3 each (600) and a 500 coupon give 2600, shown as
        // "26".
        int total = ticketsCent + insuranceCent - couponCent;
        JSONObject o = new JSONObject(true);
        o.put("orderid", orderId);
        o.put("status", "1");
        o.put("createtime", fmt(now(), "yyyy-MM-dd HH:mm:ss"));
        o.put("closetime", seed.getString("orderCloseMinutes"));
        o.put("linebcid", run.getString("id"));
        o.put("startcity", countyOf(line.getString("from")));
        o.put("endcity", countyOf(line.getString("to")));
        o.put("startstation", line.getString("from"));
        o.put("endstation", line.getString("to"));
        o.put("startdate", run.getString("date"));
        o.put("starttime", run.getString("time") + ":00");
        o.put("orderpersons", persons);
        o.put("buynum", String.valueOf(n));
        o.put("buypersonname", taker);
        o.put("buypersoncard", r.p("buypersoncard"));
        o.put("phone", r.p("phone"));
        o.put("supplierId", line.getString("supplierId"));
        o.put("supOrderId", "");
        o.put("sellprice", yuan(price));
        o.put("originalPrice", yuan(ticketsCent));
        o.put("originalCentFee", ticketsCent);
        o.put("insuranceCentFee", insuranceCent);
        o.put("insuranceMoney", yuan(insuranceCent));
        o.put("privilegepriceCent", couponCent);
        o.put("privilegeprice", yuan(couponCent));
        o.put("discountFeeCent", 0);
        o.put("payTotalCentFee", total);
        o.put("paymoney", yuan(total));
        o.put("paymethod", "");
        o.put("payorderid", "");
        o.put("ticketseatnos", "");
        o.put("ticketgatename", line.getString("gate"));
        o.put("ticketaddress", line.getString("ticketAddress"));
        o.put("ticketfailresson", "");
        o.put("eTickets", new JSONArray());
        o.put("supportETicket", "1");
        o.put("canRefund", line.getBooleanValue("sellBackTicket") ? "1" : "0");
        // Underscore keys are internal; detail() leaves them out of answers.
        o.put("_user", u.getString("userid"));
        o.put("_created", now());
        o.put("_seats", seats);
        o.put("_couponId", coupon == null ? null : coupon.getString("couponId"));
        orders.put(orderId, o);
        log("order " + orderId + " " + run.getString("id") + " seats " + seats + " total " + yuan(total));
        return ok(obj("orderId", orderId));
    }

    private String desc(JSONObject o) {
        String s = o.getString("status");
        if (in(s, "1", "2", "4")) {
            // Unpaid statuses show the minutes left to pay, taken from closetime.
            return "请在<font color=\"#fe9b38\">" + o.getString("closetime") + "分钟</font>内完成支付，逾期订单将自动取消";
        } else if ("5".equals(s)) {
            return "订单已取消，座位已释放";
        } else if ("10".equals(s)) {
            return "出票成功，座位号" + o.getString("ticketseatnos") + "，请凭身份证于发车前到" + o.getString("ticketaddress")
                    + "取票，" + o.getString("ticketgatename") + "检票上车";
        } else if ("13".equals(s)) {
            return "退票申请已提交，退款将原路退回";
        }
        return "";
    }

    private JSONObject detail(JSONObject o) {
        JSONObject out = new JSONObject(true);
        // Copies every key except those starting with "_", then adds the status text.
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                out.put(e.getKey(), e.getValue());
            }
        }
        out.put("desc", desc(o));
        return out;
    }

    private Object orderList(Req r) {
        JSONObject u = me(r);
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject o : orders.values()) {
            if (o.getString("_user").equals(u.getString("userid")) && !o.getBooleanValue("_deleted")) {
                expire(o);
                // Inserting at the front while walking creation order lists the newest first; ten
                // per page.
                mine.add(0, o);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject o : page(mine, parseInt(r.p("page"), 1), 10)) {
            out.add(obj("orderid", o.getString("orderid"), "paymoney", o.getString("paymoney"),
                    "startcity", o.getString("startcity"), "endcity", o.getString("endcity"),
                    "startstation", o.getString("startstation"), "endstation", o.getString("endstation"),
                    "startdate", o.getString("startdate"), "starttime", o.getString("starttime"),
                    "status", o.getString("status"), "supplierId", o.getString("supplierId")));
        }
        return ok(obj("orders", out));
    }

    private Object cancelOrder(Req r) {
        JSONObject o = myOrder(r);
        // Only unpaid orders can be cancelled; paid ones go through refund.
        if (!in(o.getString("status"), "1", "2", "4")) {
            throw fail("1", "当前订单状态不能取消");
        }
        cancel(o);
        return ok(null);
    }

    private Object deleteOrder(Req r) {
        JSONObject o = myOrder(r);
        // Only finished statuses can be deleted; a ticketed "10" or refunding "13" order cannot.
        // The order is only flagged, so seats and history stay.
        if (!in(o.getString("status"), "5", "8", "11", "12", "15", "16", "17", "18")) {
            throw fail("1", "当前订单状态不能删除");
        }
        o.put("_deleted", true);
        return ok(null);
    }

    private Object refund(Req r) {
        JSONObject o = myOrder(r);
        if (!"10".equals(o.getString("status"))) {
            throw fail("1", "当前订单状态不能退票");
        }
        JSONObject run = run(o.getString("linebcid"));
        // run() cannot come back null here because linebcid was built by newRun.
        if (!run.getJSONObject("line").getBooleanValue("sellBackTicket")) {
            throw fail("1", "该线路不支持网上退票");
        }
        // Refunds close 15 minutes before departure.
        if (departure(run) - now() < 15 * 60000L) {
            throw fail("1", "发车前15分钟内不能退票");
        }
        // Status "13" frees the seats; the coupon stays used and the earned coins stay.
        o.put("status", "13");
        releaseSeats(o);
        message(users.get(o.getString("_user")), "退票申请已受理", "您的订单" + o.getString("orderid") + "（"
                + o.getString("startstation") + "-" + o.getString("endstation") + " " + o.getString("startdate") + " "
                + o.getString("starttime").substring(0, 5) + "）退票申请已受理，退款将原路退回。", "notice");
        return ok(null);
    }

    /** Start of payment: the app hands data to the Alipay/WeChat SDK; nothing is paid here. */
    private JSONObject pay(Req r) {
        JSONObject o;
        try {
            // Failures are answered in the {flag, code, desc, data} shape this endpoint uses, not
            // as {code, msg}.
            o = myOrder(r);
        } catch (Fail f) {
            return payResult(false, f.code, f.getMessage(), null);
        }
        String s = o.getString("status");
        if ("5".equals(s)) {
            return payResult(false, "333", "订单已超时关闭，请重新下单", null);
        }
        if (!in(s, "1", "2", "4")) {
            return payResult(false, "1", "订单无需支付", null);
        }
        // A run that has already left cancels the order, so its seats and coupon return before
        // answering "336".
        if (now() >= departure(run(o.getString("linebcid")))) {
            cancel(o);
            return payResult(false, "336", "车次已发车，请重新选择车次", null);
        }
        String method = r.p("payMethod");
        // Each call makes a new trade number; the last one is stored in payorderid.
        String tradeNo = "P" + o.getString("orderid") + randomDigits(4);
        Object data;
        // Method "2" gets an Alipay order string with the total to two decimals. Method "3" gets a
        // WeChat parameter object whose sign is the upper-case hex of the Java hash of tradeNo +
        // nonce + timestamp.
        if ("2".equals(method)) {
            data = "partner=\"stub\"&seller_id=\"stub\"&out_trade_no=\"" + tradeNo + "\"&subject=\"汽车票 "
                    + o.getString("startstation") + "-" + o.getString("endstation") + "\"&body=\"" + o.getString("buynum")
                    + "张\"&total_fee=\"" + money2(o.getIntValue("payTotalCentFee")) + "\"&notify_url=\"" + baseUrl()
                    + "newOrder/notify\"&service=\"mobile.securitypay.pay\"&_input_charset=\"utf-8\"";
        } else if ("3".equals(method)) {
            String nonce = Long.toHexString(random.nextLong());
            String ts = String.valueOf(now() / 1000);
            data = obj("partnerid", "stub", "prepayid", tradeNo, "packageValue", "Sign=WXPay", "noncestr", nonce,
                    "timestamp", ts, "sign", Integer.toHexString((tradeNo + nonce + ts).hashCode()).toUpperCase());
        } else {
            return payResult(false, "1", "不支持的支付方式", null);
        }
        // Status "2" means payment started; money only arrives through setOrderPaid.
        o.put("status", "2");
        o.put("paymethod", method);
        o.put("payorderid", tradeNo);
        return payResult(true, "0", "", data);
    }

    private static JSONObject payResult(boolean flag, String code, String desc, Object data) {
        return obj("flag", flag, "code", code, "desc", desc, "data", data);
    }

    private Object cancelPay(Req r) {
        JSONObject o = myOrder(r);
        // Only a started payment (status 2) returns to unpaid; any other status is left alone and
        // still answers success.
        if ("2".equals(o.getString("status"))) {
            o.put("status", "1");
            o.put("payorderid", "");
        }
        return ok(null);
    }

    private Object confirmPay(Req r) {
        JSONObject o;
        try {
            o = myOrder(r);
        } catch (Fail f) {
            return payResult(false, f.code, f.getMessage(), null);
        }
        String s = o.getString("status");
        // Only reports the state: an order counts as paid in these statuses, which setOrderPaid
        // reaches by making the status "10".
        boolean paid = in(s, "3", "6", "7", "9", "10", "12");
        return payResult(paid, paid ? "0" : "1", paid ? "" : "未查询到支付结果，请稍后在订单中查看", null);
    }

    private void issueTickets(JSONObject o) {
        if (!in(o.getString("status"), "1", "2", "4")) {
            throw new IllegalStateException("order " + o.getString("orderid") + " is " + o.getString("status"));
        }
        JSONArray seats = o.getJSONArray("_seats");
        StringBuilder seatNos = new StringBuilder();
        JSONArray tickets = new JSONArray();
        for (int i = 0; i < seats.size(); i++) {
            // Seats are joined as "3,5". Each e-ticket is the order id without its first letter
            // plus the seat as two digits, so seat 3 adds "03".
            seatNos.append(i == 0 ? "" : ",").append(seats.get(i));
            tickets.add(o.getString("orderid").substring(1) + String.format("%02d", seats.getIntValue(i)));
        }
        o.put("status", "10");
        o.put("ticketseatnos", seatNos.toString());
        o.put("eTickets", tickets);
        o.put("supOrderId", "S" + o.getString("orderid").substring(1));
        if (o.getString("paymethod").isEmpty()) {
            // An order paid without a pay() call is recorded as method "2".
            o.put("paymethod", "2");
        }
        JSONObject u = users.get(o.getString("_user"));
        // Whole yuan paid times perYuan: 2650 cents counts as 26 yuan.
        addCoins(u, o.getIntValue("payTotalCentFee") / 100 * seed.getJSONObject("coinRules").getIntValue("perYuan"), "购票奖励");
        message(u, "出票成功", "您购买的" + o.getString("startdate") + " " + o.getString("starttime").substring(0, 5) + " "
                + o.getString("startstation") + "-" + o.getString("endstation") + "车票已出票，座位号" + seatNos
                + "，请凭身份证取票。", "notice");
    }

    // ------------------------------------------------------------------ messages, coins, share

    private JSONObject message(JSONObject u, String title, String content, String tag) {
        JSONArray list = u.getJSONArray("messages");
        // Shares seq with other ids; new messages start unread (checkstatus 1) and go to the
        // front.
        JSONObject m = obj("id", seq++, "title", title, "content", content, "pushTime", fmt(now(), "yyyy-MM-dd HH:mm"),
                "tag", tag, "checkstatus", 1, "adviseTime", "", "answer", "");
        list.add(0, m);
        return m;
    }

    private Object pushes(Req r) {
        // Read and unread messages alike, newest first.
        return ok(obj("pushs", me(r).getJSONArray("messages")));
    }

    private Object pushDetail(Req r) {
        for (Object o : me(r).getJSONArray("messages")) {
            JSONObject m = (JSONObject) o;
            // Ids are compared as strings, so "7" matches the number 7; opening a message marks it
            // read (2).
            if (m.getString("id").equals(r.p("id"))) {
                m.put("checkstatus", 2);
                return ok(obj("push", m));
            }
        }
        throw fail("1", "消息不存在");
    }

    private Object unCheck(Req r) {
        int n = 0;
        for (Object o : me(r).getJSONArray("messages")) {
            if (((JSONObject) o).getIntValue("checkstatus") != 2) {
                n++;
            }
        }
        return ok(obj("unCheckCount", n));
    }

    private void addCoins(JSONObject u, int n, String desc) {
        // Zero or negative amounts add no record.
        if (n > 0) {
            u.getJSONArray("coins").add(0, obj("gainDesc", desc, "gainCoinNum", String.valueOf(n),
                    "gainTime", fmt(now(), "yyyy-MM-dd HH:mm")));
        }
    }

    private static int totalCoins(JSONObject u) {
        int total = 0;
        for (Object o : u.getJSONArray("coins")) {
            // gainCoinNum is stored as text; getIntValue converts it back.
            total += ((JSONObject) o).getIntValue("gainCoinNum");
        }
        return total;
    }

    private String level(JSONObject u) {
        // "2" from goldLevel coins up, "1" below.
        return totalCoins(u) >= seed.getJSONObject("coinRules").getIntValue("goldLevel") ? "2" : "1";
    }

    private Object coins(Req r) {
        JSONObject u = me(r);
        // Pages below 1 count as 1; ten records a page, newest first.
        int page = Math.max(parseInt(r.p("currPage"), 1), 1);
        List<Object> records = page(u.getJSONArray("coins"), page, 10);
        return ok(obj("currPage", page, "pageSize", 10, "membershipLevel", level(u),
                "totalCoinNum", String.valueOf(totalCoins(u)), "coinRecords", records));
    }

    private Object share(Req r) {
        JSONObject o = myOrder(r);
        // Only ticketed orders (status 10 or 12) can be shared.
        if (!in(o.getString("status"), "10", "12")) {
            throw fail("1", "订单出票后才能分享");
        }
        // Repeated shares of the same order succeed but pay coins only the first time.
        if (shares.add(o.getString("orderid"))) {
            addCoins(me(r), seed.getJSONObject("coinRules").getIntValue("share"), "分享奖励");
        }
        return ok(null);
    }

    // ------------------------------------------------------------------ cash desk

    private JSONObject merchant(Req r) {
        JSONObject u = me(r);
        for (Object o : seed.getJSONArray("merchants")) {
            JSONObject m = (JSONObject) o;
            // The merchant is found by the logged-in phone. Its prices are copied into the user on
            // first use, so priceChange edits last for that user and leave the seed alone.
            if (m.getString("account").equals(u.getString("account"))) {
                if (!u.containsKey("prices")) {
                    u.put("prices", m.getJSONArray("prices").clone());
                }
                return m;
            }
        }
        throw fail("1", "您还不是收银商户");
    }

    private Object priceQuery(Req r) {
        // Called first so the user's "prices" entry surely exists.
        merchant(r);
        JSONArray out = new JSONArray();
        for (Object p : me(r).getJSONArray("prices")) {
            out.add(obj("price", p));
        }
        return ok(out);
    }

    private Object priceChange(Req r) {
        merchant(r);
        JSONArray prices = new JSONArray();
        // A comma list of positive whole cents; one bad entry rejects the whole list, and an empty
        // parameter reads as "" and fails.
        for (String p : r.p("price").split(",")) {
            int cents = parseInt(p, -1);
            if (cents <= 0) {
                throw fail("1", "价格格式错误");
            }
            prices.add(cents);
        }
        me(r).put("prices", prices);
        return ok(null);
    }

    private Object scanCharge(Req r) {
        JSONObject m = merchant(r);
        JSONObject u = me(r);
        // Accepts "12", "12.5" and ".5"; rejects "12.", "1.234" and any zero amount.
        if (!r.p("amount").matches("\\d+(\\.\\d{1,2})?|\\.\\d{1,2}") || new BigDecimal(r.p("amount")).signum() <= 0) {
            throw fail("1", "收款金额格式错误");
        }
        // Commas on both sides make "2" match only a whole entry: payMethods "1,2" becomes
        // ",1,2,", which contains ",2," but not ",12,".
        if (!("," + m.getString("payMethods") + ",").contains("," + r.p("payMethod") + ",")) {
            throw fail("1", "不支持的付款方式");
        }
        if (r.p("authCode").isEmpty()) {
            throw fail("1", "付款码无效");
        }
        String stream = nextId("T");
        String auth = r.p("authCode");
        // The amount is stored with two decimals ("12.5" gives "12.50"). The buyer shows only the
        // last four characters of the auth code, and the charge waits at payStatus 0 until
        // settleCharge.
        charges.put(stream, obj("payStream", stream, "amount", new BigDecimal(r.p("amount")).setScale(2).toPlainString(),
                "buyerAccount", auth.length() > 4 ? "****" + auth.substring(auth.length() - 4) : auth,
                "createTime", now(), "payMethod", parseInt(r.p("payMethod"), 0), "payStatus", 0, "payTime", 0L,
                "sellerAccount", u.getString("account"), "sellerName", m.getString("name"),
                "code", r.p("code"), "remark", r.p("remark")));
        log("charge " + stream + " " + r.p("amount") + " pending");
        return ok(obj("payStatus", 0, "tradeNo", stream));
    }

    private JSONObject myCharge(Req r, String stream) {
        merchant(r);
        JSONObject c = charges.get(stream);
        // A charge of another merchant answers as not found.
        if (c == null || !c.getString("sellerAccount").equals(me(r).getString("account"))) {
            throw fail("1", "收款记录不存在");
        }
        return c;
    }

    private Object confirmCharge(Req r) {
        // Only reports the stored payStatus: 0 pending, 1 paid, -1 failed.
        return ok(obj("payStatus", myCharge(r, r.p("streamNo")).getIntValue("payStatus")));
    }

    private Object queryStream(Req r) {
        merchant(r);
        String account = me(r).getString("account");
        List<JSONObject> mine = new ArrayList<JSONObject>();
        long all = 0;
        long today = 0;
        for (JSONObject c : charges.values()) {
            if (c.getString("sellerAccount").equals(account)) {
                mine.add(0, c);
                if (c.getIntValue("payStatus") == 1) {
                    // Only paid charges count; "today" means paid since local midnight.
                    long cent = new BigDecimal(c.getString("amount")).movePointRight(2).longValue();
                    all += cent;
                    if (c.getLongValue("payTime") >= today()) {
                        today += cent;
                    }
                }
            }
        }
        int size = Math.max(parseInt(r.p("size"), 20), 1);
        JSONArray streams = new JSONArray();
        for (JSONObject c : page(mine, parseInt(r.p("page"), 1), size)) {
            JSONObject s = (JSONObject) c.clone();
            // Removed from list entries only; queryStreamDetail still sends both.
            s.remove("code");
            s.remove("remark");
            streams.add(s);
        }
        // allPage rounds up: 45 charges at size 20 give 3 pages.
        return ok(obj("allMoney", money2(all), "todayMoney", money2(today), "allPage", (mine.size() + size - 1) / size,
                "streams", streams));
    }

    private Object queryStreamDetail(Req r) {
        JSONArray out = new JSONArray();
        // A single charge, sent as an array of one with every field.
        out.add(myCharge(r, r.p("payStream")));
        return ok(out);
    }

    // ------------------------------------------------------------------ rent orders

    private Object rentOrders(Req r) {
        List<Object> all = new ArrayList<Object>();
        for (Object o : me(r).getJSONArray("rentOrders")) {
            JSONObject ro = (JSONObject) o;
            // "0" or no type lists every ride; any other value must equal the ride's orderType.
            if ("0".equals(r.p("type")) || r.p("type").isEmpty() || r.p("type").equals(ro.getString("orderType"))) {
                all.add(ro);
            }
        }
        return ok(obj("orders", page(all, parseInt(r.p("pageNo"), 1), Math.max(parseInt(r.p("pageSize"), 15), 1))));
    }

    // ------------------------------------------------------------------ pages, images, download

    private String page(String path, Req r) {
        String title;
        String body;
        JSONObject pages = seed.getJSONObject("pages");
        // The coin rules page is built from the same coinRules values the coin endpoints use.
        if (path.equals("comm/core_rule.jsp")) {
            JSONObject rules = seed.getJSONObject("coinRules");
            title = "金币规则";
            body = "<p>注册送" + rules.getIntValue("register") + "金币；购票每消费1元得" + rules.getIntValue("perYuan")
                    + "金币；分享已出票订单得" + rules.getIntValue("share") + "金币（每单一次）。</p><p>累计"
                    + rules.getIntValue("goldLevel") + "金币成为金轮胎会员。</p>";
        } else if (path.equals("rent/order") || path.equals("rent/pay")) {
            title = path.equals("rent/pay") ? "租车订单支付" : "租车订单";
            JSONObject found = null;
            if (r.session != null && r.session.userId != null) {
                for (Object o : users.get(r.session.userId).getJSONArray("rentOrders")) {
                    // A rent page needs a logged-in session; the ride is looked up by orderid only
                    // among that user's rides.
                    if (((JSONObject) o).getString("orderId").equals(r.p("orderid"))) {
                        found = (JSONObject) o;
                    }
                }
            }
            body = found == null ? "<p>订单不存在或未登录</p>" : "<p>" + esc(found.getString("startCounty")) + " "
                    + esc(found.getString("startPoi")) + " → " + esc(found.getString("arriveCounty")) + " "
                    + esc(found.getString("arrivePoi")) + "</p><p>出发时间 " + fmt(found.getLongValue("startTime"),
                    "yyyy-MM-dd HH:mm") + "，乘客" + found.getIntValue("passengerNum") + "人，金额"
                    + yuan(found.getLongValue("orderAmount")) + "元</p>";
        } else {
            // "page/x.html" uses seed key "x", service_protocol.html uses
            // "comm/user_protocol.jsp", and any other path is a key as it stands.
            String key = path.startsWith("page/") ? path.substring(5).replace(".html", "")
                    : path.equals("service_protocol.html") ? "comm/user_protocol.jsp" : path;
            JSONObject p = pages.getJSONObject(key);
            if (p == null) {
                return null;
            }
            title = p.getString("title");
            body = p.getString("body");
        }
        // The title is escaped but the body is inserted as it is, so seed bodies may hold HTML.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    private static byte[] image(String name) throws IOException {
        // Headless mode lets drawing work without a display; the property only has an effect
        // before AWT first starts.
        System.setProperty("java.awt.headless", "true");
        String label = name.replace(".png", "");
        BufferedImage img = new BufferedImage(720, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The hue comes from the low 8 bits of the name's hash, so one name always gets the same
        // colour.
        g.setColor(new Color(Color.HSBtoRGB((label.hashCode() & 0xff) / 255f, 0.45f, 0.95f)));
        g.fillRect(0, 0, 720, 240);
        g.setColor(Color.WHITE);
        g.drawString(label, 24, 120);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    private byte[] apk(String name) {
        byte[] head = ("stand-in update package " + name + " for version "
                + seed.getJSONObject("appVersion").getString("newversion") + "\n").getBytes(StandardCharsets.UTF_8);
        // Always 8192 bytes: the text line naming the file and the current version, then zeros.
        byte[] bytes = new byte[8192];
        System.arraycopy(head, 0, bytes, 0, head.length);
        return bytes;
    }
}
