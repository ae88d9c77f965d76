package pro.teldalio.android.calls

// Конверт аудиоданных звонка: 12-байтовый заголовок + PCM s16le стерео, и растягивание моно→стерео.
// Без состояния — каждый кадр самодостаточен.
object CallerWire {
    private val header = byteArrayOf(
        'W'.code.toByte(), 'C'.code.toByte(), 1, 1, 0, 0, 0, 0, 0, 0, 0, 0
    )

    // Исходящий PCM-кадр (s16le) с заголовком. Пустые/невыровненные буферы отбрасываем
    // (s16le — 4 байта/стереосэмпл); кап соответствует декодерным 32 КБ.
    fun encode(pcm: ByteArray): ByteArray? {
        if (pcm.isEmpty() || pcm.size > 32768 || pcm.size % 4 != 0) return null
        return header + pcm
    }

    // Входящий кадр: проверяем ТОЧНЫЕ 12 байт того же конверта (и длину/выравнивание
    // PCM). Посторонние/повреждённые кадры — null.
    fun decode(packet: ByteArray): ByteArray? {
        // A 12-byte packet is only the header with empty PCM, so it is rejected, as encode rejects
        // empty input.
        if (packet.size <= 12 || !packet.copyOfRange(0, 12).contentEquals(header)) return null
        val pcm = packet.copyOfRange(12, packet.size)
        return if (pcm.size > 32768 || pcm.size % 4 != 0) null else pcm
    }

    // Берём первые count сэмплов и отдаём s16le, дублируя каждый моно-сэмпл в оба
    // канала стереокадра.
    fun stereo(mono: ShortArray, count: Int): ByteArray {
        require(count in 0..mono.size)
        // Each mono sample takes four bytes, so a count above 8192 exceeds 32768 bytes and encode
        // returns null.
        val out = ByteArray(count * 4)
        for (index in 0 until count) {
            val sample = mono[index].toInt()
            val low = (sample and 0xff).toByte()
            // Low byte goes first (s16le); for example, sample -2 (0xFFFE) becomes FE FF FE FF.
            val high = ((sample shr 8) and 0xff).toByte()
            val offset = index * 4
            out[offset] = low; out[offset + 1] = high
            out[offset + 2] = low; out[offset + 3] = high
        }
        return out
    }
}
