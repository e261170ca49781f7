/*
 * Shows one string per row in tv_item, read from data at the row's position.
 */
package cn.drasavia.pro.manager.ui.adapter

import android.content.Context

import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseListAdapter
import cn.drasavia.pro.manager.base.ViewHolder

class HomeAdapter(context: Context) : BaseListAdapter<String>(context, R.layout.item_home) {
    override fun convert(position: Int, helper: ViewHolder, item: String) {
        helper.setText(R.id.tv_item, data[position])
    }
}
