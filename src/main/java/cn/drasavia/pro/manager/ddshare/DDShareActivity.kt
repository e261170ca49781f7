/*
 * Handles DingTalk share callbacks: onCreate builds the share API and hands the launching intent
 * to it with this activity as the event handler, so the SDK then calls onReq or onResp, and onResp
 * turns the result into a toast and closes the activity.
 */
package cn.drasavia.pro.manager.ddshare

import android.app.Activity
import android.os.Bundle
import android.util.Log
import cn.drasavia.pro.manager.toast
import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler
import com.android.dingtalk.share.ddsharemodule.IDDShareApi
import com.android.dingtalk.share.ddsharemodule.message.BaseReq
import com.android.dingtalk.share.ddsharemodule.message.BaseResp

class DDShareActivity : Activity(), IDDAPIEventHandler {

    private val TAG = DDShareActivity::class.java.simpleName

    private var mIDDShareApi: IDDShareApi? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            mIDDShareApi = DDShareApiFactory.createDDShareApi(this, "YOUR_DINGTALK_APP_ID", false)// 第二个参数代表接入方的应用ID
            // If either call throws, the error is only logged, so no toast appears and finish is
            // not called from here.
            mIDDShareApi!!.handleIntent(getIntent(), this)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "error===========>" + e.toString())
        }

    }

    override fun onReq(baseReq: BaseReq) {
        Log.d(TAG, "onReq=============>")
    }

    override fun onResp(baseResp: BaseResp) {
        val errorCode = baseResp.mErrCode
        Log.d(TAG, "errorCode==========>$errorCode")
        val errorMessage = baseResp.mErrStr
        Log.d(TAG, "errMsg==========>" + errorMessage)
        // Codes 0 and -2 each get a fixed toast; any other code appends the SDK's error string.
        when (errorCode) {
            0 -> toast("分享成功")
            -2 -> toast("分享取消")
            else -> toast("分享失败 : " + baseResp.mErrStr)
        }
        finish()
    }
}
