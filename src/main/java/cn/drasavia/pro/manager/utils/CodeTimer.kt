/*
 * Counts down on a button: disables it when built, shows the remaining whole seconds with a suffix
 * on each tick, and re-enables it with new text when done.
 */
package cn.drasavia.pro.manager.utils

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.widget.Button

class CodeTimer(private val btn: Button, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    init {
        btn.isEnabled = false
    }

    @SuppressLint("SetTextI18n")
    override fun onTick(millisUntilFinished: Long) {
        btn.text = (millisUntilFinished / 1000).toString() + "秒"
    }

    override fun onFinish() {
        btn.text = "重新获取"
        btn.isEnabled = true
    }
}
