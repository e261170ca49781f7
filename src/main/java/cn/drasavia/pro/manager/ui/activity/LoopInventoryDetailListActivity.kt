/*
 * Shows a paged list of loop-inventory detail rows fetched from a cabinet over Bluetooth or a
 * socket, chosen by the stored connect_mode. initData reads the device, login ID, tag, sum and
 * date from the intent and finishes early if any required value is missing; otherwise getData
 * sends a 501 command whose start offset is the number of rows already held by the adapter.
 * Replies arrive through EventBus as ToManagerInfo, and onEvent handles type 402 by appending rows
 * and ending the load-more state. Registering in onCreate and unregistering in onDestroy bound the
 * period in which replies are received.
 */
package cn.drasavia.pro.manager.ui.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.entity.ToCabinetInfo
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.ui.adapter.LoopInventoryDetailListAdapter
import cn.drasavia.pro.manager.utils.Preference
import cn.drasavia.pro.manager.view.ProgressDialog
import cn.drasavia.pro.manager.finish
import cn.drasavia.pro.manager.goActivity
import cn.drasavia.pro.manager.toast

import com.clj.fastble.data.BleDevice
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_loop_inventory_detail_list.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * describe: 循环盘点盘点详情列表
 */
class LoopInventoryDetailListActivity : BaseActivity() {

    private var bleDevice: BleDevice? = null

    private var loginID: String? = null
    /**
     * Together with sum, -1 acts as the "not supplied" value that makes initData close the screen.
     */
    private var tag: Int = -1
    private var sum: Int = -1
    private var date: Long = 0L

    private val adapter by lazy { LoopInventoryDetailListAdapter(this) }

    /**
     * Persisted setting: 1 means Bluetooth and 2 means socket; any other value skips both the
     * connection checks and sending.
     */
    private var connectMode by Preference("connect_mode", 0)

    private val loading by lazy { ProgressDialog(this, null, false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        loading.dismiss()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun initLayout(): Int {
        return R.layout.activity_loop_inventory_detail_list
    }

    override fun initView() {
        super.initView()
        tv_title.text = "循环盘点"

        recycler_view.layoutManager = LinearLayoutManager(this)
        // Only taps on bt_operation open the detail screen, which receives the tapped row as a
        // Serializable plus the same BLE device.
        adapter.setChildClickListener(arrayListOf(R.id.bt_operation)) { _, item, _ ->
            val bundle = Bundle()
            bundle.putSerializable("intent_key_goodsinfo", item)
            bundle.putParcelable("key_bledevice", bleDevice)
            goActivity(LoopInventoryDetailActivity::class.java, false, bundle)
        }
        recycler_view.adapter = adapter
        // With pull-to-refresh off, load-more is the only trigger for getData after the first
        // request, so the list only grows.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            getData()
        }
    }

    override fun initData() {
        bleDevice = intent.getParcelableExtra("key_bledevice")
        loginID = intent.getStringExtra("loginID")
        tag = intent.getIntExtra("tag", -1)
        sum = intent.getIntExtra("sum", -1)
        date = intent.getLongExtra("date", 0L)
        // The login ID is checked first, then the sentinels; for example, a missing "tag" extra
        // yields -1 and closes the screen with the data-error toast.
        if (loginID == null) {
            toast("未找到快递员ID")
            finish()
        } else if (tag == -1 || sum == -1) {
            toast("数据异常请重试")
            finish()
        } else {
            getData()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Runs on returning from another activity, such as the detail screen, and closes this one
        // if the cabinet link has dropped meanwhile.
        checkIsConnect()
    }

    /**检查连接状态*/
    private fun checkIsConnect() {
        when (connectMode) {
        //蓝牙连接
            1 -> {
                BleManager.checkIsConnect(bleDevice) {
                    finish(R.string.cabinet_connect_disconnect)
                }
            }
        //socket连接
            2 -> {
                NettyManager.checkIsConnect {
                    //已断开
                    finish(R.string.cabinet_connect_disconnect)
                }
            }
        //无连接
            else -> {
            }
        }
    }

    /**
     * Requests the next page: inventory_start is the count of rows already shown, so 0 asks for the
     * first page and 20 after twenty rows asks for the rows after those.
     */
    private fun getData() {
        // The dialog stays up until onEvent receives a 402 reply or onDestroy dismisses it.
        loading.show("循环盘点详情列表数据...")
        //step 1 创建命令
        val msg = Gson().toJson(
            ToCabinetInfo(501,
                inventory_tag = tag, inventory_server_date = date, inventory_loginID = loginID, inventory_start = adapter.data.size.toLong()))

        //step 2 发送命令
        when (connectMode) {
        //蓝牙连接
            1 -> {
                BleManager.checkIsConnect(bleDevice, {
                    //已连接
                    BleManager.sendMsg(bleDevice, msg)
                }) {
                    //已断开
                    finish(R.string.cabinet_connect_disconnect)
                }
            }
        //socket连接
            2 -> {
                NettyManager.checkIsConnect({
                    NettyManager.sendMsg(msg)
                }) {
                    //已断开
                    finish(R.string.cabinet_connect_disconnect)
                }
            }
        //无连接
            else -> {
            }
        }
    }

    /**
     * Runs on the main thread because it changes the adapter and the refresh layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) //在ui线程执行
    fun onEvent(info: ToManagerInfo?) {
        // The safe call means a null event or any other type is ignored without touching the
        // dialog.
        if (info?.type == 402) {
            //step 1 处理结果
            when {
                info.loop_inventory_detail_list != null && info.loop_inventory_detail_list!!.isNotEmpty() -> {
                    // Existing rows mean this reply answers a load-more request, so its spinner is
                    // ended; the first page needs no such call.
                    if (adapter.data.size > 0) {
                        //有数据 加载数据
                        adapter.addAll(info.loop_inventory_detail_list!!)
                        refreshLayout.finishLoadMore()
                    } else {
                        //无数据 设置数据
                        adapter.addAll(info.loop_inventory_detail_list!!)
                    }
                }
                // An empty reply after rows exist means the end is reached: with 40 rows shown and
                // nothing returned, the no-more-data footer stops further load-more; with no rows
                // at all, a toast is shown instead.
                adapter.data.size > 0 -> {
                    //已无更多数据
                    refreshLayout.finishLoadMoreWithNoMoreData()
                }
                else -> {
                    //数据为空
                    toast("暂无数据")
                }
            }
            loading.dismiss()
        }
    }
}
