/*
 * Fetches a loop-inventory list from a cabinet and shows one row per courier with not-taken counts
 * for four day buckets plus a row total. The request is built from the logged-in uid and sent over
 * Bluetooth or the network, depending on the host activity's connection mode. When a ToManagerInfo
 * is passed to setListData, a new adapter reads the four count arrays in parallel, indexed by row
 * position. Tapping any count opens a detail screen, with the courier, column code and count
 * packed into a Bundle.
 */
package cn.drasavia.pro.manager.ui.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.widget.TextView

import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseFragment
import cn.drasavia.pro.manager.base.BaseListAdapter
import cn.drasavia.pro.manager.base.ViewHolder
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.checkIsLogin
import cn.drasavia.pro.manager.entity.GoodsNumber
import cn.drasavia.pro.manager.entity.ToCabinetInfo
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.finish
import cn.drasavia.pro.manager.goActivity
import cn.drasavia.pro.manager.ui.activity.InventoryManagementActivity
import cn.drasavia.pro.manager.ui.activity.LoopInventoryDetailListActivity

import com.google.gson.Gson

/**
 * Every access to the host is cast to InventoryManagementActivity, so attaching this fragment to
 * any other activity throws ClassCastException.
 */
class LoopInventoryFragment : BaseFragment() {
    /**
     * Replaced on each setListData call, so only the latest response is shown.
     */
    private var adapter: LoopInventoryAdapter? = null
    override fun initLayout(): Int {
        return R.layout.fragment_loop_inventory
    }

    override fun initView() {
        // The layout manager is set once here, and setListData later only swaps the adapter.
        view!!.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity)
    }

    override fun initData() {
        // Only sends the request; the list appears when setListData is called with the reply.
        getLoopInventoryList()
    }

    private fun getLoopInventoryList() {
        // The block runs only with login info available, and its uid goes into the request.
        activity!!.checkIsLogin { loginInfo ->
            (activity as InventoryManagementActivity).loading.show("\u83b7\u53d6\u5faa\u73af\u76d8\u70b9\u5217\u8868\u6570\u636e...")
            // The first argument is the request code; Gson turns the object into the JSON message
            // sent over either link.
            val toCabinetInfo = ToCabinetInfo(
                500,
                uid = loginInfo.uid
            )
            val request = Gson().toJson(toCabinetInfo)
            // A mode other than 1 or 2 matches no branch, so nothing is sent and the loading
            // dialog stays open.
            when ((activity as InventoryManagementActivity).connectMode) {
                // Bluetooth connection
                1 -> {
                    // The first lambda runs when the device is connected; the second closes the
                    // activity with a disconnect message.
                    BleManager.checkIsConnect((activity as InventoryManagementActivity).bleDevice, {
                        BleManager.sendMsg((activity as InventoryManagementActivity).bleDevice, request)
                    }, {
                        activity!!.finish(R.string.cabinet_connect_disconnect)
                    })
                }
                // Network connection
                2 -> {
                    NettyManager.checkIsConnect({
                        NettyManager.sendMsg(request)
                    }, {
                        activity!!.finish(R.string.cabinet_connect_disconnect)
                    })
                }
            }
        }
    }

    fun setListData(info: ToManagerInfo) {
        // Rebuilt from scratch, so rows from an earlier response are dropped.
        adapter = LoopInventoryAdapter(activity!!, info)
        view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    /**
     * Inner so that onClick can reach the fragment's activity for the Bluetooth device.
     */
    private inner class LoopInventoryAdapter(context: Context, info: ToManagerInfo) :
        BaseListAdapter<GoodsNumber>(context, R.layout.item_loop_inventory), View.OnClickListener {
        /**
         * Each array is read at the adapter position, so it must have at least as many entries as
         * loop_inventory_data.
         */
        private val sum3 = info.loop_inventory_sum3
        private val sum4 = info.loop_inventory_sum4
        private val sum5 = info.loop_inventory_sum5
        private val moreSum5 = info.loop_inventory_more_sum5
        /**
         * Optional; it is forwarded to the detail screen only when present.
         */
        private val serverDate = info.server_date

        init {
            // A null list leaves the adapter with no rows.
            info.loop_inventory_data?.let { data ->
                setData(data)
            }
        }

        override fun convert(position: Int, helper: ViewHolder, item: GoodsNumber) {
            helper.setText(R.id.tv_courier, item.loginID)
            val day3NotTake = helper.getView<TextView>(R.id.tv_day3_not_take)
            val day4NotTake = helper.getView<TextView>(R.id.tv_day4_not_take)
            val day5NotTake = helper.getView<TextView>(R.id.tv_day5_not_take)
            val moreDay5NotTake = helper.getView<TextView>(R.id.tv_day5_more_not_take)
            val tvSum = helper.getView<TextView>(R.id.tv_sum)
            // A null array leaves its column untouched and adds nothing. For example, counts 2, 1,
            // 0 and 3 give a total of 6.
            var sum = 0
            sum3?.let {
                day3NotTake.text = Html.fromHtml("<u>${sum3[position]}</u>")
                // The plain tag holds the courier; the tag keyed by the view's own id holds the
                // count, which onClick reads back using v.id.
                day3NotTake.tag = item.loginID
                day3NotTake.setTag(R.id.tv_day3_not_take, sum3[position])
                day3NotTake.setOnClickListener(this)
                sum += sum3[position]
            }
            sum4?.let {
                day4NotTake.text = Html.fromHtml("<u>${sum4[position]}</u>")
                day4NotTake.tag = item.loginID
                day4NotTake.setTag(R.id.tv_day4_not_take, sum4[position])
                day4NotTake.setOnClickListener(this)
                sum += sum4[position]
            }
            sum5?.let {
                day5NotTake.text = Html.fromHtml("<u>${sum5[position]}</u>")
                day5NotTake.tag = item.loginID
                day5NotTake.setTag(R.id.tv_day5_not_take, sum5[position])
                day5NotTake.setOnClickListener(this)
                sum += sum5[position]
            }
            moreSum5?.let {
                moreDay5NotTake.text = Html.fromHtml("<u>${moreSum5[position]}</u>")
                moreDay5NotTake.tag = item.loginID
                moreDay5NotTake.setTag(R.id.tv_day5_more_not_take, moreSum5[position])
                moreDay5NotTake.setOnClickListener(this)
                sum += moreSum5[position]
            }
            // Always set, so it shows 0 when all four arrays are null.
            tvSum.text = Html.fromHtml("<u>$sum</u>")
            tvSum.tag = item.loginID
            tvSum.setTag(R.id.tv_sum, sum)
            tvSum.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // Codes 3 to 6 identify the day column and 0 the total; clicks on other views return
            // early.
            val tag: Int = when (v.id) {
                R.id.tv_day3_not_take -> 3 // day3NotTake
                R.id.tv_day4_not_take -> 4 // day4NotTake
                R.id.tv_day5_not_take -> 5 // day5NotTake
                R.id.tv_day5_more_not_take -> 6 // moreDay5NotTake
                R.id.tv_sum -> 0 // 合计
                else -> return
            }
            val loginID = v.tag
            val sum = v.getTag(v.id)
            // Skips views whose tags were never filled, for example when their array was null.
            if (loginID is String && sum is Int) {
                val bundle = Bundle()
                bundle.putString("loginID", loginID)
                bundle.putInt("tag", tag)
                bundle.putInt("sum", sum)
                // The Bluetooth device is passed in both connection modes.
                bundle.putParcelable("key_bledevice", (this@LoopInventoryFragment.activity as InventoryManagementActivity).bleDevice)
                serverDate?.let {
                    bundle.putLong("date", serverDate)
                }
                // Opens the detail list with the packed arguments.
                activity!!.goActivity(LoopInventoryDetailListActivity::class.java, false, bundle)
            }
        }
    }
}
