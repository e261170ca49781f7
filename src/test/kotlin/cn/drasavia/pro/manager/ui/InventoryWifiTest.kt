/*
 * Robolectric tests of stock taking through the hub, built on WifiHub's wifi login and cabinet
 * stub. inventory() opens hub entry 2 and waits until both the loop page and the full inventory
 * page show rows from the stub. orders() reads order ids out of a list adapter. delivery() looks
 * an order up in the stub's own state, so the tests can check what the cabinet really holds after
 * each action. stockTaking walks from the summary table through paged detail lists to one
 * delivery's actions; stockTakingChecks covers an empty cell and the phone checks that reject
 * input before anything is sent.
 */
package cn.drasavia.pro.manager.ui

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.click
import cn.drasavia.pro.manager.row
import cn.drasavia.pro.manager.base.BaseListAdapter
import cn.drasavia.pro.manager.entity.GoodsInfo
import cn.drasavia.pro.manager.idleFor
import cn.drasavia.pro.manager.lastToast
import cn.drasavia.pro.manager.screenTexts
import cn.drasavia.pro.manager.ui.activity.InventoryManagementActivity
import cn.drasavia.pro.manager.ui.activity.LoopInventoryDetailActivity
import cn.drasavia.pro.manager.ui.activity.LoopInventoryDetailListActivity
import cn.drasavia.pro.manager.ui.fragment.AllInventoryFragment
import cn.drasavia.pro.manager.ui.fragment.LoopInventoryFragment
import cn.drasavia.pro.manager.waitUntil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InventoryWifiTest : WifiHub() {

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler_view)

    @Suppress("UNCHECKED_CAST")
    private fun orders(a: Activity) = (list(a).adapter as BaseListAdapter<GoodsInfo>).data.map { it.order_id }

    /** 管理后台 -> 盘点管理, 两页都等到柜体的数据 */
    private fun inventory(): InventoryManagementActivity {
        val inv = entry(2, InventoryManagementActivity::class.java)
        // While a fragment loads, its adapter may still be null, which counts as zero rows. The
        // wait keeps polling until both pages have at least one row.
        waitUntil { listOf(LoopInventoryFragment::class.java, AllInventoryFragment::class.java)
                .all { page(inv, it).findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount ?: 0 > 0 } }
        return inv
    }

    /**
     * Returns null once the stub no longer holds a delivery with that order id, which is how the
     * empty-box pickup is verified.
     */
    private fun delivery(id: String) =
        cabinet.state().getAsJsonArray("deliveries").map { it.asJsonObject }.firstOrNull { it["order_id"].asString == id }

    @Test
    fun stockTaking() {
        val inv = inventory()
        // 循环盘点: 快递员, 3天内 / 4天 / 5天 / 5天以上未取, 合计
        val loop = page(inv, LoopInventoryFragment::class.java).findViewById<RecyclerView>(R.id.recycler_view)
        // Each courier row flattens to phone, four age buckets and the total. For the first
        // courier that is 6 + 1 + 1 + 3 = 11, and for the other two 1 + 1 + 0 + 1 = 3 and 1 + 0 +
        // 1 + 1 = 3.
        assertEquals(listOf("13800000001", "6", "1", "1", "3", "11", "13800000002", "1", "1", "0", "1", "3",
                "13800000003", "1", "0", "1", "1", "3"), screenTexts(loop))
        // 全面盘点: 空闲 故障 占用 总数, 各箱型一行
        val all = page(inv, AllInventoryFragment::class.java)
        // Free, faulty and occupied add up to the total: 6 + 1 + 17 = 24. The per-type rows below
        // agree: free 1 + 2 + 2 + 1 = 6, occupied 5 + 8 + 4 + 0 = 17.
        assertEquals(listOf("6", "1", "17", "24"), listOf(R.id.tv_free_box, R.id.tv_error_box, R.id.tv_used_box,
                R.id.tv_total_box).map { all.findViewById<TextView>(it).text.toString() })
        assertEquals(listOf("大箱\t\t总: 6\t\t空闲: 1\t\t占用: 5\t\t故障: 0", "中箱\t\t总: 10\t\t空闲: 2\t\t占用: 8\t\t故障: 0",
                "小箱\t\t总: 6\t\t空闲: 2\t\t占用: 4\t\t故障: 0", "文件箱\t\t总: 2\t\t空闲: 1\t\t占用: 0\t\t故障: 1"),
                screenTexts(all.findViewById(R.id.recycler_view)))
        all.findViewById<View>(R.id.bt_free_box_inventory).performClick()
        clickDialog(R.id.dialog_ok)
        waitUntil { lastToast() == "已打开6个空闲格口" }
        // opened() lists the box numbers the stub was told to open. There are six of them,
        // matching the toast and the free count.
        assertEquals(listOf("6", "15", "16", "21", "22", "23"), cabinet.opened())
        all.findViewById<View>(R.id.bt_use_box_inventory).performClick()
        clickDialog(R.id.dialog_ok)
        waitUntil { lastToast() == "已打开17个占用格口" }

        // 合计 -> 该快递员的全部未取快件, 每页 10 条, 上拉加载到底
        val detailList = click(inv, row(loop, 0).findViewById(R.id.tv_sum), LoopInventoryDetailListActivity::class.java)
        waitUntil { orders(detailList).size == 10 }
        assertEquals((1..10).map { "D%03d".format(it) }, orders(detailList))
        val refresh = detailList.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // autoLoadMore returns true while a load can start. The second page adds only D011, the
        // third request adds nothing, and after its reply no further load is started.
        assertTrue(refresh.autoLoadMore())
        idleFor(1000)
        waitUntil { orders(detailList).size == 11 }
        idleFor(1000)
        assertTrue(refresh.autoLoadMore())
        idleFor(1000)
        waitReply()
        idleFor(1000)
        assertFalse(refresh.autoLoadMore())
        assertEquals(11, orders(detailList).size)

        // 第 11 条(8天前投递)的操作: 费用, 重发短信, 改手机号, 空箱取走
        val detail = click(detailList, row(list(detailList), 10).findViewById(R.id.bt_operation), LoopInventoryDetailActivity::class.java)
        waitReply()
        assertEquals(listOf("YT8800000407", "13900011121", "19", "13800000001", "2.00元", "5.00元"),
                listOf(R.id.tv_waybill_num, R.id.tv_addressee, R.id.tv_box_num, R.id.delivery_personnel, R.id.delivery_cost,
                        R.id.pickup_cost).map { detail.findViewById<TextView>(it).text.toString() })
        detail.findViewById<View>(R.id.bt_resend_send_message).performClick()
        clickDialog(R.id.dialog_ok)
        waitUntil { lastToast() == "短信已重发" }
        detail.findViewById<View>(R.id.bt_modify_phone).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialog_et_new_phone).setText("13911112222")
        clickDialog(R.id.dialog_ok)
        waitUntil { lastToast() == "修改手机号成功" }
        assertEquals("13911112222", detail.findViewById<TextView>(R.id.tv_addressee).text.toString())
        // The new number is checked both on screen and in the stub, so the change must have
        // reached the cabinet and not only the view.
        assertEquals("13911112222", delivery("D011")!!["phoneNum"].asString)
        detail.findViewById<View>(R.id.bt_empty_box_get).performClick()
        clickDialog(R.id.dialog_ok)
        waitUntil { detail.isFinishing }
        assertEquals("空箱取走成功", lastToast())
        // After the empty-box pickup, the stub no longer lists D011.
        assertEquals(null, delivery("D011"))
    }

    @Test
    fun stockTakingChecks() {
        val inv = inventory()
        val loop = page(inv, LoopInventoryFragment::class.java).findViewById<RecyclerView>(R.id.recycler_view)
        // 数量为 0 的格子: 柜体没有数据
        val empty = click(inv, row(loop, 1).findViewById(R.id.tv_day5_not_take), LoopInventoryDetailListActivity::class.java)
        waitUntil { lastToast() == "暂无数据" }
        assertEquals(0, orders(empty).size)

        // 改手机号: 空, 未改, 与登录者ID相同: 提示, 对话框留着(不发给柜体)
        val detailList = click(inv, row(loop, 2).findViewById(R.id.tv_sum), LoopInventoryDetailListActivity::class.java)
        // Row 2's total is 3, so its whole list fits in one page.
        waitUntil { orders(detailList).size == 3 }
        val detail = click(detailList, row(list(detailList), 0).findViewById(R.id.bt_operation), LoopInventoryDetailActivity::class.java)
        waitReply()
        detail.findViewById<View>(R.id.bt_modify_phone).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The same dialog is reused for every case, so each case also proves that the previous
        // rejection left it open.
        for ((phone, msg) in listOf("  " to "请输入新手机号", "13900015165" to "手机号无更改",
                App.mApp.loginInfo!!.loginID to "收件人手机号不能与投递员手机号相同")) {
            dialog.findViewById<EditText>(R.id.dialog_et_new_phone).setText(phone)
            clickDialog(R.id.dialog_ok)
            assertEquals(msg, lastToast())
            assertTrue(dialog.isShowing)
        }
    }
}
