package cn.drasavia.pro.manager.ui.adapter

import android.content.Context

import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseListAdapter
import cn.drasavia.pro.manager.base.ViewHolder

class ManagerAdapter(context: Context) : BaseListAdapter<String>(context, R.layout.item_manager) {

    override fun convert(position: Int, helper: ViewHolder, item: String) {
        // Label is read from data at position, so it must match item.
        helper.setText(R.id.tv_item, data[position])
    }

}
