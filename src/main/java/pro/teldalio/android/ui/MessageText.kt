/*
 * Renders a chat message body as Compose text, turning optional HTML into styled spans and
 * clickable links. formatMessageText first strips some tags from the HTML and parses it with
 * Html.fromHtml. It then copies bold, italic, underline, strikethrough, monospace and allowed URL
 * spans into an AnnotatedString. Finally it adds auto-detected links wherever no HTML link already
 * covers the text. MessageText caches that result and can drop the links so the text is not
 * clickable.
 */
package pro.teldalio.android.ui

import android.text.Html
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.detectedMessageLinks
import pro.teldalio.android.data.safeHttp

@Composable
fun MessageText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    richText: String = "",
    linksEnabled: Boolean = true,
    linkColor: Color = messageLink(LocalPalette.current, false)
) {
    // This is keyed on text, richText and linkColor, so the regex cleanup and HTML parsing rerun
    // only when one of them changes.
    val annotated = remember(text, richText, linkColor) { formatMessageText(text, richText, linkColor) }
    // The rebuilt string keeps only span and paragraph styles and leaves out the link annotations,
    // so bold and colour stay but nothing can be tapped.
    val displayed = remember(annotated, linksEnabled) {
        if (linksEnabled) annotated else AnnotatedString(annotated.text, annotated.spanStyles, annotated.paragraphStyles)
    }
    Text(displayed, modifier = modifier, color = color, fontSize = 16.sp, lineHeight = 21.sp)
}

fun formatMessageText(text: String, richText: String = "", linkColor: Color = Accent): AnnotatedString {
    // An empty richText gives null here, and the plain text is then used with no styles, only
    // detected links.
    val spanned = richText.takeIf { it.isNotEmpty() }?.let {
        // Drop comments, embedded/active blocks and images before parsing the HTML
        val cleaned =
            it.replace(Regex("<!--.*?-->|<(script|style|head|iframe|object|svg|form)\\b[^>]*>.*?</\\1\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "")
                .replace(Regex("<img\\b[^>]*>", RegexOption.IGNORE_CASE), "")
        Html.fromHtml(cleaned, Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM)
    }
    // Trailing newlines from paragraph or list parsing are trimmed, so span ends computed on the
    // untrimmed text must be clamped below.
    val value = spanned?.toString()?.trimEnd('\n') ?: text
    val builder = AnnotatedString.Builder()
    builder.append(value)
    val linkedRanges = mutableListOf<IntRange>()
    spanned?.getSpans(0, spanned.length, Any::class.java)?.forEach { span ->
        val start = spanned.getSpanStart(span).coerceAtLeast(0)
        // For example, a span ending at 12 on a 10-character trimmed value is cut to 10.
        val end = spanned.getSpanEnd(span).coerceAtMost(value.length)
        // Skips spans that become empty after clamping, such as one lying wholly inside the
        // trimmed newlines.
        if (end <= start) return@forEach
        when (span) {
            is StyleSpan -> builder.addStyle(
                SpanStyle(
                    fontWeight = if (span.style and android.graphics.Typeface.BOLD != 0) FontWeight.Bold else null,
                    fontStyle = if (span.style and android.graphics.Typeface.ITALIC != 0) FontStyle.Italic else null
                ),
                start,
                end
            )

            is UnderlineSpan -> builder.addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end)
            is StrikethroughSpan -> builder.addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), start, end)
            is TypefaceSpan -> if (span.family == "monospace") builder.addStyle(SpanStyle(fontFamily = FontFamily.Monospace), start, end)
            is URLSpan -> {
                val url = span.url
                // A rejected URL is not recorded in linkedRanges, so auto-detection below may
                // still link that text.
                if (!url.safeHttp() && !(url.startsWith("mailto:") && url.none(Char::isISOControl))) return@forEach
                builder.addLink(LinkAnnotation.Url(span.url, TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))), start, end)
                linkedRanges.add(start until end)
            }
        }
    }
    // Ranges are half-open, so the overlap test works as follows. A linked range 5 until 10
    // against a detected link from 8 to 12 gives 5 < 12 and 9 >= 8. That counts as overlapping, so
    // the detected link is skipped.
    detectedMessageLinks(value).forEach { link ->
        if (linkedRanges.none { it.first < link.end && it.last >= link.start })
            builder.addLink(LinkAnnotation.Url(link.url, TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))), link.start, link.end)
    }
    return builder.toAnnotatedString()
}
