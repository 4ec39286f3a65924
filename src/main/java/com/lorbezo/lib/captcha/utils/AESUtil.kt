/*
 * Encrypts a string with the key issued by the server and returns Base64 text without line breaks,
 * ready to send as the captcha result.
 */
package com.lorbezo.lib.captcha.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 验证码坐标加密：AES/ECB/PKCS5Padding，密钥为服务端下发的 secretKey，结果为 Base64 字符串。
 */
object AESUtil {

    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"

    /**
     * 服务端未下发 secretKey 时不加密，原样返回。
     */
    @JvmStatic
    fun encode(content: String, key: String): String {
        if (key.isEmpty()) return content
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The key's UTF-8 bytes must be 16, 24 or 32 long; any other length makes init throw.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        val encrypted = cipher.doFinal(content.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }
}
