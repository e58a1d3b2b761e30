/*
 * Encrypts and decrypts strings with AES-CBC and PKCS5 padding, and carries the results as Base64.
 * The key is the SHA-256 of the salt followed by the package name. The IV is the MD5 of the
 * package name. Every public method returns an empty string instead of throwing.
 */
package com.valvovik.one.data

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoManager {

    // المفتاح مشتق من الملح واسم الباكج
    private const val PACKAGE_NAME = "com.valvovik.one" // تأكد أنه مطابق
    private const val INTERNAL_SALT = "YOUR_INTERNAL_SALT"

    private fun getAutoKey(): SecretKeySpec {
        // Order matters: the salt comes before the package name. Changing either one changes the
        // 32-byte key, and existing ciphertexts then stop decrypting.
        val input = INTERNAL_SALT + PACKAGE_NAME
        val digest = MessageDigest.getInstance("SHA-256")
        val keyBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        return SecretKeySpec(keyBytes, "AES")
    }

    private fun getAutoIv(): IvParameterSpec {
        val digest = MessageDigest.getInstance("MD5")
        // MD5 yields exactly 16 bytes, the AES block size the IV needs.
        val ivBytes = digest.digest(PACKAGE_NAME.toByteArray(Charsets.UTF_8))
        return IvParameterSpec(ivBytes)
    }

    // عملية التشفير (لتوليد النصوص المشفرة)
    fun encrypt(data: String): String {
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, getAutoKey(), getAutoIv())
            val encrypted = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
        } catch (e: Exception) {
            ""
        }
    }
    // عملية فك التشفير
    fun decrypt(data: String): String {
        // Blank input returns the same empty string that failures give.
        if (data.isBlank()) return ""

        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, getAutoKey(), getAutoIv())
            val decoded = Base64.decode(data, Base64.DEFAULT)
            val unencrypted = cipher.doFinal(decoded)
            String(unencrypted, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
    fun encodeBase64(data: String): String {
        return try {
            Base64.encodeToString(data.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        } catch (e: Exception) {
            ""
        }
    }

    fun decodeBase64(data: String): String {
        return try {
            val decoded = Base64.decode(data, Base64.DEFAULT)
            String(decoded, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
}
