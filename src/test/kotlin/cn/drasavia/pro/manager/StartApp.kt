/*
 * Runs the app's startup path under Robolectric and saves a screenshot. NATIVE graphics mode makes
 * drawing into the bitmap produce real pixels.
 */
package cn.drasavia.pro.manager

import cn.drasavia.pro.manager.ui.activity.HomeActivity
import cn.drasavia.pro.manager.ui.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * 应用的启动入口(README: 启动命令): 与 Android 一样先 App, 再启动页 SplashActivity, 动画结束后进入首页;
 * 打印到达界面的文字并保存截图 target/screens/home.png
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val splash = open(SplashActivity::class.java)
        // Polls for up to 100 × 100 ms = 10 s of looper time until the splash screen has started
        // its next activity. peek leaves the intent in place for startNext to take.
        for (i in 0 until 100) if (shadowOf(splash).peekNextStartedActivity() == null) idleFor(100)
        val home = startNext(splash, HomeActivity::class.java)
        idleFor(100)
        println("界面: " + home.javaClass.simpleName)
        screenTexts(home.window.decorView).forEach { println("  $it") }
        savePng(home, File("target/screens/home.png"))
        println("截图: target/screens/home.png")
    }
}
