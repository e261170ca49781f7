/*
 * Shows a maintenance screen whose buttons each send one JSON command to a cabinet. Each command
 * is a ToCabinetInfo built with a type code from 600 to 609. It goes over BLE or Netty, depending
 * on the stored connectMode. All buttons except the data-table upload first ask for confirmation
 * in a CommonDialog. Replies arrive as ToManagerInfo events through EventBus: type 501 shows a
 * toast and may close the progress dialog, while type 502 opens a cabinet-defined dialog whose
 * buttons send 601 or 602 back. The activity registers with EventBus in onCreate and unregisters
 * in onDestroy, so events are only handled while it exists.
 */
package cn.drasavia.pro.manager.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.entity.ToCabinetInfo
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.utils.Preference
import cn.drasavia.pro.manager.view.CommonDialog
import cn.drasavia.pro.manager.view.ProgressDialog
import cn.drasavia.pro.manager.checkIsLogin
import cn.drasavia.pro.manager.finish
import cn.drasavia.pro.manager.goActivity
import cn.drasavia.pro.manager.toast

import com.clj.fastble.data.BleDevice
import com.google.gson.Gson

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OperationManagementActivity : BaseActivity(), View.OnClickListener {
    /**
     * Lazily created on its first show and shared by every send method. It is dismissed only by a
     * 501 event with isLoading true, by a 502 event, or in onDestroy.
     */
    private val loading by lazy {
        ProgressDialog(this, null, false)
    }

    /**
     * Set from the "key_bledevice" intent extra in initData and passed to BleManager in BLE mode;
     * it stays null if the extra is absent.
     */
    var bleDevice: BleDevice? = null

    // 1 = BLE, 2 = network (Netty)
    private var connectMode by Preference("connect_mode", 0)

    /**
     * Holds only the most recently built dialog. Each button press or 502 event overwrites it, so
     * onDestroy can dismiss only the latest one.
     */
    private var dialog: Dialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        super.onCreate(savedInstanceState)

    }

    override fun initLayout() = R.layout.activity_operation_management

    /**
     * Sets the screen title and routes all eight buttons to this activity's onClick.
     */
    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).let {
            it.text = "运维管理"
        }
        findViewById<Button>(R.id.bt_upload_data_table).let {
            it.setOnClickListener(this)
        }
        findViewById<Button>(R.id.bt_restore_data_table).let {
            it.setOnClickListener(this)
        }
        findViewById<Button>(R.id.bt_upload_log).let {
            it.setOnClickListener(this)
        }
        findViewById<Button>(R.id.bt_update_apk).let {
            it.setOnClickListener(this)
        }
        findViewById<Button>(R.id.bt_update_sys).let {
            it.setOnClickListener(this)
        }
        findViewById<Button>(R.id.bt_update_android).let {
            it.setOnClickListener(this)
        }
        findViewById<Button>(R.id.bt_cache_clear).let {
            it.setOnClickListener(this)
        }
        findViewById<Button>(R.id.bt_storage_clear).let {
            it.setOnClickListener(this)
        }

    }

    override fun initData() {
        bleDevice = intent.getParcelableExtra("key_bledevice")
    }

    /**
     * Upload data table runs at once because it checks login and admin rights itself. Every other
     * button builds a confirmation dialog whose right button dismisses it and then runs the
     * matching operation.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            //上传数据表
            R.id.bt_upload_data_table -> {
                uploadDataTable()
            }
            //还原数据表
            R.id.bt_restore_data_table -> {
                dialog = CommonDialog(this)
                        .setDialogTitle("操作提示")
                        .setDialogMessage("还原数据表,请确认是否操作!")
                        .setRightBtnClick {
                            it.dismiss()
                            restoreDataTable()
                        }
                dialog?.show()
            }
            //上传日志
            R.id.bt_upload_log -> {
                dialog = CommonDialog(this)
                        .setDialogTitle("操作提示")
                        .setDialogMessage("上传日志,请确认是否操作!")
                        .setRightBtnClick {
                            it.dismiss()
                            uploadLog()
                        }
                dialog?.show()
            }
            //升级APK
            R.id.bt_update_apk -> {
                dialog = CommonDialog(this)
                        .setDialogTitle("操作提示")
                        .setDialogMessage("软件升级前,请确认是否已上传数据表!\n注意:软件升级成功后会自动断开连接,请等待连接断开并重新登录!")
                        .setRightBtnClick {
                            it.dismiss()
                            updateApk()
                        }
                dialog?.show()
            }
            //升级固件
            R.id.bt_update_sys -> {
                dialog = CommonDialog(this)
                        .setDialogTitle("操作提示")
                        .setDialogMessage("升级固件,请确认是否操作!")
                        .setRightBtnClick {
                            it.dismiss()
                            updateSys()
                        }
                dialog?.show()
            }
            //升级系统
            R.id.bt_update_android -> {
                dialog = CommonDialog(this)
                        .setDialogTitle("操作提示")
                        .setDialogMessage("升级系统,请确认是否操作!")
                        .setRightBtnClick {
                            it.dismiss()
                            updateAndroid()
                        }
                dialog?.show()
            }
            //清理缓存
            R.id.bt_cache_clear -> {
                dialog = CommonDialog(this)
                        .setDialogTitle("操作提示")
                        .setDialogMessage("清理缓存并重新初始化,请确认是否操作!")
                        .setRightBtnClick {
                            it.dismiss()
                            clearCache()
                        }
                dialog?.show()
            }
            //清理存储空间
            R.id.bt_storage_clear -> {
                dialog = CommonDialog(this)
                        .setDialogTitle("操作提示")
                        .setDialogMessage("清理存储空间,请确认是否操作!")
                        .setRightBtnClick {
                            it.dismiss()
                            storageClear()
                        }
                dialog?.show()
            }
        }
    }

    /*
     * 上传数据表
     */
    private fun uploadDataTable() {
        // The operation only proceeds for an admin user. A non-admin gets a toast and is sent to
        // HomeActivity with "key_is_relogin" set to true, and all activities are finished so the
        // user must log in again.
        checkIsLogin {
            if (!it.is_admin) {
                toast("非管理员身份,请重新登录")
                val data = Bundle().apply {
                    putBoolean("key_is_relogin", true)
                }
                goActivity(HomeActivity::class.java, true, data)
                App.mApp.finishAllActivity()
            } else {
                loading.show("上传数据表...")
                // Type 600 is the only command here that carries the user's uid and phone; the
                // other operations send just a type code.
                val msg = Gson().toJson(ToCabinetInfo(600, uid = it.uid, phone = it.phone))
                when (connectMode) {
                    1 -> {
                        // checkIsConnect takes two callbacks: the first sends the message when
                        // connected, the second calls finish with the disconnect string resource.
                        // The Netty branch follows the same shape without a device argument.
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
                }
            }
        }
    }

    /*
     * 还原数据表
     */
    private fun restoreDataTable() {
        // Sends type 603. Unlike the upload, there is no admin check; the confirmation dialog is
        // the only guard.
        loading.show("还原数据表...")
        val msg = Gson().toJson(ToCabinetInfo(603))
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
        }
    }

    /*
     * 上传日志
     */
    private fun uploadLog() {
        // Sends type 604 through the same connect-check-then-send pattern.
        loading.show("上传日志...")
        val msg = Gson().toJson(ToCabinetInfo(604))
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
        }
    }

    /*
     * 升级APK
     */
    private fun updateApk() {
        // Sends type 605. The confirmation text warns that the connection drops after a successful
        // upgrade, so a disconnect callback ending the activity is expected here.
        loading.show("升级软件...")
        val msg = Gson().toJson(ToCabinetInfo(605))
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
        }
    }

    /*
     * 升级固件
     */
    private fun updateSys() {
        // Sends type 606 through the same connect-check-then-send pattern.
        loading.show("升级固件...")
        val msg = Gson().toJson(ToCabinetInfo(606))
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
        }
    }

    /*
     * 升级系统
     */
    private fun updateAndroid() {
        // Sends type 607 through the same connect-check-then-send pattern.
        loading.show("升级系统...")
        val msg = Gson().toJson(ToCabinetInfo(607))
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
        }
    }

    /*
     * 清理缓存
     */
    private fun clearCache() {
        // Sends type 608 through the same connect-check-then-send pattern.
        loading.show("重置缓存...")
        val msg = Gson().toJson(ToCabinetInfo(608))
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
        }
    }

    /*
     * 清理存储空间
     */
    private fun storageClear() {
        // Sends type 609 through the same connect-check-then-send pattern.
        loading.show("清理空间...")
        val msg = Gson().toJson(ToCabinetInfo(609))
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
        }
    }

    //通知取消
    private fun cancelCallback(info: ToManagerInfo) {
        // A null or false flag sends nothing. Otherwise type 601 is sent, echoing the
        // common_dialog_tag from the 502 event so the reply refers to the dialog the cabinet
        // raised.
        if (info.is_need_cancel_callback == true) {
            loading.show("通知柜体取消...")
            val msg = Gson().toJson(ToCabinetInfo(
                    type = 601,
                    common_dialog_tag = info.common_dialog_tag
            ))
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
            }
        }
    }

    //通知确定
    private fun okCallback(info: ToManagerInfo) {
        // Mirrors cancelCallback but sends type 602 and checks is_need_ok_callback. A null or
        // false flag again sends nothing.
        if (info.is_need_ok_callback == true) {
            loading.show("通知柜体确定...")
            val msg = Gson().toJson(ToCabinetInfo(
                    type = 602,
                    common_dialog_tag = info.common_dialog_tag
            ))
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
            }
        }
    }

    /**
     * ThreadMode.MAIN delivers events on the main thread, so dialogs and toasts can be touched
     * directly. A null event or an unknown type matches no branch and is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: ToManagerInfo?) {
        when (info?.type) {
            //普通类型
            501 -> {
                // For 501, a non-null toast_msg is shown. isLoading set to true closes the
                // progress dialog, while false or null leaves it open, so a progress update can
                // toast without ending the wait.
                info.toast_msg?.let {
                    toast(it)
                }
                info.isLoading?.let {
                    if (it) {
                        loading.dismiss()
                    }
                }
            }
            //通知类型
            502 -> {
                // For 502, the title and message fall back to "N/A" when null. A button is hidden
                // when its text is null or empty, so the "N/A" button labels never appear: a 502
                // with only common_dialog_ok_msg set shows a single right button. The left button
                // leads to cancelCallback and the right one to okCallback.
                dialog = CommonDialog(this)
                        .setDialogTitle(info.common_dialog_title ?: "N/A")
                        .setDialogMessage(info.common_dialog_msg ?: "N/A")
                        .setLeftText(info.common_dialog_cancel_msg ?: "N/A")
                        .setRightText(info.common_dialog_ok_msg ?: "N/A")
                        .setLeftVisiable(!TextUtils.isEmpty(info.common_dialog_cancel_msg))
                        .setRightVisiable(!TextUtils.isEmpty(info.common_dialog_ok_msg))
                        .setLeftBtnClick {
                            it.dismiss()
                            cancelCallback(info)
                        }
                        .setRightBtnClick {
                            it.dismiss()
                            okCallback(info)
                        }
                dialog?.show()
                // The progress dialog is closed once the cabinet's dialog is up, because the
                // cabinet is now waiting for the user rather than working.
                loading.dismiss()
            }
        }
    }

    /**
     * Both dialogs are dismissed before unregistering and before super.onDestroy, so no dialog
     * outlives the window it is attached to.
     */
    override fun onDestroy() {
        loading.dismiss()
        dialog?.dismiss()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
