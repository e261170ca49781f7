/*
 * Robolectric tests of app start-up and of the home screen's choice between bluetooth and hotspot
 * connection. The splash test times the two-second animation and then checks the double-back exit.
 * The connect tests tap the first home item and a button in the mode dialog, then read the stored
 * connect_mode through a delegated property. hotspotOn swaps WifiManager's hidden service for a
 * proxy so the app sees the hotspot as on. The hotspot path needs that before it goes on to check
 * mobile data and look for a cabinet.
 */
package cn.drasavia.pro.manager.ui

import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.closeAll
import cn.drasavia.pro.manager.idleFor
import cn.drasavia.pro.manager.lastToast
import cn.drasavia.pro.manager.open
import cn.drasavia.pro.manager.screenTexts
import cn.drasavia.pro.manager.startNext
import cn.drasavia.pro.manager.ui.activity.HomeActivity
import cn.drasavia.pro.manager.ui.activity.LoginActivity
import cn.drasavia.pro.manager.ui.activity.SplashActivity
import cn.drasavia.pro.manager.utils.Preference
import cn.drasavia.pro.manager.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * Delegated to the same preference key the app writes, so reading it after a choice shows what
     * was saved; it reads 0 when nothing is stored.
     */
    private val connectMode by Preference("connect_mode", 0)

    @After
    fun tearDown() = closeAll()

    @Test
    fun splashOpensHomeAndBackTwiceLeaves() {
        val start = Robolectric.buildActivity(SplashActivity::class.java).create().start().resume()
        val splash = start.get()
        // Resumed but not yet drawn, the splash has started nothing, because moving on waits for
        // visible().
        assertNull(shadowOf(splash).peekNextStartedActivity())
        val t0 = SystemClock.uptimeMillis()
        start.visible() // 画出启动页: 动画 (2 s) 播放到底后进入首页
        assertTrue(SystemClock.uptimeMillis() - t0 >= 2000 && splash.isFinishing)
        val home = startNext(splash, HomeActivity::class.java)
        assertEquals(listOf("管理员", "柜体管理后台", "柜体定位(高德)"), screenTexts(home.window.decorView))

        home.onBackPressed()
        assertEquals("再按一次返回键退出应用", lastToast())
        Thread.sleep(2100) // 两次之间超过 2 s: 重新提示 (应用读的是真实时钟)
        home.onBackPressed()
        // The second press came more than 2 s after the first, so it showed the hint again instead
        // of exiting, making two toasts. Only the third press, right after, finishes the screen.
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun bluetoothOrHotspotLeadsToLogin() {
        val home = open(HomeActivity::class.java)
        choose(home, R.id.dialog_ok) // 通过蓝牙
        assertEquals(1, connectMode)
        startNext(home, LoginActivity::class.java)

        hotspotOn()
        choose(home, R.id.dialog_cancel) // 通过热点
        assertEquals(2, connectMode)
        // /proc/net/arp 里有设备时立即登录, 没有时等柜体连上热点, 最多 10 s
        waitUntil { shadowOf(home).peekNextStartedActivity() != null || home.loading.isShowing }
        // Idling 10 s of looper time lets the app's wait run out, and the login screen is still
        // expected afterwards.
        if (home.loading.isShowing) idleFor(10000)
        startNext(home, LoginActivity::class.java)
    }

    @Test
    fun hotspotPathNeedsHotspotAndMobileData() {
        val home = open(HomeActivity::class.java)
        choose(home, R.id.dialog_cancel)
        assertEquals("管理柜体后台需要打开热点", dialogMessage())
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_ok).performClick()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(home).nextStartedActivity.action)

        hotspotOn()
        // With no active network the mobile data check fails, so the dialog shows and nothing is
        // started.
        shadowOf(App.mApp.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        choose(home, R.id.dialog_cancel)
        assertEquals("请确保移动数据网络(GPRS)打开", dialogMessage())
        assertTrue(shadowOf(home).peekNextStartedActivity() == null)
    }

    /** 首页第一项"柜体管理后台", 再在连接方式的弹窗中点一个按钮 */
    private fun choose(home: HomeActivity, button: Int) {
        home.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(button).performClick()
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message).text.toString()

    /** 宿主打开热点: 隐藏接口 WifiManager.getWifiApState 读 mService.getWifiApEnabledState (13 = 已打开) */
    private fun hotspotOn() {
        val wifi = App.mApp.getSystemService(WifiManager::class.java)
        val service = ReflectionHelpers.getField<Any>(wifi, "mService")
        val api = Class.forName("android.net.wifi.IWifiManager")
        // Every other call goes to the saved real service, so only the hotspot state is faked.
        // args is null for methods with no parameters, hence the empty array.
        ReflectionHelpers.setField(wifi, "mService", Proxy.newProxyInstance(api.classLoader, arrayOf(api)) { _, m, args ->
            if (m.name == "getWifiApEnabledState") 13 else m.invoke(service, *(args ?: arrayOf()))
        })
    }
}
