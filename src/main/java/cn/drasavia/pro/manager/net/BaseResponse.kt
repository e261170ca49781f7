/*
 * Reply envelope of status code, message and nullable typed body, checked by handleServerError.
 */
package cn.drasavia.pro.manager.net

open class BaseResponse<T>(var code:Int,var msg:String = "未知异常",var body:T?)
