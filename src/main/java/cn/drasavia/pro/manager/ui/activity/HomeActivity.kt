/*
 * Admin home screen with a two-item grid: cabinet management and cabinet location. Choosing
 * management asks the user to connect by hotspot or by Bluetooth and stores the choice in the
 * connect_mode preference. Both choices end on LoginActivity. The hotspot path first checks that
 * the hotspot and mobile data are on. It then waits on a background thread until some device gets
 * an IP on the hotspot, or until 10 s pass. apTag is shared by that thread, the timeout and
 * onDestroy, so only one login jump happens. Leaving the app needs two back presses.
 */
package cn.drasavia.pro.manager.ui.activity

import android.content.Intent
import android.provider.Settings
import android.support.v7.widget.GridLayoutManager
import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.goActivity
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.ui.adapter.HomeAdapter
import cn.drasavia.pro.manager.utils.NetUtils
import cn.drasavia.pro.manager.utils.Preference
import cn.drasavia.pro.manager.view.CommonDialog
import cn.drasavia.pro.manager.view.ProgressDialog
import kotlinx.android.synthetic.main.activity_home.*
import kotlin.concurrent.thread

class HomeActivity :BaseActivity(){

    private val homeAdapter by lazy { HomeAdapter(this) }
    /**
     * Each entry's position in this list is the index that the click listener switches on: 0 is
     * management, 1 is location.
     */
    private val data = arrayListOf("柜体管理后台","柜体定位(高德)")

    private var connectMode by Preference("connect_mode", 0)//连接方式 1:通过蓝牙；2：通过wifi热点
    val loading by lazy { ProgressDialog(this) }
    private var dialog: CommonDialog? = null//弹窗选择蓝牙 Or 热点方式连接锁

    override fun initLayout() = R.layout.activity_home

    override fun initView() {
        super.initView()
        tv_title.text = "管理员"

        toolbar.navigationIcon = null
        recycler_view.layoutManager = GridLayoutManager(this, 2)
        homeAdapter.setItemClickListener {
            when(it){
                0 -> {//柜体管理后台
                    selectMode()
                }
                1 -> {//柜体定位(高德)
                    goActivity(LocationActivity::class.java, false, null)
                }
            }
        }
        recycler_view.adapter = homeAdapter
        homeAdapter.addAll(data)
    }

    override fun initData() {
        // When the caller flags a relogin, the login screen opens as soon as the home screen
        // loads.
        if (intent.getBooleanExtra("key_is_relogin", false)) {
            goActivity(LoginActivity::class.java, false, null)
        }
    }


    /**
     * 选择蓝牙或wifi方式连接锁
     */
    private fun selectMode() {
        dialog = CommonDialog(this).setDialogTitle("温馨提示")
                .setDialogMessage("请选择与柜体的连接方式")
                .setLeftText("通过热点").setRightText("通过蓝牙")
                .setLeftBtnClick {
                    it.dismiss()
                    // The mode is saved before the hotspot and mobile-data checks. If a check
                    // fails and returns early, the preference still holds 2.
                    connectMode = 2
                    manageCabinetByWifi()//wifi热点模式下操作锁库后台
                }.setRightBtnClick {
                    it.dismiss()
                    connectMode = 1
                    goActivity(LoginActivity::class.java, false, null)
                }
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.show()
    }

    /**
     * Whichever of the 10 s timeout and the polling thread sets this first does the one login
     * jump. Each attempt starts with it reset to false; leaving the screen sets it.
     */
    var apTag = false//标记是否有wifi热点连上
    /**
     * 通过wifi热点方式管理柜体后台：检测热点和移动数据，等待柜体连上热点后跳转登录
     */
    private fun manageCabinetByWifi() {

        //1.检测是否开启热点
        if (!NetUtils.isWifiAPEnabled(this)) {
            dialog = CommonDialog(this).setDialogTitle("温馨提示")
                    .setDialogMessage("管理柜体后台需要打开热点")
                    .setLeftVisiable(false)
                    .setRightText("去打开")
                    .setRightBtnClick {
                        it.dismiss()
                        //跳转到设置界面
                        val rightIntent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                        startActivity(rightIntent)
                    }
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.show()
            // Nothing waits for the user to return from Settings. The management entry must be
            // tapped again after the hotspot is on.
            return
        }

        //确保移动数据网络(GPRS)打开
        if (!NetUtils.isGPRSEnable(this)) {
            dialog = CommonDialog(this).setDialogTitle("温馨提示")
                    .setDialogMessage("请确保移动数据网络(GPRS)打开")
                    .setLeftVisiable(false)
                    .setRightText("去打开")
                    .setRightBtnClick {
                        it.dismiss()
                        //跳转到设置界面
                        val intent = Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)
                        startActivity(intent)
                    }
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.show()
            return
        }

        //检测wifi热点下是否有ip连上，ip集合为空即没有设备连上wifi热点
        apTag = false
        thread {
            // The dialog and the 10 s timer start only when no device is connected yet. If one is
            // already connected, the loop below exits at once and the jump follows without delay.
            if (NetUtils.getConnectedIP().size == 0) {
                runOnUiThread {
                    loading.show("等待柜体连接本机热点...")
                    // The timer is posted on the application's handler, not on this activity.
                    // Setting apTag in onDestroy is what keeps it from opening login after the
                    // user has left.
                    App.mApp.handler.postDelayed({
                        if (!apTag) {//10s后如果还没有设备连上wifi热点，就跳转登录
                            apTag = true
                            loading.dismiss()
                            goActivity(LoginActivity::class.java, false, null)
                        }

                    }, 10000)

                }
            }
            // This busy loop queries the connected IPs again and again. It ends when a device
            // appears, or when the timeout or onDestroy sets apTag.
            while (NetUtils.getConnectedIP().size == 0 && !apTag) {
                //空循环，只为检测到wifi热点上面有设备连上
            }
            // If the loop ended because apTag was already set, this block does nothing.
            runOnUiThread {
                if (!apTag) {
                    apTag = true
                    loading.dismiss()
                    goActivity(LoginActivity::class.java, false, null)
                }
            }

        }
    }

    private var lastBackPressTime = 0L
    //返回键 两次点击关闭应用
    override fun onBackPressed() {
        if (checkBackPress()) {// 退出应用程序
            super.onBackPressed()
        }
    }

    private fun checkBackPress(): Boolean {
        val currentBackTime = System.currentTimeMillis()
        // Example: presses at t=1000 ms and t=2500 ms differ by 1500 ≤ 2000, so the app exits.
        // Presses at 1000 and 3500 differ by 2500, so a toast shows and the stamp moves to 3500.
        // Because the stamp starts at 0, the first press always shows the toast.
        if (currentBackTime - lastBackPressTime <= 2000) {
            return true
        } else {
            toast("再按一次返回键退出应用")
            lastBackPressTime = currentBackTime
            return false
        }
    }

    override fun onDestroy() {
        loading.dismiss()
        dialog?.dismiss()
        apTag = true // 停止等待热点的线程和 10 s 后的跳转
        super.onDestroy()
    }
}
