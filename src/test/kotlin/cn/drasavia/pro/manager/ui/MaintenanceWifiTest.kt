/*
 * Drives the maintenance screen opened with entry(4, ...) and checks each button's confirm dialog,
 * result toast and cabinet log. click resets the toast shadow before each tap, so lastToast can
 * only match the new action's toast. title gives the latest dialog's heading only while that
 * dialog is showing; otherwise it gives null.
 */
package cn.drasavia.pro.manager.ui

import android.view.View
import android.widget.TextView
import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.lastToast
import cn.drasavia.pro.manager.ui.activity.HomeActivity
import cn.drasavia.pro.manager.ui.activity.OperationManagementActivity
import cn.drasavia.pro.manager.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MaintenanceWifiTest : WifiHub() {

    private lateinit var screen: OperationManagementActivity

    private fun openMaintenance() {
        screen = entry(4, OperationManagementActivity::class.java)
    }

    private fun click(id: Int) {
        ShadowToast.reset()
        screen.findViewById<View>(id).performClick()
    }

    private fun title(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.findViewById<TextView>(R.id.dialog_title)?.text?.toString()

    @Test
    fun eightActions() {
        openMaintenance()
        // 上传数据表不用确认
        click(R.id.bt_upload_data_table)
        // Upload opens no dialog, so the test waits straight for its toast.
        waitUntil { lastToast() == "数据表上传成功" }
        assertTrue(cabinet.log().contains("data table uploaded (uid 101, phone 13800000001)"))
        // The seven other actions share one path: a confirm dialog titled 操作提示, then OK, then the
        // action's own toast.
        for ((id, done) in listOf(R.id.bt_restore_data_table to "数据表还原成功", R.id.bt_upload_log to "日志上传成功",
                R.id.bt_update_apk to "软件升级成功", R.id.bt_update_sys to "固件升级成功", R.id.bt_update_android to "系统升级成功",
                R.id.bt_cache_clear to "缓存已清理", R.id.bt_storage_clear to "存储空间已清理")) {
            click(id)
            assertEquals("操作提示", title())
            clickDialog(R.id.dialog_ok)
            // Only the APK upgrade adds a second dialog from the cabinet, and it must also be
            // confirmed before the toast comes.
            if (id == R.id.bt_update_apk) {
                waitUntil { title() == "软件升级" }// 柜体的提问(502)
                clickDialog(R.id.dialog_ok)
            }
            waitUntil { lastToast() == done }
        }
        // No dialog may stay open once all eight actions are done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun cancelsAndNonAdmin() {
        openMaintenance()
        // 取消确认框: 什么也不发; 取消柜体的提问: 柜体收到取消(601)
        click(R.id.bt_restore_data_table)
        clickDialog(R.id.dialog_cancel)
        click(R.id.bt_update_apk)
        clickDialog(R.id.dialog_ok)
        waitUntil { title() == "软件升级" }
        clickDialog(R.id.dialog_cancel)
        waitUntil { lastToast() == "已取消" }
        // Neither cancelled action may reach the cabinet: restore was dropped at the confirm
        // dialog, and the upgrade at the cabinet's question.
        assertFalse(cabinet.log().any { it.startsWith("data table restored") || it.startsWith("APK upgraded") })
        // 非管理员: 回到首页重新登录, 界面全部关闭
        App.mApp.loginInfo!!.is_admin = false
        click(R.id.bt_upload_data_table)
        assertEquals("非管理员身份,请重新登录", lastToast())
        // The relogin goes to HomeActivity with key_is_relogin set, and both this screen and the
        // hub must be finishing.
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("key_is_relogin", false))
        assertTrue(screen.isFinishing && hub.isFinishing)
    }
}
