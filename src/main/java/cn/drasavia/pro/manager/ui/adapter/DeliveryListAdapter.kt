/*
 * Binds one GoodsInfo per row: courier code, phone, box label, a status text and a formatted time.
 * A pickup that is done overrides any submit status.
 */
package cn.drasavia.pro.manager.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils

import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseListAdapter
import cn.drasavia.pro.manager.base.ViewHolder
import cn.drasavia.pro.manager.entity.GoodsInfo

import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("SimpleDateFormat")
class DeliveryListAdapter(context: Context) : BaseListAdapter<GoodsInfo>(context, R.layout.item_delivery_list) {
    /**
     * Created once on first use and shared by every row bound by this adapter.
     */
    val format: SimpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss") }

    override fun convert(position: Int, helper: ViewHolder, item: GoodsInfo) {
        helper.setText(R.id.tv_courier, item.exp_code)
        helper.setText(R.id.tv_phone, item.phoneNum)
        // TextUtils.isEmpty treats null the same as "", so cell_code is shown whenever boxDesc is
        // null or blank.
        helper.setText(R.id.tv_box, if (TextUtils.isEmpty(item.boxDesc)) item.cell_code else item.boxDesc)
        if (item.is_pickup == GoodsInfo.PICKUP_STATUS_DONE) {
            helper.setText(R.id.tv_box_static, "已取走")
        } else {
            // Any is_submit value other than the three constants shows "待提交".
            when (item.is_submit) {
                GoodsInfo.SUBMIT_STATUS_DONE -> helper.setText(R.id.tv_box_static, "已投递")
                GoodsInfo.SUBMIT_STATUS_NO -> helper.setText(R.id.tv_box_static, "未完成")
                GoodsInfo.SUBMIT_STATUS_UNFINISHED -> helper.setText(R.id.tv_box_static, "未完成(已提交)")
                else -> helper.setText(R.id.tv_box_static, "待提交")
            }
        }

        // time is read as epoch milliseconds. Text that is not a number leaves it at 0, which
        // formats as the epoch in the device's time zone, for example "1970-01-01 08:00:00" at
        // UTC+8.
        var time: Long = 0
        try {
            time = item.time.toLong()
        } catch (ignore: NumberFormatException) {
        }
        helper.setText(R.id.tv_time, format.format(Date(time)))
    }
}
