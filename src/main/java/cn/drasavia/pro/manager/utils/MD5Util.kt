/*
 * Hashes the text as UTF-8. Each of the 16 digest bytes, negative ones included, becomes two hex
 * digits, giving 32 characters.
 */
package cn.drasavia.pro.manager.utils

import java.security.MessageDigest

object MD5Util {

    /**
     * UTF-8 文本的 MD5, 32 位小写十六进制
     */
    fun GetMD5Code(strObj: String): String =
        MessageDigest.getInstance("MD5").digest(strObj.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }
}
