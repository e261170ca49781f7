// Stand-in for FastBle's BleManager (library not served). Bluetooth on/off comes from BluetoothAdapter; the
// peripherals are TCP listeners named by -Dfastble.peripherals=host:port,... (default 127.0.0.1:7777).
// Wire: frame = 2-byte big-endian length + bytes; the peripheral first sends its name; a write is one frame
// per packet then an empty frame; each frame from the peripheral is one notify packet.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;
import android.os.Looper;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleManager {
    private static final String PROPERTY_PERIPHERALS = "fastble.peripherals";
    private static final BleManager INSTANCE = new BleManager();

    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fastble-write");
        t.setDaemon(true);
        return t;
    });
    private Application context;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;

    private static class Link {
        final BleDevice device;
        final Socket socket;
        final DataOutputStream out;
        final BluetoothGatt gatt;
        final BleGattCallback callback;
        volatile BleNotifyCallback notifyCallback;

        Link(BleDevice device, Socket socket, BluetoothGatt gatt, BleGattCallback callback) throws IOException {
            this.device = device;
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
            this.gatt = gatt;
            this.callback = callback;
        }
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    /**
     * This returns this and changes no logging, unlike FastBle, where it turns the library's log
     * output on or off.
     */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    // Loopback operations answer at once, and a scan asks each listed peripheral once: neither timeout is used.
    public BleManager setOperateTimeout(int time) {
        return this;
    }

    /**
     * This is empty, so the name, MAC and service-UUID filters and the scan timeout in the config
     * are never applied, as FastBle applies them to its scans.
     */
    public void initScanRule(BleScanRuleConfig config) {
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnected(BleDevice device) {
        return device != null && links.containsKey(device.getMac());
    }

    /**
     * Each reachable peripheral is reported with a fixed rssi of -50, where FastBle reports the
     * measured signal strength. An unreachable address is skipped with no error callback.
     */
    public void scan(final BleScanCallback callback) {
        if (!isBlueEnable()) {
            post(() -> callback.onScanStarted(false));
            return;
        }
        post(() -> callback.onScanStarted(true));
        background(() -> {
            final List<BleDevice> found = new ArrayList<>();
            for (String address : System.getProperty(PROPERTY_PERIPHERALS, "127.0.0.1:7777").split(",")) {
                try (Socket s = new Socket()) {
                    String mac = toMac(address.trim());
                    s.connect(toAddress(mac), 1000);
                    s.setSoTimeout(1000);
                    String name = new String(readFrame(new DataInputStream(s.getInputStream())), StandardCharsets.UTF_8);
                    final BleDevice device = new BleDevice(name, mac, -50);
                    found.add(device);
                    post(() -> callback.onScanning(device));
                } catch (IOException | RuntimeException ignored) {
                    // unreachable: not listed
                }
            }
            post(() -> callback.onScanFinished(found));
        });
    }

    /**
     * The BluetoothGatt from connectGatt is only handed back to callers. Its callback is empty,
     * and the stub sends and reads all traffic through the TCP socket, never through the GATT.
     * FastBle connects and reports through the GATT itself.
     */
    public BluetoothGatt connect(final BleDevice device, final BleGattCallback callback) {
        post(callback::onStartConnect);
        final BluetoothGatt gatt;
        try {
            gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getMac())
                    .connectGatt(context, false, new BluetoothGattCallback() {});
        } catch (SecurityException | IllegalArgumentException | NullPointerException e) {
            post(() -> callback.onConnectFail(device, new BleException("Gatt Exception Occurred: " + e.getMessage())));
            return null;
        }
        background(() -> {
            Socket s = new Socket();
            final Link link;
            DataInputStream in;
            try {
                s.connect(toAddress(device.getMac()), (int) connectOverTime);
                s.setSoTimeout((int) connectOverTime);
                in = new DataInputStream(s.getInputStream());
                readFrame(in); // the peripheral's name
                s.setSoTimeout(0);
                link = new Link(device, s, gatt, callback);
            } catch (IOException e) {
                close(s);
                post(() -> callback.onConnectFail(device, new BleException("Connect Exception Occurred: " + e.getMessage())));
                return;
            }
            links.put(device.getMac(), link);
            post(() -> callback.onConnectSuccess(device, gatt, 0));
            try {
                while (true) {
                    final byte[] packet = readFrame(in);
                    post(() -> {
                        BleNotifyCallback cb = link.notifyCallback;
                        if (cb != null) cb.onCharacteristicChanged(packet);
                    });
                }
            } catch (IOException e) {
                // closed by the peripheral, or by disconnect()
            }
            if (links.remove(device.getMac(), link)) {
                close(s);
                post(() -> callback.onDisConnected(false, device, gatt, 0));
            }
        });
        return gatt;
    }

    /**
     * The stub ignores uuidService and uuidNotify. Every frame from the peripheral goes to the
     * last callback set here, where FastBle enables notification on that one characteristic only.
     */
    public void notify(BleDevice device, String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        Link link = device == null ? null : links.get(device.getMac());
        if (link == null) {
            post(() -> callback.onNotifyFailure(new BleException("This device not connect!")));
            return;
        }
        link.notifyCallback = callback;
        post(callback::onNotifySuccess);
    }

    /**
     * The stub ignores uuidService and uuidWrite. Packets are cut to splitWriteNum bytes as in
     * FastBle's split write, but each write also ends with an empty frame, which has no
     * counterpart on a real Bluetooth link.
     */
    public void write(BleDevice device, String uuidService, String uuidWrite, final byte[] data, final BleWriteCallback callback) {
        final Link link = device == null ? null : links.get(device.getMac());
        if (link == null || data == null) {
            post(() -> callback.onWriteFailure(new BleException("This device not connect!")));
            return;
        }
        final int size = splitWriteNum;
        writer.execute(() -> {
            try {
                final int total = (data.length + size - 1) / size;
                for (int i = 0; i < total; i++) {
                    final byte[] packet = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
                    final int current = i + 1;
                    writeFrame(link.out, packet);
                    post(() -> callback.onWriteSuccess(current, total, packet));
                }
                writeFrame(link.out, new byte[0]);
            } catch (IOException e) {
                post(() -> callback.onWriteFailure(new BleException("Write Exception Occurred: " + e.getMessage())));
            }
        });
    }

    public void disconnect(BleDevice device) {
        final Link link = device == null ? null : links.remove(device.getMac());
        if (link == null) return;
        close(link.socket);
        post(() -> link.callback.onDisConnected(true, link.device, link.gatt, 0));
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) disconnect(link.device);
    }

    public void destroy() {
        for (Link link : links.values()) close(link.socket);
        links.clear();
    }

    // host:port -> 4 IPv4 bytes + 2 port bytes as a MAC (127.0.0.1:7777 -> 7F:00:00:01:1E:61)
    private static String toMac(String hostPort) throws IOException {
        int colon = hostPort.lastIndexOf(':');
        byte[] ip = InetAddress.getByName(hostPort.substring(0, colon)).getAddress();
        int port = Integer.parseInt(hostPort.substring(colon + 1));
        byte[] b = {ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port};
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", x & 0xff));
        return sb.toString();
    }

    private static InetSocketAddress toAddress(String mac) throws IOException {
        String[] parts = mac.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOf(b, 4)), ((b[4] & 0xff) << 8) | (b[5] & 0xff));
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        return frame;
    }

    private static void writeFrame(DataOutputStream out, byte[] frame) throws IOException {
        out.writeShort(frame.length);
        out.write(frame);
        out.flush();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void background(Runnable r) {
        Thread t = new Thread(r, "fastble");
        t.setDaemon(true);
        t.start();
    }
}
