/*
 * Extension helpers for Activity, Fragment, Context and String: toasts, starting activities,
 * reading the version, checking a mobile number, dp/sp/px conversion, the soft keyboard, a GPS
 * check and a login check. Toasts are shown through App.mApp's application context, so they need
 * App.onCreate to have run, and they do not depend on the receiver staying alive. checkIsLogin
 * combines toast, goActivity and App.finishAllActivity to send a user who is not logged in back to
 * HomeActivity.
 */
package cn.drasavia.pro.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import cn.drasavia.pro.manager.entity.LoginInfo
import cn.drasavia.pro.manager.ui.activity.HomeActivity

fun Fragment.toast(msg: String) = Toast.makeText(App.mApp.applicationContext, msg, Toast.LENGTH_SHORT).show()

/**
 * Fragment.resources throws IllegalStateException when the fragment is not attached, so call this
 * only while it is attached.
 */
fun Fragment.toast(resId: Int)
        = Toast.makeText(App.mApp.applicationContext, resources.getString(resId), Toast.LENGTH_SHORT).show()

fun Context.toast(msg: String) = Toast.makeText(App.mApp.applicationContext, msg, Toast.LENGTH_SHORT).show()

fun Context.toast(resId: Int)
        = Toast.makeText(App.mApp.applicationContext, resources.getString(resId), Toast.LENGTH_SHORT).show()


fun Activity.goActivity(clz: Class<*>, isCloseCurrent: Boolean, bundle: Bundle?) {

    // A null bundle adds no extras. The new activity starts before the current one finishes, so
    // the launch is not lost.
    val intent = Intent(this, clz)

    bundle?.let { intent.putExtras(it) }

    startActivity(intent)

    if (isCloseCurrent) {
        finish()
    }
}

fun Fragment.goActivity(clz: Class<*>, isCloseCurrent: Boolean, bundle: Bundle?) {

    val intent = Intent(activity, clz)

    bundle?.let { intent.putExtras(it) }

    startActivity(intent)

    if (isCloseCurrent) {
        activity.finish()
    }
}

fun Context.getVersionCode(): Int {
    // Returns -1 when the package lookup throws NameNotFoundException.
    var versionCode = -1
    try {
        val packInfo = this.packageManager.getPackageInfo(this.packageName, 0)
        versionCode = packInfo.versionCode
    } catch (e: PackageManager.NameNotFoundException) {
    }
    return versionCode
}

fun Context.getVersionName(): String {
    // Returns an empty string when the package lookup fails.
    var versionName = ""
    try {
        val packInfo = this.packageManager.getPackageInfo(this.packageName, 0)
        versionName = packInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
    }
    return versionName
}

/**
 * Exactly 11 digits, starting with 1 and then 3 to 9. For example, "13812345678" matches, while
 * "12812345678" fails on its second digit. A new Regex is built on each call.
 */
fun String.isMobileNO(): Boolean  = Regex("^1[3456789][0-9]{9}$").matches(this)

/**
 * 根据手机的分辩率从 dp 的单位 转成为 px(像素)
 */
fun Context.dp2px(dpValue: Float): Int {
    val scale = resources.displayMetrics.density
    // Adding 0.5 before toInt rounds to the nearest value for non-negative input. For example, at
    // density 2.0, 10.3dp gives 20.6 + 0.5 = 21.1, so 21px.
    return (dpValue * scale + 0.5f).toInt()
}

/**
 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
 */
fun Context.px2dip(pxValue: Float): Int {
    val scale = resources.displayMetrics.density
    // For example, at density 2.0, 25px gives 12.5 + 0.5 = 13.0, so 13dp.
    return (pxValue / scale + 0.5f).toInt()
}

/**
 * 将px值转换为sp 值，保证文字大小不变
 */
fun Context.px2sp(pxValue: Float): Int {
    // scaledDensity includes the user's font size setting, so the result follows that setting and
    // is not density alone.
    val fontScale = resources.displayMetrics.scaledDensity
    return (pxValue / fontScale + 0.5f).toInt()
}
/**
 * 将sp值转换为px值，保证文字大小不变
 */
fun Context.sp2px(spValue: Float): Int {
    val fontScale = resources.displayMetrics.scaledDensity
    return (spValue * fontScale + 0.5f).toInt()
}
/**
 * 打开系统键盘
 */
fun Context.openKeyBord(editText: EditText) {
    val manager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    // Shows the keyboard for the field, then toggles it with force-show flags.
    manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
}

/**
 * 关闭系统键盘
 */
fun Context.closeKeyBord(editText: EditText) {
    val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // editText.windowToken is null until the view is attached to a window.
    imm.hideSoftInputFromWindow(editText.windowToken, 0)
}

/**
 * 检测GPS是否打开
 * @return true 表示开启
 */
fun Context.checkGPSIsOpen(): Boolean {
    // Returns false when the location service is not available, without querying the provider.
    val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
    return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
}

fun Activity.checkIsLogin(callback: ((LoginInfo) -> Unit)? = null) {

    val loginInfo = App.mApp.loginInfo

    // A logged-in user goes on to the callback, if any; only a missing login sends the user back.
    if (loginInfo == null) {
        toast("请重新登录")
        val bundle = Bundle()
        // This flag tells HomeActivity that it was opened because a new login is needed.
        bundle.putBoolean(Constants.KEY_IS_RELOGIN, true)
        goActivity(HomeActivity::class.java, true, bundle)
        // startActivity only queues the launch, so this line runs before HomeActivity is created.
        // It finishes the activities already in the list.
        App.mApp.finishAllActivity()
    } else callback?.invoke(loginInfo)
}

fun Activity.finish(msg: String) {
    // The toast uses the application context, so it stays on screen after the activity finishes.
    toast(msg)
    finish()
}

fun Activity.finish(resId: Int) {
    toast(resId)
    finish()
}
