/*
 * Drives the BLE connect screen against servers on loopback ports, which scanning picks up from
 * the fastble.peripherals property. Each test reaches the screen through the real login in mode 1
 * and then checks the permission and settings prompts, scanning, connecting, the row texts and the
 * hand-off to the hub. tearDown stops the cabinet, closes all screens and destroys the FastBle
 * singleton, so no connection carries over into the next test.
 */
package cn.drasavia.pro.manager.ui

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.closeAll
import cn.drasavia.pro.manager.lastToast
import cn.drasavia.pro.manager.login
import cn.drasavia.pro.manager.screenTexts
import cn.drasavia.pro.manager.startNext
import cn.drasavia.pro.manager.ui.activity.BleConnectActivity
import cn.drasavia.pro.manager.ui.activity.ManagerActivity
import cn.drasavia.pro.manager.ui.adapter.BleConnectAdapter
import cn.drasavia.pro.manager.waitUntil
import com.clj.fastble.data.BleDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.cabinet.CabinetStub
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** 蓝牙界面: 权限、定位、蓝牙检查, 扫描、连接、断开、重新扫描, 进入管理后台 */
@RunWith(RobolectricTestRunner::class)
class BleConnectTest {
    private val cabinet = CabinetStub.ble(0, null)
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The default peripheral list holds only the cabinet. A test may replace it before logging
        // in.
        System.setProperty("fastble.peripherals", "127.0.0.1:${cabinet.port()}")
        // Bluetooth starts enabled so that scanning can run; the checks test turns it off itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @After
    fun tearDown() {
        cabinet.stop()
        closeAll()
        com.clj.fastble.BleManager.getInstance().destroy()
    }

    private fun list(screen: Activity) = screen.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Always the first row; !! fails the test if it is not laid out.
     */
    private fun row(screen: Activity) = list(screen).findViewHolderForAdapterPosition(0)!!.itemView

    private fun dialogTexts() = screenTexts(ShadowDialog.getLatestDialog().window!!.decorView)

    /** 扫描结束: 进度框关闭, 列表为 rows 行 */
    private fun scanned(screen: Activity, rows: Int) =
        waitUntil { !ShadowDialog.getLatestDialog().isShowing && list(screen).adapter!!.itemCount == rows }

    private fun connectRow(screen: Activity) {
        row(screen).performClick()
        // Connecting is asynchronous, so the wait is on the row's connected block becoming
        // visible.
        waitUntil { row(screen).findViewById<View>(R.id.layout_connected).visibility == View.VISIBLE }
    }

    @Test
    fun scanConnectAndOpenHub() {
        // 一个不报名字的外设: 扫描到但不列出
        val unnamed = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // Each accepted connection gets the two bytes 0,0 and is closed. The loop ends when
        // finally closes the socket and accept throws.
        thread(isDaemon = true) { runCatching { while (true) unnamed.accept().use { it.getOutputStream().write(byteArrayOf(0, 0)) } } }
        // The unnamed peripheral comes first in the list, ahead of the cabinet.
        System.setProperty("fastble.peripherals", "127.0.0.1:${unnamed.localPort},127.0.0.1:${cabinet.port()}")
        try {
            val screen = login(1, BleConnectActivity::class.java)
            // Robolectric does not answer permission requests, so the test grants fine location
            // and calls onRequestPermissionsResult itself.
            val request = shadowOf(screen).lastRequestedPermission
            assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
            scanned(screen, 1)
            // The address is read from the screen, and then the whole row is checked: name,
            // address, the value -50 and the connect button text.
            val mac = screenTexts(list(screen))[1]
            assertEquals(listOf("Cabinet-10001", mac, "-50", "连接"), screenTexts(list(screen)))

            connectRow(screen)
            assertEquals("连接成功", lastToast())
            // Once connected, the row shows the connected label and the disconnect button instead
            // of connect.
            assertEquals(listOf("Cabinet-10001", mac, "-50", "已连接", "断开"), screenTexts(list(screen)))

            row(screen).performClick()
            val hub = startNext(screen, ManagerActivity::class.java)
            // Clicking a connected row opens the hub with that device as an extra.
            assertEquals(mac, hub.intent.getParcelableExtra<BleDevice>("key_bledevice")!!.mac)
        } finally {
            unnamed.close()
        }
    }

    @Test
    fun permissionLocationAndBluetoothChecks() {
        val screen = login(1, BleConnectActivity::class.java)
        val request = shadowOf(screen).lastRequestedPermission
        // Activities started so far are cleared, so the checks below see only those started from
        // here on.
        shadowOf(screen).clearNextStartedActivities()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // 拒绝: 什么也不做
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        // With permission denied, no dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // 允许, 但定位关闭: 提示去打开定位
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        // Index 1 of the dialog texts is its message. The OK button opens the location settings
        // screen, started for a result.
        assertEquals("当前手机扫描蓝牙设备需要打开定位功能", dialogTexts()[1])
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()
        val gps = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, gps.intent.action)
        // 定位仍关闭时返回: 不扫描; 打开后返回: 扫描, 但蓝牙关闭
        shadowOf(screen).receiveResult(gps.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(screen).nextStartedActivityForResult)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(screen).receiveResult(gps.intent, Activity.RESULT_CANCELED, null)
        assertEquals("等待蓝牙开启后请重新扫描", lastToast())
        // With location on but Bluetooth off, the screen shows the toast and opens Bluetooth
        // settings for a result.
        val bt = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, bt.intent.action)
        // 蓝牙打开后返回: 扫描到柜体
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(screen).receiveResult(bt.intent, Activity.RESULT_CANCELED, null)
        scanned(screen, 1)
    }

    @Test
    fun disconnectRescanAndPassiveDisconnect() {
        // Granting before login lets the screen scan at once, without a permission callback.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val screen = login(1, BleConnectActivity::class.java)
        scanned(screen, 1)
        val adapter = list(screen).adapter as BleConnectAdapter
        // The scanned device object is kept so that its connection state can be checked later.
        val device = adapter[0]
        val fastBle = com.clj.fastble.BleManager.getInstance()
        // 断开一行: 断开连接并移出列表
        connectRow(screen)
        row(screen).findViewById<View>(R.id.iv_disconnect).performClick()
        waitUntil { lastToast() == "连接断开(主动)" }
        assertFalse(fastBle.isConnected(device))
        assertEquals(0, adapter.itemCount)
        // 列表为空: 直接重新扫描
        val right = screen.findViewById<View>(R.id.iv_right)
        right.performClick()
        scanned(screen, 1)
        // 列表不空: 确认后断开全部连接再扫描
        connectRow(screen)
        right.performClick()
        assertEquals("重新扫描将断开所有已有连接,请确认!", dialogTexts()[1])
        val before = adapter[0]
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()
        scanned(screen, 1)
        // A rescan builds a new device object, and the old one is no longer connected.
        assertNotSame(before, adapter[0])
        assertFalse(fastBle.isConnected(before))
        // 柜体断开(被动): 清空列表
        connectRow(screen)
        cabinet.stop()
        waitUntil { lastToast() == "连接断开(被动)" }
        assertEquals(0, adapter.itemCount)
    }
}
