/*
 * Handles one PKCE OAuth sign-in attempt. create() draws a random state and verifier and derives
 * the S256 challenge. startUrl() sends the state and challenge to the server. storage() serializes
 * the state, verifier and creation time, so restore() can rebuild the attempt within 600 seconds.
 * consumeCallback() checks the redirect, matches the state, marks the attempt consumed and returns
 * the authorization code.
 */
package pro.teldalio.android.data

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.jsonObject

/** Плоская (один раз открывается), single-use, anti-CSRF попытка OAuth-входа. */
class OAuthAttempt private constructor(val state: String, val verifier: String, val challenge: String, val created: Long) {
    /**
     * Set only after the state matches. From then on, storage() and consumeCallback() fail their
     * check with IllegalStateException.
     */
    private var consumed = false

    /** Сохраняемое состояние: state + PKCE-verifier + created. */
    fun storage(): String {
        check(!consumed)
        return obj("state" to state, "verifier" to verifier, "created" to created).toString()
    }

    fun startUrl(host: String, provider: String, client: String = "android"): String {
        // Any host, provider or client outside these fixed sets throws IllegalArgumentException
        // before a URL is built.
        require(host in setOf("teldalio.pro", "dev.teldalio.pro") && provider in setOf("yandex", "") &&
            client in setOf("android", "android_debug"))
        return "https://$host/auth/$provider/start?client=$client&app_state=$state" +
            "&code_challenge=$challenge&code_challenge_method=S256"
    }

    /**
     * Погашает attempt строго после валидной проверки адреса и состояния; любая следующая
     * попытка завершения OAuth-редиректа после первого использования проходит как
     * недействительная.
     */
    fun consumeCallback(raw: String, host: String, now: Long = Instant.now().epochSecond, client: String = "android"): String {
        // Valid only from 0 to 600 seconds after created. A now earlier than created, as when the
        // clock moves back, also fails.
        check(!consumed && now - created in 0..600) { "Начните вход заново" }
        val uri = URI(raw)
        require(client in setOf("android", "android_debug"))
        val suffix = if (client == "android_debug") "-debug" else ""
        val expectedPath = "/auth/oauth/callback/android$suffix"
        val https = uri.scheme == "https" && uri.host == host && uri.path == expectedPath
        val appLink = uri.scheme == "teldalio-android$suffix" &&
            uri.host == "oauth" && uri.path == "/callback"
        require(uri.userInfo == null && uri.fragment == null && uri.port == -1 && (https || appLink)) { "Некорректный адрес завершения входа" }
        // Pieces without '=' are dropped. Names and values are URL-decoded as UTF-8.
        val pairs = uri.rawQuery.orEmpty().split("&").mapNotNull {
            val p = it.split("=", limit = 2)
            if (p.size == 2) URLDecoder.decode(p[0], "UTF-8") to URLDecoder.decode(p[1], "UTF-8") else null
        }
        // Duplicate names are rejected so that toMap() cannot quietly keep only the last value.
        require(pairs.map { it.first }.distinct().size == pairs.size) { "Повторяющиеся параметры входа" }
        val query = pairs.toMap()
        require(constantTimeEquals(query["state"].orEmpty(), state)) { "Не удалось подтвердить запрос входа" }
        // Set before the error and code checks, so a callback carrying an error or no code still
        // uses up the attempt.
        consumed = true
        query["error"]?.let { error("Сервис входа отклонил запрос") }
        val result = query["code"].orEmpty()
        check(result.isNotBlank()) { "Не получен код входа" }
        return result
    }

    companion object {
        fun create(): OAuthAttempt {
            val rng = SecureRandom()
            fun random(): String {
                val b = ByteArray(32)
                rng.nextBytes(b)
                return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
            }
            val verifier = random()
            return OAuthAttempt(random(), verifier, challenge(verifier), Instant.now().epochSecond)
        }

        /** Восстановить attempt из сохранённого состояния; null при невалидных данных или просрочке. */
        fun restore(raw: String, now: Long = Instant.now().epochSecond): OAuthAttempt? = runCatching {
            val f = pro.teldalio.android.data.wireJson.parseToJsonElement(raw).jsonObject
            val s = f.str("state"); val v = f.str("verifier"); val c = f.num("created")
            // 32 random bytes encode to exactly 43 base64url characters, so anything shorter or
            // with other characters is rejected.
            require(Regex("[A-Za-z0-9_-]{43,}").matches(s) && Regex("[A-Za-z0-9_-]{43,}").matches(v) &&
                now - c in 0..600)
            // The challenge is not stored. It is rebuilt from the verifier.
            OAuthAttempt(s, v, challenge(v), c)
        }.getOrNull()

        /**
         * Hashes the ASCII bytes of the verifier with SHA-256 and encodes the 32-byte digest as 43
         * base64url characters without padding.
         */
        fun challenge(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

        /** Сравнение без раннего выхода по первому различию. */
        fun constantTimeEquals(a: String, b: String): Boolean {
            val x = a.toByteArray(Charsets.UTF_8)
            val y = b.toByteArray(Charsets.UTF_8)
            // A length difference starts result as nonzero. The loop pads the shorter array with 0
            // and always covers the longer length. For example, "ab" against "abc" gives 2 xor 3 =
            // 1, which returns false.
            var result = x.size xor y.size
            for (i in 0 until maxOf(x.size, y.size)) result = result or (x.getOrElse(i) { 0 }.toInt() xor y.getOrElse(i) { 0 }.toInt())
            return result == 0
        }
    }
}
