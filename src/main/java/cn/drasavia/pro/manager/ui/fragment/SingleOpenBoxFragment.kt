/*
 * Lets an operator open one cabinet compartment by typing its number, with an optional sub-cabinet
 * picked from a wheel picker when the hosting activity reports cabinet version 4 or higher. A tap
 * on either button checks the input with checkParam, then openBox turns a type 300 ToCabinetInfo
 * into JSON and sends it over Bluetooth or Netty, chosen by the activity's connectMode. The next
 * button also moves the input on to the following number. Cabinet version, layer names, box count,
 * device and loading dialog all come from ManagementOpenBoxActivity, so this fragment only works
 * inside that activity.
 */
package cn.drasavia.pro.manager.ui.fragment

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseFragment
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.closeKeyBord
import cn.drasavia.pro.manager.entity.ToCabinetInfo
import cn.drasavia.pro.manager.finish
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.ui.activity.ManagementOpenBoxActivity
import com.bigkoo.pickerview.OptionsPickerView
import com.google.gson.Gson

class SingleOpenBoxFragment : BaseFragment(), View.OnClickListener {

    private var pickerView: OptionsPickerView<String>? = null
    /**
     * Index into the activity's layerData; -1 until the picker callback stores a choice.
     */
    private var selectLayerPos = -1


    override fun initLayout(): Int {
        return R.layout.fragment_single_open_box
    }

    override fun initView() {

        view!!.findViewById<TextView>(R.id.tv_box_type).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.bt_open_box).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.bt_next_box).setOnClickListener(this)

        val et_box_num = view!!.findViewById<EditText>(R.id.et_box_num)
        // Puts the cursor after any text already in the field.
        et_box_num.setSelection(et_box_num.text.toString().trim().length)


        val tv_box_type = view!!.findViewById<TextView>(R.id.tv_box_type)
        // Below version 4 the selector is hidden, but its current text is still sent as box_type
        // by openBox.
        tv_box_type.visibility = if ((activity as ManagementOpenBoxActivity).cabinetVersion < 4) View.GONE else View.VISIBLE


    }

    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {


        when (v?.id) {
            R.id.tv_box_type -> {
                activity!!.closeKeyBord(view!!.findViewById<EditText>(R.id.et_box_num))
                // The picker is built once and reused; its data is set again on every show from
                // the current layerData.
                if (pickerView == null) {

                    pickerView = OptionsPickerView.Builder(activity) { options1, _, _, _ ->
                        //返回的分别是三个级别的选中位置
                        selectLayerPos = options1
                        val tv_box_type = view!!.findViewById<TextView>(R.id.tv_box_type)
                        tv_box_type.text = (activity as ManagementOpenBoxActivity).layerData[selectLayerPos]
                    }
                            .setTitleText("副柜选择")
                            .setContentTextSize(26)
                            .build() as OptionsPickerView<String>
                }
                pickerView?.setSelectOptions(selectLayerPos)
                // Spreads the layerData array into the list the picker needs.
                pickerView?.setPicker(listOf(*(activity as ManagementOpenBoxActivity).layerData))
                pickerView?.show()
            }
            R.id.bt_open_box -> {
                val openNum = checkParam()
                if (openNum > 0) {
                    openBox(openNum)
                } else {
                    toast("格口错误，请重新输入")
                }
            }

            R.id.bt_next_box -> {
                val openNum = checkParam()
                if (openNum > 0) {
                    openBox(openNum)
                    val tv_box_type = view!!.findViewById<TextView>(R.id.tv_box_type)
                    // Advances only when no sub-cabinet is chosen or the box is below
                    // cabinetSubTotalBoxCount; with a count of 24, box 23 becomes 24 but box 24
                    // stays 24. The send does not wait for a reply before the field changes.
                    if ((tv_box_type.text.toString() == "无") || (openNum < (activity as ManagementOpenBoxActivity).cabinetSubTotalBoxCount)) {
                        view!!.findViewById<EditText>(R.id.et_box_num).setText((openNum + 1).toString())
                    }
                    view!!.findViewById<EditText>(R.id.et_box_num).setSelection(view!!.findViewById<EditText>(R.id.et_box_num).text.toString().length)

                } else {
                    toast("格口错误，请重新输入")
                }

            }

        }
    }

    private fun openBox(boxNum: Int) {
        (activity as ManagementOpenBoxActivity).loading.show("开箱中...")
        // box_type carries the label shown in the selector, not the picker index.
        val sendMsg = Gson().toJson(ToCabinetInfo(
                type = 300,
                box_id = boxNum,
                box_type = view!!.findViewById<TextView>(R.id.tv_box_type).text.toString()
        ))

        // 1: Bluetooth connection, 2: network connection
        when ((activity as ManagementOpenBoxActivity).connectMode) {
            // Mode 1 checks the Bluetooth link before sending; if it is down the activity closes
            // with the disconnect message.
            1 -> {
                BleManager.checkIsConnect((activity as ManagementOpenBoxActivity).bleDevice,
                        { BleManager.sendMsg((activity as ManagementOpenBoxActivity).bleDevice, sendMsg) },
                        { activity!!.finish(R.string.cabinet_connect_disconnect) })

            }
            2 -> {
                NettyManager.checkIsConnect(
                        { NettyManager.sendMsg(sendMsg) },
                        { activity!!.finish(R.string.cabinet_connect_disconnect) })

            }
        }
    }

    /**
     * Returns the box number, or 0 when the input is rejected; callers treat only values above 0
     * as valid, so an entry of 0 or a negative number is refused too.
     */
    private fun checkParam(): Int {
        val boxNum = view!!.findViewById<EditText>(R.id.et_box_num).text.toString().trim()
        val subCabinetType = view!!.findViewById<TextView>(R.id.tv_box_type).text.toString()

        if (!TextUtils.isEmpty(boxNum)) {
            // With "无" any number passes; with a sub-cabinet chosen the limit is 32, so "40" gives
            // 0 and "12" gives 12.
            if (TextUtils.equals(subCabinetType, "无") || boxNum.toInt() <= 32) return boxNum.toInt()
        }
        return 0
    }
}
