/*
 * Wraps a request body and reports upload progress through a counting sink. writeTo first reports
 * 0, then reports the sent fraction, from 0 to 1, whenever its whole percent changes. The body is
 * one-shot, so OkHttp never writes it twice.
 */
package pro.teldalio.android.data

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

class UploadRequestBody(
    private val source: RequestBody,
    private val progress: (Float) -> Unit
) : RequestBody() {
    override fun contentType() = source.contentType()
    override fun contentLength() = source.contentLength()
    override fun isOneShot() = true

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var sent = 0L
        var last = -1
        val counted = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                sent += byteCount
                // A body of unknown length (-1) or zero length reports only the initial 0.
                if (total > 0) {
                    val value = (sent.toDouble() / total.toDouble()).coerceIn(0.0, 1.0).toFloat()
                    val percent = (value * 100).toInt()
                    if (percent != last) { last = percent; progress(value) }
                }
            }
        }.buffer()
        progress(0f)
        source.writeTo(counted)
        counted.flush()
    }
}
