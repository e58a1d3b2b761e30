/*
 * Decrypts Base64 text whose first 16 bytes are an AES-CBC IV and whose remaining bytes are
 * ciphertext. The key is the SHA-256 digest of a fixed passphrase. Any failure returns null.
 */
package com.valvovik.one.data

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESHelper {
    /**
     * The 32-byte SHA-256 digest makes this an AES-256 key, and it is recomputed on every call.
     */
    private fun getKey(): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(
            "YOUR_AES_PASSPHRASE".toByteArray(Charsets.UTF_8)
        )
    }


    fun decrypt(data: String): String? {
        return try {
            val cleanData = data.replace("\n", "").replace("\r", "").trim()

            val decoded = Base64.decode(cleanData, Base64.NO_WRAP)

            // The first 16 bytes are the IV, the rest is the ciphertext
            if (decoded.size < 17) return null

            val iv = decoded.copyOfRange(0, 16)
            // The size check guarantees at least one ciphertext byte. For example, 48 decoded
            // bytes give a 16-byte IV and 32 bytes of ciphertext.
            val encryptedData = decoded.copyOfRange(16, decoded.size)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val keySpec = SecretKeySpec(getKey(), "AES")
            val ivSpec = IvParameterSpec(iv)

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

            String(cipher.doFinal(encryptedData), Charsets.UTF_8)
        } catch (e: Exception) {
            // Bad Base64, a wrong key and bad padding all land here. Each prints its trace and
            // yields null.
            e.printStackTrace()
            null
        }
    }

}
