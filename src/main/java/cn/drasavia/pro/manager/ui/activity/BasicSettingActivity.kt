/*
 * Reads and writes a cabinet's basic settings over either a BLE or a Netty connection, chosen by
 * the stored connect_mode preference. When data is initialised it sends a type-100 request, and
 * the reply arrives as a ToManagerInfo event on the main thread and fills the form. Pressing
 * update parses and validates the fields, asks for confirmation, then sends a type-101 message
 * carrying the values. A reply of type 101 shows a result dialog and type 102 shows a toast. The
 * loading dialog shown before each send is dismissed only by these events.
 */
package cn.drasavia.pro.manager.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.view.View

import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.entity.ToCabinetInfo
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.finish
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.utils.Preference
import cn.drasavia.pro.manager.view.CommonDialog
import cn.drasavia.pro.manager.view.ProgressDialog

import com.clj.fastble.data.BleDevice
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_basic_setting.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @description: 基础设置界面
 */
class BasicSettingActivity: BaseActivity(), View.OnClickListener {
    private val loading by lazy { ProgressDialog(this, null, false) }
    /**
     * Backed by the "connect_mode" preference, default 0. Value 1 uses BLE and 2 uses Netty; any
     * other value sends nothing, so the loading dialog stays up.
     */
    private var connectMode by Preference("connect_mode", 0)
    private var bleDevice: BleDevice? = null
    private var cabinetCode = 0L
    private var timeCounts = 0//操作时间
    private var cabinetType = 0//柜体类型:1,移动柜
    /**
     * Starts at -1 so that an empty or non-numeric start hour fails the 0–23 range check.
     */
    private var openLowTime = -1//低功耗开关机时间
    private var closeLowTime = 0//低功耗休眠时间
    private var dialog: Dialog?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Subscribed before super.onCreate, so the activity can already receive replies when setup
        // inside the base class runs.
        EventBus.getDefault().register(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        loading.dismiss()
        dialog?.dismiss()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun initLayout(): Int = R.layout.activity_basic_setting

    override fun initView() {
        super.initView()
        tv_title.text = "基础设置"
        bt_update.setOnClickListener(this)
        // The checked button decides cabinetType and whether the low-power section is visible;
        // only type 1 (mobile) shows it.
        radio_group.setOnCheckedChangeListener { group, _ ->
            when (group.checkedRadioButtonId) {
                R.id.rb_normal -> {
                    cabinetType = 0
                    view_low_power.visibility = View.GONE
                }
                R.id.rb_move -> {
                    cabinetType = 1
                    view_low_power.visibility = View.VISIBLE
                }
            }
        }
        // Set after the listener is attached, so the listener fires and the screen starts as a
        // normal cabinet with the low-power section hidden.
        rb_normal.isChecked=true
    }

    override fun initData() {
        bleDevice = intent.getParcelableExtra("key_bledevice")
        //获取默认设置
        getDefaultSetting()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.bt_update -> {
                // 输入为空或非数字时按无效值处理,由下方校验提示
                cabinetCode = et_cabinet_number.text.toString().trim().toLongOrNull() ?: 0L
                timeCounts = et_time_counts.text.toString().trim().toIntOrNull() ?: 0
                openLowTime = et_time_open.text.toString().trim().toIntOrNull() ?: -1
                closeLowTime = et_time_close.text.toString().trim().toIntOrNull() ?: 0
                if (cabinetCode <= 0) {
                    toast("请输入正确的柜体编号")
                } else if (timeCounts <= 0) {
                    toast("请输入正确的操作时间")
                } else if (cabinetType == 1 && (openLowTime < 0 || openLowTime >= 24)) {
                    toast("请输入正确的开始时间")
                } else if (cabinetType == 1 && (closeLowTime <= 0 || closeLowTime > 24)) {
                    toast("请输入正确的截止时间")
                } else {
                    dialog = CommonDialog(this).setDialogTitle("操作提示").setDialogMessage("更新设置,请确认是否操作!")
                            .setRightBtnClick { it.dismiss();updateSetting() }
                    dialog?.show()
                }
            }
        }
    }

    /**获取默认设置*/
    private fun getDefaultSetting() {
        loading.show("加载基础设置...")
        // Request code 100 matches the branch in onEvent that fills the form.
        val toCabinetInfo = ToCabinetInfo(100)
        val msg = Gson().toJson(toCabinetInfo)
        when (connectMode) {
            1 -> {
                // If the link is not connected, the failure callback calls finish with the
                // disconnect message instead of sending.
                BleManager.checkIsConnect(bleDevice, {
                    BleManager.sendMsg(bleDevice, msg)
                }, {
                    finish(R.string.cabinet_connect_disconnect)
                })
            }
            2 -> {
                NettyManager.checkIsConnect({
                    NettyManager.sendMsg(msg)
                }, {
                    finish(R.string.cabinet_connect_disconnect)
                })
            }
            else -> {
            }
        }
    }

    /**更新设置*/
    private fun updateSetting() {
        loading.show("更新基础设置...")
        // A normal cabinet always sends 0 for both low-power hours, whatever the hidden fields
        // contain. The cabinet code is sent as a string.
        val toCabinetInfo = ToCabinetInfo(101, cabinetCode.toString(), timeCounts, cabinetType, if (cabinetType == 1)openLowTime else 0, if (cabinetType == 1) closeLowTime else 0)
        val msg = Gson().toJson(toCabinetInfo)
        when (connectMode) {
            1 -> {
                BleManager.checkIsConnect(bleDevice, {
                    BleManager.sendMsg(bleDevice, msg)
                }, {
                    finish(R.string.cabinet_connect_disconnect)
                })
            }
            2 -> {
                NettyManager.checkIsConnect({
                    NettyManager.sendMsg(msg)
                }, {
                    finish(R.string.cabinet_connect_disconnect)
                })
            }
            else -> {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: ToManagerInfo?) {
        // A null event has a null type, so no branch runs.
        when (info?.type) {
            100 -> {
                // Checking the radio button fires the group listener, which updates cabinetType
                // and the low-power section to match the cabinet.
                radio_group.check(if (info.cabinet_type == 1) R.id.rb_move else R.id.rb_normal)
                info.cabinet_code?.let {
                    et_cabinet_number.setText(it)
                    // Puts the cursor after the loaded code.
                    et_cabinet_number.setSelection(it.length)
                }
                info.time_counts?.let { et_time_counts.setText(it) }
                info.time_open?.let { et_time_open.setText(it) }
                info.time_close?.let { et_time_close.setText(it) }
                loading.dismiss()
            }
            101 -> {
                // If the reply has no message, a default success text is shown. The left button is
                // hidden, so only one button remains.
                dialog = CommonDialog(this).setDialogMessage(info.dialog_msg ?: "更新设置成功").setLeftVisiable(false)
                loading.dismiss()
                dialog?.show()
            }
            102 -> {
                loading.dismiss()
                info.toast_msg?.let { toast(it) }
            }
        }
    }
}
