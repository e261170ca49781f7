/*
 * Helpers shared by the tests. Activities opened through open are recorded so that closeAll can
 * tear them down, and startNext and click follow the intent an activity has just started. login
 * drives the real login screen against the backend server, which the lazy property starts once.
 * Waiting comes in two forms: idleFor advances the main looper's clock, while waitUntil polls in
 * real time for work done on other threads.
 */
package cn.drasavia.pro.manager

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.drasavia.pro.manager.ui.activity.LoginActivity
import cn.drasavia.pro.manager.ui.activity.ManagerActivity
import cn.drasavia.pro.manager.utils.Preference
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer
import java.io.File
import java.time.Duration

/**
 * 测试与启动共用: 推进主线程、等待条件、读屏幕文字、截图
 */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** 等待后台线程(网络、柜体)的结果回到主线程, 直到 cond 成立 */
fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
    // The timeout is in wall-clock time because the awaited work runs on real threads. Each pass
    // drains the main looper, checks cond, then sleeps 20 ms.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** 测试中打开的界面, closeAll() 按后开先关的顺序销毁 */
private val opened = ArrayList<ActivityController<*>>()

fun <T : Activity> open(clz: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(clz, intent).also { opened.add(it) }.setup().get()

/** 当前界面启动的下一个界面, 按 Android 的方式建立并显示 */
fun <T : Activity> startNext(from: Activity, clz: Class<T>): T {
    // nextStartedActivity removes the intent from the queue, so each started activity can be
    // followed only once. Passing the intent on keeps its extras.
    val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity started")
    if (intent.component?.className != clz.name) throw AssertionError("started ${intent.component?.className}")
    return open(clz, intent)
}

/** 点 view, 返回它打开的界面 */
fun <T : Activity> click(from: Activity, view: View, clz: Class<T>): T {
    view.performClick()
    return startNext(from, clz)
}

/** 列表的第 pos 行(先滚动到它) */
fun row(rv: RecyclerView, pos: Int): View {
    rv.scrollToPosition(pos)
    idleFor(100)
    // Scrolling and idling give the row a chance to be laid out; !! fails the test if it still has
    // no holder.
    return rv.findViewHolderForAdapterPosition(pos)!!.itemView
}

/** 点管理后台的第 i 项, 返回它打开的界面 */
fun <T : Activity> entry(hub: ManagerActivity, i: Int, clz: Class<T>) = click(hub, row(hub.findViewById(R.id.recycler_view), i), clz)

fun closeAll() {
    // Later screens close first, and screens that are already destroyed are skipped.
    opened.asReversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    opened.clear()
    shadowOf(Looper.getMainLooper()).idle()
}

/** 可见的文字(TextView 的文字, 没有时为提示), 按界面顺序 */
fun screenTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    // EditText and Button are TextViews too. Empty text falls back to the hint and a blank result
    // is dropped, so an empty field with hint X yields X.
    view is TextView -> listOf((view.text?.toString() ?: "").ifEmpty { view.hint?.toString() ?: "" }).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
    else -> emptyList()
}

fun savePng(activity: Activity, file: File) {
    val root = activity.window.decorView
    // Sizes are raised to at least 1 because createBitmap rejects a zero width or height, as for a
    // screen that was never laid out.
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** 后台服务替身: 每个 JVM 启动一次, 应用的 api.base.url 指向它 */
val backend: BackendServer by lazy {
    // Port 0 lets the system pick a free port.
    BackendServer.start(0, "stubs/backend/backend-data.json").also {
        System.setProperty("api.base.url", "http://127.0.0.1:${it.port()}/")
    }
}

const val MANAGER_PHONE = "13800000001"
const val CABINET_CODE = "10001"

/**
 * 按应用的流程登录: 选择连接方式(1 蓝牙, 2 wifi热点), 获取动态密码(读替身"发出"的短信), 登录;
 * 返回登录后启动的界面(蓝牙: BleConnectActivity, wifi: 推送后的 ManagerActivity)
 */
fun <T : Activity> login(mode: Int, next: Class<T>, phone: String = MANAGER_PHONE, cabinet: String = CABINET_CODE): T {
    // Touching backend starts the server before LoginActivity is created.
    backend
    // The hub reads this same key, so the mode set here decides which connection ManagerActivity
    // starts.
    var connectMode by Preference("connect_mode", 0)
    connectMode = mode
    val login = open(LoginActivity::class.java)
    login.findViewById<EditText>(R.id.et_cabinet_code).setText(cabinet)
    login.findViewById<EditText>(R.id.et_phone).setText(phone)
    // The previous code is recorded first, so the wait below sees a new code even if this phone
    // already had one.
    val sms = backend.lastSms(phone)
    login.findViewById<Button>(R.id.btn_get_code).performClick()
    waitUntil { backend.lastSms(phone) != sms }
    login.findViewById<EditText>(R.id.et_pwd).setText(backend.lastSms(phone))
    login.findViewById<Button>(R.id.btn_login).performClick()
    // peek only checks; startNext then takes the intent and checks its class.
    waitUntil { shadowOf(login).peekNextStartedActivity() != null }
    return startNext(login, next)
}

/** 最近一次 Toast 的文字 */
fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
