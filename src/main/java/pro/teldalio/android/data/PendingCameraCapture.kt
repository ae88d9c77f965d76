/*
 * Serializable record of a pending camera capture: path, owner and creation time.
 */
package pro.teldalio.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PendingCameraCapture(val path: String, val owner: String, val createdAt: Long)
