// Stand-in for the app's back-end server (the real one can't be had): the six ApiService endpoints
// under cabzoo/cab/, with SMS codes and passwords "sent" on stdout, managers and history from a data file.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BackendServer {

    static final String SECRET = "YOUR_SIGN_KEY";     // Constants.SIGN_MD5_KEY_STRING
    static final int PAGE_SIZE = 10;

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<JsonObject> managers = new ArrayList<>();
    private final List<JsonObject> history = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();   // phone -> unused pcode/send code
    private final Map<String, String> passwords = new HashMap<>();  // phone -> current login password
    private final Map<String, String> lastSms = new HashMap<>();    // phone -> last code/password sent

    private BackendServer(int port, String dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement m : data.getAsJsonArray("managers")) managers.add(m.getAsJsonObject());
        // The file is static, so each row keeps days_ago + time; in_time is rebased on today here, so a
        // query over the last days always finds rows. Newest first.
        for (JsonElement e : data.getAsJsonArray("history")) {
            JsonObject r = e.getAsJsonObject();
            String day = LocalDate.now().minusDays(r.get("days_ago").getAsInt()).toString();
            r.addProperty("in_time", day + " " + r.get("time").getAsString());
            history.add(r);
        }
        history.sort((a, b) -> b.get("in_time").getAsString().compareTo(a.get("in_time").getAsString()));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port (read it with port()). */
    public static BackendServer start(int port, String dataFile) throws IOException {
        BackendServer s = new BackendServer(port, dataFile);
        s.http.start();
        System.out.println("[backend] listening on http://127.0.0.1:" + s.port() + "/");
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The last SMS code or dynamic password "sent" to this phone, or null. */
    public synchronized String lastSms(String phone) {
        return lastSms.get(phone);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? args[1] : "stubs/backend/backend-data.json");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> f = new TreeMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            f.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        Map<String, Object> res;
        if (!path.startsWith("/cabzoo/cab/")) {
            res = null;
        } else if (!sign(f).equals(f.get("sign"))) {
            res = fail("签名错误");
        } else {
            switch (path.substring("/cabzoo/cab/".length())) {
                case "pcode/send": res = pcodeSend(f); break;
                case "login/dynamicpwd/get": res = dynamicPwdGet(f); break;
                case "login/dynamicpwd": res = login(f); break;
                case "login/dynamicpwd/update": res = updatePwd(f); break;
                case "order/history_list": res = historyList(f); break;
                case "push/connect_wifi": res = connectWifi(f); break;
                default: res = null;
            }
        }
        if (res == null) {
            System.out.println("[HTTP] " + ex.getRequestMethod() + " " + path + " -> 404");
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        f.remove("sign");
        System.out.println("[HTTP] " + path + " " + f + " -> " + res.get("code") + " " + res.get("msg"));
        byte[] out = gson.toJson(res).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** SignUtils.signByMd5: sorted non-empty fields as k=v&, then secret=KEY, lower-case hex MD5. */
    static String sign(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            if (!e.getKey().equals("sign") && !e.getValue().isEmpty()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("secret=").append(SECRET);
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> pcodeSend(Map<String, String> f) {
        String phone = f.getOrDefault("phone", "");
        if (phone.isEmpty()) return fail("手机号不能为空");
        String code = sms(phone, "验证码");
        smsCodes.put(phone, code);
        return ok(null);
    }

    private Map<String, Object> dynamicPwdGet(Map<String, String> f) {
        String phone = f.getOrDefault("phone", "");
        if (manager("phone", phone) == null) return fail("该手机号未注册");
        passwords.put(phone, sms(phone, "动态密码"));
        return ok(null);
    }

    private Map<String, Object> login(Map<String, String> f) {
        String phone = f.getOrDefault("phone", "");
        JsonObject m = manager("phone", phone);
        if (m == null) return fail("用户不存在");
        String pwd = passwords.get(phone);
        if (pwd == null || !pwd.equals(f.get("dynamicpwd"))) return fail("密码错误");
        boolean admin = false;
        for (JsonElement c : m.getAsJsonArray("cabinets")) {
            admin |= c.getAsString().equals(f.get("cabinet_code"));
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("loginID", m.get("loginID").getAsString());
        info.put("uid", m.get("uid").getAsInt());
        info.put("phone", phone);
        info.put("is_admin", admin);
        info.put("login_msg", "登录成功");
        info.put("can_delivery", 1);
        info.put("delivery_balance", 0);
        info.put("pcode", "");
        info.put("reallyBalance", 0);
        return ok(info);
    }

    private Map<String, Object> updatePwd(Map<String, String> f) {
        String phone = f.getOrDefault("phone", "");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(f.get("pcode"))) return fail("验证码错误");
        String pwd = f.getOrDefault("dynamicpwd", "");
        if (pwd.length() != 6) return fail("密码长度必须是6位");
        if (manager("phone", phone) == null) return fail("用户不存在");
        smsCodes.remove(phone);
        passwords.put(phone, pwd);
        return ok(null);
    }

    private Map<String, Object> historyList(Map<String, String> f) {
        LocalDate from, to;
        try {
            from = date(f.get("start_time"));
            to = date(f.get("end_time"));
        } catch (DateTimeParseException e) {
            return fail("日期格式错误");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : history) {
            LocalDate day = LocalDate.parse(r.get("in_time").getAsString().substring(0, 10));
            if ((from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))
                    && match(f, r, "cabinet_code") && match(f, r, "courier_phone")
                    && match(f, r, "consignee_phone") && match(f, r, "cell_code") && match(f, r, "exp_code")) {
                found.add(r);
            }
        }
        int page;
        try {
            page = Math.max(1, Integer.parseInt(f.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            JsonObject r = found.get(i), row = new JsonObject();
            for (String k : new String[]{"exp_code", "consignee_phone", "cell_code", "cell_desc",
                    "in_time", "courier_phone", "status"}) {
                row.add(k, r.get(k));
            }
            list.add(row);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("count", found.size());
        body.put("list", list);
        return ok(body);
    }

    private Map<String, Object> connectWifi(Map<String, String> f) {
        if (manager("uid", f.getOrDefault("mgr_uid", "")) == null) return fail("管理员不存在");
        System.out.println("[PUSH] to cabinet " + f.get("cabinet_code") + ": connect_wifi, manager uid " + f.get("mgr_uid"));
        return ok(null);
    }

    private String sms(String phone, String what) {
        String code = String.format("%06d", random.nextInt(1000000));
        lastSms.put(phone, code);
        System.out.println("[SMS] to " + phone + ": " + what + " " + code);
        return code;
    }

    private JsonObject manager(String key, String value) {
        for (JsonObject m : managers) {
            if (m.get(key).getAsString().equals(value)) return m;
        }
        return null;
    }

    private static LocalDate date(String s) {
        return s == null || s.isEmpty() ? null : LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static boolean match(Map<String, String> f, JsonObject row, String key) {
        String want = f.getOrDefault(key, "");
        return want.isEmpty() || row.get(key).getAsString().equals(want);
    }

    private static Map<String, Object> ok(Object body) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", 0);
        r.put("msg", "成功");
        r.put("body", body);
        return r;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", 1);
        r.put("msg", msg);
        r.put("body", null);
        return r;
    }
}
