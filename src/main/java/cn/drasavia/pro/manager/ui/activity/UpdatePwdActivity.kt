/*
 * Lets a user reset their password by phone number through two buttons on one screen. Get-code
 * checks the phone number, starts a 60-second countdown on the button and asks the server for an
 * SMS code. Confirm checks all four fields and submits phone, code and new password. Both requests
 * go through the same lazily created LoginModel and report every outcome with a toast. A reply
 * counts as success only when ExceptionHandle.handleServerError returns true. Confirm never checks
 * that a code was requested; it only requires the code field to be non-empty.
 */
package cn.drasavia.pro.manager.ui.activity

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.isMobileNO
import cn.drasavia.pro.manager.model.LoginModel
import cn.drasavia.pro.manager.net.ExceptionHandle
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.utils.CodeTimer

import io.reactivex.functions.Consumer

class UpdatePwdActivity : BaseActivity(), View.OnClickListener {

    private val loginModel: LoginModel by lazy { LoginModel() }

    override fun initLayout() = R.layout.activity_update_pwd

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "修改密码"
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
        findViewById<Button>(R.id.btn_get_code).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_confirm -> confirm()
            R.id.btn_get_code -> getCode()
        }
    }

    /**
     * Each check returns at its first failure, so only one toast is shown per tap.
     */
    private fun getCode() {
        val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        if (phone.isEmpty()) {
            toast("手机号码不能为空")
            return
        }
        if (!phone.isMobileNO()) {
            toast("手机号码不符合规则,请重新输入!")
            return
        }

        val button = findViewById<Button>(R.id.btn_get_code)
        // The countdown starts before the request is sent, so it runs even when the request fails.
        // CodeTimer gets 60 * 1000 = 60000 ms in total and a 1000 ms step.
        CodeTimer(button, 60 * 1000, 1000).start()

        val params = hashMapOf("phone" to phone, "cabinet_code" to "0000")
        // The first Consumer handles the server reply and the second handles a thrown error. After
        // a good reply, focus moves to the code field.
        loginModel.loginGetCode(params).subscribe(Consumer {
            if (ExceptionHandle.handleServerError(it)) {
                findViewById<EditText>(R.id.et_code).requestFocus()
                toast("请输入接收到的短信验证码!")
            }
        }, Consumer {
            toast(ExceptionHandle.handleException(it))
        })
    }

    private fun confirm() {
        val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        val code = findViewById<EditText>(R.id.et_code).text.toString().trim()
        val pwd = findViewById<EditText>(R.id.et_pwd).text.toString().trim()
        val confirmPwd = findViewById<EditText>(R.id.et_confirm_pwd).text.toString().trim()
        if (phone.isEmpty()) {
            toast("手机号码不能为空")
            return
        }
        if (!phone.isMobileNO()) {
            toast("手机号码格式不正确")
            return
        }

        if (code.isEmpty()) {
            toast("验证码不能为空")
            return
        }

        if (pwd.isEmpty()) {
            toast("密码不能为空")
            return
        }

        if (confirmPwd.isEmpty()) {
            toast("确认密码不能为空")
            return
        }

        // The password must be exactly 6 characters after trimming, so "12345" and "1234567" are
        // both rejected.
        if (pwd.length != 6) {
            toast("密码长度不合法,密码长度必须是6位")
            return
        }

        if (pwd != confirmPwd) {
            toast("两次输入的密码不同")
            return
        }

        // The code and the new password are sent under the keys "pcode" and "dynamicpwd". The
        // screen closes only when the server reports success.
        loginModel.loginUpdatePwd(hashMapOf("phone" to phone,"pcode" to code,"dynamicpwd" to pwd))
                .subscribe(Consumer {
                    if (ExceptionHandle.handleServerError(it)) {
                        toast("修改成功")
                        finish()
                    }
                }, Consumer {
                    toast(ExceptionHandle.handleException(it))
                })
    }
}
