package pro.teldalio.android.data

object TextSize {
    /**
     * Factors and titles must stay index-aligned, and index 2 is normal.
     */
    val factors = listOf(0.85f, 0.925f, 1.0f, 1.1f, 1.2f)
    val titles = listOf("Мелкий", "Уменьшенный", "Обычный", "Увеличенный", "Крупный")

    // Out-of-range values fall back to the normal size step.
    fun step(value: Int): Int = value.takeIf { it in factors.indices } ?: 2
    /**
     * For example, factor(7) and factor(-1) both give 1.0f.
     */
    fun factor(value: Int): Float = factors[step(value)]
    fun title(value: Int): String = titles[step(value)]
}
