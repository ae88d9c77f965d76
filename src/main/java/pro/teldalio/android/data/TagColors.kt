/*
 * Resolves tag colors against a fixed palette of presets, each holding a key, a Russian title and
 * three hex values read as light, dark and night. Lookup goes by hex value, not by key. `preset`
 * matches a stored color against every variant of every preset. `displayHex` then asks the matched
 * preset for its theme-specific hex, so a color saved under one theme shows in the right shade
 * under another.
 */
package pro.teldalio.android.data

object TagColors {
    /**
     * List order settles ties: `firstOrNull` returns the earliest preset holding a hex, so a hex
     * shared by two presets resolves to the earlier one.
     */
    val presets = listOf(
        TagColorPreset("red", "Красный", "#B84242", "#F08787", "#E99696"),
        TagColorPreset("crimson", "Малиновый", "#B33F60", "#EC88A4", "#E79CB2"),
        TagColorPreset("coral", "Коралловый", "#B95746", "#EF9786", "#E8A698"),
        TagColorPreset("orange", "Оранжевый", "#AC611F", "#E9A56A", "#E1B087"),
        TagColorPreset("amber", "Янтарный", "#956D19", "#DBB761", "#D5BD83"),
        TagColorPreset("yellow", "Жёлтый", "#82751A", "#CDBF62", "#C8C18A"),
        TagColorPreset("lime", "Лаймовый", "#617C27", "#ABC873", "#B4C494"),
        TagColorPreset("olive", "Оливковый", "#6D762D", "#B4BE78", "#BCC49A"),
        TagColorPreset("green", "Зелёный", "#388143", "#87C991", "#9BC7A0"),
        TagColorPreset("emerald", "Изумрудный", "#237D55", "#70C59C", "#8EC6AC"),
        TagColorPreset("mint", "Мятный", "#267D6B", "#74C4B1", "#94C8BD"),
        TagColorPreset("teal", "Бирюзовый", "#257C80", "#77C5C8", "#97C8CA"),
        TagColorPreset("cyan", "Циан", "#28788F", "#7CBED2", "#99C6D2"),
        TagColorPreset("sky", "Голубой", "#3475A5", "#83B8DF", "#A0C2DD"),
        TagColorPreset("blue", "Синий", "#1876D2", "#83B9EE", "#A1C4E8"),
        TagColorPreset("indigo", "Индиго", "#5361AD", "#A1ADEC", "#B3BAE2"),
        TagColorPreset("violet", "Фиолетовый", "#7654AD", "#BB9FE7", "#C4B2DD"),
        TagColorPreset("purple", "Пурпурный", "#9251A4", "#CC9ADB", "#D1B0DC"),
        TagColorPreset("magenta", "Фуксия", "#A3468F", "#DD95CB", "#D9AED0"),
        TagColorPreset("rose", "Розовый", "#AC4D7A", "#E59EBE", "#E1B2C8"),
        TagColorPreset("terracotta", "Терракотовый", "#A15F50", "#DDA495", "#D6B2A8"),
        TagColorPreset("brown", "Коричневый", "#88644E", "#C7AC96", "#CCBCAF"),
        TagColorPreset("sand", "Песочный", "#80704F", "#C4B58F", "#CBC1AB"),
        TagColorPreset("slate", "Серый", "#657486", "#AAB9CB", "#BCC5D2")
    )

    // Finds the preset whose light, dark or night hex matches the given color, case-insensitively.
    fun preset(color: String): TagColorPreset? {
        // Only the input is trimmed, so " #b84242 " matches red, but a preset hex with spaces
        // would never match.
        return presets.firstOrNull { preset ->
            listOf(preset.light, preset.dark, preset.night).any { it.equals(color.trim(), ignoreCase = true) }
        }
    }

    // Falls back to the raw color, or to the default blue when it is blank.
    fun displayHex(color: String, theme: String): String {
        // A blank color matches no preset and returns "#1876D2" without any theme adjustment. An
        // unmatched non-blank color such as " #123456" is returned as given, untrimmed.
        return preset(color)?.hex(theme) ?: color.ifBlank { "#1876D2" }
    }
}
