package com.valvovik.one.data

object AppConfig {
    private const val ENCRYPTED_API_URL = "CkdNu1+YIgYRyKxE3onULQojHDUQ4gA8rMX9UqVlMCquvrZhwSIIUnh5m0dXUcR/"

    /**
     * The system property iptv.api_url, when set, points the app at another activation service.
     * Otherwise decrypted on every read, not cached. Any result not starting with "http",
     * including a failed decrypt, yields an empty string.
     */
    val API_URL: String
        get() {
            System.getProperty("iptv.api_url")?.let { return it }
            // 1. إذا كان الرابط فارغاً لا داعي للمحاولة
            if (ENCRYPTED_API_URL.isBlank()) return ""

            // 2. محاولة فك التشفير مباشرة
            val decrypted = CryptoManager.decrypt(ENCRYPTED_API_URL)

            // 3. فحص النتيجة: هل الرابط يبدأ بـ http؟
            // إذا كان يبدأ بـ http فهو سليم.
            // وإلا نرجع قيمة فارغة.
            return if (decrypted.startsWith("http")) {
                decrypted
            } else {
                // قيمة افتراضية في حال فشل فك التشفير
                ""
            }
        }

    /**
     * Plain concatenation with no separator, so the base URL must already end where the code
     * belongs. Returns empty when API_URL is empty.
     */
    fun generateSimpleUrl(code: String): String {
        val baseUrl = API_URL
        return if (baseUrl.isNotEmpty()) "$baseUrl$code" else ""
    }

    private const val ENCRYPTED_USERS_URL = "CkdNu1+YIgYRyKxE3onULQojHDUQ4gA8rMX9UqVlMCrM7r9iKkY00m5zD7eU8f12"
    /**
     * Follows the same rule as API_URL, with the system property iptv.users_count_url: decrypted
     * per read, and empty unless it starts with http.
     */
    val USERS_COUNT_URL: String
        get() {
            System.getProperty("iptv.users_count_url")?.let { return it }
            // فك التشفير مع قبول الروابط التي تبدأ بـ http فقط
            if (ENCRYPTED_USERS_URL.isBlank()) return ""
            val decrypted = CryptoManager.decrypt(ENCRYPTED_USERS_URL)
            return if (decrypted.startsWith("http")) decrypted else ""
        }

    private const val ENCRYPTED_UPDATE_URL = "CkdNu1+YIgYRyKxE3onULfV8QN37E8ltiYx7AjDB7Le2IoKmmqCQggH5friCDQtM"
    val UPDATE_URL: String
        get() {
            // فك التشفير مع قبول الروابط التي تبدأ بـ http فقط
            if (ENCRYPTED_UPDATE_URL.isBlank()) return ""
            val decrypted = CryptoManager.decrypt(ENCRYPTED_UPDATE_URL)
            return if (decrypted.startsWith("http")) decrypted else ""
        }

    const val API_TOKEN = "your_token_here"
}
