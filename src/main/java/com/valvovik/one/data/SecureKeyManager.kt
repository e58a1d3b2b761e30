/*
 * Decrypts a fixed Base64 value with AES, using the platform's default mode and padding for "AES".
 * The key is the raw bytes of a built-in string. Any failure prints the trace and returns an empty
 * string.
 */
package com.valvovik.one.data

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object SecureKeyManager {
    private const val ENCRYPTED_KEY = "U2FsdGVkX1+f1uYt3p3nJ7LZ0W6s7s6mK4uW8G2w8oM="

    private fun getInternalKey(): ByteArray {
        return ("YOUR_" + "INTERNAL_" + "KEY_" + "HERE").toByteArray()
    }

    fun getRealKey(): String {
        return try {
            val cipher = Cipher.getInstance("AES")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(getInternalKey(), "AES"))
            String(cipher.doFinal(Base64.decode(ENCRYPTED_KEY, Base64.DEFAULT)))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
