/*
 * Binds one BleDevice per list row: name, MAC and signal strength, then a look that depends on
 * connection state. BleManager.checkIsConnect receives two lambdas. The first sets the connected
 * icon, the #1DE9B6 text color and shows layout_connected. The second sets the plain icon, black
 * text and shows layout_idle. Both lambdas set the same views, so a reused row never keeps the
 * previous device's state.
 */
package cn.drasavia.pro.manager.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.View

import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseListAdapter
import cn.drasavia.pro.manager.base.ViewHolder
import cn.drasavia.pro.manager.cabinetconnect.BleManager

import com.clj.fastble.data.BleDevice

class BleConnectAdapter(context: Context) : BaseListAdapter<BleDevice>(context, R.layout.item_ble_connect) {

    override fun convert(position: Int, helper: ViewHolder, item: BleDevice) {

        // A missing name or MAC is shown as the literal text "null".
        helper.setText(R.id.txt_name, item.name ?: "null")
        helper.setText(R.id.txt_mac, item.mac ?: "null")
        helper.setText(R.id.txt_rssi, item.rssi.toString())

        BleManager.checkIsConnect(item,{
            helper.setImageResource(R.id.iv_bluetooth, R.drawable.ic_bluetooth_connected)
            Color.parseColor("#1DE9B6").let {
                helper.setTextViewColor(R.id.txt_name, it)
                helper.setTextViewColor(R.id.txt_mac, it)
            }
            helper.setVisibility(R.id.layout_idle, View.GONE)
            helper.setVisibility(R.id.layout_connected, View.VISIBLE)
        },{
            helper.setImageResource(R.id.iv_bluetooth, R.drawable.ic_bluetooth)
            Color.parseColor("#000000").let {
                helper.setTextViewColor(R.id.txt_name, it)
                helper.setTextViewColor(R.id.txt_mac, it)
            }
            helper.setVisibility(R.id.layout_idle, View.VISIBLE)
            helper.setVisibility(R.id.layout_connected, View.GONE)
        })
    }
}
