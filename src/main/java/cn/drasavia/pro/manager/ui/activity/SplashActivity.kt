/*
 * Plays splash_alpha_anim on the splash image and opens HomeActivity when the animation ends.
 */
package cn.drasavia.pro.manager.ui.activity

import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.goActivity

class SplashActivity : BaseActivity() {

    override fun initLayout() = R.layout.activity_splash

    override fun initView() {
        val splashAnim = AnimationUtils.loadAnimation(this, R.anim.splash_alpha_anim)
        splashAnim?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                // Navigation waits for the animation's end, so the splash is visible for the
                // animation's full duration. The second argument to goActivity is true.
                goActivity(HomeActivity::class.java, true, null)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })
        findViewById<ImageView>(R.id.iv_splash).startAnimation(splashAnim)
    }
}
