/*
 * Binds GoodsInfo items into list rows: it copies the code, phone number and cell fields as text,
 * maps is_submit to one of four fixed status labels, and shows the item's time as month-day and
 * hour-minute.
 */
package cn.drasavia.pro.manager.ui.adapter

import android.annotation.SuppressLint
import android.content.Context

import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseListAdapter
import cn.drasavia.pro.manager.base.ViewHolder
import cn.drasavia.pro.manager.entity.GoodsInfo

import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("SimpleDateFormat")
class LoopInventoryDetailListAdapter(context: Context) : BaseListAdapter<GoodsInfo>(context, R.layout.item_loop_inventory_detail_list) {

    /**
     * The pattern drops year and seconds, and it formats in the device's default time zone.
     */
    private val format by lazy { SimpleDateFormat("MM-dd HH:mm") }

    override fun convert(position: Int, helper: ViewHolder, item: GoodsInfo) {
        helper.apply {
            setText(R.id.tv_expCode, item.exp_code)
            setText(R.id.tv_nums, item.phoneNum)
            setText(R.id.tv_cellCode, item.cell_code)
            // Any is_submit value outside the four constants shows "N/A".
            when (item.is_submit) {
                GoodsInfo.SUBMIT_STATUS_NO -> setText(R.id.tv_state, "\u672a\u5b8c\u6210")
                GoodsInfo.SUBMIT_STATUS_BEHIND -> setText(R.id.tv_state, "\u672a\u63d0\u4ea4\u81f3\u670d\u52a1\u5668")
                GoodsInfo.SUBMIT_STATUS_DONE -> setText(R.id.tv_state, "\u5df2\u6295\u9012")
                GoodsInfo.SUBMIT_STATUS_UNFINISHED -> setText(R.id.tv_state, "\u672a\u5b8c\u6210(\u5df2\u63d0\u4ea4)")
                else         -> setText(R.id.tv_state, "N/A")
            }
            // An unparsable time falls back to the epoch
            var time: Long = 0
            try {
                // time must be a decimal millisecond count, for example "1000" gives Date(1000).
                time = item.time.toLong()
            } catch (ignored: NumberFormatException) {
            }

            setText(R.id.tv_time, format.format(Date(time)))
        }

    }

}
