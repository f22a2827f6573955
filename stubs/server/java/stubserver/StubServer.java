// Stands in for the app's own server, which is not rebuilt: it answers the contract in
// shared/API.md (HTTP on 127.0.0.1:80, HTTPS on :443, every host by path; chat WebSocket on :7272)
// from in-memory state seeded from stubs/server/data.json. The paths that get a token or a password
// over plain HTTP are noted, space-separated, in the system property "stubserver.cleartext".
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();
    static final String[] MARKS = {"yuwen", "shuxue", "yingyu", "eyu", "wuli", "huaxue", "shengwu", "lishi", "dili", "zhengzhi"};
    static final String CDN = "http://cdn.videolive-service.example/files/";

    // The state, as data.json holds it.
    static class Grade { String gradeName; int level; List<Integer> classes; }
    static class School { int id; String name; String rcode; List<Grade> grades; }
    static class Replay { String title; int durationInSeconds; }
    static class Session {
        int id, level, cf_id, online, price;
        String sessionId, sname, price_desc, class_time, class_desc, expire;
        List<String> practices = new ArrayList<>();
        List<Replay> replays = new ArrayList<>();
    }
    static class Category { int id, cf_id, grade_level; String cat_name; List<String> items = new ArrayList<>(); }
    static class Track { int id, yuwen, shuxue, yingyu, eyu, wuli, huaxue, shengwu, lishi, dili, zhengzhi; String test_time = "", comment = ""; }
    static class Eval { int id, level, cf_id; String sname, class_time, comment; }
    static class User {
        int uid, school, level, class_id;
        String email = "", pwd = "", username = "", wxname = "", grades = "", class_name = "";
        List<Integer> bought = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();
        List<Eval> evals = new ArrayList<>();
        Set<String> tokens = new HashSet<>();
    }
    static class Order { int uid, sid, total_fee; String prepay_id, nonce_str, timestamp, sign; }
    static class Data {
        Map<String, String> pay;
        List<School> schools;
        List<Session> sessions;
        List<Category> categories;
        List<User> users;
        List<Order> orders = new ArrayList<>();
    }

    /** Form and query fields; a missing one reads as "". */
    static class Params extends HashMap<String, String> {
        /**
         * Unlike HashMap.get, which gives null for an absent key, this override gives "", so get
         * alone cannot tell a missing field from one sent empty; containsKey is not overridden and
         * still can, which is what the cleartext check, marks and the eval edit rely on to act
         * only on fields the call actually sent.
         */
        @Override
        public String get(Object key) {
            String v = super.get(key);
            return v == null ? "" : v;
        }
    }

    interface Route { JsonObject answer(Params p) throws Exception; }
    interface UserRoute { JsonObject answer(User u, Params p) throws Exception; }

    static Data db;
    static int seq;
    static byte[] logo;
    static final Map<String, Route> ROUTES = new HashMap<>();

    public static synchronized void startOnce() {
        // Robolectric may load this class in more than one class loader: the guard is JVM-wide.
        String state = System.getProperty("stubserver.started");
        if (state == null) {
            final String[] result = {"ok"};
            Thread t = new Thread(() -> {
                try {
                    start();
                } catch (Exception e) {
                    e.printStackTrace();
                    result[0] = "failed: " + e;
                }
            }, "stub-start");
            t.setDaemon(true); // the servers' threads inherit it
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            state = result[0];
            System.setProperty("stubserver.started", state);
        }
        if (!state.equals("ok")) {
            throw new IllegalStateException("stub server " + state);
        }
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("stub server: http 127.0.0.1:80, https 127.0.0.1:443, chat ws 127.0.0.1:7272");
        Thread.currentThread().join();
    }

    static void start() throws Exception {
        String file = System.getProperty("stub.data", "stubs/server/data.json");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            db = GSON.fromJson(in, Data.class);
        }
        for (User u : db.users) {
            seq = Math.max(seq, u.uid);
            for (Track t : u.tracks) seq = Math.max(seq, t.id);
            for (Eval e : u.evals) seq = Math.max(seq, e.id);
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, new Color(0x3F, 0x81, 0xC8).getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        logo = png.toByteArray();
        routes();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        Thread chat = new Thread(new Chat(), "stub-chat");
        chat.setDaemon(true);
        chat.start();
        for (int i = 0; ; i++) { // run() binds in its own thread: wait until it listens
            try (Socket probe = new Socket("127.0.0.1", 7272)) {
                break;
            } catch (java.io.IOException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    static SSLContext tls() throws Exception {
        char[] pwd = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls/server.p12"))) {
            ks.load(in, pwd);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pwd);
        // No provider named: Robolectric installs Conscrypt first (shared/android-build/README.md).
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String type = "application/json; charset=utf-8";
            int code = 200;
            byte[] body;
            if (path.equals("/test_logo.png") || path.startsWith("/files/") && name.endsWith(".png")) {
                type = "image/png";
                body = logo;
            } else if (path.startsWith("/files/") && name.matches("[\\w.-]+")) {
                type = name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
                body = ((name.endsWith(".pdf") ? "%PDF-1.4\n% " : "stub file ") + name + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8);
            } else {
                Route route = ROUTES.get(path);
                JsonObject out;
                if (route == null) {
                    code = 404;
                    out = err("没有这个接口");
                } else {
                    Params p = new Params();
                    form(ex.getRequestURI().getRawQuery(), p);
                    ByteArrayOutputStream in = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) in.write(buf, 0, n);
                    form(new String(in.toByteArray(), StandardCharsets.UTF_8), p);
                    synchronized (db) {
                        if (!(ex instanceof HttpsExchange) && (p.containsKey("atoken") || p.containsKey("pwd"))) {
                            System.setProperty("stubserver.cleartext", System.getProperty("stubserver.cleartext", "") + " " + path);
                        }
                        try {
                            out = route.answer(p);
                        } catch (NumberFormatException e) {
                            out = err("参数错误");
                        }
                    }
                }
                body = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static void form(String s, Params p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    // ---- answers ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject err(String msg) { return obj("errmsg", msg); }
    static JsonObject fail(String msg) { return obj("result", "fail", "errmsg", msg); }
    static JsonObject ok() { return obj("result", "ok"); }

    static void open(String path, Route r) { ROUTES.put(path, r); }

    /** A call that needs a matching uid and atoken; refused with {"errmsg"}. */
    static void user(String path, UserRoute r) {
        ROUTES.put(path, p -> {
            User u = auth(p);
            return u == null ? err("请重新登录") : r.answer(u, p);
        });
    }

    /** A track or eval write: refused, and failed, with {"result":"fail","errmsg"}. */
    static void write(String path, UserRoute r) {
        ROUTES.put(path, p -> {
            User u = auth(p);
            try {
                return u == null ? fail("请重新登录") : r.answer(u, p);
            } catch (NumberFormatException e) {
                return fail("参数错误");
            }
        });
    }

    static User auth(Params p) {
        for (User u : db.users) {
            if (String.valueOf(u.uid).equals(p.get("uid")) && u.tokens.contains(p.get("atoken"))) return u;
        }
        return null;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String newToken(User u) {
        String t = hex(16);
        u.tokens.add(t);
        return t;
    }

    static String enc(String url) throws UnsupportedEncodingException { return URLEncoder.encode(url, "UTF-8"); }

    static User byWx(String wxname) {
        for (User u : db.users) if (u.wxname.equals(wxname)) return u;
        return null;
    }

    static School school(int id) {
        for (School s : db.schools) if (s.id == id) return s;
        return null;
    }

    /** The school's grade that has the level and class_id of the call, or null. */
    static Grade grade(School s, Params p) {
        for (Grade g : s.grades) {
            for (int c : g.classes) if (String.valueOf(g.level).equals(p.get("level")) && String.valueOf(c).equals(p.get("class_id"))) return g;
        }
        return null;
    }

    static void setClass(User u, Grade g, Params p) {
        u.level = g.level;
        u.class_id = Integer.parseInt(p.get("class_id"));
        u.class_name = g.gradeName + u.class_id + "班";
    }

    static JsonObject schools(School s) {
        JsonArray a = new JsonArray();
        if (s != null) a.add(obj("id", s.id, "name", s.name, "grades", s.grades));
        return obj("data", a);
    }

    static Session session(String id) {
        for (Session s : db.sessions) if (String.valueOf(s.id).equals(id)) return s;
        return null;
    }

    static boolean canWatch(User u, Session s) { return s.price == 0 || u.bought.contains(s.id); }

    static Track track(User u, String tid) {
        for (Track t : u.tracks) if (String.valueOf(t.id).equals(tid)) return t;
        return null;
    }

    static Eval eval(User u, String eid) {
        for (Eval e : u.evals) if (String.valueOf(e.id).equals(eid)) return e;
        return null;
    }

    /** Sets the marks the call names; true when it named one. */
    static boolean marks(Track t, Params p) throws Exception {
        boolean any = false;
        for (String m : MARKS) {
            if (p.containsKey(m)) {
                Track.class.getDeclaredField(m).setInt(t, Integer.parseInt(p.get(m).trim()));
                any = true;
            }
        }
        return any;
    }

    /** "2024-3-5" and "2024-03-05" alike, as 20240305. */
    static int day(String date) {
        String[] f = date.trim().split("\\D+");
        try {
            return Integer.parseInt(f[0]) * 10000 + Integer.parseInt(f[1]) * 100 + Integer.parseInt(f[2]);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    static void routes() {
        // ---- account ----
        open("/auth/login", p -> {
            for (User u : db.users) {
                if (!u.email.isEmpty() && u.email.equalsIgnoreCase(p.get("email").trim()) && u.pwd.equals(p.get("pwd"))) {
                    JsonObject o = obj("uid", u.uid, "atoken", newToken(u), "username", u.username, "grades", u.grades,
                            "class_name", u.class_name, "email", u.email);
                    if (!u.wxname.isEmpty()) o.addProperty("wxname", u.wxname);
                    return o;
                }
            }
            return err("邮箱或密码错误");
        });
        open("/auth/wx_login", p -> {
            if (p.get("wxcode").isEmpty()) return err("微信登录失败");
            User u = byWx("wx_" + p.get("wxcode"));
            if (u == null) {
                u = new User();
                u.uid = ++seq;
                u.wxname = "wx_" + p.get("wxcode");
                u.username = u.wxname;
                db.users.add(u);
            }
            return obj("uid", u.uid, "atoken", newToken(u), "wxname", u.wxname);
        });
        user("/auth/merge_mobile_to_user", (u, p) -> {
            String email = p.get("email").trim();
            if (email.isEmpty() || p.get("pwd").isEmpty()) return err("邮箱和密码不能为空");
            for (User o : db.users) if (o != u && o.email.equalsIgnoreCase(email)) return err("该邮箱已被注册");
            u.email = email;
            u.pwd = p.get("pwd");
            u.tokens.remove(p.get("atoken"));
            return obj("atoken", newToken(u), "email", u.email);
        });
        user("/auth/merge_wx_to_user", (u, p) -> {
            if (p.get("wxcode").isEmpty()) return err("获取微信登陆信息失败");
            String wx = "wx_" + p.get("wxcode");
            User o = byWx(wx);
            if (o != null && o != u) {
                if (!o.email.isEmpty()) return err("该微信已绑定其他账号");
                db.users.remove(o); // a WeChat-only user merges into this one
            }
            u.wxname = wx;
            u.tokens.remove(p.get("atoken"));
            return obj("uid", u.uid, "atoken", newToken(u), "wxname", u.wxname);
        });
        user("/auth/edit_mobile_uinfo", (u, p) -> {
            if (p.get("name").trim().isEmpty()) return err("姓名不能为空");
            School s = null;
            for (School x : db.schools) if (x.rcode.equals(p.get("rcode").trim())) s = x;
            if (s == null) return err("注册码错误");
            Grade g = grade(s, p);
            if (g == null) return err("请选择年级和班级");
            u.username = p.get("name").trim();
            u.school = s.id;
            u.grades = g.gradeName;
            setClass(u, g, p);
            return obj("username", u.username, "grades", u.grades, "class_name", u.class_name);
        });
        open("/session/regi_school_data", p -> {
            for (School s : db.schools) if (s.rcode.equals(p.get("rcode").trim())) return schools(s);
            return err("注册码错误");
        });
        user("/session/my_school_data", (u, p) -> schools(school(u.school)));
        user("/session/edit_school_data", (u, p) -> {
            School s = school(u.school);
            if (s == null) return err("请先填写注册信息");
            Grade g = grade(s, p);
            if (g == null) return err("班级不存在");
            setClass(u, g, p);
            return obj("success", 1, "class_name", u.class_name, "username", u.username);
        });

        // ---- courses and live rooms ----
        user("/session/mpurchased", (u, p) -> {
            JsonArray a = new JsonArray();
            for (int sid : u.bought) {
                Session s = session(String.valueOf(sid));
                a.add(obj("sid", s.id, "name", s.sname, "cf_id", s.cf_id));
            }
            return obj("data", a);
        });
        user("/session/mobile_slist", (u, p) -> {
            Set<Integer> levels = new HashSet<>();
            for (School s : db.schools) for (Grade g : s.grades) if (g.gradeName.equals(p.get("grade"))) levels.add(g.level);
            JsonArray a = new JsonArray();
            for (Session s : db.sessions) {
                if (levels.contains(s.level)) {
                    a.add(obj("id", s.id, "sessionId", s.sessionId, "cf_id", s.cf_id, "sname", s.sname, "online", s.online,
                            "price", s.price, "price_desc", s.price_desc, "class_time", s.class_time, "class_desc", s.class_desc));
                }
            }
            return obj("data", a);
        });
        user("/session/mobile_stream", (u, p) -> {
            Session s = session(p.get("rid"));
            if (s == null || !s.sessionId.equals(p.get("ssid"))) return err("课程不存在");
            boolean watch = canWatch(u, s);
            return obj("status", watch ? 1 : 0, "url", watch ? CDN + "live_" + s.sessionId + ".m3u8" : "", "price", s.price, "expire", s.expire);
        });
        user("/session/test_pay", (u, p) -> {
            Session s = session(p.get("sid"));
            if (s == null) return obj("retcode", -1, "retmsg", "课程不存在");
            if (canWatch(u, s)) return obj("retcode", -2, "retmsg", s.price == 0 ? "免费课程无需支付" : "已购买该课程");
            Order o = new Order();
            o.uid = u.uid;
            o.sid = s.id;
            o.total_fee = s.price;
            o.prepay_id = "wx" + hex(14);
            o.nonce_str = hex(16);
            o.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            Map<String, String> pay = db.pay;
            o.sign = md5("appid=" + pay.get("appid") + "&noncestr=" + o.nonce_str + "&package=Sign=WXPay&partnerid=" + pay.get("mch_id")
                    + "&prepayid=" + o.prepay_id + "&timestamp=" + o.timestamp + "&key=" + pay.get("key"));
            db.orders.add(o);
            return obj("appid", pay.get("appid"), "mch_id", pay.get("mch_id"), "prepay_id", o.prepay_id, "nonce_str", o.nonce_str,
                    "timestamp", o.timestamp, "sign", o.sign, "same_grade", s.level == u.level ? 1 : 0);
        });
        user("/session/mobile_rlist", (u, p) -> {
            Session s = session(p.get("rid"));
            if (s == null) return err("课程不存在");
            JsonArray a = new JsonArray();
            for (int i = 0; canWatch(u, s) && i < s.replays.size(); i++) {
                Replay r = s.replays.get(i);
                JsonArray urls = new JsonArray();
                urls.add(obj("url", CDN + r.title));
                a.add(obj("mediaId", "mda-" + s.sessionId + "-" + (i + 1), "attributes", obj("title", r.title),
                        "meta", obj("durationInSeconds", r.durationInSeconds), "playableUrlList", urls));
            }
            return obj("media", a);
        });
        user("/session/get_uptoken", (u, p) -> obj("ak_id", hex(10), "ak_sk", hex(16), "token", hex(32)));

        // ---- scores and evaluations ----
        user("/track/mlist", (u, p) -> {
            List<Track> list = new ArrayList<>(u.tracks);
            list.sort(Comparator.comparingInt((Track t) -> day(t.test_time)).thenComparingInt(t -> t.id).reversed());
            JsonArray a = new JsonArray();
            for (Track t : list) {
                JsonObject o = GSON.toJsonTree(t).getAsJsonObject();
                int total = 0;
                for (String m : MARKS) total += o.get(m).getAsInt();
                o.addProperty("total", total);
                a.add(o);
            }
            return obj("tracks", a);
        });
        write("/track/add", (u, p) -> {
            if (p.get("test_time").trim().isEmpty()) return fail("请选择考试时间");
            Track t = new Track();
            if (!marks(t, p)) return fail("请至少填写一门成绩");
            t.id = ++seq;
            t.test_time = p.get("test_time").trim();
            t.comment = p.get("comment");
            u.tracks.add(t);
            return ok();
        });
        write("/track/edit", (u, p) -> {
            Track t = track(u, p.get("tid"));
            if (t == null) return fail("记录不存在");
            Track changed = GSON.fromJson(GSON.toJson(t), Track.class); // all or nothing
            marks(changed, p);
            if (!p.get("test_time").trim().isEmpty()) changed.test_time = p.get("test_time").trim();
            if (p.containsKey("comment")) changed.comment = p.get("comment");
            u.tracks.set(u.tracks.indexOf(t), changed);
            return ok();
        });
        write("/track/del", (u, p) -> {
            Track t = track(u, p.get("tid"));
            if (t == null) return fail("记录不存在");
            u.tracks.remove(t);
            return ok();
        });
        user("/eval/mlist", (u, p) -> {
            JsonArray a = new JsonArray();
            for (Eval e : u.evals) a.add(obj("id", e.id, "comment", e.comment, "class_time", e.class_time, "sname", e.sname, "level", e.level));
            return obj("comments", a);
        });
        write("/eval/add", (u, p) -> {
            for (String k : new String[]{"level", "cf_id", "sname", "class_time", "comment"}) {
                if (p.get(k).trim().isEmpty()) return fail("请填写完整的评价信息");
            }
            Eval e = new Eval();
            e.level = Integer.parseInt(p.get("level"));
            e.cf_id = Integer.parseInt(p.get("cf_id"));
            e.id = ++seq;
            e.sname = p.get("sname");
            e.class_time = p.get("class_time");
            e.comment = p.get("comment").trim();
            u.evals.add(e);
            return ok();
        });
        write("/eval/edit", (u, p) -> {
            Eval e = eval(u, p.get("eid"));
            if (e == null) return fail("记录不存在");
            int level = p.containsKey("level") ? Integer.parseInt(p.get("level")) : e.level;
            int cf = p.containsKey("cf_id") ? Integer.parseInt(p.get("cf_id")) : e.cf_id;
            e.level = level;
            e.cf_id = cf;
            if (!p.get("sname").isEmpty()) e.sname = p.get("sname");
            if (!p.get("class_time").isEmpty()) e.class_time = p.get("class_time");
            if (!p.get("comment").trim().isEmpty()) e.comment = p.get("comment").trim();
            return ok();
        });
        write("/eval/del", (u, p) -> {
            Eval e = eval(u, p.get("eid"));
            if (e == null) return fail("记录不存在");
            u.evals.remove(e);
            return ok();
        });

        // ---- exercises and practices ----
        user("/exercise/categories", (u, p) -> {
            JsonArray a = new JsonArray();
            for (Category c : db.categories) {
                if (u.level != 0 && c.grade_level == u.level) a.add(obj("id", c.id, "cf_id", c.cf_id, "grade_level", c.grade_level, "cat_name", c.cat_name));
            }
            return obj("data", a);
        });
        user("/exercise/get_list", (u, p) -> {
            for (Category c : db.categories) {
                if (!String.valueOf(c.id).equals(p.get("eid"))) continue;
                JsonArray a = new JsonArray();
                for (int i = 0; i < c.items.size(); i++) {
                    a.add(obj("id", c.id * 100 + i + 1, "exercise_id", c.id, "exercise_name", c.items.get(i),
                            "file_url", enc("http://www.exercise-service.example/files/exercise_" + c.id + "_" + (i + 1) + ".pdf")));
                }
                return obj("data", a);
            }
            return err("习题不存在");
        });
        user("/practice/mlist", (u, p) -> {
            Session s = session(p.get("sid"));
            JsonArray a = new JsonArray();
            for (int i = 0; s != null && u.bought.contains(s.id) && i < s.practices.size(); i++) {
                a.add(obj("name", s.practices.get(i), "url", enc("http://www.practice-server.example/files/practice_" + s.id + "_" + (i + 1) + ".pdf")));
            }
            return obj("data", a);
        });
    }

    /** The chat: a client's login joins it to a room; what it says goes to everyone in the room. */
    static class Chat extends WebSocketServer {
        final Map<WebSocket, JsonElement[]> who = new ConcurrentHashMap<>(); // client_name, room_id

        Chat() {
            super(new InetSocketAddress("127.0.0.1", 7272));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            who.remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            if (conn == null) e.printStackTrace(); // the server itself, e.g. the port is taken
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            JsonObject in;
            try {
                in = GSON.fromJson(message, JsonObject.class);
            } catch (RuntimeException e) {
                return;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String type = in != null && in.has("type") ? in.get("type").getAsString() : "";
            JsonObject out;
            if (type.equals("login") && in.has("client_name") && in.has("room_id")) {
                who.put(conn, new JsonElement[]{in.get("client_name"), in.get("room_id")});
                out = obj("type", "login", "client_name", in.get("client_name"), "room_id", in.get("room_id"), "time", time);
            } else if (type.equals("say") && who.containsKey(conn)) {
                out = obj("type", "say", "from_client_name", who.get(conn)[0], "content", in.get("content"), "time", time);
            } else {
                return;
            }
            JsonElement room = who.get(conn)[1];
            for (Map.Entry<WebSocket, JsonElement[]> e : who.entrySet()) {
                if (e.getValue()[1].equals(room) && e.getKey().isOpen()) e.getKey().send(GSON.toJson(out));
            }
        }
    }
}
