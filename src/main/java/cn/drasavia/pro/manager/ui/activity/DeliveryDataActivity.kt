/*
 * Shows delivery data in two tabs, a delivery list and a delivery history, and updates the list
 * tab from EventBus events. The activity subscribes in onCreate and unsubscribes in onDestroy.
 * initData builds the tabs and reads the BLE device that the caller passed in. onEvent then hands
 * each result to the list fragment on page 0: type 300 fills the list, 301 removes one entry, and
 * 304 reports a failed deletion. Each of these three types closes the loading dialog.
 */
package cn.drasavia.pro.manager.ui.activity

import android.os.Bundle
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.ui.fragment.DeliveryListFragment
import cn.drasavia.pro.manager.ui.fragment.HistoryDeliveryFragment
import cn.drasavia.pro.manager.utils.Preference
import cn.drasavia.pro.manager.view.ProgressDialog
import com.clj.fastble.data.BleDevice
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import kotlinx.android.synthetic.main.activity_delivery_data.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeliveryDataActivity:BaseActivity() {


    private var fragmentPagerItemAdapter:FragmentPagerItemAdapter ?=null
    val loading by lazy { ProgressDialog(this) }
    var bleDevice: BleDevice? = null
    var connectMode by Preference("connect_mode", 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registration comes before base setup runs and is undone in onDestroy, so the
        // subscription lasts for the whole life of the activity.
        EventBus.getDefault().register(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        loading.dismiss()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun initLayout() = R.layout.activity_delivery_data

    override fun initView() {
        super.initView()
        tv_title.text = "投递信息"


    }

    override fun initData() {
        // This stays null when the caller passed no "key_bledevice" extra.
        bleDevice = intent.getParcelableExtra("key_bledevice")

        // The order of the add calls fixes the page indices: index 0 is DeliveryListFragment, and
        // onEvent casts page 0 to that type.
        var creator = FragmentPagerItems.with(this)
        creator.add("投递列表", DeliveryListFragment::class.java)
        creator.add("历史投递", HistoryDeliveryFragment::class.java)
        fragmentPagerItemAdapter = FragmentPagerItemAdapter(supportFragmentManager, creator.create())
        view_pager.adapter = fragmentPagerItemAdapter
        tab_layout.setViewPager(view_pager)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info:ToManagerInfo ?){
        // A null event gives a null type, which matches no branch. Any other type is ignored in
        // the same way.
        when(info?.type){
            300 -> {
                (fragmentPagerItemAdapter?.getPage(0) as DeliveryListFragment).setListData(info.deliverList)
                loading.dismiss()
            }
            301 -> {
                (fragmentPagerItemAdapter?.getPage(0) as DeliveryListFragment).deleteSuccess(info.pos)
                loading.dismiss()
            }
            // On a failed deletion only a toast is shown; the list is left untouched.
            304 -> {
                loading.dismiss()
                toast("删除失败")
            }

        }
    }

}
