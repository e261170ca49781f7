/*
 * Management hub reached after login. It shows five entries in a two-column grid and acts on the
 * saved connect_mode: mode 1 checks the passed BLE device and subscribes to its notifications, and
 * mode 2 starts a Netty server and waits for the cabinet. Incoming cabinet messages are posted to
 * EventBus for whichever screen listens, and the status line shows connected or not connected. Any
 * other mode value starts no connection and leaves the status text as it is.
 */
package cn.drasavia.pro.manager.ui.activity

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import cn.drasavia.pro.manager.Constants
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.goActivity
import cn.drasavia.pro.manager.ui.adapter.ManagerAdapter
import cn.drasavia.pro.manager.utils.Preference
import com.clj.fastble.data.BleDevice
import kotlinx.android.synthetic.main.activity_manager.*
import org.greenrobot.eventbus.EventBus

/**
 * 柜体管理后台: 建立与柜体的通讯(蓝牙监听或 wifi 热点下的 Netty 服务), 柜体消息经 EventBus 转给等待的界面
 */
class ManagerActivity : BaseActivity() {

    private val managerAdapter by lazy { ManagerAdapter(this) }
    private val data = arrayListOf("基础设置", "投递信息", "盘点管理", "管理开箱", "运维管理")
    /**
     * Indexed in step with data: the entry at position i opens pages[i], so both lists must keep
     * the same order and length.
     */
    private val pages = arrayOf(BasicSettingActivity::class.java, DeliveryDataActivity::class.java,
            InventoryManagementActivity::class.java, ManagementOpenBoxActivity::class.java,
            OperationManagementActivity::class.java)

    /**
     * The delegate reads the stored value on each access, so onDestroy sees the current mode.
     */
    private val connectMode by Preference("connect_mode", 0)//1:蓝牙 2:wifi热点
    private var bleDevice: BleDevice? = null

    override fun initLayout() = R.layout.activity_manager

    override fun initView() {
        super.initView()
        tv_title.text = "柜体管理后台"
        recycler_view.layoutManager = GridLayoutManager(this, 2)
        // 各管理界面都带上当前蓝牙设备
        managerAdapter.setItemClickListener {
            val bundle = Bundle()
            // bleDevice is read when an entry is clicked, so it already holds the value set in
            // initData even though initView runs first.
            bundle.putParcelable(Constants.KEY_BLEDEVICE, bleDevice)
            goActivity(pages[it], false, bundle)
        }
        recycler_view.adapter = managerAdapter
        managerAdapter.addAll(data)
    }

    override fun initData() {
        bleDevice = intent.getParcelableExtra(Constants.KEY_BLEDEVICE)
        when (connectMode) {
            1 -> BleManager.checkIsConnect(bleDevice, {
                BleManager.notify(bleDevice) { EventBus.getDefault().post(it) }
                setConnectState(Constants.STATUS_CONNECT_SUCCESS)
            }, {
                setConnectState(Constants.STATUS_CONNECT_CLOSED)
            })
            2 -> {
                tv_connect_state.text = "等待柜体连接本机..."
                NettyManager.startServer(this, { EventBus.getDefault().post(it) }, { setConnectState(it) })
            }
        }
    }

    private fun setConnectState(status: Int) {
        // Every status other than success, including the closed status, shows as not connected.
        tv_connect_state.text = if (status == Constants.STATUS_CONNECT_SUCCESS) "柜体已连接" else "柜体未连接"
    }

    override fun onDestroy() {
        // 关闭 Netty 服务, 柜体连接随之断开
        if (connectMode == 2) {
            NettyManager.destroy()
        }
        super.onDestroy()
    }
}
