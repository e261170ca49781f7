/*
 * Shows the cabinet's delivery records in a list, sorts them by cell code or by time, and sends a
 * delete request for a row once the user confirms. Requests are JSON built from ToCabinetInfo,
 * code 400 to fetch the list and 401 to delete a row. They go out over BleManager or NettyManager
 * depending on the host activity's connectMode. setListData and deleteSuccess are public entry
 * points that fill the list and drop a row; nothing in this class calls them. The host activity
 * must be a DeliveryDataActivity, because the fragment casts to it for loading, connectMode and
 * bleDevice.
 */
package cn.drasavia.pro.manager.ui.fragment

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseFragment
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.entity.GoodsInfo
import cn.drasavia.pro.manager.entity.ToCabinetInfo
import cn.drasavia.pro.manager.finish
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.ui.activity.DeliveryDataActivity
import cn.drasavia.pro.manager.ui.adapter.DeliveryListAdapter
import cn.drasavia.pro.manager.view.CommonDialog
import com.google.gson.Gson
import java.util.Collections

class DeliveryListFragment : BaseFragment() ,View.OnClickListener{
    /**
     * Multiplier for the cell-code comparison, flipped by sortListByCellCode after each sort of a
     * non-empty list.
     */
    private var sortCell = -1//按格口信息排序
    /**
     * Multiplier for the time comparison, flipped by sortListByDate after each sort of a non-empty
     * list.
     */
    private var sortDate = 1//按时间排序
    /**
     * Lazy, so activity is first read on first use; activity!! throws if the fragment is not
     * attached by then.
     */
    private val adapter: DeliveryListAdapter by lazy { DeliveryListAdapter(activity!!) }

    var dialog: CommonDialog?=null//对话框
    override fun initLayout(): Int = R.layout.fragment_delivery_list

    override fun initView() {
        view!!.findViewById<RelativeLayout>(R.id.rl_box_tip).setOnClickListener(this)//按格口编号排序
        view!!.findViewById<RelativeLayout>(R.id.rl_time).setOnClickListener(this)//按时间排序
        val rv = view!!.findViewById<RecyclerView>(R.id.recycler_view)
        rv.layoutManager = LinearLayoutManager(activity)
        // Only btn_del clicks reach this lambda; pos is the row's adapter position and is later
        // sent to the cabinet with the delete request.
        adapter.setChildClickListener(arrayListOf(R.id.btn_del)) { _, item, pos ->
            val orderId = item.order_id
            val waybill = item.exp_code
            val cellCode = item.cell_code
            /***
             * 删除投递数据
             * 优先根据orderId删除，否则根据运单号及格口编号删除，都为空时提示数据异常
             */
            val msg: String
            if (!TextUtils.isEmpty(orderId)) {
                msg = "该操作将删除订单号为：$orderId 的投递数据。"
            } else if (!TextUtils.isEmpty(waybill) && !TextUtils.isEmpty(cellCode)) {
                msg = "该操作将删除运单号为：" + waybill + "及对应格口编号为：" +
                        cellCode + " 的投递数据。"
            } else {
                toast("数据异常，无法删除！")
                return@setChildClickListener
            }
            dialog = CommonDialog(activity!!)
                    .setDialogTitle("操作提示")
                    .setDialogMessage(msg)
                    .setRightBtnClick {
                        it.dismiss()
                        // The row is not removed here; removal waits for deleteSuccess to be
                        // called with a position.
                        delDeliveryInfo(item, pos)
                    }
            dialog?.show()
        }
        view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    override fun initData() {
        getDeliveryList()//获取投递列表
    }

    //排序箭头状态
    private var boxArrowUp :Boolean = false
    private var timeArrowUp :Boolean = false
    override fun onClick(v: View?) {
        when (v?.id){
            R.id.rl_box_tip ->{
                val imageView: ImageView = view!!.findViewById(R.id.iv_box_tip)
                // On the first tap boxArrowUp is false, so the up arrow is shown. The flag then
                // flips, so the icon alternates on every tap, even when the list is empty and no
                // sort happens.
                imageView.setImageResource(if (!boxArrowUp) R.drawable.top_arrow_white else R.drawable.bottom_arrow_white)
                boxArrowUp = !boxArrowUp
                sortListByCellCode()//按格口编号排序
            }
            R.id.rl_time ->{
                val imageView: ImageView = view!!.findViewById(R.id.iv_time)
                imageView.setImageResource(if (!timeArrowUp) R.drawable.top_arrow_white else R.drawable.bottom_arrow_white)//判断timeArrowUp的状态，点击后对应的变化
                timeArrowUp = !timeArrowUp
                sortListByDate()//按时间排序
            }
        }
    }


    /**
     * 获取投递列表操作
     */
    private fun getDeliveryList() {
        // The cast throws ClassCastException if the host is another activity type; the loading
        // indicator shown here is not hidden anywhere in this class.
        val loading = (activity as DeliveryDataActivity).loading
        loading.show("加载投递列表信息...")
        val send = Gson().toJson(ToCabinetInfo(400))
        // Mode 1 is Bluetooth and mode 2 is network; any other value sends nothing.
        when ((activity as DeliveryDataActivity).connectMode) {
            1 -> {//蓝牙连接
                // The first lambda sends the request; the second closes the activity with the
                // disconnect message.
                BleManager.checkIsConnect((activity as DeliveryDataActivity).bleDevice, {
                    BleManager.sendMsg((activity as DeliveryDataActivity).bleDevice, send)
                }, {
                    //蓝牙断开连接,直接退出
                    activity!!.finish(R.string.cabinet_connect_disconnect)
                })
            }
            2 -> {//网络连接
                NettyManager.checkIsConnect({
                    NettyManager.sendMsg(send)
                }, {
                    activity!!.finish(R.string.cabinet_connect_disconnect)
                })
            }
        }
    }

    /**
     * 删除投递数据
     */
    internal fun delDeliveryInfo(item: GoodsInfo, pos: Int) {
        val loading = (activity as DeliveryDataActivity).loading
        loading.show("删除投递数据...")
        // Besides code 401, the request carries the row's position and the whole GoodsInfo item.
        val send = Gson().toJson(ToCabinetInfo(401, pos = pos, goods_info = item))
        when ((activity as DeliveryDataActivity).connectMode) {
            1 -> {//蓝牙连接
                BleManager.checkIsConnect((activity as DeliveryDataActivity).bleDevice, {
                    BleManager.sendMsg((activity as DeliveryDataActivity).bleDevice, send)
                }, {
                    //蓝牙断开连接,直接退出
                    activity!!.finish(R.string.cabinet_connect_disconnect)
                })
            }
            2 -> {//网络连接
                NettyManager.checkIsConnect({
                    NettyManager.sendMsg(send)
                }, {
                    activity!!.finish(R.string.cabinet_connect_disconnect)
                })
            }
        }
    }

    /***
     *按格口编号排序
     */
    private fun sortListByCellCode(){
        // With an empty list there is no sort, no refresh and no flip, so the next sort keeps the
        // same direction.
        if (adapter.data.size > 0){
            Collections.sort(adapter.data){ a, b ->
                var result = 0
                try {
                    // A cell code that is not a number makes the pair compare equal, so such rows
                    // keep their relative order. The sign comes from sortCell: with codes 3 and
                    // 7 and sortCell -1, the result is -1 * (3 - 7) = 4, so 7 comes first.
                    result = sortCell * (a.cell_code.toInt() - b.cell_code.toInt())
                }catch (e : NumberFormatException){
                }
              // The lambda's last expression is the comparison result; 0 means a tie.
              result
            }
            adapter.notifyDataSetChanged()
            sortCell *= -1
        }
    }

    /***
     *按时间排序
     */
    private fun sortListByDate() {
        if (adapter.data.size > 0) {
            Collections.sort(adapter.data) { a, b ->
                var result = 0
                try {
                    // Equal time strings skip parsing and count as a tie; a time that is not a
                    // number also leaves the result at 0.
                    if (b.time != a.time)
                        // With sortDate 1 and times 100 (a) and 200 (b), the result is 1, so
                        // 200 comes first: newest first on the first sort, reversed on each later
                        // one.
                        result = if (b.time.toLong() > a.time.toLong()) sortDate else sortDate * -1
                } catch (e: NumberFormatException) {
                }
                result
            }
            adapter.notifyDataSetChanged()
            sortDate *= -1
        }
    }


    /**
     * 设置投递列表数据
     */
    fun setListData(data : List<GoodsInfo>?){
        // A null list and an empty list both give the same no-data toast; a non-empty list goes to
        // adapter.addAll.
        if (data != null){
            if (data.isNotEmpty()){
                adapter.addAll(data)
                toast("加载完毕")
            }else{
                toast("暂无数据")
            }
        }else{
            toast("暂无数据")
        }
    }


    /**
     * 删除成功回调
     */
    fun deleteSuccess(pos: Int?) {
        // A null position only shows a toast. A negative position still reports success but
        // removes no row.
        if (pos != null){
            if (pos >= 0){
                adapter.remove(pos)
            }
            toast("删除成功")
        }else{
            toast("删除成功,位置回调异常")
        }
    }
}
