/*
 * Robolectric tests of the cabinet location screen with its AMap map view and DingTalk sharing.
 * Helpers fake the phone's GPS fix with location permission, open the screen from the home list,
 * drag the map, toggle the active network and install a DingTalk package of a chosen version.
 * circles() draws the map onto a bitmap canvas and reads back the circle centres the shadow canvas
 * recorded. The tests cover the shown fix and its single circle, the 300 m limit on moving the
 * map, the order of checks before sharing text or an image, and the toast for each answer DingTalk
 * sends back.
 */
package cn.drasavia.pro.manager.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.closeAll
import cn.drasavia.pro.manager.ddshare.DDShareActivity
import cn.drasavia.pro.manager.idleFor
import cn.drasavia.pro.manager.lastToast
import cn.drasavia.pro.manager.open
import cn.drasavia.pro.manager.startNext
import cn.drasavia.pro.manager.ui.activity.HomeActivity
import cn.drasavia.pro.manager.ui.activity.LocationActivity
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val gps = LocationManager.GPS_PROVIDER

    @After
    fun tearDown() = closeAll()

    /** 手机所在位置(有定位权限时的 GPS 定位) */
    private fun phoneAt(lat: Double, lng: Double) {
        // Granting fine location here is what lets the next locate succeed. Before any phoneAt
        // call, the screen shows the missing-permission error.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(gps, Location(gps).also { it.latitude = lat; it.longitude = lng })
    }

    /** 首页第二项 柜体定位(高德) */
    private fun openLocation(): LocationActivity {
        val home = open(HomeActivity::class.java)
        // These short idles give the home list time to lay out its rows and the location screen
        // time to run its first locate.
        idleFor(100)
        home.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        return startNext(home, LocationActivity::class.java).also { idleFor(100) }
    }

    private fun shown(a: LocationActivity) = a.findViewById<TextView>(R.id.tv_location).text.toString()

    /**
     * Longitude comes before latitude, the reverse of phoneAt's order: result(113.94, 22.54)
     * matches phoneAt(22.54, 113.94).
     */
    private fun result(lng: Double, lat: Double) = "定位结果\n经度:$lng\n纬度:$lat"

    /** 地图上画出的圆(圆心 x, y) */
    private fun circles(map: View): List<Pair<Float, Float>> {
        val canvas = Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888))
        map.draw(canvas)
        val shadow = shadowOf(canvas)
        // Each entry is one drawCircle call on this fresh canvas, so the list size counts the
        // circles drawn in a single pass.
        return (0 until shadow.circlePaintHistoryCount).map { shadow.getDrawnCircle(it).let { c -> c.centerX to c.centerY } }
    }

    /** 手指在地图上横向拖动 dx 像素 */
    private fun drag(map: View, dx: Float) {
        val x = map.width / 2f
        val y = map.height / 2f
        listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to x + dx, MotionEvent.ACTION_UP to x + dx).forEach {
            // All three events share time 0 and the centre y, so only x changes.
            val e = MotionEvent.obtain(0, 0, it.first, it.second, y, 0)
            map.dispatchTouchEvent(e)
            e.recycle()
        }
        idleFor(10)
    }

    /** 点一下按钮: 之后 1 秒内不可再点 */
    private fun tap(button: View) {
        assertTrue(button.isEnabled)
        button.performClick()
        assertFalse(button.isEnabled)
        idleFor(1000)
        assertTrue(button.isEnabled)
    }

    private fun network(on: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On installs a connected wifi network info; off clears it, which the share check treats
        // as no network.
        shadowOf(cm).setActiveNetworkInfo(if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
    }

    private fun dingTalk(versionCode: Long) = shadowOf(app.packageManager).installPackage(PackageInfo().also {
        it.packageName = DDShareApiFactory.DD_PACKAGE
        it.longVersionCode = versionCode
    })

    @Test
    fun locateShowsFixAndCircle() {
        val loc = openLocation()
        val map = loc.findViewById<MapView>(R.id.map)
        assertEquals("定位失败\n错误码: 12\n错误描述: 缺少定位权限", shown(loc))
        assertTrue(circles(map).isEmpty())

        phoneAt(22.54, 113.94)
        loc.findViewById<View>(R.id.btn_location).performClick()
        idleFor(100)
        assertEquals(result(113.94, 22.54), shown(loc))
        val centre = map.map.projection.toScreenLocation(LatLng(22.54, 113.94)).let { it.x.toFloat() to it.y.toFloat() }
        assertEquals(listOf(centre), circles(map))

        // 再次定位: 圆心随新位置移动, 仍只有一个圆
        phoneAt(22.55, 113.95)
        loc.findViewById<View>(R.id.btn_location).performClick()
        idleFor(100)
        assertEquals(result(113.95, 22.55), shown(loc))
        // The circle sits at the same screen point as for the first fix, which holds only if the
        // camera moved to the new fix along with the circle.
        assertEquals(listOf(centre), circles(map))
    }

    @Test
    fun mapMovesOnlyWithin300m() {
        val loc = openLocation()
        val map = loc.findViewById<MapView>(R.id.map)
        // 未定位成功时拖动地图: 重新定位
        phoneAt(22.54, 113.94)
        drag(map, 50f)
        assertEquals("重新定位中....", lastToast())
        assertEquals(result(113.94, 22.54), shown(loc))

        drag(map, 100f)
        val target = map.map.cameraPosition.target
        // A rightward drag moves the camera target west, so the longitude falls below the fix and
        // the shown text follows the target.
        assertTrue(target.longitude < 113.94)
        assertEquals(result(target.longitude, target.latitude), shown(loc))

        drag(map, 400f)
        // At this zoom, a 400 px drag is more than 300 m, so the camera returns to the fix and the
        // text shows the fix again.
        assertEquals("微调距离不可超过300米", lastToast())
        assertEquals(result(113.94, 22.54), shown(loc))
        map.map.cameraPosition.target.let { assertEquals(113.94 to 22.54, it.longitude to it.latitude) }
    }

    @Test
    fun shareTextChecksThenSends() {
        phoneAt(22.54, 113.94)
        val loc = openLocation()
        val share = loc.findViewById<View>(R.id.share_text)
        val code = loc.findViewById<EditText>(R.id.et_cabinet_code)
        // The checks run in a fixed order: blank code, then network, then whether DingTalk is
        // installed, then its version. Each later case fixes the problem found by the one before.
        code.setText("  ")
        tap(share)
        assertEquals("请输入柜体编号", lastToast())
        code.setText("10001")
        network(false)
        tap(share)
        assertEquals("网络异常,请检查网络!", lastToast())
        network(true)
        tap(share)
        assertEquals("没有安装钉钉", lastToast())
        dingTalk(DDShareApiFactory.MIN_SUPPORT_VERSION_CODE - 1)
        tap(share)
        assertEquals("不支持分享", lastToast())
        assertNull(shadowOf(loc).nextStartedActivity)

        dingTalk(DDShareApiFactory.MIN_SUPPORT_VERSION_CODE)
        tap(share)
        val sent = shadowOf(loc).nextStartedActivity
        assertEquals(DDShareApiFactory.DD_PACKAGE, sent.`package`)
        // The shared text is the cabinet code line followed by the same fix text the screen shows.
        assertEquals("柜体编号: 10001\n" + result(113.94, 22.54), sent.getStringExtra(DDShareApiFactory.EXTRA_TEXT))
    }

    @Test
    fun shareImageSendsHalfSizeMapWithoutCircle() {
        phoneAt(22.54, 113.94)
        val loc = openLocation()
        val map = loc.findViewById<MapView>(R.id.map)
        val share = loc.findViewById<View>(R.id.share_image)
        tap(share)
        assertEquals("请输入柜体编号", lastToast())
        // With no cabinet code, no loading dialog appears, so this check runs before the
        // screenshot path starts.
        assertNull(ShadowDialog.getLatestDialog())

        loc.findViewById<EditText>(R.id.et_cabinet_code).setText("10001")
        network(true)
        dingTalk(DDShareApiFactory.MIN_SUPPORT_VERSION_CODE)
        share.performClick()
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        // 500 ms 后截图, 截图时不画圆
        idleFor(499)
        assertNull(shadowOf(loc).peekNextStartedActivity())
        // idleFor(499) stops one ms short, so nothing has been sent yet. runOneTask then runs the
        // pending task, and drawing the map right after shows the circle still hidden.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(circles(map).isEmpty())
        idleFor(1000)
        val png = shadowOf(loc).nextStartedActivity.getByteArrayExtra(DDShareApiFactory.EXTRA_IMAGE)
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        // The shared PNG is half the map's width and height, by integer division; for example, a
        // 200 x 101 map gives a 100 x 50 image.
        assertEquals(map.width / 2 to map.height / 2, image.width to image.height)
        assertEquals(1, circles(map).size)
        assertFalse(loading.isShowing)
    }

    @Test
    fun dingTalkAnswerShownAndClosed() {
        // 钉钉按调用方包名回到 <包名>.ddshare.DDShareActivity
        val pkg = app.packageName
        listOf(Triple(0, null, "分享成功"), Triple(-2, null, "分享取消"), Triple(-1, "签名错误", "分享失败 : 签名错误")).forEach {
            val answer = Intent().setClassName(pkg, "$pkg.ddshare.DDShareActivity")
                    .putExtra(DDShareApiFactory.EXTRA_ERR_CODE, it.first).putExtra(DDShareApiFactory.EXTRA_ERR_STR, it.second)
            // Resolving the intent proves the manifest declares an activity at the package-name
            // path that DingTalk calls back.
            assertNotNull(app.packageManager.resolveActivity(answer, 0))
            val dd = open(DDShareActivity::class.java, answer)
            assertEquals(it.third, lastToast())
            assertTrue(dd.isFinishing)
        }
    }
}
