/*
 * Draws the words progress screen: a header with a back link, a chart of known-word growth, and
 * shelves of word chips that each link to a browse tab. WordsDashboardView loads the shelf word
 * lists once from the user database through DbQueue into remembered state. It then passes those
 * lists, with counts from model.counts, to Shelf. GrowthChart draws its curve from
 * cumulative_growth(model). Tapping a shelf's count opens its browse tab through the caller's
 * callback, and tapping a word chip makes that word the focused word.
 */
package education.poly.tutor.words

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.db.DbQueue
import education.poly.tutor.db.UserDb
import education.poly.tutor.press_button
import education.poly.tutor.word.FocusedWordModel
import education.poly.tutor.word.FocusedWordTheme
import kotlin.math.max

@Composable
fun WordsDashboardView(
    model: WordsModel,
    on_back: () -> Unit,
    open_browse: (WordsQueries.BrowseTab) -> Unit,
) {
    // Shelf lists start empty, so each shelf shows its placeholder until the load below finishes,
    // and keeps showing it if the load fails.
    var today by remember { mutableStateOf(listOf<String>()) }
    var most by remember { mutableStateOf(listOf<String>()) }
    var learned by remember { mutableStateOf(listOf<String>()) }
    var practicing by remember { mutableStateOf(listOf<String>()) }
    // Keyed on Unit, the load runs once when the view enters composition, and a later change to
    // model.language does not reload the lists.
    LaunchedEffect(Unit) {
        // Grouping the four results lets one DbQueue job read all of them and hand them back as a
        // single value.
        data class Shelves(
            val today: List<String>,
            val most_seen: List<String>,
            val just_learned: List<String>,
            val practicing: List<String>,
        )
        // With no open user database the load is skipped and every shelf stays empty.
        val database = UserDb.db ?: return@LaunchedEffect
        val lang = model.language
        try {
            val s = DbQueue.run {
                Shelves(
                    WordsQueries.shelf(database, lang, WordsQueries.BrowseTab.recent, true),
                    WordsQueries.shelf(database, lang, WordsQueries.BrowseTab.most_seen),
                    WordsQueries.shelf(database, lang, WordsQueries.BrowseTab.known),
                    WordsQueries.practicing(database, lang),
                )
            }
            // The four states are assigned only after the whole job returns. If an exception is
            // thrown, no shelf changes and the error is only logged.
            today = s.today; most = s.most_seen; learned = s.just_learned; practicing = s.practicing
        } catch (e: Exception) { Log.e("WordsDashboard", "load failed: $e") }
    }
    Column(Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp)) {
            BasicText(
                I18n.t("back"),
                Modifier.align(Alignment.CenterStart).clickable { on_back() }.padding(8.dp),
                TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            BasicText(
                I18n.t("progress"), Modifier.align(Alignment.Center),
                TextStyle(color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            GrowthChart(model, Modifier.fillMaxWidth().height(150.dp).padding(horizontal = 16.dp).padding(top = 8.dp))
            // The count beside each shelf title comes from model.counts, not from the size of the
            // loaded list.
            Shelf(I18n.t("today_encountered"), model.counts.today_encountered, today, WordsQueries.BrowseTab.recent, open_browse)
            Shelf(I18n.t("common_unknown_shelf"), model.counts.unknown, most, WordsQueries.BrowseTab.most_seen, open_browse)
            Shelf(I18n.t("just_learned"), model.counts.known, learned, WordsQueries.BrowseTab.known, open_browse)
            // The practicing shelf appears only for zh. Its count adds the pronunciation and tone
            // counts, and its link opens the pronunciation tab.
            if (model.language == "zh")
                Shelf(I18n.t("practicing"), model.counts.pronunciation + model.counts.tone, practicing, WordsQueries.BrowseTab.pronunciation, open_browse)
            // Trailing space lets the last shelf scroll well above the bottom edge of the screen.
            Spacer(Modifier.height(170.dp))
        }
    }
}

@Composable
private fun GrowthChart(model: WordsModel, modifier: Modifier = Modifier) {
    val accent = FocusedWordTheme.brand_green
    val points = cumulative_growth(model)
    Box(modifier) {
        Canvas(Modifier.fillMaxSize()) {
            // A line needs at least two points. With fewer, the canvas stays blank while the count
            // and caption still draw.
            if (points.size < 2) return@Canvas
            val lo = points.min()
            val hi = points.max()
            // Span is at least 1, so a flat series does not divide by zero. In that case every
            // point sits at the bottom of the band.
            val span = max(hi - lo, 1.0)
            // Points are spaced evenly, with the first at x = 0 and the last at the full width.
            fun pointX(i: Int) = size.width * i / (points.size - 1)
            // Values map into the band between 18% and 90% of the height
            fun pointY(i: Int) = (size.height * (1.0 - (points[i] - lo) / span) * 0.72f + size.height * 0.18f).toFloat()
            val chart = Path()
            // The fill path starts at the bottom-left corner, runs through every point and drops
            // to the bottom-right corner, so closing it encloses the area under the curve.
            chart.moveTo(0f, size.height.toFloat())
            for (i in points.indices) chart.lineTo(pointX(i), pointY(i))
            chart.lineTo(size.width.toFloat(), size.height.toFloat())
            chart.close()
            // The fill fades from 26% accent opacity at the top to fully transparent at the
            // bottom.
            drawPath(chart, Brush.verticalGradient(listOf(accent.copy(alpha = 0.26f), accent.copy(alpha = 0f))))
            // The stroke uses its own open path, so the sides and bottom edge of the filled area
            // get no outline.
            val line = Path()
            for (i in points.indices) if (i == 0) line.moveTo(pointX(i), pointY(i)) else line.lineTo(pointX(i), pointY(i))
            drawPath(line, accent, style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // Drawn after the Canvas in the same Box, the known count and its caption sit on top of
        // the chart at its top-left.
        Column(Modifier.padding(start = 4.dp)) {
            BasicText(
                "${model.counts.known}",
                style = TextStyle(color = Theme.colors.color, fontSize = 30.sp, fontWeight = FontWeight.Black),
            )
            BasicText(
                I18n.t("known_last_30_days"), Modifier.padding(top = 2.dp),
                TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
            )
        }
    }
}

@Composable
private fun Shelf(title: String, count: Int, words: List<String>, tab: WordsQueries.BrowseTab, open_browse: (WordsQueries.BrowseTab) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 8.dp), verticalAlignment = Alignment.Bottom) {
        BasicText(title, style = TextStyle(color = Theme.colors.color, fontSize = 14.sp, fontWeight = FontWeight.Bold))
        Spacer(Modifier.weight(1f))
        // Tapping the count gives haptic feedback and asks the caller to open this shelf's browse
        // tab.
        BasicText(
            I18n.t("shelf_count_all", mapOf("count" to count.toString())),
            Modifier.clickable { Haptics.tap(); open_browse(tab) },
            TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
        )
    }
    // An empty list shows a short placeholder and returns before the chip row. The title and count
    // link above still show.
    if (words.isEmpty()) {
        BasicText(
            I18n.t("no_words_short"), Modifier.padding(horizontal = 20.dp),
            TextStyle(color = Theme.colors.color_secondary, fontSize = 12.5.sp),
        )
        return
    }
    // The chips scroll sideways, so a long list stays on one line.
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each word becomes a pill-shaped chip. Tapping it gives haptic feedback and sets that
        // word on FocusedWordModel.shared.
        for (word in words) BasicText(
            word,
            Modifier.press_button { Haptics.tap(); FocusedWordModel.shared.set_word(word) }
                .clip(CircleShape).background(Theme.colors.surface)
                .border(1.dp, Theme.colors.border_color, CircleShape)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            TextStyle(color = Theme.colors.color, fontSize = 14.sp, fontWeight = FontWeight.Medium),
        )
    }
}
