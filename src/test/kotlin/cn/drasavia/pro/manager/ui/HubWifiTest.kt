package cn.drasavia.pro.manager.ui

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.closeAll
import cn.drasavia.pro.manager.entry
import cn.drasavia.pro.manager.idleFor
import cn.drasavia.pro.manager.lastToast
import cn.drasavia.pro.manager.login
import cn.drasavia.pro.manager.ui.activity.BasicSettingActivity
import cn.drasavia.pro.manager.ui.activity.ManagerActivity
import cn.drasavia.pro.manager.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.cabinet.CabinetStub
import java.net.Socket

/** wifi 方式登录到管理后台, 每个测试一个新的柜体替身, 等它连上; 结束时停柜体、关界面 */
abstract class WifiHub {
    lateinit var hub: ManagerActivity
    lateinit var cabinet: CabinetStub

    @Before
    fun connect() {
        hub = login(2, ManagerActivity::class.java)
        cabinet = CabinetStub.wifi("127.0.0.1", 6666, null)
        waitUntil { state() == "柜体已连接" }
    }

    @After
    fun close() {
        // The isInitialized check keeps teardown from throwing when setup failed before the stub
        // was created, for example if login threw.
        if (::cabinet.isInitialized) cabinet.stop()
        closeAll()
    }

    fun state() = hub.findViewById<TextView>(R.id.tv_connect_state).text.toString()

    /** 点管理后台的第 i 项, 返回它打开的界面 */
    fun <T : Activity> entry(i: Int, clz: Class<T>) = entry(hub, i, clz)

    fun page(a: FragmentActivity, clz: Class<*>) = a.supportFragmentManager.fragments.first { clz.isInstance(it) }.view!!

    /** 等柜体回答: 回答关掉等待框 */
    fun waitReply() = ShadowDialog.getLatestDialog().let { d -> waitUntil { !d.isShowing } }

    /** 点正在显示的最近一个对话框的按钮 */
    fun clickDialog(id: Int) {
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        d.findViewById<View>(id).performClick()
    }

    fun dialogMessage() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.findViewById<TextView>(R.id.dialog_message)?.text?.toString()
}

@RunWith(RobolectricTestRunner::class)
class HubWifiTest : WifiHub() {

    @Test
    fun cabinetConnectsAndLostLinkClosesScreen() {
        cabinet.stop()
        waitUntil { state() == "柜体未连接" }
        // 断开后打开的界面发送时发现连接已断, 提示后关闭
        val setting = entry(0, BasicSettingActivity::class.java)
        assertTrue(setting.isFinishing)
        assertEquals("柜体连接已断开", lastToast())
    }

    @Test
    fun badLinesAndAnOldLinkLeaveTheCabinetConnected() {
        Socket("127.0.0.1", 6666).use { s ->
            s.soTimeout = 10000
            // 解不开的一行: 丢弃, 应用照常; 超过 4 MB 的一行: 丢弃, 断开这个连接
            s.getOutputStream().write("not a cabinet message\n".toByteArray())
            // 4 * 1024 * 1024 + 1 bytes is one past the limit, plus the newline. The app should
            // close this socket, which read() sees as end of stream (-1); soTimeout bounds that
            // wait to 10 s.
            s.getOutputStream().write(ByteArray(4 * 1024 * 1024 + 1) { 'A'.toByte() } + '\n'.toByte())
            assertEquals(-1, s.getInputStream().read())
        }
        waitUntil { state() == "柜体未连接" }
        // 柜体重新连上, 旧连接随后才关闭: 仍是已连接, 新连接收发照常
        val old = cabinet
        // The field is reassigned before the old stub stops, so the After hook stops the new stub
        // while the old one is stopped here.
        cabinet = CabinetStub.wifi("127.0.0.1", 6666, null)
        waitUntil { state() == "柜体已连接" }
        old.stop()
        Thread.sleep(500) // 让旧连接的关闭传到应用
        idleFor(0)
        assertEquals("柜体已连接", state())
        val setting = entry(0, BasicSettingActivity::class.java)
        waitUntil { setting.findViewById<TextView>(R.id.et_time_counts).text.toString() == "30" }
    }
}
