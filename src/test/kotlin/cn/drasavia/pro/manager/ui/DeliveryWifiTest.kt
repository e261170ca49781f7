/*
 * Tests the delivery screen reached from the wifi hub. The first tab lists deliveries that match
 * the cabinet's stored state, and the second tab queries history records page by page. The helpers
 * read the adapters' data lists directly, so assertions see the order and count the screens hold.
 * openDeliveries must run first, because it sets the list and history views that the other helpers
 * use.
 */
package cn.drasavia.pro.manager.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.idleFor
import cn.drasavia.pro.manager.lastToast
import cn.drasavia.pro.manager.ui.activity.DeliveryDataActivity
import cn.drasavia.pro.manager.ui.adapter.DeliveryListAdapter
import cn.drasavia.pro.manager.ui.adapter.HistoryDeliveryAdapter
import cn.drasavia.pro.manager.ui.fragment.DeliveryListFragment
import cn.drasavia.pro.manager.ui.fragment.HistoryDeliveryFragment
import cn.drasavia.pro.manager.waitUntil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class DeliveryWifiTest : WifiHub() {

    private lateinit var list: View
    private lateinit var history: View

    /** 管理后台 -> 投递信息: 投递列表(柜体)和历史投递(后台)两页 */
    private fun openDeliveries() {
        // The hub's entry at position 1 opens the delivery screen. Both tab fragments must already
        // have views for the !! lookups.
        val screen = entry(1, DeliveryDataActivity::class.java)
        val pages = screen.supportFragmentManager.fragments
        list = pages.first { it is DeliveryListFragment }.view!!
        history = pages.first { it is HistoryDeliveryFragment }.view!!
    }

    private fun deliveries() = (list.findViewById<RecyclerView>(R.id.recycler_view).adapter as DeliveryListAdapter).data

    private fun records() = (history.findViewById<RecyclerView>(R.id.recycler_view).adapter as HistoryDeliveryAdapter).data

    private fun field(id: Int) = history.findViewById<EditText>(id)

    private fun query(toast: String? = null) {
        // Toasts are reset first, so the assertion sees only what this click shows; a null
        // expectation means no toast at all.
        ShadowToast.reset()
        history.findViewById<View>(R.id.bt_query).performClick()
        assertEquals(toast, lastToast())
    }

    /** 像上拉一样加载更多(先等上一次的动画结束); 已到底时返回 false */
    private fun loadMore(): Boolean {
        idleFor(1000)
        return history.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoLoadMore().also { idleFor(1000) }
    }

    @Test
    fun listAndDelete() {
        openDeliveries()
        // The list loads asynchronously, and the completion toast is checked once all 18 rows are
        // in.
        waitUntil { deliveries().size == 18 }
        assertEquals("加载完毕", lastToast())
        idleFor(100)
        val row = list.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("YT8800000037", row.findViewById<TextView>(R.id.tv_courier).text)
        row.findViewById<View>(R.id.btn_del).performClick()
        // The confirm dialog names D001, the order of row 0, whose courier number is checked
        // above.
        assertEquals("该操作将删除订单号为：D001 的投递数据。", dialogMessage())
        clickDialog(R.id.dialog_ok)
        waitUntil { lastToast() == "删除成功" }
        assertEquals(17, deliveries().size)
        assertFalse(deliveries().any { it.order_id == "D001" })
        // The deletion is checked on both sides: gone from the adapter and from the cabinet's
        // deliveries array.
        assertFalse(cabinet.state().getAsJsonArray("deliveries").any { it.asJsonObject["order_id"].asString == "D001" })
    }

    @Test
    fun listSortAndDeleteFailure() {
        openDeliveries()
        waitUntil { deliveries().size == 18 }
        fun sort(id: Int) = list.findViewById<View>(id).performClick()
        // Cell codes are compared as numbers, so 10 sorts after 9.
        fun cells() = deliveries().map { it.cell_code.toInt() }
        fun times() = deliveries().map { it.time.toLong() }
        // The first click on a column sorts descending and the second ascending, for both cell and
        // time.
        sort(R.id.rl_box_tip)
        assertEquals(cells().sortedDescending(), cells())
        sort(R.id.rl_box_tip)
        assertEquals(cells().sorted(), cells())
        sort(R.id.rl_time)
        assertEquals(times().sortedDescending(), times())
        sort(R.id.rl_time)
        assertEquals(times().sorted(), times())
        // 柜体回答删除失败(304): 关掉等待框, 提示, 列表不变
        idleFor(100)
        list.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView
                .findViewById<View>(R.id.btn_del).performClick()
        clickDialog(R.id.dialog_ok)
        val loading = ShadowDialog.getLatestDialog()
        // The assertions follow the post without waiting, so the reply is handled during post.
        EventBus.getDefault().post(ToManagerInfo(type = 304))
        assertEquals("删除失败", lastToast())
        assertFalse(loading.isShowing)
        assertEquals(18, deliveries().size)
    }

    @Test
    fun historyFiveDaysAndLoadMore() {
        openDeliveries()
        val day = SimpleDateFormat("yyyyMMdd")
        // The default start date is 5 × 24 × 3600 × 1000 = 432,000,000 ms before now, formatted as
        // yyyyMMdd.
        assertEquals(day.format(System.currentTimeMillis() - 5 * 24 * 3600 * 1000L), field(R.id.et_storage_time_start).text.toString())
        assertEquals(day.format(System.currentTimeMillis()), field(R.id.et_storage_time_end).text.toString())
        // 五天内 11 条, 每页 10 条
        waitUntil { records().size == 10 }
        // With 11 records in pages of 10, one load brings the count to 11. The call after that
        // still returns true, and only the next one returns false.
        assertTrue(loadMore())
        waitUntil { records().size == 11 }
        assertTrue(loadMore())
        assertFalse(loadMore())
        assertEquals(11, records().size)
    }

    @Test
    fun historyQuerySortAndReset() {
        openDeliveries()
        waitUntil { records().size == 10 }
        fun sort(id: Int) = history.findViewById<View>(id).performClick()
        // History cell codes are compared as text, unlike the numeric comparison in the list tab.
        fun cells() = records().map { it.cell_code }
        fun times() = records().map { it.in_time }
        sort(R.id.rl_box_tip)
        assertEquals(cells().sortedDescending(), cells())
        sort(R.id.rl_box_tip)
        assertEquals(cells().sorted(), cells())
        // The history time column starts ascending, the opposite of the list tab.
        sort(R.id.rl_time)
        assertEquals(times().sorted(), times())
        sort(R.id.rl_time)
        assertEquals(times().sortedDescending(), times())
        // 按投递员查询: 4 条, 一页就到底
        field(R.id.et_courier_phone).setText("13911110001")
        query()
        waitUntil { records().size == 4 }
        // The filter is checked on every record, not only on the count.
        assertTrue(records().all { it.courier_phone == "13911110001" })
        assertTrue(loadMore())
        assertFalse(loadMore())
        // 新的查询从第一页起, 又能加载更多
        field(R.id.et_courier_phone).setText("")
        query()
        waitUntil { records().size == 10 }
        assertTrue(loadMore())
        waitUntil { records().size == 11 }
        // 日期检查与重置
        field(R.id.et_storage_time_start).setText("2024")
        // A four-digit value fails the date check.
        query("请输入有效的日期")
        history.findViewById<View>(R.id.bt_reset).performClick()
        assertTrue(listOf(R.id.et_storage_time_start, R.id.et_storage_time_end, R.id.et_addressee_phone, R.id.et_courier_phone,
                R.id.et_box_num, R.id.et_waybill_num).all { field(it).text.isEmpty() })
        // Reset also empties the results. Querying with the required fields empty then shows the
        // required-field toast.
        assertEquals(0, records().size)
        query("必选项不能为空")
    }
}
