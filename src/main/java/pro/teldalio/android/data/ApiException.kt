/*
 * An IOException that carries an HTTP status code and a JSON payload.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.JsonObject
import java.io.IOException

open class ApiException(val httpCode: Int, message: String, val payload: JsonObject = obj()) : IOException(message)
