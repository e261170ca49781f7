/*
 * One shared instance holds a DES key built once from KEY, and encrypt and decrypt each create a
 * new cipher, so calls share no cipher state. encrypt returns null on any failure, while
 * exceptions from decrypt reach the caller.
 */
package cn.drasavia.pro.manager.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * 与柜体通讯的加解密: DES(ECB, PKCS5Padding), 密文以 Base64 文本传输
 */
class DesUtil private constructor() {

    companion object {
        private const val KEY = "Cab1n3t!"
        private val instance by lazy { DesUtil() }

        fun getInstatce() = instance
    }

    private val key = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(KEY.toByteArray()))

    /**
     * 加密失败返回 null
     */
    fun encrypt(data: String): String? = try {
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // PKCS5 pads to whole 8-byte blocks: 13 bytes of text become 16, which Base64 writes as 24
        // characters. The DEFAULT flag also adds line breaks.
        Base64.encodeToString(cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.DEFAULT)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun decrypt(data: String): String {
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        return String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
