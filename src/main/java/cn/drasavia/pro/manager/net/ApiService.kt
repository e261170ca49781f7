/*
 * Declares the backend HTTP endpoints as Retrofit calls, each a form-encoded POST whose fields
 * come from the passed string map. Paths are relative, so they resolve against the base URL set in
 * RetrofitManager, and the RxJava2 adapter there turns each call into an Observable that sends the
 * request only when subscribed. Gson parses every reply into BaseResponse; endpoints typed with
 * Any leave the body untyped.
 */
package cn.drasavia.pro.manager.net

import cn.drasavia.pro.manager.entity.DeliveryListInfo
import cn.drasavia.pro.manager.entity.LoginInfo
import io.reactivex.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiService {

    /**
     *  获取验证码
     */

    @FormUrlEncoded
    @POST("cabzoo/cab/pcode/send")
    fun loginGetCode(@FieldMap params: Map<String, String>): Observable<BaseResponse<Any>>

    /**
     *  使用验证码换取密码
     */
    @FormUrlEncoded
    @POST("cabzoo/cab/login/dynamicpwd/get")
    fun loginGetPwd(@FieldMap params: Map<String, String>): Observable<BaseResponse<Any>>

    /**
     *  更新登录密码
     */
    @FormUrlEncoded
    @POST("cabzoo/cab/login/dynamicpwd/update")
    fun loginUpdatePwd(@FieldMap params: Map<String, String>): Observable<BaseResponse<Any>>

    /**
     *  使用用户名密码登录
     */
    @FormUrlEncoded
    @POST("cabzoo/cab/login/dynamicpwd")
    fun loginByPCode(@FieldMap params: Map<String, String>): Observable<BaseResponse<LoginInfo>>

    /**
     * 配送列表
     */
    @FormUrlEncoded
    @POST("cabzoo/cab/order/history_list")
    fun getHistoryList(@FieldMap params: Map<String, String>): Observable<BaseResponse<DeliveryListInfo>>

    /**
     * 连接Wi-Fi
     */
    @FormUrlEncoded
    @POST("cabzoo/cab/push/connect_wifi")
    fun pushConnectWifi(@FieldMap params: Map<String, String>): Observable<BaseResponse<Any>>

}
