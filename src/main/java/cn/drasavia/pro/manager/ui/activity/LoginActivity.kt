/*
 * Admin login screen for a cabinet: it checks the phone number, requests a dynamic code, logs in
 * with cabinet code, phone and code, then routes by the stored connection mode. initView wires
 * three buttons to onClick, which dispatches to getCode, UpdatePwdActivity or login. After a
 * successful admin login, the result and the cabinet code are stored on App.mApp, and
 * pushMsg2Cabinet reads them back, so the Wi-Fi push only works after login has stored them. Each
 * request subscribes with a success and an error handler; where the loading dialog is shown, both
 * handlers dismiss it.
 */
package cn.drasavia.pro.manager.ui.activity

import android.view.View
import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.goActivity
import cn.drasavia.pro.manager.isMobileNO
import cn.drasavia.pro.manager.model.LoginModel
import cn.drasavia.pro.manager.net.ExceptionHandle
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.utils.CodeTimer
import cn.drasavia.pro.manager.utils.Preference
import cn.drasavia.pro.manager.view.ProgressDialog
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), View.OnClickListener {

    // One dialog is shared by login and pushMsg2Cabinet and is built on first use; each shows it
    // before its request and dismisses it in both callbacks.
    private val loading by lazy { ProgressDialog(this, null, false) }

    //todo 请求
    private val loginModel by lazy { LoginModel() }

    /**
     * 柜体连接方式 1:蓝牙连接 2:wifi连接
     */
    private val connectMode: Int by Preference("connect_mode", 0)


    override fun initLayout(): Int = R.layout.activity_login

    override fun initView() {
        super.initView()

        tv_title.text = "管理员登录"

        btn_login.setOnClickListener(this)
        btn_update_pwd.setOnClickListener(this)
        btn_get_code.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
        //获取验证码
            R.id.btn_get_code -> {
                getCode()
            }
        //修改密码
            R.id.btn_update_pwd -> {
                goActivity(UpdatePwdActivity::class.java, false, null)
            }
        //登录
            R.id.btn_login -> {
                login()
            }
        }
    }


    /**
     * 获取验证码
     */
    private fun getCode() {
        //获取手机号码
        val phone = et_phone.text.toString().trim()
        // Emptiness is checked before format, so a blank field gets its own message instead of the
        // format one.
        if (phone.isEmpty()) {
            toast("手机号码不能为空")
            return
        }
        //验证手机合法性
        if (!phone.isMobileNO()) {
            toast("手机号码不符合规则,请重新输入!")
            return
        }

        //计时器
        CodeTimer(btn_get_code, 60000, 1000).start()

        //todo 获取验证码
        loginModel.loginGetPwd(hashMapOf(
            "phone" to phone
        ))
            .subscribe({ response ->
                val success = ExceptionHandle.handleServerError(response)
                // The countdown was started before the request, so the button stays in countdown
                // even when the server rejects the request or the call fails.
                if (success) {
                    et_pwd.requestFocus()
                    toast("请输入接收到的动态码!60秒之后可重新获取")
                }
            }) { e ->
                toast(ExceptionHandle.handleException(e))
            }
    }


    /**
     * 登录
     */
    private fun login() {
        //获取柜体号
        val cabinetCode = et_cabinet_code.text.toString().trim()
        //获取手机号码
        val phone = et_phone.text.toString().trim()
        //获取验证码
        val pwd = et_pwd.text.toString().trim()

        // Branches are tried top to bottom and only the first failing field is reported; for
        // example, with both cabinet code and phone empty, only the cabinet message shows and
        // nothing is sent.
        when {
            cabinetCode.isEmpty() -> {
                toast("请输入要管理的柜体编号")
            }
            phone.isEmpty() -> {
                toast("手机号码不能为空")
            }
        //验证手机合法性
            !phone.isMobileNO() -> {
                toast("手机号码不符合规则,请重新输入!")
            }
            pwd.isEmpty() -> {
                toast("密码不能为空")
            }
            else -> {
                // The dialog appears only after every field has passed the checks above.
                loading.show("登录中...")
                //todo 请求登录
                loginModel.loginByPCode(hashMapOf(
                    "phone" to phone,
                    "cabinet_code" to cabinetCode,
                    "dynamicpwd" to pwd,
                    "refer" to "1"
                ))
                    .subscribe({ response ->
                        loading.dismiss()
                        val success = ExceptionHandle.handleServerError(response)
                        // If the server reports success but the body is null, nothing happens: no
                        // toast and no navigation.
                        if (success) {
                            response.body?.let { result ->
                                //判断是否为管理员
                                if (result.is_admin) {
                                    //todo 存储登录信息和箱体编号
                                    App.mApp.loginInfo = result
                                    // The stored code is the trimmed input from this screen. Only
                                    // connectMode values 1 and 2 lead anywhere, so with the
                                    // default 0 the login state is saved but the screen stays put.
                                    App.mApp.cabinetCode = cabinetCode
                                    //todo 进入页面
                                    when (connectMode) {
                                    //1:蓝牙连接
                                        1 -> {
                                            //todo 进入蓝牙连接
                                            goActivity(BleConnectActivity::class.java, true, null)
                                        }
                                    //2:wifi连接
                                        2 -> {
                                            //todo 推送服务器连接wifi消息给柜体,故消息进入管理界面
                                            pushMsg2Cabinet()
                                        }
                                    }
                                } else {
                                    // For a non-admin, nothing is written to App.mApp.
                                    toast("您没有该柜体的管理员身份")
                                }
                            }
                        }
                    }) { e ->
                        loading.dismiss()
                        // The toast text is whatever handleException derives from the error.
                        toast(ExceptionHandle.handleException(e))
                    }
            }
        }
    }

    /**
     * 推送服务器连接wifi消息给柜体,故消息进入管理界面
     */
    private fun pushMsg2Cabinet() {
        //获取柜体号
        val cabinetCode = App.mApp.cabinetCode
        // Both guards return before the dialog is shown, so no request is made if login has not
        // stored its state.
        if (cabinetCode == null) {
            toast("柜体编号缓存异常")
            return
        }
        val loginInfo = App.mApp.loginInfo
        if (loginInfo == null) {
            toast("登录信息缓存异常")
            return
        }
        //todo 推送消息
        loading.show("推送消息到柜体...")
        // The numeric uid is sent as a string because every value in the request map is a string.
        loginModel.pushConnectWifi(
            hashMapOf(
                "cabinet_code" to cabinetCode,
                "mgr_uid" to loginInfo.uid.toString()
            )
        )
            .subscribe({ response ->
                loading.dismiss()
                //消息推送成功,进入管理界面
                val success = ExceptionHandle.handleServerError(response)
                if (success) {
                    // When handleServerError reports failure, the user stays on this screen.
                    goActivity(ManagerActivity::class.java, true, null)
                }
            }) { e ->
                loading.dismiss()
                toast(ExceptionHandle.handleException(e))
            }
    }

}
