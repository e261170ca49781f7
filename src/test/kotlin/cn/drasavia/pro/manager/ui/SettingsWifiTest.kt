/*
 * Tests the basic settings screen opened with entry(0, ...), which fills its form from the
 * cabinet's settings and sends edits back after a confirm dialog. settings() reads the cabinet's
 * own state, so the asserts check what the cabinet stored rather than what the form shows. refused
 * checks that a bad field gives its toast and stops the update before any dialog opens.
 */
package cn.drasavia.pro.manager.ui

import android.view.View
import android.widget.EditText
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.lastToast
import cn.drasavia.pro.manager.ui.activity.BasicSettingActivity
import cn.drasavia.pro.manager.waitUntil
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsWifiTest : WifiHub() {

    private lateinit var screen: BasicSettingActivity

    /** 管理后台 -> 基础设置, 等柜体的设置填进表单 */
    private fun openSettings() {
        screen = entry(0, BasicSettingActivity::class.java)
        // The form counts as loaded once the time count shows the cabinet's 30.
        waitUntil { text(R.id.et_time_counts) == "30" }
    }

    private fun text(id: Int) = screen.findViewById<EditText>(id).text.toString()

    private fun set(id: Int, value: String) = screen.findViewById<EditText>(id).setText(value)

    private fun settings() = cabinet.state().getAsJsonObject("settings")

    @Test
    fun readAndUpdateSettings() {
        openSettings()
        assertEquals("10001", text(R.id.et_cabinet_number))
        set(R.id.et_time_counts, "45")
        screen.findViewById<View>(R.id.bt_update).performClick()
        assertEquals("更新设置,请确认是否操作!", dialogMessage())
        clickDialog(R.id.dialog_ok)
        waitUntil { dialogMessage() == "更新设置成功" }
        // The new value must reach the cabinet's state, stored there as the integer 45.
        assertEquals(45, settings()["time_counts"].asInt)
    }

    @Test
    fun fieldChecksAndCabinetError() {
        openSettings()
        fun refused(toast: String) {
            // Comparing the count of shown dialogs before and after the tap proves that no confirm
            // dialog opened.
            val shown = ShadowDialog.getShownDialogs().size
            ShadowToast.reset()
            screen.findViewById<View>(R.id.bt_update).performClick()
            assertEquals(toast, lastToast())
            assertEquals(shown, ShadowDialog.getShownDialogs().size)
        }
        set(R.id.et_cabinet_number, "")
        refused("请输入正确的柜体编号")
        set(R.id.et_cabinet_number, "10001")
        set(R.id.et_time_counts, "0")
        refused("请输入正确的操作时间")
        set(R.id.et_time_counts, "30")
        // 移动柜: 低功耗时间 0-23 点开始, 1-24 点截止
        screen.findViewById<View>(R.id.rb_move).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.view_low_power).visibility)
        set(R.id.et_time_open, "")
        refused("请输入正确的开始时间")
        set(R.id.et_time_open, "24")
        refused("请输入正确的开始时间")
        set(R.id.et_time_open, "0")
        // With a valid start hour, the check moves on to the close hour, which fails until it is
        // set to 24 here.
        refused("请输入正确的截止时间")
        set(R.id.et_time_close, "25")
        refused("请输入正确的截止时间")
        set(R.id.et_time_close, "24")
        screen.findViewById<View>(R.id.bt_update).performClick()
        clickDialog(R.id.dialog_ok)
        waitUntil { dialogMessage() == "更新设置成功" }
        // A move cabinet is stored as type 1, with the hours 0 and 24 as given.
        assertEquals(listOf(1, 0, 24), listOf("cabinet_type", "time_open", "time_close").map { settings()[it].asInt })
        // 柜体的错误回答(102): 关掉等待框, 提示原因
        screen.findViewById<View>(R.id.bt_update).performClick()
        clickDialog(R.id.dialog_ok)
        // After OK, the latest dialog is the loading dialog, which the error reply must close.
        val loading = ShadowDialog.getLatestDialog()
        // The error reply is posted on EventBus directly, and the asserts follow with no wait, so
        // the screen must handle it during the post.
        EventBus.getDefault().post(ToManagerInfo(type = 102, toast_msg = "柜体编号无效"))
        assertEquals("柜体编号无效", lastToast())
        assertFalse(loading.isShowing)
    }
}
