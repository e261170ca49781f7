/*
 * Adds shared request fields to a parameter map. app_id is set before signing so the signature
 * covers it, and a null signature is stored as an empty sign value.
 */
package cn.drasavia.pro.manager.base

import cn.drasavia.pro.manager.Constants
import cn.drasavia.pro.manager.utils.SignUtils

open class BaseModel {

    /**
     * 公共参数: 应用id, 最后按 SignUtils 的规则对全部参数签名, 写入 sign
     */
    fun addCommonParams(params: HashMap<String, String>) {
        params["app_id"] = Constants.APP_ID
        params["sign"] = SignUtils.signByMd5(params, Constants.SIGN_MD5_KEY_STRING) ?: ""
    }
}
