package com.valvovik.one.data

/**
 * Thin wrappers over CryptoManager. Failures come back as empty strings, never as exceptions.
 */
object Decryptor {

    /**
     * الدالة الرئيسية لفك التشفير
     */
    fun decode(encryptedText: String): String {
        return CryptoManager.decrypt(encryptedText)
    }

    /**
     * دالة خاصة للروابط
     */
    fun getApiUrl(encryptedUrl: String): String {
        return decode(encryptedUrl)
    }

    /**
     * دالة لفك ترميز Base64
     */
    fun decodeBase64(text: String): String {
        return CryptoManager.decodeBase64(text)
    }
}
