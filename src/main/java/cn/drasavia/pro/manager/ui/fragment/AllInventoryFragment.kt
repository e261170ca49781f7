/*
 * Shows how a cabinet's boxes are used, as overall free, error, used and total counts plus one row
 * per box type, and lets the user open all free or all occupied boxes in one batch. On data init
 * it builds a JSON ToCabinetInfo(506) request and sends it over Bluetooth or Netty, chosen by the
 * host InventoryManagementActivity's connectMode. setListData takes a list of box records, tallies
 * them into totals and a per-type SparseArray, and hands that map to the inner adapter. Each
 * button first asks for confirmation, and confirming sends command 507 with a batch action. The
 * fragment casts its activity to InventoryManagementActivity for the loader, the mode and the
 * device, so it only works inside that activity.
 */
package cn.drasavia.pro.manager.ui.fragment

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import cn.drasavia.pro.manager.Constants
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseFragment
import cn.drasavia.pro.manager.base.ViewHolder
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.entity.BoxInventoryStatus
import cn.drasavia.pro.manager.entity.BoxUseInfo
import cn.drasavia.pro.manager.entity.ToCabinetInfo
import cn.drasavia.pro.manager.finish
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.ui.activity.InventoryManagementActivity
import cn.drasavia.pro.manager.view.CommonDialog
import com.google.gson.Gson

class AllInventoryFragment : BaseFragment(), View.OnClickListener {
    /**
     * Lazy, so the adapter and its LayoutInflater.from(activity) are created on first use in
     * initView, once the fragment has an activity.
     */
    private val adapter by lazy {
        AllInventoryAdapter()
    }
    /**
     * Holds only the latest confirmation dialog, because each button click replaces it, so
     * onDestroy can dismiss whichever one may still be showing.
     */
    private var dialog: CommonDialog? = null
    override fun onDestroy() {
        dialog?.dismiss()
        super.onDestroy()
    }

    override fun initLayout(): Int {
        return R.layout.fragment_all_inventory
    }

    override fun initView() {
        // The view!! calls need initView to run after the layout has been inflated, or they throw.
        view!!.findViewById<Button>(R.id.bt_free_box_inventory).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.bt_use_box_inventory).setOnClickListener(this)

        view!!.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    override fun initData() {
        getBoxInfo()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.bt_free_box_inventory -> {
                // The right button dismisses the dialog before starting the batch open, so the
                // loading indicator is not stacked under the dialog.
                dialog = CommonDialog(activity)
                        .setDialogTitle("操作提示")
                        .setDialogMessage("批量打开全部空闲格口,请确认是否操作!")
                        .setRightBtnClick { it.dismiss();openAllFreeBox() }
                // Back and outside touches are disabled, so the dialog closes only through one of
                // its buttons.
                dialog?.setCancelable(false)
                dialog?.setCanceledOnTouchOutside(false)
                dialog?.show()
            }
            R.id.bt_use_box_inventory -> {
                dialog = CommonDialog(activity)
                        .setDialogTitle("操作提示")
                        .setDialogMessage("批量打开全部占用格口,请确认是否操作!")
                        .setRightBtnClick { it.dismiss();openAllUseBox() }
                dialog?.setCancelable(false)
                dialog?.setCanceledOnTouchOutside(false)
                dialog?.show()
            }
        }
    }

    private fun getBoxInfo() {
        (activity as InventoryManagementActivity).loading.show("格口占用率信息...")
        // The same JSON request goes out on either transport; only the channel differs.
        val msg = Gson().toJson(ToCabinetInfo(506))
        // 1: Bluetooth connection, 2: Netty connection
        when ((activity as InventoryManagementActivity).connectMode) {
            // For both modes the first lambda sends the message and the second finishes the
            // activity with the disconnect text, and any other mode value sends nothing.
            1 ->
                BleManager.checkIsConnect((activity as InventoryManagementActivity).bleDevice, {
                    BleManager.sendMsg((activity as InventoryManagementActivity).bleDevice, msg)
                }, {
                    activity.finish(R.string.cabinet_connect_disconnect)
                })
            2 ->
                NettyManager.checkIsConnect({
                    NettyManager.sendMsg(msg)
                }, {
                    activity.finish(R.string.cabinet_connect_disconnect)
                })
        }
    }

    private fun openAllFreeBox() {
        (activity as InventoryManagementActivity).loading.show("打开全部空闲格口...")
        // The batch action 1 selects free boxes, matching the dialog text; openAllUseBox sends the
        // same command with 2.
        val msg = Gson().toJson(ToCabinetInfo(507, all_invnetory_batch_open_box_action = 1))
        when ((activity as InventoryManagementActivity).connectMode) {
            1 ->
                BleManager.checkIsConnect((activity as InventoryManagementActivity).bleDevice, {
                    BleManager.sendMsg((activity as InventoryManagementActivity).bleDevice, msg)
                }, {
                    activity.finish(R.string.cabinet_connect_disconnect)
                })
            2 ->
                NettyManager.checkIsConnect({
                    NettyManager.sendMsg(msg)
                }, {
                    activity.finish(R.string.cabinet_connect_disconnect)
                })
        }
    }

    private fun openAllUseBox() {
        (activity as InventoryManagementActivity).loading.show("打开全部占用格口")
        // Action 2 asks for the occupied boxes, where openAllFreeBox sends 1 with the same command
        // 507.
        val msg = Gson().toJson(ToCabinetInfo(507, all_invnetory_batch_open_box_action = 2))
        when ((activity as InventoryManagementActivity).connectMode) {
            1 ->
                BleManager.checkIsConnect((activity as InventoryManagementActivity).bleDevice, {
                    BleManager.sendMsg((activity as InventoryManagementActivity).bleDevice, msg)
                }, {
                    activity.finish(R.string.cabinet_connect_disconnect)
                })
            2 ->
                NettyManager.checkIsConnect({
                    NettyManager.sendMsg(msg)
                }, {
                    activity.finish(R.string.cabinet_connect_disconnect)
                })
        }
    }


    /**
     * A null list only shows a toast and leaves the counters and rows unchanged, while an empty
     * list sets every counter to 0 and clears the rows.
     */
    fun setListData(list: ArrayList<BoxUseInfo>?) {
        if (list != null) {
            var free = 0
            var total = 0
            var used = 0
            var error = 0
            val data = SparseArray<BoxInventoryStatus>()
            list.forEach {
                total++
                val info = data.get(it.type) ?: BoxInventoryStatus().apply { data.put(it.type, this) }
                info.total++
                // 11101: free, 11103: error, anything else counts as used
                when (it.status) {
                    // For example, three records of one type with statuses 11101, 11101 and 11103
                    // give free 2, error 1, used 0 and total 3, both overall and in that type's
                    // entry.
                    11101 -> {
                        info.free++
                        free++
                    }
                    11103 -> {
                        info.error++
                        error++
                    }
                    else -> {
                        info.used++
                        used++
                    }
                }
            }
            // view!! means setListData must only be called while the fragment's view exists.
            view!!.findViewById<TextView>(R.id.tv_free_box).text = free.toString()
            view!!.findViewById<TextView>(R.id.tv_error_box).text = error.toString()
            view!!.findViewById<TextView>(R.id.tv_used_box).text = used.toString()
            view!!.findViewById<TextView>(R.id.tv_total_box).text = total.toString()
            adapter.setData(data)
        } else toast("暂无数据")
    }

    // -----------------------------------------------------------------------------------------------------
    // ---------------------------- RecyclerView适配器 -----------------------------------------------------
    // -----------------------------------------------------------------------------------------------------
    private inner class AllInventoryAdapter : RecyclerView.Adapter<ViewHolder>() {
        private val inflater = LayoutInflater.from(activity)
        /**
         * Starts empty, so the list shows no rows until setData gives it a map.
         */
        private var list = SparseArray<BoxInventoryStatus>()

        override fun getItemCount(): Int = list.size()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.item_all_inventory, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // SparseArray keeps its keys in ascending order, so the rows appear sorted by type
            // code, and position indexes that order.
            val cellType = list.keyAt(position)
            val status = list.valueAt(position)
            // Known type codes map to fixed size labels, and any other code falls back to the
            // number with a box suffix, so 99 becomes "99箱".
            val name = when (cellType) {
                Constants.CELL_TYPE_BIG -> "大箱"
                Constants.CELL_TYPE_MIDDLE -> "中箱"
                Constants.CELL_TYPE_SMALL -> "小箱"
                Constants.CELL_TYPE_ULTRA_SMALL -> "超小箱"
                Constants.CELL_TYPE_BIG_X -> "大(宽)箱"
                Constants.CELL_TYPE_MIDDLE_X -> "中(宽)箱"
                Constants.CELL_TYPE_SMALL_X -> "小(宽)箱"
                Constants.CELL_TYPE_ULTRA_SMALL_X -> "超小(宽)箱"
                Constants.CELL_TYPE_FILE -> "文件箱"
                Constants.CELL_TYPE_FILE_X -> "文件(宽)箱"
                Constants.CELL_TYPE_ULTRA_BIG -> "超大箱"
                Constants.CELL_TYPE_ULTRA_BIG_X -> "超大(宽)箱"
                else -> "${cellType}箱"
            }
            // Builds one line per type: the name, then total, free, used and error counts, each
            // after a pair of tabs.
            val msg = StringBuilder().apply {
                append(name)
                append("\t\t总: ${status.total}")
                append("\t\t空闲: ${status.free}")
                append("\t\t占用: ${status.used}")
                append("\t\t故障: ${status.error}")
            }.toString()
            holder.setText(R.id.tv_content, msg)
        }

        fun setData(list: SparseArray<BoxInventoryStatus>) {
            // Keeps a reference to the caller's map instead of copying it, so the rows reflect
            // that object.
            this.list = list
            // The whole data set is swapped at once, so a full refresh is used instead of
            // item-level notifications.
            notifyDataSetChanged()
        }
    }
}
