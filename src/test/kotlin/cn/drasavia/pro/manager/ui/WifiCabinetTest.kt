package cn.drasavia.pro.manager.ui

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.closeAll
import cn.drasavia.pro.manager.idleFor
import cn.drasavia.pro.manager.login
import cn.drasavia.pro.manager.startNext
import cn.drasavia.pro.manager.ui.activity.ManagerActivity
import cn.drasavia.pro.manager.waitUntil
import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowDialog
import stubs.cabinet.CabinetStub

/** Wi-Fi 模式: 登录进管理后台, 每个测试一个新的柜体替身连上本机 */
abstract class WifiCabinetTest {
    lateinit var hub: ManagerActivity
    lateinit var cabinet: CabinetStub

    @Before
    fun connect() {
        hub = login(2, ManagerActivity::class.java)
        cabinet = CabinetStub.wifi("127.0.0.1", 6666, null)
        waitUntil { hub.findViewById<TextView>(R.id.tv_connect_state).text == "柜体已连接" }
    }

    @After
    fun close() {
        cabinet.stop()
        closeAll()
    }

    /** 点 view, 返回它打开的界面 */
    fun <T : Activity> click(from: Activity, view: View, clz: Class<T>): T {
        view.performClick()
        return startNext(from, clz)
    }

    /** 管理后台的第 pos 项 */
    fun <T : Activity> fromHub(pos: Int, clz: Class<T>) = click(hub, row(hub.findViewById(R.id.recycler_view), pos), clz)

    fun row(rv: RecyclerView, pos: Int): View {
        rv.scrollToPosition(pos)
        idleFor(100)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    fun page(a: FragmentActivity, clz: Class<*>) = a.supportFragmentManager.fragments.first { clz.isInstance(it) }.view!!

    /** 等柜体回答: 回答关掉等待框 */
    fun waitReply() = ShadowDialog.getLatestDialog().let { d -> waitUntil { !d.isShowing } }

    /** 确认框点确定 */
    fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()
}
