// Stand-in for the parcel-locker cabinet (a device): keeps its settings, boxes and deliveries from cabinet-data.json,
// answers the app's commands (JSON, DES + Base64) over Wi-Fi (TCP client of the app's Netty server) or BLE (loopback frames).
package stubs.cabinet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Usage: java -cp gson-2.8.9.jar stubs/cabinet/CabinetStub.java wifi 127.0.0.1 6666 [dataFile]
 *        java -cp gson-2.8.9.jar stubs/cabinet/CabinetStub.java ble 7777 [dataFile]
 * Tests: CabinetStub.wifi(host, port, null) / CabinetStub.ble(0, null), port(), log(), opened(), state(), stop().
 */
public class CabinetStub {
    static final String DEFAULT_DATA = "stubs/cabinet/cabinet-data.json";
    static final long DAY = 24 * 3600 * 1000L, HOUR = 3600 * 1000L;
    static final int FREE = 11101, USED = 11102;
    static final SecretKeySpec KEY = new SecretKeySpec("Cab1n3t!".getBytes(StandardCharsets.US_ASCII), "DES");

    private final JsonObject data;
    private final boolean ble;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> opened = Collections.synchronizedList(new ArrayList<String>());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r));
    private final Random random = new Random();
    private volatile boolean running = true;
    private OutputStream out;// the link the replies go to (the last one that sent a command)
    private Socket socket;
    private final List<Socket> bleLinks = Collections.synchronizedList(new ArrayList<Socket>());// open BLE links, closed by stop()
    private ServerSocket server;
    private int port;
    private Loop loop;

    private CabinetStub(String dataFile, boolean ble) throws IOException {
        this.ble = ble;
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile == null ? DEFAULT_DATA : dataFile)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The file stores each delivery's age as whole days ("days_ago"), so the data never goes stale: the time is
        // computed here as now - days_ago days - 1 hour, which keeps the age at exactly days_ago days for the next 23 hours.
        long now = System.currentTimeMillis();
        for (JsonElement e : deliveries()) {
            JsonObject d = e.getAsJsonObject();
            d.addProperty("time", String.valueOf(now - d.remove("days_ago").getAsLong() * DAY - HOUR));
        }
    }

    public static CabinetStub wifi(final String host, int port, String dataFile) throws IOException {
        final CabinetStub s = new CabinetStub(dataFile, false);
        s.port = port;
        s.say("cabinet " + s.code() + ": connecting to " + host + ":" + port);
        daemon(() -> s.runWifi(host)).start();
        return s;
    }

    public static CabinetStub ble(int port, String dataFile) throws IOException {
        final CabinetStub s = new CabinetStub(dataFile, true);
        s.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        s.port = s.server.getLocalPort();
        s.say("cabinet " + s.code() + ": BLE on 127.0.0.1:" + s.port + " as " + s.name());
        daemon(s::acceptBle).start();
        return s;
    }

    public int port() {
        return port;
    }

    private String name() {
        return "Cabinet-" + code();
    }

    /** Every line printed so far (one per thing done). */
    public List<String> log() {
        return new ArrayList<>(log);
    }

    /** Boxes opened, in order ("12", or "A-3" in a sub-cabinet). */
    public List<String> opened() {
        return new ArrayList<>(opened);
    }

    /** A copy of the current state: settings, boxes, deliveries, couriers ... */
    public synchronized JsonObject state() {
        return data.deepCopy();
    }

    public synchronized void stop() {
        running = false;
        loop = null;
        timer.shutdownNow();
        try {
            if (socket != null) socket.close();
            if (server != null) server.close();
            synchronized (bleLinks) {
                for (Socket l : bleLinks) l.close();
            }
        } catch (IOException ignored) {
        }
        say("cabinet stopped");
    }

    public static void main(String[] a) throws Exception {
        if (a[0].equals("wifi")) wifi(a[1], Integer.parseInt(a[2]), a.length > 3 ? a[3] : null);
        else ble(Integer.parseInt(a[1]), a.length > 2 ? a[2] : null);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- transports

    private void runWifi(String host) {
        while (running) {
            boolean up = false;
            try (Socket s = new Socket(host, port)) {
                synchronized (this) {
                    if (!running) break;
                    socket = s;
                    out = s.getOutputStream();
                }
                up = true;
                say("connected to " + host + ":" + port);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) receive(line, s.getOutputStream());
                }
            } catch (IOException ignored) {
            }
            if (up && running) say("link closed, reconnecting");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void acceptBle() {
        while (running) {
            try {
                final Socket s = server.accept();
                daemon(() -> serveBle(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveBle(Socket s) {
        boolean used = false;
        bleLinks.add(s);
        try (Socket c = s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            synchronized (this) {
                byte[] name = name().getBytes(StandardCharsets.UTF_8);
                frame(c.getOutputStream(), name, 0, name.length);
            }
            StringBuilder msg = new StringBuilder();
            while (running) {
                byte[] b = new byte[in.readUnsignedShort()];
                in.readFully(b);
                if (b.length > 0) {
                    msg.append(new String(b, StandardCharsets.US_ASCII));
                } else {// a 0-length frame ends one write
                    used = true;
                    receive(msg.toString(), c.getOutputStream());
                    msg.setLength(0);
                }
            }
        } catch (EOFException ignored) {// a scan reads the name and closes at once
        } catch (IOException ignored) {
        }
        bleLinks.remove(s);
        if (used && running) say("BLE client left");
    }

    private static void frame(OutputStream o, byte[] b, int off, int len) throws IOException {
        o.write(new byte[]{(byte) (len >> 8), (byte) len});
        o.write(b, off, len);
    }

    private synchronized void send(JsonObject reply) {
        if (out == null) return;
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, KEY);
            byte[] text = Base64.getEncoder().encode(c.doFinal(reply.toString().getBytes(StandardCharsets.UTF_8)));
            if (ble) {// "start", the Base64 text in pieces of 20 bytes, "end"
                frame(out, "start".getBytes(StandardCharsets.US_ASCII), 0, 5);
                for (int i = 0; i < text.length; i += 20) frame(out, text, i, Math.min(20, text.length - i));
                frame(out, "end".getBytes(StandardCharsets.US_ASCII), 0, 3);
            } else {
                out.write(text);
                out.write('\n');
            }
            out.flush();
        } catch (Exception e) {
            say("reply " + reply.get("type") + " not sent: " + e);
        }
    }

    private synchronized void receive(String base64, OutputStream from) {
        out = from;
        JsonObject c;
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            c = JsonParser.parseString(new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            say("bad message: " + e);
            return;
        }
        handle(c);
    }

    // ---------------------------------------------------------------- commands

    private void handle(JsonObject c) {
        int type = num(c, "type", -1);
        JsonObject set = data.getAsJsonObject("settings");
        switch (type) {
            case 100: {
                say("settings read");
                JsonObject r = reply(100);
                r.addProperty("cabinet_code", set.get("cabinet_code").getAsString());
                r.addProperty("time_counts", set.get("time_counts").getAsString());
                r.addProperty("time_open", set.get("time_open").getAsString());
                r.addProperty("time_close", set.get("time_close").getAsString());
                r.addProperty("cabinet_type", set.get("cabinet_type").getAsInt());
                send(r);
                break;
            }
            case 101: {
                String code = str(c, "cabinet_code");
                int counts = num(c, "time_counts", 0), kind = num(c, "cabinte_type", 0);
                int open = num(c, "time_open", -1), close = num(c, "time_close", 0);
                String bad = code == null || !code.matches("0*[1-9][0-9]*") ? "柜体编号无效" : counts <= 0 ? "操作时间无效"
                        : kind == 1 && (open < 0 || open >= 24) ? "开始时间无效" : kind == 1 && (close <= 0 || close > 24) ? "截止时间无效" : null;
                if (bad != null) {
                    say("settings rejected: " + bad);
                    send(toast(102, bad));
                    break;
                }
                set.addProperty("cabinet_code", code);
                set.addProperty("time_counts", counts);
                set.addProperty("cabinet_type", kind);
                set.addProperty("time_open", open);
                set.addProperty("time_close", close);
                say("settings updated: " + set);
                JsonObject r = reply(101);
                r.addProperty("dialog_msg", "更新设置成功");
                send(r);
                break;
            }
            case 305: {
                say("cabinet info read");
                JsonObject r = reply(205);
                r.add("cabinet_version", data.get("cabinet_version"));
                r.add("cabinet_sub_total_box_count", data.get("cabinet_sub_total_box_count"));
                send(r);
                break;
            }
            case 300: {
                String layer = layer(str(c, "box_type"));
                int id = num(c, "box_id", 0);
                if (!exists(layer, id)) {
                    say("box " + layer + id + " does not exist");
                    send(toast(202, "格口" + layer + id + "不存在"));
                } else {
                    open(layer + id);
                    send(reply(203));
                }
                break;
            }
            case 301:
                say("loop-open listener on");
                send(reply(203));
                break;
            case 303: {
                // The range start..end is taken in the start sub-cabinet (box_type_start; "无" = the cabinet itself).
                String layer = layer(str(c, "box_type_start"));
                int start = num(c, "start", 0), end = num(c, "end", 0), count = num(c, "count", 0);
                double interval;
                try {
                    interval = Double.parseDouble(str(c, "intervalStr"));
                } catch (Exception e) {
                    interval = -1;
                }
                if (start <= 0 || end < start || count <= 0 || interval < 0 || !exists(layer, start) || !exists(layer, end)) {
                    say("loop open rejected: " + c);
                    send(toast(202, "循环开箱参数错误"));
                    break;
                }
                loop = new Loop(layer, start, end - start + 1, count);
                loop.future = timer.scheduleAtFixedRate(loop, 0, Math.max(1, (long) (interval * 1000)), TimeUnit.MILLISECONDS);
                say("loop open started: boxes " + layer + start + ".." + layer + end + " x" + count + " every " + interval + " s");
                send(reply(203));
                break;
            }
            case 304:
                endLoop("stopped");
                send(reply(204));
                break;
            case 302:
                endLoop("stopped");
                say("open-box page left");
                send(reply(201));
                break;
            case 400: {
                say("delivery list sent (" + deliveries().size() + ")");
                JsonObject r = reply(300);
                r.add("deliverList", deliveries());
                send(r);
                break;
            }
            case 401: {
                JsonObject g = c.getAsJsonObject("goods_info");
                JsonObject d = g == null ? null : delivery(str(g, "order_id"), str(g, "exp_code"), str(g, "cell_code"));
                if (d == null) {
                    say("delivery to delete not found");
                    send(reply(304));
                    break;
                }
                remove(d, "deleted");
                JsonObject r = reply(301);
                r.addProperty("pos", num(c, "pos", -1));
                send(r);
                break;
            }
            case 500: {
                // Columns by whole days since the delivery went in (server_date - time): <= 3, 4, 5, > 5; picked-up ones skipped.
                long now = System.currentTimeMillis();
                JsonArray couriers = data.getAsJsonArray("couriers"), list = new JsonArray();
                JsonArray[] sums = {new JsonArray(), new JsonArray(), new JsonArray(), new JsonArray()};
                for (JsonElement e : couriers) {
                    int[] n = new int[4];
                    for (JsonObject d : waiting(e.getAsString(), 0, now)) n[column(d, now) - 3]++;
                    JsonObject g = new JsonObject();
                    g.addProperty("loginID", e.getAsString());
                    g.addProperty("number", String.valueOf(n[0] + n[1] + n[2] + n[3]));
                    list.add(g);
                    for (int i = 0; i < 4; i++) sums[i].add(n[i]);
                }
                say("loop stock-take sent (uid " + str(c, "uid") + "): " + list + " " + sums[0] + sums[1] + sums[2] + sums[3]);
                JsonObject r = reply(400);
                r.add("loop_inventory_data", list);
                r.add("loop_inventory_sum3", sums[0]);
                r.add("loop_inventory_sum4", sums[1]);
                r.add("loop_inventory_sum5", sums[2]);
                r.add("loop_inventory_more_sum5", sums[3]);
                r.addProperty("server_date", now);
                send(r);
                break;
            }
            case 501: {
                // One page of 10 rows from inventory_start; tag 3, 4, 5 = that column, 6 = more than 5 days, 0 = all.
                long date = num(c, "inventory_server_date", 0L);
                List<JsonObject> rows = waiting(str(c, "inventory_loginID"), num(c, "inventory_tag", 0), date > 0 ? date : System.currentTimeMillis());
                int from = (int) Math.min(rows.size(), num(c, "inventory_start", 0L));
                JsonArray page = new JsonArray();
                for (JsonObject d : rows.subList(from, Math.min(rows.size(), from + 10))) page.add(d);
                say("stock-take detail of " + str(c, "inventory_loginID") + " tag " + str(c, "inventory_tag") + ": rows " + from + ".." + (from + page.size()) + " of " + rows.size());
                JsonObject r = reply(402);
                r.add("loop_inventory_detail_list", page);
                send(r);
                break;
            }
            case 502: {
                // fee is in fen; the first 3 days are free, then 1.00 元 for each further day.
                JsonObject d = delivery(str(c, "inventory_order_id"), null, null);
                if (d == null) {
                    send(toast(403, "未找到该快件"));
                    break;
                }
                long days = (System.currentTimeMillis() - Long.parseLong(str(d, "time"))) / DAY;
                JsonObject r = reply(404);
                r.addProperty("loop_inventory_detail_delivery_fee", yuan(num(d, "fee", 0)));
                r.addProperty("loop_inventory_detail_delay_fee", yuan(Math.max(0, days - 3) * 100));
                say("fees of delivery " + str(d, "order_id") + ": " + r.get("loop_inventory_detail_delivery_fee").getAsString()
                        + ", delay " + r.get("loop_inventory_detail_delay_fee").getAsString() + " (" + days + " days)");
                send(r);
                break;
            }
            case 503: {
                JsonObject d = delivery(str(c, "inventory_detail_order_id"), str(c, "inventory_detail_waybill"), str(c, "inventory_detail_cell_code"));
                if (d == null) {
                    send(toast(403, "未找到该快件"));
                    break;
                }
                remove(d, "taken out as empty box by " + str(c, "inventory_detail_loginID"));
                send(reply(407));
                break;
            }
            case 504: {
                JsonObject g = c.getAsJsonObject("inventory_detail_modify_phone_goodsinfo");
                JsonObject d = g == null ? null : delivery(str(g, "order_id"), str(g, "exp_code"), str(g, "cell_code"));
                String phone = str(c, "inventory_detail_modify_phone_new_phone");
                if (d == null || phone == null) {
                    send(toast(403, "未找到该快件"));
                    break;
                }
                String code = String.format("%06d", random.nextInt(1000000));
                d.addProperty("phoneNum", phone);
                d.addProperty("open_code", code);
                say("delivery " + str(d, "order_id") + ": phone changed to " + phone + ", SMS open code " + code);
                JsonObject r = reply(406);
                r.addProperty("loop_inventory_detail_modify_phone_open_code", code);
                r.addProperty("loop_inventory_detail_modify_phone_new_phone", phone);
                r.addProperty("loop_inventory_detail_modify_phone_phone_num", phone);
                send(r);
                break;
            }
            case 505: {
                JsonObject d = delivery(str(c, "inventory_detail_resend_msg_orderid"), null, null);
                if (d == null) {
                    send(toast(403, "未找到该快件"));
                    break;
                }
                say("delivery " + str(d, "order_id") + ": SMS resent to " + str(d, "phoneNum") + ", open code " + str(d, "open_code"));
                send(toast(403, "短信已重发"));
                break;
            }
            case 506: {
                say("box use sent (" + data.getAsJsonArray("boxes").size() + " boxes)");
                JsonObject r = reply(409);
                r.add("box_use_info", data.getAsJsonArray("boxes"));
                send(r);
                break;
            }
            case 507: {
                int status = num(c, "all_invnetory_batch_open_box_action", 0) == 1 ? FREE : USED;
                int n = 0;
                for (JsonElement e : data.getAsJsonArray("boxes")) {
                    if (num(e.getAsJsonObject(), "status", 0) == status) {
                        open(str(e.getAsJsonObject(), "code"));
                        n++;
                    }
                }
                send(toast(410, "已打开" + n + "个" + (status == FREE ? "空闲" : "占用") + "格口"));
                break;
            }
            case 605: {// asks first; 601 / 602 answer with the tag
                say("APK upgrade: asking the manager");
                JsonObject r = reply(502);
                r.addProperty("common_dialog_tag", 605);
                r.addProperty("common_dialog_title", "软件升级");
                r.addProperty("common_dialog_msg", "发现新版本 " + data.get("apk_version").getAsString() + ", 是否立即升级?");
                r.addProperty("common_dialog_ok_msg", "升级");
                r.addProperty("common_dialog_cancel_msg", "取消");
                r.addProperty("is_need_ok_callback", true);
                r.addProperty("is_need_cancel_callback", true);
                send(r);
                break;
            }
            case 601:
                say("prompt " + str(c, "common_dialog_tag") + " cancelled");
                send(toast(501, "已取消"));
                break;
            case 602:
                if (num(c, "common_dialog_tag", 0) == 605) {
                    say("APK upgraded to " + data.get("apk_version").getAsString());
                    send(toast(501, "软件升级成功"));
                } else {
                    say("prompt " + str(c, "common_dialog_tag") + " confirmed");
                    send(toast(501, "操作成功"));
                }
                break;
            case 600:
                say("data table uploaded (uid " + str(c, "uid") + ", phone " + str(c, "phone") + ")");
                send(toast(501, "数据表上传成功"));
                break;
            case 603:
                say("data table restored");
                send(toast(501, "数据表还原成功"));
                break;
            case 604:
                say("log uploaded");
                send(toast(501, "日志上传成功"));
                break;
            case 606:
                say("firmware upgraded");
                send(toast(501, "固件升级成功"));
                break;
            case 607:
                say("system upgraded");
                send(toast(501, "系统升级成功"));
                break;
            case 608:
                say("cache cleared, cabinet re-initialised");
                send(toast(501, "缓存已清理"));
                break;
            case 609:
                say("storage cleared");
                send(toast(501, "存储空间已清理"));
                break;
            default:
                say("unknown command " + c);
        }
    }

    /** One loop-open run: box start + (step % n) of the layer, n boxes, count times, one box per tick. */
    private class Loop implements Runnable {
        final String layer;
        final int start, n, total;
        int step;
        ScheduledFuture<?> future;

        Loop(String layer, int start, int n, int count) {
            this.layer = layer;
            this.start = start;
            this.n = n;
            this.total = n * count;
        }

        public void run() {
            synchronized (CabinetStub.this) {
                if (loop != this) return;
                open(layer + (start + step % n));
                if (++step == total) {
                    endLoop("finished");
                    send(toast(202, "循环开箱结束"));
                }
            }
        }
    }

    private void endLoop(String how) {
        if (loop == null) return;
        loop.future.cancel(false);
        say("loop open " + how + " after " + loop.step + " of " + loop.total + " openings");
        loop = null;
    }

    private void open(String box) {
        opened.add(box);
        say("box " + box + " opened");
    }

    /** "A"..."AN" -> "A-" (a sub-cabinet); "无", empty or none -> "" (the cabinet itself). */
    private static String layer(String boxType) {
        return boxType == null || boxType.isEmpty() || boxType.equals("无") ? "" : boxType + "-";
    }

    private boolean exists(String layer, int id) {
        if (!layer.isEmpty()) return id >= 1 && id <= data.get("cabinet_sub_total_box_count").getAsInt();
        return box(String.valueOf(id)) != null;
    }

    private JsonObject box(String code) {
        for (JsonElement e : data.getAsJsonArray("boxes")) {
            if (e.getAsJsonObject().get("code").getAsString().equals(code)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonArray deliveries() {
        return data.getAsJsonArray("deliveries");
    }

    /** By order id, else by waybill and box. */
    private JsonObject delivery(String orderId, String waybill, String cell) {
        for (JsonElement e : deliveries()) {
            JsonObject d = e.getAsJsonObject();
            if (orderId != null && !orderId.isEmpty() ? orderId.equals(str(d, "order_id"))
                    : waybill != null && waybill.equals(str(d, "exp_code")) && cell != null && cell.equals(str(d, "cell_code"))) return d;
        }
        return null;
    }

    private void remove(JsonObject d, String how) {
        deliveries().remove(d);
        JsonObject b = box(str(d, "cell_code"));
        String freed = "";
        if (num(d, "is_pickup", 0) == 0 && b != null && num(b, "status", 0) == USED) {
            b.addProperty("status", FREE);
            freed = ", box " + str(d, "cell_code") + " freed";
        }
        say("delivery " + str(d, "order_id") + " " + how + freed);
    }

    /** The courier's deliveries not picked up, in column tag (0 = all), ages taken at date. */
    private List<JsonObject> waiting(String courier, int tag, long date) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : deliveries()) {
            JsonObject d = e.getAsJsonObject();
            if (num(d, "is_pickup", 0) == 0 && str(d, "loginid").equals(courier) && (tag == 0 || column(d, date) == tag)) list.add(d);
        }
        return list;
    }

    private static int column(JsonObject d, long date) {
        long days = (date - Long.parseLong(str(d, "time"))) / DAY;
        return days <= 3 ? 3 : days > 5 ? 6 : (int) days;
    }

    private static String yuan(long fen) {
        return String.format("%d.%02d元", fen / 100, fen % 100);
    }

    private String code() {
        return data.getAsJsonObject("settings").get("cabinet_code").getAsString();
    }

    private static JsonObject reply(int type) {
        JsonObject r = new JsonObject();
        r.addProperty("type", type);
        return r;
    }

    private static JsonObject toast(int type, String msg) {
        JsonObject r = reply(type);
        r.addProperty("toast_msg", msg);
        r.addProperty("isLoading", true);
        return r;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String k, int def) {
        try {
            return Integer.parseInt(str(o, k).trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static long num(JsonObject o, String k, long def) {
        try {
            return Long.parseLong(str(o, k).trim());
        } catch (Exception e) {
            return def;
        }
    }

    private void say(String line) {
        System.out.println(line);
        log.add(line);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "cabinet");
        t.setDaemon(true);
        return t;
    }
}
