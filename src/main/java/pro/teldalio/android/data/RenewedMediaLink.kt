package pro.teldalio.android.data

/** A renewed download link of one attachment and its deadline in epoch seconds (0 = unknown). */
data class RenewedMediaLink(val url: String, val expires: Long)
