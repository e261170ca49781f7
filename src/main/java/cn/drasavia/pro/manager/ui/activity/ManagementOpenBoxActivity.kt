/*
 * Runs the manual box-opening screen for a cabinet reached either over Bluetooth or over a network
 * link, picked by the stored connect_mode preference. On load it shows a progress dialog and sends
 * a type 305 ToCabinetInfo message. The cabinet's replies arrive as ToManagerInfo events on the
 * main thread. A type 205 reply stores the version and sub-box count and only then builds the two
 * tab fragments. Leaving always passes through a confirmation dialog whose confirm button calls
 * quit, which sends a type 302 message and closes on a type 201 event, or closes at once when the
 * link is down.
 */
package cn.drasavia.pro.manager.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.widget.TextView
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.cabinetconnect.NettyManager
import cn.drasavia.pro.manager.entity.ToCabinetInfo
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.finish
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.ui.fragment.LoopOpenBoxFragment
import cn.drasavia.pro.manager.ui.fragment.SingleOpenBoxFragment
import cn.drasavia.pro.manager.utils.Preference
import cn.drasavia.pro.manager.view.CommonDialog
import cn.drasavia.pro.manager.view.ProgressDialog
import com.clj.fastble.data.BleDevice
import com.google.gson.Gson
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ManagementOpenBoxActivity : BaseActivity() {

    /**
     * Read from the launching intent in initData; only the Bluetooth branches (connectMode 1) use
     * it.
     */
    var bleDevice: BleDevice? = null
    var cabinetVersion = 0f
    var cabinetSubTotalBoxCount = 0
    var layerData = arrayOf("无", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            "AA", "AB", "AC", "AD", "AE", "AF", "AG", "AH", "AI", "AJ", "AK", "AL", "AM", "AN")

    private var fragmentPagerItemAdapter: FragmentPagerItemAdapter? = null

    /**
     * One ProgressDialog per activity. It is shown before each request and hidden by the 202, 203,
     * 204 or 205 events, or in onDestroy.
     */
    val loading by lazy {
        ProgressDialog(this, null, false)
    }

    /**
     * Stored under connect_mode with default 0. With 0 neither when branch in getCabinetInfo or
     * quit matches, so no message is sent.
     */
    var connectMode: Int by Preference("connect_mode", 0)

    /**
     * Built on first show. Confirm dismisses it and calls quit, so the activity stays open until
     * the cabinet answers or the link check fails.
     */
    private val dialog: Dialog by lazy {
        CommonDialog(this).setDialogTitle("温馨提示")
                .setDialogMessage("确认退出管理开箱页面?")
                .setRightBtnClick {
                    it.dismiss()
                    quit()
                }
    }

    override fun initLayout() = R.layout.activity_management_open_box

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).run {
            text = "管理开箱"
        }
        // The toolbar back arrow asks for the same confirmation as the system back key.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dialog.show()
        }
    }

    override fun initData() {
        // Must be set before getCabinetInfo, because the Bluetooth branch sends through this
        // device.
        bleDevice = intent.getParcelableExtra<BleDevice>("key_bledevice")
        getCabinetInfo()
    }

    private fun initFragment() {
        val creator = FragmentPagerItems.with(this)
                .add("单个开箱", SingleOpenBoxFragment::class.java)
                .add("循环开箱", LoopOpenBoxFragment::class.java)
        // Page order matters: onEvent fetches page 1 and casts it to LoopOpenBoxFragment.
        fragmentPagerItemAdapter = FragmentPagerItemAdapter(supportFragmentManager, creator.create())
        findViewById<ViewPager>(R.id.view_pager).adapter = fragmentPagerItemAdapter
        findViewById<SmartTabLayout>(R.id.tab_layout).setViewPager(findViewById(R.id.view_pager))
    }

    private fun getCabinetInfo() {
        loading.show("获取柜体信息...")
        val msg = Gson().toJson(ToCabinetInfo(305))
        // 1: Bluetooth, 2: network
        when (connectMode) {
            // Sending only starts the request. The answer comes back asynchronously through
            // onEvent, and the loading dialog stays up until then.
            1 -> BleManager.checkIsConnect(bleDevice,
                    connected = {
                        BleManager.sendMsg(bleDevice, msg)
                    },
                    unConnected = {
                        finish(R.string.cabinet_connect_disconnect)
                    })
            2 -> NettyManager.checkIsConnect(
                    connected = {
                        NettyManager.sendMsg(msg)
                    },
                    unConnected = {
                        finish(R.string.cabinet_connect_disconnect)
                    })
        }
    }

    internal fun quit() {
        loading.show("正在退出...")
        val msg = Gson().toJson(ToCabinetInfo(302))
        when (connectMode) {
            // Unlike getCabinetInfo, a dropped link here finishes without a disconnect message,
            // since the user already chose to leave.
            1 -> BleManager.checkIsConnect(bleDevice,
                    connected = {
                        BleManager.sendMsg(bleDevice, msg)
                    },
                    unConnected = {
                        finish()
                    })
            2 -> NettyManager.checkIsConnect(
                    connected = {
                        NettyManager.sendMsg(msg)
                    },
                    unConnected = {
                        finish()
                    })
        }
    }

    override fun onBackPressed() {
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Subscribing before super.onCreate means the subscription is in place before any of the
        // base class's setup runs.
        EventBus.getDefault().register(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Dismissing both dialogs before the window goes away keeps them from outliving the
        // activity.
        loading.dismiss()
        dialog.dismiss()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: ToManagerInfo?) {
        // A null event gives a null type, which matches no branch and is ignored.
        when (info?.type) {
            201 -> finish()
            202 -> {
                // A 202 event re-enables the loop page's start button. It hides loading only when
                // isLoading is true and shows toast_msg if one is present.
                fragmentPagerItemAdapter?.getPage(1).let {
                    (it as LoopOpenBoxFragment).setBtnStartEnable()
                    if (info.isLoading == true)
                        loading.dismiss()
                }
                info?.toast_msg?.let {
                    toast(it)
                }
            }
            203 -> loading.dismiss()
            204 -> {
                // A 204 event enables the loop page's stop button and always hides loading.
                fragmentPagerItemAdapter?.getPage(1).let {
                    (it as LoopOpenBoxFragment).setBtnStopEnable()
                    loading.dismiss()
                }
            }
            205 -> {
                // Each field is overwritten only when the reply carries it; otherwise it keeps its
                // default of 0.
                info?.cabinet_version?.let { cabinetVersion = it }
                info?.cabinet_sub_total_box_count?.let { cabinetSubTotalBoxCount = it }
                loading.dismiss()
                // The fragments are created only here, so the tabs stay empty until a 205 reply
                // arrives.
                initFragment()
            }
        }
    }
}
