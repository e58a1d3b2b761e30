/*
 * Checks the data-layer string helpers without any network: CryptoManager output read back through
 * Decryptor, AppConfig URLs taken from the iptv.api_url property, AES decryption of an IV-prefixed
 * Base64 payload, and JSON extraction by SafeParser.
 */
package com.valvovik.one

import com.valvovik.one.data.AESHelper
import com.valvovik.one.data.AppConfig
import com.valvovik.one.data.CryptoManager
import com.valvovik.one.data.Decryptor
import com.valvovik.one.data.SafeParser
import com.valvovik.one.data.SecureKeyManager
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtectedStringsTest {
    @Test fun cryptoManagerRoundTripsAndFailsToEmpty() {
        val encrypted = CryptoManager.encrypt("http://example.test/activate/")
        assertEquals("http://example.test/activate/", Decryptor.decode(encrypted))
        // Input that can't be decrypted gives an empty string instead of an exception.
        assertEquals("", CryptoManager.decrypt("not base64 ciphertext"))
        assertEquals("", CryptoManager.decrypt(" "))
        assertEquals("abc", Decryptor.decodeBase64(CryptoManager.encodeBase64("abc")))
    }

    @Test fun appConfigUrlsComeFromTheSettingOrTheGivenConstants() {
        assertEquals("", AppConfig.API_URL)
        assertEquals("", AppConfig.generateSimpleUrl("123"))
        assertEquals("", AppConfig.USERS_COUNT_URL)
        // With the property set, generateSimpleUrl appends the code to its value; the finally
        // block clears it so later tests don't inherit it.
        System.setProperty("iptv.api_url", "http://127.0.0.1:1/a/")
        try {
            assertEquals("http://127.0.0.1:1/a/123", AppConfig.generateSimpleUrl("123"))
        } finally {
            System.clearProperty("iptv.api_url")
        }
    }

    @Test fun aesHelperDecryptsAnIvPrefixedPayloadAndRejectsShortInput() {
        // The payload is built the way AESHelper is expected to read it: key is SHA-256 of the
        // passphrase, AES-CBC with PKCS5 padding, and the 16-byte IV placed before the ciphertext,
        // Base64 encoded.
        val iv = ByteArray(16) { it.toByte() }
        val key = MessageDigest.getInstance("SHA-256").digest("YOUR_AES_PASSPHRASE".toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val payload = Base64.getMimeEncoder().encodeToString(iv + cipher.doFinal("secret".toByteArray()))
        // MIME encoding and a trailing newline show that line breaks in the Base64 are accepted.
        assertEquals("secret", AESHelper.decrypt(payload + "\n"))
        // Sixteen bytes is an IV with no ciphertext behind it, which gives null.
        assertNull(AESHelper.decrypt(Base64.getEncoder().encodeToString(iv)))
    }

    @Test fun safeParserAndSecureKeyManager() {
        // extractData returns the "data" string field, and null when that field is missing or the
        // text is not JSON.
        assertEquals("x", SafeParser.extractData("""{"data":"x"}"""))
        assertNull(SafeParser.extractData("""{"other":1}"""))
        assertNull(SafeParser.extractData("not json"))
        assertEquals("", SecureKeyManager.getRealKey())
    }
}
