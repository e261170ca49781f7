/*
 * Signs parameters with MD5: keys are sorted, pairs with null or empty values are dropped, each
 * kept pair is written as k=v&, and the secret is appended before hashing.
 */
package cn.drasavia.pro.manager.utils

object SignUtils {

    fun signByMd5(params: Map<String, String>, secret: String): String? {
        val keys = ArrayList(params.keys)
        keys.sort()
        val tmpSign = StringBuilder("")
        for (k in keys) {
            val value = params[k]
            // For example, {b=2, a=1, c=""} with secret S gives a=1&b=2&secret=S.
            if (!value.isNullOrEmpty()) {
                tmpSign.append(k).append("=").append(value).append("&")
            }
        }
        tmpSign.append("secret=").append(secret)
        return MD5Util.GetMD5Code(tmpSign.toString())
    }
}
