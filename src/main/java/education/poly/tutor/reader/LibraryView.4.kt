package education.poly.tutor.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.press_card

// Hero card for one text set: cover, title, saved reading position and a
// "continue reading" button; tapping it opens the reader at the saved position.
@Composable
private fun HeroCard(
    set: TextsStore.CsvSet, coverUrl: String?, learning: String,
    total: Int, chapterLabel: (bookIdx: Int, chapter: Int) -> String,
    openReader: (setId: String, bookIdx: Int, chapterIdx: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // One progress snapshot feeds the tap target, the chapter label and the read count, so all
    // three always show the same position.
    val p = ReaderProgressStore.load(set.set_id)
    Box(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .press_card {
                openReader(set.set_id, p.book_index, p.chapter)
            }
    ) {
        // Box draws children in order, so the cover must come first for the gradient and text to
        // sit on top of it.
        CoverArt(coverUrl, set.set_id, Modifier.fillMaxWidth())
        // bottom gradient overlay for text legibility
        Box(Modifier.matchParentSize()
            .background(Brush.verticalGradient(
                0.30f to Color.Transparent, 1.0f to Color.Black.copy(alpha = 0.72f))))
        // The text sits bottom-start, over the darkest part of the gradient.
        Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
            // One line with an ellipsis keeps a long title from pushing the chapter row down.
            BasicText(set.title(learning), style = TextStyle(
                color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold
            ), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicText(chapterLabel(p.book_index, p.chapter), style = TextStyle(
                    color = Color.White.copy(alpha = 0.85f), fontSize = 12.5.sp))
                // The weighted spacer pushes the button to the right edge.
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier.background(Theme.colors.primary, CircleShape)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(TutorIcons.book, null, modifier = Modifier.size(13.dp),
                        colorFilter = ColorFilter.tint(Color.White))
                    BasicText(I18n.t("continue_reading"), style = TextStyle(
                        color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold))
                }
            }
        }
        // The badge is skipped when total is 0 or less, so a set with no known chapter count never
        // shows a count like "3/0".
        if (total > 0) {
            // The count goes in as one preformatted string, e.g. read_count 3 and total 12 give
            // "3/12".
            BasicText(I18n.t("n_chapters", mapOf("count" to "${p.read_count}/$total")),
                Modifier.align(Alignment.TopEnd).padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                TextStyle(color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold))
        }
    }
}
