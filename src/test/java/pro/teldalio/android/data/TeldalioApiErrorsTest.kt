/*
 * Tests two error helpers. failedBusinessResponse flags a JSON body as failed from its status, or
 * else from its error field. TeldalioApi.userError maps an error body and an HTTP code to a
 * Russian message for the user.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TeldalioApiErrorsTest {
    private fun json(text: String) = wireJson.parseToJsonElement(text).jsonObject

    @Test
    fun failedBusinessResponseReadsStatusThenError() {
        for (failed in listOf("""{"status":"FAILED"}""", """{"status":"error","uuid":"type_file"}""", """{"error":"boom"}""", """{"error":true}""")) {
            // The body text is the failure message, so each case names itself.
            assertTrue(failed, json(failed).failedBusinessResponse())
        }
        // A non-failed status outweighs error, and an error of "0", null or an object does not
        // count as a failure.
        for (fine in listOf("""{}""", """{"status":"done","uuid":"type_file","error":"x"}""", """{"error":"0"}""", """{"error":null}""", """{"error":{"code":1}}""")) {
            assertFalse(fine, json(fine).failedBusinessResponse())
        }
    }

    @Test
    fun userErrorsAreTranslatedOnlyForKnownServerStrings() {
        // Known server strings are matched in detail, error or message. With none of them, 403
        // gets a fixed text and other codes a generic one quoting the code.
        assertEquals("Сессия завершена. Войдите снова", TeldalioApi.userError(json("""{"detail":"invalid_token"}"""), 400))
        assertEquals("Для звонков требуется оплаченная подписка Teldalio", TeldalioApi.userError(json("""{"error":"calls_not_paid"}"""), 402))
        assertEquals("Профиль Avito отключён. Подключите его заново в кабинете Teldalio", TeldalioApi.userError(json("""{"message":"Avito: invalid_grant"}"""), 400))
        assertEquals("Недостаточно прав для этого действия", TeldalioApi.userError(json("{}"), 403))
        assertEquals("Не удалось выполнить запрос (500)", TeldalioApi.userError(json("{}"), 500))
        // An unknown 600-character detail is passed through but cut to 500 characters.
        assertEquals(500, TeldalioApi.userError(json("""{"detail":"${"x".repeat(600)}"}"""), 400).length)
    }
}
