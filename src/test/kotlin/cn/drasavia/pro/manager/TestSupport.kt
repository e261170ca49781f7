package cn.drasavia.pro.manager

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * 测试与启动共用: 推进主线程、等待条件、读屏幕文字、截图
 */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** 等待后台线程(网络、柜体)的结果回到主线程, 直到 cond 成立 */
fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** 当前界面启动的下一个界面, 按 Android 的方式建立并显示 */
fun <T : Activity> startNext(from: Activity, clz: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity started")
    if (intent.component?.className != clz.name) throw AssertionError("started ${intent.component?.className}")
    return Robolectric.buildActivity(clz, intent).setup().get()
}

/** 可见的文字(TextView 的文字, 没有时为提示), 按界面顺序 */
fun screenTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf((view.text?.toString() ?: "").ifEmpty { view.hint?.toString() ?: "" }).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
    else -> emptyList()
}

fun savePng(activity: Activity, file: File) {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
