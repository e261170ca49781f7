/*
 * Robolectric tests of login, password change and lost-login handling, run against the backend
 * helper, which also exposes the last SMS code sent to each phone. Most tests open LoginActivity
 * or UpdatePwdActivity, type into fields with the type and click extensions, and read the toast
 * each attempt leaves. waitUntil covers answers that come back from the server. openLogin stores
 * connect mode 1 first, so a successful login leads to the bluetooth screen. One test captures
 * OkHttp's java.util.logging output during two logins; another maps request exceptions straight to
 * the messages ExceptionHandle returns.
 */
package cn.drasavia.pro.manager.ui

import android.app.Activity
import android.view.View
import android.widget.EditText
import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.CABINET_CODE
import cn.drasavia.pro.manager.MANAGER_PHONE
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.backend
import cn.drasavia.pro.manager.closeAll
import cn.drasavia.pro.manager.lastToast
import cn.drasavia.pro.manager.login
import cn.drasavia.pro.manager.net.ExceptionHandle
import cn.drasavia.pro.manager.open
import cn.drasavia.pro.manager.startNext
import cn.drasavia.pro.manager.ui.activity.BleConnectActivity
import cn.drasavia.pro.manager.ui.activity.HomeActivity
import cn.drasavia.pro.manager.ui.activity.LoginActivity
import cn.drasavia.pro.manager.ui.activity.ManagerActivity
import cn.drasavia.pro.manager.ui.activity.OperationManagementActivity
import cn.drasavia.pro.manager.ui.activity.UpdatePwdActivity
import cn.drasavia.pro.manager.utils.Preference
import cn.drasavia.pro.manager.waitUntil
import com.google.gson.JsonSyntaxException
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** 登录 (热点方式会启动端口 6666 的服务: flock), 修改密码, 登录失效后重新登录 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @After
    fun tearDown() = closeAll()

    @Test
    fun loginOpensTheScreenOfTheConnectMode() {
        // OkHttp 在这里经 java.util.logging 写日志
        val logged = ArrayList<String>()
        // A handler on OkHttp's logger collects every message logged while both logins run. It is
        // removed before the assertions so that later tests are not affected.
        val okLog = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(r: LogRecord) { logged.add(r.message) }
            override fun flush() {}
            override fun close() {}
        }
        okLog.addHandler(handler)
        // Mode 2 ends on ManagerActivity and mode 1 on BleConnectActivity. The uid and cabinet
        // code asserted below are the state left by the second, bluetooth login.
        login(2, ManagerActivity::class.java) // 推送给柜体后进入管理主界面
        login(1, BleConnectActivity::class.java)
        okLog.removeHandler(handler)
        assertEquals(101, App.mApp.loginInfo!!.uid)
        assertEquals(CABINET_CODE, App.mApp.cabinetCode)
        // 非调试版不把请求写进日志: 日志里没有登录用的动态密码
        assertTrue(logged.none { backend.lastSms(MANAGER_PHONE) in it })
    }

    @Test
    fun loginChecksFieldsAndServerAnswers() {
        // This bare reference only makes sure backend is initialised before LoginActivity opens.
        backend
        val login = open(LoginActivity::class.java)
        fun tryLogin(cabinet: String, phone: String, pwd: String): String? {
            login.type(R.id.et_cabinet_code, cabinet)
            login.type(R.id.et_phone, phone)
            login.type(R.id.et_pwd, pwd)
            login.click(R.id.btn_login)
            return lastToast()
        }
        // The checks go in field order: cabinet code, phone, phone format, password. Each case
        // leaves exactly one field wrong.
        assertEquals("请输入要管理的柜体编号", tryLogin("", MANAGER_PHONE, "1"))
        assertEquals("手机号码不能为空", tryLogin(CABINET_CODE, "", "1"))
        assertEquals("手机号码不符合规则,请重新输入!", tryLogin(CABINET_CODE, "12800000001", "1"))
        assertEquals("密码不能为空", tryLogin(CABINET_CODE, MANAGER_PHONE, ""))
        tryLogin(CABINET_CODE, MANAGER_PHONE, "x")
        waitUntil { lastToast() == "密码错误" } // 服务端的 msg

        val other = "13800000002" // 柜体 10002 的管理员
        login.type(R.id.et_phone, other)
        login.click(R.id.btn_get_code)
        waitUntil { lastToast() == "请输入接收到的动态码!60秒之后可重新获取" }
        // A valid code for a phone that manages another cabinet still fails, and nothing is stored
        // or started.
        tryLogin(CABINET_CODE, other, backend.lastSms(other))
        waitUntil { lastToast() == "您没有该柜体的管理员身份" }
        assertNull(App.mApp.loginInfo)
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun changedPasswordLogsIn() {
        val login = openLogin()
        login.click(R.id.btn_update_pwd)
        val update = startNext(login, UpdatePwdActivity::class.java)
        // The SMS code from before the request is kept so the wait can tell when a new code
        // arrives.
        val sms = backend.lastSms(MANAGER_PHONE)
        update.type(R.id.et_phone, MANAGER_PHONE)
        update.click(R.id.btn_get_code)
        waitUntil { backend.lastSms(MANAGER_PHONE) != sms }
        update.type(R.id.et_code, backend.lastSms(MANAGER_PHONE))
        update.type(R.id.et_pwd, "a1b2c3")
        update.type(R.id.et_confirm_pwd, "a1b2c3")
        update.click(R.id.btn_confirm)
        waitUntil { update.isFinishing }
        assertEquals("修改成功", lastToast())

        login.type(R.id.et_cabinet_code, CABINET_CODE)
        login.type(R.id.et_phone, MANAGER_PHONE)
        login.type(R.id.et_pwd, "a1b2c3")
        login.click(R.id.btn_login)
        // Login with the new password succeeds, and connect mode 1, stored by openLogin, sends it
        // to the bluetooth screen.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        startNext(login, BleConnectActivity::class.java)
    }

    @Test
    fun updatePwdChecksFieldsAndCode() {
        val update = startNext(openLogin().apply { click(R.id.btn_update_pwd) }, UpdatePwdActivity::class.java)
        fun confirm(phone: String, code: String, pwd: String, again: String): String? {
            update.type(R.id.et_phone, phone)
            update.type(R.id.et_code, code)
            update.type(R.id.et_pwd, pwd)
            update.type(R.id.et_confirm_pwd, again)
            update.click(R.id.btn_confirm)
            return lastToast()
        }
        val phone = "13800000002"
        assertEquals("手机号码不能为空", confirm("", "1", "123456", "123456"))
        // Ten digits fails the format check.
        assertEquals("手机号码格式不正确", confirm("1380000000", "1", "123456", "123456"))
        assertEquals("验证码不能为空", confirm(phone, "", "123456", "123456"))
        assertEquals("密码不能为空", confirm(phone, "1", "", "123456"))
        assertEquals("确认密码不能为空", confirm(phone, "1", "123456", ""))
        // Five characters fails the length check even though both entries match.
        assertEquals("密码长度不合法,密码长度必须是6位", confirm(phone, "1", "12345", "12345"))
        assertEquals("两次输入的密码不同", confirm(phone, "1", "123456", "123457"))
        confirm(phone, "x", "123456", "123456")
        waitUntil { lastToast() == "验证码错误" } // 服务端的 msg, 界面不关
        assertTrue(!update.isFinishing)
    }

    @Test
    fun lostLoginGoesBackToLogin() {
        val home = open(HomeActivity::class.java)
        // With no login info, the upload tap shows a toast and finishes both screens. It then
        // starts the home screen, which goes on to login.
        val operation = open(OperationManagementActivity::class.java) // App.mApp.loginInfo == null
        operation.click(R.id.bt_upload_data_table)
        assertEquals("请重新登录", lastToast())
        assertTrue(home.isFinishing && operation.isFinishing)
        val again = startNext(operation, HomeActivity::class.java)
        startNext(again, LoginActivity::class.java)
    }

    @Test
    fun requestErrorsBecomeMessages() {
        assertEquals("网络连接异常", ExceptionHandle.handleException(ConnectException()))
        assertEquals("网络连接异常", ExceptionHandle.handleException(SocketTimeoutException()))
        // A 404 HTTP error maps to the same network message as a refused or timed-out connection.
        assertEquals("网络连接异常", ExceptionHandle.handleException(HttpException(Response.error<Any>(404, ResponseBody.create(null, "")))))
        assertEquals("数据解析异常", ExceptionHandle.handleException(JsonSyntaxException("")))
        assertEquals("未知错误", ExceptionHandle.handleException(IllegalStateException()))
    }

    /** 首页选了蓝牙方式后的登录界面 */
    private fun openLogin(): LoginActivity {
        backend
        // This uses the same key and default as the app's stored connect mode; writing 1 selects
        // the bluetooth path.
        var connectMode by Preference("connect_mode", 0)
        connectMode = 1
        return open(LoginActivity::class.java)
    }

    private fun Activity.type(id: Int, text: String?) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
}
