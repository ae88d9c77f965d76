package pro.teldalio.android.data

/** One palette entry: stable [id], display [name], and the three per-theme hex values. */
data class TagColorPreset(val id: String, val name: String, val light: String, val dark: String, val night: String) {
  /** The hex for the active theme; unknown names fall back to light. */
  fun hex(theme: String): String = when (theme) {
    "dark" -> dark
    "night" -> night
    else -> light
  }
}
