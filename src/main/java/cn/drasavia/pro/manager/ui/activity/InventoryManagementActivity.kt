/*
 * Shows a two-tab inventory screen (loop inventory and full inventory) and routes cabinet
 * responses, received over EventBus, into the matching tab's fragment. The subscription lasts from
 * onCreate to onDestroy. initData sets the page order, and onEvent depends on that order when it
 * looks up fragments by index. When the activity restarts, it checks the cabinet link for the
 * stored connection mode. Each handled response type dismisses the shared loading dialog, except
 * type 410 when isLoading is not true.
 */
package cn.drasavia.pro.manager.ui.activity

import android.os.Bundle
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.finish
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.ui.fragment.AllInventoryFragment
import cn.drasavia.pro.manager.ui.fragment.LoopInventoryFragment
import cn.drasavia.pro.manager.utils.Preference
import cn.drasavia.pro.manager.view.ProgressDialog
import com.clj.fastble.data.BleDevice
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import kotlinx.android.synthetic.main.activity_inventory_management.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class InventoryManagementActivity : BaseActivity() {

    var bleDevice: BleDevice? = null

    val loading: ProgressDialog by lazy { ProgressDialog(this, null, false) }

    /**
     * Stored under "connect_mode" with default 0; checkIsConnect checks nothing for 0 or any value
     * other than 1 or 2.
     */
    var connectMode by Preference("connect_mode", 0)

    private var fragmentPagerItemAdapter: FragmentPagerItemAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Paired with the unregister in onDestroy, so events reach this activity only while it
        // exists.
        EventBus.getDefault().register(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        loading.dismiss()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun initLayout(): Int = R.layout.activity_inventory_management

    override fun initView() {
        super.initView()
        tv_title.text = "盘点管理"
    }

    override fun initData() {
        // Stays null if the intent lacks this extra; it is passed on unchanged to
        // BleManager.checkIsConnect.
        bleDevice = intent.getParcelableExtra("key_bledevice")

        // The add order fixes the indexes: loop inventory is page 0 and full inventory is page 1,
        // matching the getPage calls in onEvent.
        val pages = FragmentPagerItems.with(this)
                .add("循环盘点", LoopInventoryFragment::class.java)
                .add("全面盘点", AllInventoryFragment::class.java)
                .create()

        fragmentPagerItemAdapter = FragmentPagerItemAdapter(supportFragmentManager, pages)

        view_pager.adapter = fragmentPagerItemAdapter
        tab_layout.setViewPager(view_pager)
    }

    override fun onRestart() {
        super.onRestart()
        // Runs only when returning from the stopped state, not on first creation.
        checkIsConnect()
    }

    /**
     * 判断连接状态
     */
    private fun checkIsConnect() {
        when (connectMode) {
            // 1: Bluetooth, 2: network (Netty)
            1 -> BleManager.checkIsConnect(bleDevice) {
                finish(R.string.cabinet_connect_disconnect)
            }
            2 -> NettyManager.checkIsConnect {
                finish(R.string.cabinet_connect_disconnect)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: ToManagerInfo?) {
        when (info?.type) {
            409 -> {
                val fragment: AllInventoryFragment = fragmentPagerItemAdapter?.getPage(1) as AllInventoryFragment
                fragment.setListData(info.box_use_info)

                loading.dismiss()
            }
            400 -> {
                val list = info.loop_inventory_data
                // A null or empty list shows a toast instead of updating the fragment; the dialog
                // is dismissed in both cases.
                if (list?.isNotEmpty() == true) {
                    val fragment: LoopInventoryFragment = fragmentPagerItemAdapter?.getPage(0) as LoopInventoryFragment
                    fragment.setListData(info)
                } else
                    toast("暂无数据")

                loading.dismiss()
            }
            410 -> {
                val msg = info.toast_msg
                if (msg != null)
                    toast(msg)
                // A null or false isLoading leaves the dialog showing.
                if (info.isLoading == true)
                    loading.dismiss()
            }
            // Only the types 409, 400, 410 and 401 are handled; any other type, or a null info, is
            // ignored.
            401 -> loading.dismiss()
        }
    }
}
