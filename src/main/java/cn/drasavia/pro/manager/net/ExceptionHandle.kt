/*
 * Turns failures from network calls into a user-facing message and an error category, and shows
 * server-reported errors as toasts. handleException sorts the throwable by type, logs it, stores
 * the result in errorMsg and errorCode and returns the message. handleServerError checks a parsed
 * BaseResponse and returns whether its code means success.
 */
package cn.drasavia.pro.manager.net

import android.util.Log
import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.Constants
import cn.drasavia.pro.manager.toast
import com.google.gson.JsonParseException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.ParseException
import org.json.JSONException
import retrofit2.HttpException

class ExceptionHandle {

    companion object {
        /**
         * Both fields live in the companion and are overwritten by every handleException call
         * without reset, so they describe only the most recent failure.
         */
        var errorCode = Constants.UNKNOWN_ERROR  //默认错误状态码
        var errorMsg = "请求失败，请稍后重试" //默认错误消息
        val TAG = "Http"
        /**
         * 处理异常并返回错误消息
         */
        fun handleException(e: Throwable): String {
            e.printStackTrace()
            when (e) {
                is SocketTimeoutException
                , is ConnectException
                , is UnknownHostException
                , is HttpException -> {
                    Log.e(TAG, e.localizedMessage ?: "")
                    errorMsg = "网络连接异常"
                    errorCode = Constants.NETWORK_ERROR
                }
                is JsonParseException
                , is JSONException
                , is ParseException -> {
                    Log.e(TAG, e.localizedMessage ?: "")
                    errorMsg = "数据解析异常"
                    errorCode = Constants.SERVER_ERROR
                }
                is ApiException -> {
                    /**
                     * 服务端请求异常
                     */
                    Log.e(TAG, e.localizedMessage ?: "")
                    // With the throwable constructor this is the cause's toString(); with the
                    // String constructor it is "java.lang.Throwable: " followed by the message,
                    // since that text is wrapped in a Throwable first.
                    errorMsg = e.message.toString()
                    // SERVER_ERROR is shared with parse and argument errors, so the code alone cannot
                    // tell them apart.
                    errorCode = Constants.SERVER_ERROR
                }
                is IllegalArgumentException -> {
                    Log.e(TAG, e.localizedMessage ?: "")
                    errorMsg = "参数错误"
                    errorCode = Constants.SERVER_ERROR
                }
                else -> {
                    Log.e(TAG, e.localizedMessage ?: "")
                    errorMsg = "未知错误"  //未知错误
                    errorCode = Constants.UNKNOWN_ERROR
                }

            }
            return errorMsg
        }

        /**
         * 处理服务器返回的异常
         */
        fun handleServerError(response : BaseResponse<*>) : Boolean{
            // Example: a code equal to Constants.SUCCESS returns true with no toast; any other
            // code toasts response.msg through the application context and returns false.
            if (response.code == Constants.SUCCESS) return true
            else App.mApp.applicationContext.toast(response.msg)
            return false
        }
    }
}
