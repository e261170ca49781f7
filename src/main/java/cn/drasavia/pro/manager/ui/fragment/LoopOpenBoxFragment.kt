/*
 * Drives a repeated box-opening run on a connected cabinet: the operator enters start and end box
 * numbers, a loop count and an interval, and can pick a start and end layer on cabinets of version
 * 4 and up. Each action becomes a ToCabinetInfo serialized with Gson and sent over BLE or Netty,
 * depending on the host activity's connectMode. The host must be ManagementOpenBoxActivity,
 * because every method casts to it. Buttons are disabled when a command is sent and come back only
 * when the host calls setBtnStartEnable or setBtnStopEnable.
 */
package cn.drasavia.pro.manager.ui.fragment

import android.view.View

import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.closeKeyBord
import cn.drasavia.pro.manager.finish
import cn.drasavia.pro.manager.base.BaseFragment
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.entity.ToCabinetInfo
import cn.drasavia.pro.manager.ui.activity.ManagementOpenBoxActivity

import com.bigkoo.pickerview.OptionsPickerView
import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_loop_open_box.*

import java.util.Arrays

class LoopOpenBoxFragment : BaseFragment(), View.OnClickListener {
    /**
     * Each picker is built on the first tap of its selector and then reused; its option list is
     * reloaded from layerData on every show.
     */
    private var pickerViewStart: OptionsPickerView<String>? = null
    private var pickerViewEnd: OptionsPickerView<String>? = null

    /**
     * Index into layerData of the chosen start layer; -1 means nothing has been picked yet.
     */
    private var selectStartPos = -1
    private var selectEndPos = -1

    override fun initLayout(): Int = R.layout.fragment_loop_open_box

    override fun initView() {
        btn_start.setOnClickListener(this)
        btn_stop.setOnClickListener(this)
        tv_box_type_start.setOnClickListener(this)
        tv_box_type_end.setOnClickListener(this)
        // Versions below 4 hide both layer selectors, but startOpenBox still reads and sends
        // whatever text those hidden views hold.
        val cabinetVersion = (activity as ManagementOpenBoxActivity).cabinetVersion
        tv_box_type_start.visibility = if (cabinetVersion < 4) {
            View.GONE
        } else {
            View.VISIBLE
        }
        tv_box_type_end.visibility = if (cabinetVersion < 4) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // Moves the cursor to the trimmed length of any prefilled start number, so typing
        // continues after it.
        et_start_box_num.setSelection(et_start_box_num.text.toString().trim().length)
    }

    override fun initData() {
        addCmdListener()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_start -> startOpenBox(v)
            R.id.btn_stop -> stopOpenBox()
            R.id.tv_box_type_start -> {
                activity.closeKeyBord(et_start_box_num)
                if (pickerViewStart == null) {
                    pickerViewStart =
                            OptionsPickerView.Builder(activity, OptionsPickerView.OnOptionsSelectListener { options1, option2, options3, v ->
                                selectStartPos = options1
                                // The callback's index is stored first so the next show can
                                // preselect the same row via setSelectOptions.
                                tv_box_type_start!!.text = (activity as ManagementOpenBoxActivity).layerData[selectStartPos]
                            }).setTitleText("副柜选择").setContentTextSize(26).build()
                }
                // On the first show selectStartPos is still -1, so no valid row is preselected.
                pickerViewStart?.setSelectOptions(selectStartPos)
                pickerViewStart?.setPicker(Arrays.asList(*(activity as ManagementOpenBoxActivity).layerData))
                pickerViewStart?.show()
            }
            R.id.tv_box_type_end -> {
                activity.closeKeyBord(et_end_box_num)
                if (pickerViewEnd == null) {
                    pickerViewEnd =
                            OptionsPickerView.Builder(activity, OptionsPickerView.OnOptionsSelectListener { options1, option2, options3, v ->
                                selectEndPos = options1
                                tv_box_type_end.text = (activity as ManagementOpenBoxActivity).layerData[selectEndPos]
                            }).setTitleText("副柜选择").setContentTextSize(26).build()
                }
                pickerViewEnd?.setSelectOptions(selectEndPos)
                pickerViewEnd?.setPicker(Arrays.asList(*(activity as ManagementOpenBoxActivity).layerData))
                pickerViewEnd?.show()
            }
        }
    }

    /**
     * Runs once from initData and sends a type 301 message before any start or stop command. A
     * loading indicator is shown first.
     */
    private fun addCmdListener() {
        (activity as ManagementOpenBoxActivity).loading.show("启动开箱监听...")
        val msg = Gson().toJson(
            ToCabinetInfo(
                type = 301
            )
        )
        // Only connectMode 1 (BLE with the host's bleDevice) and 2 (Netty) are handled; any other
        // value sends nothing and leaves the loading indicator shown.
        when ((activity as ManagementOpenBoxActivity).connectMode) {
            1 -> {
                // checkIsConnect gets two callbacks: one sends the message, the other finishes the
                // host activity with the disconnect string.
                BleManager.checkIsConnect((activity as ManagementOpenBoxActivity).bleDevice, {
                            BleManager.sendMsg((activity as ManagementOpenBoxActivity).bleDevice, msg)
                        }, {
                            activity.finish(R.string.cabinet_connect_disconnect)
                        }
                )
            }
            2 -> {
                NettyManager.checkIsConnect({
                            NettyManager.sendMsg(msg)
                        }, {
                            activity.finish(R.string.cabinet_connect_disconnect)
                        }
                )
            }
        }
    }

    private fun startOpenBox(v: View?) {
        // All fields are sent as trimmed strings with no parsing or range check. For example,
        // start "1", end "10", count "3" and interval "2" go into the JSON exactly as typed.
        val startBoxNum = et_start_box_num.text.toString().trim()
        val endBoxNum = et_end_box_num.text.toString().trim()
        val loopCount = et_loop_count.text.toString().trim()
        val interval = et_interval.text.toString().trim()
        // Layer texts are sent untrimmed, unlike the edit-text values above.
        val typeStart = tv_box_type_start.text.toString()
        val typeEnd = tv_box_type_end.text.toString()

        val msg = Gson().toJson(
            ToCabinetInfo(
                type = 303,
                start = startBoxNum,
                end = endBoxNum,
                count = loopCount,
                intervalStr = interval,
                box_type_start = typeStart,
                box_type_end = typeEnd
            )
        )
        // The BLE path shows a loading indicator before sending, while the Netty path only
        // disables the button.
        when ((activity as ManagementOpenBoxActivity).connectMode) {
            1 -> {
                BleManager.checkIsConnect((activity as ManagementOpenBoxActivity).bleDevice, {
                            (activity as ManagementOpenBoxActivity).loading.show("开箱中...")
                            // The tapped start button stays disabled until the host calls
                            // setBtnStartEnable or setBtnStopEnable, which blocks a second start
                            // while a run is in progress.
                            v?.isEnabled = false
                            BleManager.sendMsg((activity as ManagementOpenBoxActivity).bleDevice, msg)
                        }, {
                            activity.finish(R.string.cabinet_connect_disconnect)
                        }
                )
            }
            2 -> {
                NettyManager.checkIsConnect({
                            v?.isEnabled = false
                            NettyManager.sendMsg(msg)
                        }, {
                            activity.finish(R.string.cabinet_connect_disconnect)
                        }
                )
            }
        }
    }

    /**
     * Sends a type 304 message and disables only the stop button, so start remains usable unless
     * it was already disabled by a run.
     */
    private fun stopOpenBox() {
        val msg = Gson().toJson(
            ToCabinetInfo(
                type = 304
            )
        )
        when ((activity as ManagementOpenBoxActivity).connectMode) {
            1 -> {
                BleManager.checkIsConnect((activity as ManagementOpenBoxActivity).bleDevice, {
                            (activity as ManagementOpenBoxActivity).loading.show("停止开箱...")
                            btn_stop.isEnabled = false
                            BleManager.sendMsg((activity as ManagementOpenBoxActivity).bleDevice, msg)
                        }, {
                            activity.finish(R.string.cabinet_connect_disconnect)
                        }
                )
            }
            2 -> {
                NettyManager.checkIsConnect({
                            btn_stop.isEnabled = false
                            NettyManager.sendMsg(msg)
                        }, {
                            activity.finish(R.string.cabinet_connect_disconnect)
                        }
                )
            }
        }
    }

    /**
     * Re-enables only the start button and leaves the stop button as it is.
     */
    fun setBtnStartEnable() {
        btn_start.isEnabled = true
    }

    /**
     * Re-enables both buttons, which undoes the disabling done by startOpenBox and stopOpenBox.
     */
    fun setBtnStopEnable() {
        btn_stop.isEnabled = true
        btn_start.isEnabled = true
    }
}
