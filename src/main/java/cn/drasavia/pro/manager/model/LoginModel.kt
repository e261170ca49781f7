/*
 * Wraps five login-related service calls in one shared pattern. Each method hands the caller's map
 * to addCommonParams, passes that same map to the matching RetrofitManager.service method, and
 * composes the result with SchedulerUtils.ioToMain(). LoginModel itself declares no fields, and
 * its methods do not call one another.
 */
package cn.drasavia.pro.manager.model

import cn.drasavia.pro.manager.base.BaseModel
import cn.drasavia.pro.manager.entity.LoginInfo
import cn.drasavia.pro.manager.net.BaseResponse
import cn.drasavia.pro.manager.net.RetrofitManager
import cn.drasavia.pro.manager.net.scheduler.SchedulerUtils

import io.reactivex.Observable

class LoginModel : BaseModel(){

    /**
     * 获取登录密码
     * @return Observable<BaseResponse<Any>> Any
     */
    fun loginGetPwd(params: HashMap<String, String>): Observable<BaseResponse<Any>> {
        // addCommonParams runs before the service call, so the map the service receives already
        // holds whatever it adds. Every method below relies on this same order.
        addCommonParams(params)
        return RetrofitManager.service
                .loginGetPwd(params)
                .compose(SchedulerUtils.ioToMain())
    }

    /**
     * 获取验证码
     * @return Observable<BaseResponse<Any>> Any
     */
    fun loginGetCode(params: HashMap<String, String>): Observable<BaseResponse<Any>> {
        addCommonParams(params)
        return RetrofitManager.service
                .loginGetCode(params)
                .compose(SchedulerUtils.ioToMain())
    }

    /**
     * 登录
     * @return Observable<BaseResponse<LoginInfo>>
     */
    fun loginByPCode(params: HashMap<String, String>): Observable<BaseResponse<LoginInfo>> {
        // Unlike the other four methods, this one returns a response typed with a LoginInfo
        // payload rather than Any.
        addCommonParams(params)
        return RetrofitManager.service
                .loginByPCode(params)
                .compose(SchedulerUtils.ioToMain())
    }

    /**
     * 修改登录密码
     * @return Observable<BaseResponse<Any>> Any
     */
    fun loginUpdatePwd(params: HashMap<String, String>): Observable<BaseResponse<Any>> {
        addCommonParams(params)
        return RetrofitManager.service
                .loginUpdatePwd(params)
                .compose(SchedulerUtils.ioToMain())
    }

    /**
     * 推送连接wifi请求
     * @return Observable<BaseResponse<Any>> Any
     */
    fun pushConnectWifi(params: HashMap<String, String>): Observable<BaseResponse<Any>> {
        addCommonParams(params)
        return RetrofitManager.service
                .pushConnectWifi(params)
                .compose(SchedulerUtils.ioToMain())
    }
}
