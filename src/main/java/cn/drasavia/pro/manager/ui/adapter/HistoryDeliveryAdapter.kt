/*
 * Binds one DeliveryInfo per history row. Every field is shown as the server sent it, except the
 * cell label, which falls back to the numeric cell code.
 */
package cn.drasavia.pro.manager.ui.adapter

import android.content.Context
import android.text.TextUtils

import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseListAdapter
import cn.drasavia.pro.manager.base.ViewHolder
import cn.drasavia.pro.manager.entity.DeliveryListInfo

class HistoryDeliveryAdapter(context: Context) : BaseListAdapter<DeliveryListInfo.DeliveryInfo>(context, R.layout.item_history_delivery) {

    override fun convert(position: Int, helper: ViewHolder, item: DeliveryListInfo.DeliveryInfo) {

        helper.setText(R.id.tv_waybill_tip, item.exp_code)
        helper.setText(R.id.tv_phone, item.consignee_phone)
        //柜格值
        helper.setText(R.id.tv_box, if (!TextUtils.isEmpty(item.cell_desc)) item.cell_desc else item.cell_code.toString())

        // The status is shown verbatim, with no mapping from codes to labels.
        helper.setText(R.id.tv_box_static, item.status)
        //入库时间
        helper.setText(R.id.tv_time, item.in_time)

        helper.setText(R.id.tv_postman, item.courier_phone)
    }
}
