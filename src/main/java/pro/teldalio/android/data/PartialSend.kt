/*
 * An ApiException with status 200 that carries the accepted file count and the raw JSON response.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.JsonObject

class PartialSend(val accepted: Int, val response: JsonObject) : ApiException(
    200,
    "Отправлено файлов: $accepted",
    response,
)
