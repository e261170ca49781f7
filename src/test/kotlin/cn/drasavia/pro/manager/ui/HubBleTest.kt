/*
 * Runs the BLE-mode hub end to end. hub() logs in, scans, connects and opens ManagerActivity with
 * a cabinet on a loopback port, and the first test then reads and updates settings, reads the
 * stock-take table and checks what happens after the cabinet disconnects. The second test calls
 * the app's BleManager directly to check how notification pieces are joined between start and end
 * markers. tearDown stops the cabinet, closes screens and destroys the FastBle singleton.
 */
package cn.drasavia.pro.manager.ui

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.closeAll
import cn.drasavia.pro.manager.entry
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.idleFor
import cn.drasavia.pro.manager.lastToast
import cn.drasavia.pro.manager.login
import cn.drasavia.pro.manager.screenTexts
import cn.drasavia.pro.manager.startNext
import cn.drasavia.pro.manager.ui.activity.BasicSettingActivity
import cn.drasavia.pro.manager.ui.activity.BleConnectActivity
import cn.drasavia.pro.manager.ui.activity.InventoryManagementActivity
import cn.drasavia.pro.manager.ui.activity.ManagerActivity
import cn.drasavia.pro.manager.ui.fragment.LoopInventoryFragment
import cn.drasavia.pro.manager.utils.DesUtil
import cn.drasavia.pro.manager.waitUntil
import com.clj.fastble.data.BleDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.cabinet.CabinetStub
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread

/** 蓝牙模式的管理后台: 经 FastBle 收发柜体消息 */
@RunWith(RobolectricTestRunner::class)
class HubBleTest {
    private val cabinet = CabinetStub.ble(0, null)
    private val fastBle = com.clj.fastble.BleManager.getInstance()

    @After
    fun tearDown() {
        cabinet.stop()
        closeAll()
        fastBle.destroy()
    }

    /** 蓝牙登录, 扫描并连接柜体, 点已连接的柜体进入管理后台 */
    private fun hub(): ManagerActivity {
        System.setProperty("fastble.peripherals", "127.0.0.1:${cabinet.port()}")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Granted before login, so the scan starts without a permission callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        val screen = login(1, BleConnectActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        val row = { list.findViewHolderForAdapterPosition(0)?.itemView }
        waitUntil { row() != null }
        // The first click connects. The second click, once the row shows connected, opens the hub.
        row()!!.performClick()
        waitUntil { row()!!.findViewById<View>(R.id.layout_connected).visibility == View.VISIBLE }
        row()!!.performClick()
        return startNext(screen, ManagerActivity::class.java)
    }

    @Test
    fun hubSettingsAndStockTakeOverBle() {
        val hub = hub()
        assertEquals("柜体已连接", hub.findViewById<TextView>(R.id.tv_connect_state).text)
        // 基础设置: 读取(100), 更新(101)
        val settings = entry(hub, 0, BasicSettingActivity::class.java)
        val counts = settings.findViewById<EditText>(R.id.et_time_counts)
        // Settings arrive from the cabinet after the screen opens, so the test waits for the
        // stored value 30.
        waitUntil { counts.text.toString() == "30" }
        assertEquals("10001", settings.findViewById<EditText>(R.id.et_cabinet_number).text.toString())
        counts.setText("45")
        settings.findViewById<View>(R.id.bt_update).performClick()
        // Confirming sends the update. Success appears in a dialog, and the cabinet's state must
        // then hold 45.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()
        waitUntil { "更新设置成功" in screenTexts(ShadowDialog.getLatestDialog().window!!.decorView) }
        assertEquals(45, cabinet.state().getAsJsonObject("settings")["time_counts"].asInt)
        settings.finish()
        // 循环盘点(500 -> 400): 每个快递员 3/4/5/5天以上未取及合计
        val stock = entry(hub, 2, InventoryManagementActivity::class.java)
        val table = { stock.supportFragmentManager.fragments.first { it is LoopInventoryFragment }.view!!.findViewById<RecyclerView>(R.id.recycler_view) }
        waitUntil { table().adapter?.itemCount == 3 }
        // Each of the three rows has six cells: a phone number, four counts and a total. For
        // example, 6 + 1 + 1 + 3 = 11 in the first row and 1 + 1 + 0 + 1 = 3 in the second.
        assertEquals(listOf("13800000001", "6", "1", "1", "3", "11", "13800000002", "1", "1", "0", "1", "3",
                "13800000003", "1", "0", "1", "1", "3"), screenTexts(table()))
        // 柜体断开后进入的界面关闭并提示
        cabinet.stop()
        waitUntil { lastToast() == "连接断开(被动)" }
        assertTrue(entry(hub, 0, BasicSettingActivity::class.java).isFinishing)
        assertEquals("柜体连接已断开", lastToast())
    }

    @Test
    fun notifyJoinsPiecesFromStartToEnd() {
        // 外设按 FastBle 替身的帧发送; 未收到 "end" 的消息由下一个 "start" 丢弃
        val peripheral = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val links = LinkedBlockingDeque<Socket>()
        thread(isDaemon = true) {
            // Each socket is kept open in links so the test can write to it later. Each connection
            // first receives the two-byte length 1 and the byte P, the same framing send uses
            // below.
            runCatching { while (true) links.add(peripheral.accept().apply { getOutputStream().write(byteArrayOf(0, 1, 'P'.code.toByte())) }) }
        }
        System.setProperty("fastble.peripherals", "127.0.0.1:${peripheral.localPort}")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        try {
            var device: BleDevice? = null
            // This is the app's BleManager, not FastBle's, so the app's own joining of pieces is
            // what gets tested.
            BleManager.startScan(finish = { device = it.first() })
            waitUntil { device != null }
            BleManager.connect(device!!)
            waitUntil { fastBle.isConnected(device) }
            val got = ArrayList<ToManagerInfo>()
            BleManager.notify(device) { got.add(it) }
            // Gives the notify subscription a short slice of looper time before any bytes are
            // written.
            idleFor(10)
            // links.last is the connection made by the connect call above.
            val out = DataOutputStream(links.last.getOutputStream())
            // Each piece is a two-byte big-endian length followed by the characters as single
            // bytes, which fits Base64 text.
            val send = { s: String -> out.writeShort(s.length); out.writeBytes(s) }
            val a = DesUtil.getInstatce().encrypt("""{"type":100,"cabinet_code":"10001","time_counts":"30"}""")!!
            val b = DesUtil.getInstatce().encrypt("""{"type":102,"toast_msg":"x"}""")!!
            send("start"); send(a.take(20))
            // b is 28 bytes of JSON, padded to 32 by PKCS5. Its Base64 text of 44 characters plus
            // a line ending therefore goes out as three pieces of at most 20.
            listOf(a, b).forEach { send("start"); it.chunked(20).forEach(send); send("end") }
            waitUntil { got.size == 2 }
            // got holds exactly the two complete messages, decrypted and parsed, in the order they
            // were sent.
            assertEquals(listOf(100, 102), got.map { it.type })
            assertEquals("10001", got[0].cabinet_code)
        } finally {
            peripheral.close()
        }
    }
}
