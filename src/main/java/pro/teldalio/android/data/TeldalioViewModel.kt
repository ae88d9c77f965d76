package pro.teldalio.android.data

fun normalizePhone(value: String): String {
    var result = value.filter(Char::isDigit)
    // For example, "8 900 000-00-00" becomes "79000000000".
    if (result.length == 11 && result.startsWith('8')) result = "7" + result.drop(1)
    return result
}
