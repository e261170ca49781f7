/*
 * Shows the details of one inventoried parcel received through the intent, and lets the operator
 * confirm an empty cell was taken, change the recipient's phone, or resend the SMS. Each request
 * builds a ToCabinetInfo with a numeric type (502 to 505), serializes it to JSON with Gson, and
 * sends it over BLE or Netty depending on the stored connect mode. Replies arrive later as
 * ToManagerInfo events on the main thread, and onEvent uses them to update the labels, dismiss the
 * loading dialog or finish the screen. The EventBus registration in onCreate and the
 * unregistration in onDestroy bracket the whole exchange.
 */
package cn.drasavia.pro.manager.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.entity.GoodsInfo
import cn.drasavia.pro.manager.entity.ToCabinetInfo
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.utils.Preference
import cn.drasavia.pro.manager.view.CommonDialog
import cn.drasavia.pro.manager.view.ModifyPhoneDialog
import cn.drasavia.pro.manager.view.ProgressDialog
import cn.drasavia.pro.manager.checkIsLogin
import cn.drasavia.pro.manager.finish
import cn.drasavia.pro.manager.toast
import com.clj.fastble.data.BleDevice
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("SimpleDateFormat")
class LoopInventoryDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Read from the intent and passed unchecked, possibly null, to BleManager; it is used only
     * when connectMode is 1.
     */
    private var bleDevice: BleDevice? = null
    /**
     * The parcel being shown; later methods dereference it with !!, relying on initData having
     * finished the activity when it was missing.
     */
    private var goodsInfo: GoodsInfo? = null

    private var modifyPhoneDialog: ModifyPhoneDialog? = null
    private var dialog: CommonDialog? = null

    private val format: SimpleDateFormat by lazy {
        SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss"
        )
    }
    /**
     * Persisted through Preference under "connect_mode" with default 0; 1 selects BLE and 2
     * selects Netty, and any other value matches no branch in the senders, so nothing is sent.
     */
    private var connectMode by Preference("connect_mode", 0)

    /**
     * Lazy, so the dismiss in onDestroy creates the dialog even if it was never shown.
     */
    private val loading: ProgressDialog by lazy { ProgressDialog(this, null, false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate and unregistered in onDestroy, so cabinet replies reach
        // this screen only while it exists.
        EventBus.getDefault().register(this)
        super.onCreate(savedInstanceState)
    }

    /**
     * Dialogs are dismissed before the window goes away; only the latest CommonDialog is held in
     * the dialog field, so only that one is dismissed here.
     */
    override fun onDestroy() {
        loading.dismiss()
        dialog?.dismiss()
        modifyPhoneDialog?.dismiss()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun initLayout(): Int = R.layout.activity_loop_inventory_detail

    override fun initView() {
        super.initView()
        (findViewById<TextView>(R.id.tv_title)).text = "快件盘点"
        findViewById<Button>(R.id.bt_empty_box_get).setOnClickListener(this)
        findViewById<Button>(R.id.bt_modify_phone).setOnClickListener(this)
        findViewById<Button>(R.id.bt_resend_send_message).setOnClickListener(this)
    }

    override fun initData() {
        bleDevice = intent.getParcelableExtra<BleDevice>("key_bledevice")
        // The parcel's time field is converted to Long and used as epoch milliseconds for Date,
        // then shown in the yyyy-MM-dd HH:mm:ss pattern.
        goodsInfo = intent.getSerializableExtra("intent_key_goodsinfo") as GoodsInfo?
        if (goodsInfo != null) {
            (findViewById<TextView>(R.id.tv_waybill_num)).text = goodsInfo?.exp_code
            (findViewById<TextView>(R.id.tv_addressee)).text = goodsInfo?.phoneNum
            (findViewById<TextView>(R.id.tv_box_num)).text = goodsInfo?.cell_code
            (findViewById<TextView>(R.id.tv_delivery_time)).text =
                format.format(Date(goodsInfo!!.time.toLong()))
            (findViewById<TextView>(R.id.delivery_personnel)).text = goodsInfo?.loginid
            // The labels are filled from the intent first; the fee labels are filled later, when a
            // type 404 event arrives.
            getInventoryDetail(goodsInfo!!)
        } else {
            // Without a parcel the screen closes, which is what makes the later !! on goodsInfo
            // hold.
            finish("数据异常")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.bt_empty_box_get -> {
                // The confirm button dismisses the dialog before sending; the cancelable flags
                // below mean only the dialog's buttons can close it.
                dialog = CommonDialog(this)
                    .setDialogTitle("空箱取走")
                    .setDialogMessage("请确定快递包裹空箱且用户已取")
                    .setRightBtnClick {
                        it.dismiss()
                        emptyBoxGet()
                    }
                dialog?.setCancelable(false)
                dialog?.setCanceledOnTouchOutside(false)
                dialog?.show()
            }
            R.id.bt_modify_phone -> {
                // The right button does not dismiss this dialog itself; modifyPhone dismisses it
                // only when the input passes validation, so a rejected number leaves it open for
                // correction.
                modifyPhoneDialog = ModifyPhoneDialog(this).setDialogOldPhone(goodsInfo!!.phoneNum)
                    .setRightBtnClick {
                        modifyPhone(it)
                    }
                modifyPhoneDialog?.setCancelable(false)
                modifyPhoneDialog?.setCanceledOnTouchOutside(false)
                modifyPhoneDialog?.show()
            }
            R.id.bt_resend_send_message -> {
                dialog = CommonDialog(this)
                    .setDialogTitle("重发短信")
                    .setDialogMessage("确定重发短信吗?")
                    .setRightBtnClick {
                        it.dismiss()
                        reSendMsg()
                    }
                dialog?.setCancelable(false)
                dialog?.setCanceledOnTouchOutside(false)
                dialog?.show()
            }
        }
    }

    //获取盘点详情
    private fun getInventoryDetail(info: GoodsInfo) {
        // Request type 502 carries only the parcel's order_id.
        loading.show("获取盘点详情...")
        val msg = Gson().toJson(
            ToCabinetInfo(
                502,
                inventory_order_id = info.order_id
            )
        )
        when (connectMode) {
            1 -> {
                // The send runs as the first callback of checkIsConnect; the second callback
                // finishes the screen with the disconnect string.
                BleManager.checkIsConnect(bleDevice, { BleManager.sendMsg(bleDevice, msg) }, {
                    finish(R.string.cabinet_connect_disconnect)
                })
            }
            2 -> {
                NettyManager.checkIsConnect({ NettyManager.sendMsg(msg) },
                    { finish(R.string.cabinet_connect_disconnect) })
            }
        }
    }

    //空箱取走
    private fun emptyBoxGet() {
        // Runs only with a logged-in user, whose uid and loginID go into the type 503 request
        // together with the cell code, waybill and order id.
        checkIsLogin { userInfo ->
            loading.show("空箱取走...")
            val msg = Gson().toJson(
                ToCabinetInfo(
                    503,
                    inventory_detail_cell_code = goodsInfo!!.cell_code,
                    inventory_detail_waybill = goodsInfo!!.exp_code,
                    inventory_detail_uid = userInfo.uid,
                    inventory_detail_loginID = userInfo.loginID,
                    inventory_detail_order_id = goodsInfo!!.order_id
                )
            )
            when (connectMode) {
                1 -> {
                    BleManager.checkIsConnect(bleDevice, { BleManager.sendMsg(bleDevice, msg) }, {
                        finish(R.string.cabinet_connect_disconnect)
                    })
                }
                2 -> {
                    NettyManager.checkIsConnect({ NettyManager.sendMsg(msg) },
                        { finish(R.string.cabinet_connect_disconnect) })
                }
            }
        }
    }

    //修改手机号
    private fun modifyPhone(dialog: ModifyPhoneDialog) {
        checkIsLogin {
            val newPhone = dialog.getDialogEtNewPhone()
            // Checks run in order and the first match wins: empty input, then the same number as
            // the current recipient, then the courier's own loginID. For example, re-entering the
            // number already shown gives "手机号无更改" and sends nothing.
            when {
                newPhone.isEmpty() -> {
                    toast("请输入新手机号")
                }
                newPhone == goodsInfo!!.phoneNum -> {
                    toast("手机号无更改")
                }
                newPhone == it.loginID -> {
                    toast("收件人手机号不能与投递员手机号相同")
                }
                else -> {
                    dialog.dismiss()
                    loading.show("修改手机号...")
                    // Type 504 embeds the whole goodsInfo object along with the new number;
                    // goodsInfo itself is changed only when the type 406 reply arrives.
                    val msg = Gson().toJson(
                        ToCabinetInfo(
                            504,
                            inventory_detail_modify_phone_new_phone = newPhone,
                            inventory_detail_modify_phone_goodsinfo = goodsInfo
                        )
                    )
                    when (connectMode) {
                        1 -> {
                            BleManager.checkIsConnect(
                                bleDevice,
                                { BleManager.sendMsg(bleDevice, msg) },
                                {
                                    finish(R.string.cabinet_connect_disconnect)
                                })
                        }
                        2 -> {
                            NettyManager.checkIsConnect(
                                { NettyManager.sendMsg(msg) },
                                { finish(R.string.cabinet_connect_disconnect) })
                        }
                    }
                }
            }
        }
    }

    //重发短信
    private fun reSendMsg() {
        // Unlike the empty-box and phone actions, this request is sent without a login check and
        // carries only the order id.
        loading.show("重发短信...")
        val msg = Gson().toJson(
            ToCabinetInfo(
                505,
                inventory_detail_resend_msg_orderid = goodsInfo!!.order_id
            )
        )
        when (connectMode) {
            1 -> {
                BleManager.checkIsConnect(bleDevice, { BleManager.sendMsg(bleDevice, msg) }, {
                    finish(R.string.cabinet_connect_disconnect)
                })
            }
            2 -> {
                NettyManager.checkIsConnect({ NettyManager.sendMsg(msg) },
                    { finish(R.string.cabinet_connect_disconnect) })
            }
        }
    }

    /**
     * Runs on the main thread; a null event has a null type, so no branch matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: ToManagerInfo?) {
        when (info?.type) {
            // Fills the two fee labels and ends the loading started in initData.
            404 -> {
                (findViewById<TextView>(R.id.delivery_cost)).text =
                    info.loop_inventory_detail_delivery_fee
                (findViewById<TextView>(R.id.pickup_cost)).text =
                    info.loop_inventory_detail_delay_fee
                loading.dismiss()
            }
            406 -> {
                // The parcel is updated in place, and only with the fields the reply carries, so a
                // missing open code or phone keeps the old value. The toast appears only when
                // goodsInfo exists.
                goodsInfo?.let {
                    info.loop_inventory_detail_modify_phone_open_code?.let { value ->
                        it.open_code = value
                    }
                    info.loop_inventory_detail_modify_phone_new_phone?.let { value ->
                        it.phoneNum = value
                    }
                    toast("修改手机号成功")
                }
                (findViewById<TextView>(R.id.tv_addressee)).text =
                    info.loop_inventory_detail_modify_phone_phone_num
                loading.dismiss()
            }
            // A confirmed empty-box pickup closes the screen.
            407 -> {
                toast("空箱取走成功")
                finish()
            }
            // A generic reply: the toast shows only when a message is present, and loading closes
            // only when isLoading is true, so null or false keeps it on screen.
            403 -> {
                if (info.toast_msg != null)
                    toast(info.toast_msg!!)
                if (info.isLoading != null) {
                    if (info.isLoading!!)
                        loading.dismiss()
                }
            }
        }
    }
}
