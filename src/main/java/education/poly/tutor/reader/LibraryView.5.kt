package education.poly.tutor.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.press_card

/**
 * The haptic tap fires before onOpen, so feedback is given even if opening is slow. The set id,
 * book index and chapter come from the saved progress so the reader resumes where it stopped.
 */
private fun heroCardClick(
    onOpen: (String, Int, Int) -> Unit,
    row: TextsStore.CsvSet, progress: ReaderProgress,
) { Haptics.tap(); onOpen(row.set_id, progress.book_index, progress.chapter) }

/** Dashed "from clipboard" card. */
@Composable
private fun PasteCard(onClick: () -> Unit) {
    val tone = Theme.colors
    Column(
        modifier = Modifier
            .size(width = 116.dp, height = 97.dp)
            .press_card(onClick = { Haptics.tap(); onClick() })
            .drawBehind {
                // The dash pattern alternates 6dp drawn with 5dp gap. The dp values are converted
                // to pixels inside the draw scope, so the card keeps the same look on any screen
                // density.
                drawRoundRect(
                    color = tone.border_color,
                    cornerRadius = CornerRadius(14.dp.toPx()),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(6.dp.toPx(), 5.dp.toPx()),
                        ),
                    ),
                )
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipboard glyph in the secondary color.
        Image(
            TutorIcons.copy, contentDescription = "library_paste_card",
            modifier = Modifier.size(22.dp),
            colorFilter = ColorFilter.tint(tone.color_secondary),
        )
        Spacer(Modifier.height(8.dp))
        BasicText(
            I18n.t("from_clipboard_create"),
            style = TextStyle(
                color = tone.color_secondary, fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            ),
        )
    }
}

/** Section header: bold 15sp title with an optional muted trailing text. */
@Composable
fun SectionTitle(title: String, trailing: String? = null) {
    // Bottom alignment keeps the 12sp trailing text on the same lower edge as the 15sp title
    // rather than centered against it.
    Row(
        modifier = Modifier.padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        BasicText(
            title,
            style = TextStyle(color = Theme.colors.color, fontSize = 15.sp, fontWeight = FontWeight.Bold),
        )
        // When trailing is null only the title is shown, and spacedBy adds no 8dp gap after a lone
        // child.
        if (trailing != null) {
            BasicText(
                trailing,
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
            )
        }
    }
}
