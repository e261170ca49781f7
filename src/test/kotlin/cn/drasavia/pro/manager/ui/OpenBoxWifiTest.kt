/*
 * Exercises the management open-box screen opened with entry(3, ...), whose single and loop pages
 * send box numbers and loop settings to WifiHub's cabinet. page gives a page's root view, and the
 * View helpers type, tap and pick fill its fields, press its buttons and choose a sub-cabinet.
 * Asserts read cabinet.opened() for the boxes the cabinet actually opened and cabinet.log() for
 * other events.
 */
package cn.drasavia.pro.manager.ui

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.lastToast
import cn.drasavia.pro.manager.ui.activity.ManagementOpenBoxActivity
import cn.drasavia.pro.manager.ui.fragment.LoopOpenBoxFragment
import cn.drasavia.pro.manager.ui.fragment.SingleOpenBoxFragment
import cn.drasavia.pro.manager.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OpenBoxWifiTest : WifiHub() {

    /** 管理后台 -> 管理开箱: 柜体信息到了才建两页, 循环开箱页再开监听 */
    private fun openBox(): ManagementOpenBoxActivity {
        val a = entry(3, ManagementOpenBoxActivity::class.java)
        waitUntil { a.supportFragmentManager.fragments.size == 2 && !a.loading.isShowing }
        return a
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    /** 副柜选择 */
    private fun View.pick(pos: Int) {
        tap(R.id.tv_box_type)
        // Taps the type field, then clicks list item pos in the chooser; item 1 shows as A, and
        // boxes are then sent as A-n.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(pos)
    }

    @Test
    fun openBoxes() {
        val a = openBox()
        val single = page(a, SingleOpenBoxFragment::class.java)
        val boxType = single.findViewById<TextView>(R.id.tv_box_type)
        assertEquals(View.VISIBLE, boxType.visibility)
        single.type(R.id.et_box_num, "12")
        single.tap(R.id.bt_open_box)
        waitReply()
        single.type(R.id.et_box_num, "5")
        single.tap(R.id.bt_next_box)
        waitReply()
        // Next opens box 5 and then moves the field on to 6.
        assertEquals("6", single.findViewById<EditText>(R.id.et_box_num).text.toString())
        single.pick(1)
        assertEquals("A", boxType.text.toString())
        single.type(R.id.et_box_num, "3")
        single.tap(R.id.bt_open_box)
        waitReply()
        // Sub-cabinet boxes are recorded with their prefix, and main boxes as the bare number.
        assertEquals(listOf("12", "5", "A-3"), cabinet.opened())

        // 循环开箱: 开始后按钮不可用, 停止后两个按钮恢复
        val loop = page(a, LoopOpenBoxFragment::class.java)
        val start = loop.findViewById<View>(R.id.btn_start)
        val stop = loop.findViewById<View>(R.id.btn_stop)
        mapOf(R.id.et_start_box_num to "1", R.id.et_end_box_num to "3", R.id.et_loop_count to "100",
                R.id.et_interval to "0.05").forEach { (id, v) -> loop.type(id, v) }
        start.performClick()
        // Start turns off at once on click, not when the cabinet answers.
        assertFalse(start.isEnabled)
        waitUntil { cabinet.opened().size >= 6 }
        stop.performClick()
        // Stop stays off until the cabinet confirms the stop, and only then do both buttons come
        // back.
        assertFalse(stop.isEnabled)
        waitUntil { stop.isEnabled }
        assertTrue(start.isEnabled)
        assertTrue(cabinet.log().any { it.startsWith("loop open stopped") })
        // 柜体自己跑完: 1..2 一遍
        loop.type(R.id.et_end_box_num, "2")
        loop.type(R.id.et_loop_count, "1")
        loop.type(R.id.et_interval, "0")
        start.performClick()
        waitUntil { lastToast() == "循环开箱结束" }
        assertTrue(start.isEnabled)
        assertEquals(listOf("1", "2"), cabinet.opened().takeLast(2))

        // 退出要确认, 柜体回答后关闭
        a.onBackPressed()
        assertFalse(a.isFinishing)
        clickDialog(R.id.dialog_ok)
        waitUntil { a.isFinishing }
        assertTrue(cabinet.log().contains("open-box page left"))
    }

    @Test
    fun openBoxChecks() {
        val a = openBox()
        val single = page(a, SingleOpenBoxFragment::class.java)
        single.tap(R.id.bt_open_box)
        // An empty box number is refused by the app itself, before anything is sent.
        assertEquals("格口错误，请重新输入", lastToast())
        // 无副柜时号码不限, 由柜体回答
        single.type(R.id.et_box_num, "99")
        single.tap(R.id.bt_open_box)
        waitUntil { lastToast() == "格口99不存在" }
        // 副柜最多 32 格; 开最后一格后号码不再加一
        single.pick(1)
        single.type(R.id.et_box_num, "33")
        single.tap(R.id.bt_next_box)
        assertEquals("格口错误，请重新输入", lastToast())
        single.type(R.id.et_box_num, "32")
        single.tap(R.id.bt_next_box)
        waitReply()
        assertEquals("32", single.findViewById<EditText>(R.id.et_box_num).text.toString())
        // 99 is missing because the cabinet refused it, so opened() holds only the one box this
        // test opened.
        assertEquals(listOf("A-32"), cabinet.opened())
        // 循环开箱参数不对: 柜体拒绝, 开始按钮恢复
        val loop = page(a, LoopOpenBoxFragment::class.java)
        // The loop fields are left empty here, and the app passes them on without a local check.
        loop.tap(R.id.btn_start)
        waitUntil { lastToast() == "循环开箱参数错误" }
        assertTrue(loop.findViewById<View>(R.id.btn_start).isEnabled)
    }
}
