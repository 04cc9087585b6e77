/*
 * Home-screen cards built from shared layers: art at the bottom, a gradient over it, white text on
 * top, with optional controls drawn last. Task and note starter cards resolve localized content
 * once per id, split a " | " title into two lines, and pass the result to the shared 16:9
 * StarterCard. Art comes from a bundled drawable, StarterArtImage, or a hashed in-house scene
 * chosen by art_spec. The video, book and chat composables lay out their fixtures directly, and
 * each reports taps only through its on_tap lambda.
 */
package education.poly.tutor.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.Locales
import education.poly.tutor.R
import education.poly.tutor.Theme
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.bar.Icon
import education.poly.tutor.chat.StarterArtImage
import education.poly.tutor.chat.StarterNote
import education.poly.tutor.chat.StarterTask
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.hsl
import education.poly.tutor.press_button
import education.poly.tutor.press_card

/** Rectangular 16:9 starter card: art with a darkening gradient, title and optional
 *  subtitle at the bottom, dismiss button top-right. Outer corner radius 16. */
@Composable
fun StarterCard(title_primary: String, title_secondary: String, on_tap: () -> Unit, on_dismiss: () -> Unit, art: @Composable () -> Unit) {
    // Children are stacked in declaration order inside this clipped box, so the art is drawn first
    // and the dismiss button last, on top of everything else.
    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).press_card { Haptics.tap(); on_tap() }
        .clip(RoundedCornerShape(16.dp)), contentAlignment = Alignment.TopStart) {
        art()
        // The gradient stays transparent down to 30% of the height, then darkens to 62% black at
        // the bottom edge so the white titles stay readable over any art.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(colorStops = arrayOf(0.3f to Color.Transparent, 1f to Color.Black.copy(0.62f)))
            )
        )
        Column(
            Modifier.align(Alignment.BottomStart).padding(horizontal = 12.dp).padding(bottom = 9.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            BasicText(
                text = title_primary,
                style = TextStyle(color = Color.White, fontSize = 15.5.sp, fontWeight = FontWeight.Bold),
            )
            // An empty subtitle adds no second text node, so a note card without " | " shows a
            // single title line.
            if (title_secondary.isNotEmpty()) {
                BasicText(
                    text = title_secondary,
                    style = TextStyle(color = Color.White.copy(0.85f), fontSize = 11.5.sp),
                )
            }
        }
        // The 26dp tap target is inset 4dp from the top-right corner; it fires Haptics.tap before
        // on_dismiss, just as the card body does before on_tap.
        Box(
            Modifier.align(Alignment.TopEnd)
                .padding(4.dp)
                .size(26.dp)
                .press_button { Haptics.tap(); on_dismiss() }, contentAlignment = Alignment.Center
        ) {
            Icon(TutorIcons.xmark, 11.dp, Color.White.copy(0.9f))
        }
    }
}

/** Starter card for a task, resolved for the user's languages and the current hour. */
@Composable
fun StarterTaskCard(task: StarterTask, on_tap: () -> Unit, on_dismiss: () -> Unit) {
    val context = LocalContext.current
    val user = AuthStore.shared(context).user
    // The cache is keyed only on task.id, so the languages and the hour are read when a given id
    // is first composed. Later changes to the user or the clock do not re-resolve that card until
    // the id changes.
    val content = remember(task.id) {
        task.resolve(Locales.learning_of(user), Locales.mother_of(user), java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY))
    }
    // A title such as "Café | Order a coffee" splits into two parts, so the second part becomes
    // the bold line and the first the small line. Titles with no separator, or with more than one,
    // keep the whole title and fall back to the resolved subtitle.
    val parts = content.title.split(" | ")
    StarterCard(
        title_primary = if (parts.size == 2) parts[1] else content.title,
        title_secondary = if (parts.size == 2) parts[0] else content.subtitle,
        on_tap = on_tap, on_dismiss = on_dismiss,
    ) {
        StarterArt(task, Modifier.fillMaxSize())
    }
}

/** Removable starter card for a note, drawn with an in-house scene. */
@Composable
fun StarterNoteCard(note: StarterNote, on_tap: () -> Unit, on_dismiss: () -> Unit) {
    val context = LocalContext.current
    val user = AuthStore.shared(context).user
    // As with tasks, the cache is keyed on the note id alone, and notes take no hour.
    val content = remember(note.id) { note.resolve(Locales.learning_of(user), Locales.mother_of(user)) }
    // Notes use the opposite order from tasks: for "Café | Order a coffee" the bold line is "Café"
    // and the small line is "Order a coffee". Any other split leaves the small line empty.
    val parts = content.title.split(" | ")
    StarterCard(
        title_primary = if (parts.size == 2) parts[0] else content.title,
        title_secondary = if (parts.size == 2) parts[1] else "",
        on_tap = on_tap, on_dismiss = on_dismiss,
    ) {
        ArtView(art_spec(note.id), Modifier.fillMaxSize())
    }
}

/** Art for a task card; falls back to an in-house scene. */
@Composable
private fun StarterArt(task: StarterTask, modifier: Modifier = Modifier) {
    // The day card renders as a morning / midday / evening image by the local hour.
    if (task.id == "tell_me_about_your_day") {
        // The hour is read again on every composition here, independently of the hour captured in
        // StarterTaskCard's cached content.
        val period = StarterTask.period_for_hour(java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY))
        // Any period other than "morning" or "midday" falls through to the evening image.
        val drawable = when (period) {
            "morning" -> R.drawable.day_morning
            "midday" -> R.drawable.day_midday
            else -> R.drawable.day_evening
        }
        Image(painterResource(drawable), null, modifier, contentScale = ContentScale.Crop)
        return
    }
    // Every other task id goes through StarterArtImage, which receives the hashed in-house scene
    // as its fallback content.
    StarterArtImage(task.id, modifier) {
        ArtView(art_spec(task.id), Modifier.fillMaxSize())
    }
}

/** Deterministic hash-variety fallback for the in-house scenes — the same slug
 *  always gets the same scene. */
fun art_spec(slug: String): ArtSpec {
    val variants = listOf(
        ArtSpec.cafe, ArtSpec.hike, ArtSpec.market, ArtSpec.movie,
        ArtSpec.book1, ArtSpec.book2, ArtSpec.welcome,
    )
    // The hash starts at 5381 and, for each character, multiplies by 33 and adds the character
    // code. For example "a" gives 5381 × 33 + 97 = 177670.
    var hash = 5381L
    for (c in slug) hash = hash * 33 + c.code
    // Long arithmetic can overflow to a negative value on long slugs, so adding the size and
    // taking the modulo again keeps the index in 0..6. For "a", 177670 % 7 = 3, which selects
    // movie.
    return variants[(((hash % variants.size) + variants.size) % variants.size).toInt()]
}

/** Home videos row — square 106dp cards. create = surface fill + "+" and label;
 *  normal = ArtView background + bottom-darkening gradient + small semibold label. */
@Composable
fun DayVideoCard(video: DayVideoFixture, on_tap: () -> Unit = {}) {
    Box(Modifier.size(106.dp).press_card { on_tap() }
        .clip(RoundedCornerShape(14.dp)), contentAlignment = Alignment.TopStart) {
        // Every kind is handled in this when, so each video renders either the create tile or the
        // art tile.
        when (video.kind) {
            DayVideoKind.create -> {
                Box(Modifier.fillMaxSize().background(Theme.colors.surface))
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // Equal-weight spacers on both sides centre the plus icon in the space above
                    // the label, which stays pinned 8dp from the bottom.
                    Spacer(Modifier.weight(1f))
                    Icon(TutorIcons.plus, 22.dp, Theme.colors.color_secondary)
                    Spacer(Modifier.weight(1f))
                    BasicText(
                        text = video.label,
                        modifier = Modifier.padding(bottom = 8.dp),
                        style = TextStyle(color = Theme.colors.color_secondary, fontSize = 11.5.sp),
                    )
                }
            }
            DayVideoKind.normal -> {
                // A video with no art still gets the gradient and label, just without a background
                // scene.
                video.art?.let { ArtView(it, Modifier.fillMaxSize()) }
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(colorStops = arrayOf(0.45f to Color.Transparent, 1f to Color.Black.copy(0.55f)))
                    )
                )
                BasicText(
                    text = video.label,
                    modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 9.dp).padding(bottom = 8.dp),
                    style = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

/**
 * Book tile of 158dp width at 16:9, giving about 88.9dp height. It shows the title at the top and
 * the chapter at the bottom, each over its own 55% black gradient, with a reading-progress bar
 * drawn last along the bottom edge.
 */
@Composable
fun BookCard(book: BookFixture, on_tap: () -> Unit = {}) {
    val barColor = hsl(4.0, 90.0, 55.0)
    Box(
        Modifier.width(158.dp).height(158.dp * 9f / 16f)
            .press_card { on_tap() }
            .clip(RoundedCornerShape(12.dp)), contentAlignment = Alignment.TopStart
    ) {
        ArtView(book.art, Modifier.fillMaxSize())
        Box(
            Modifier.fillMaxWidth().height(40.dp)
                .background(
                    Brush.verticalGradient(colorStops = arrayOf(0f to Color.Black.copy(0.55f), 1f to Color.Transparent))
                )
        )
        // The title is limited to one line with an ellipsis so it cannot run past the 40dp top
        // gradient; the chapter line has no such limit.
        BasicText(
            text = book.title,
            modifier = Modifier.align(Alignment.TopStart).padding(horizontal = 9.dp).padding(top = 7.dp),
            style = TextStyle(color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Bold),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Box(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().height(36.dp)
                .background(
                    Brush.verticalGradient(colorStops = arrayOf(0f to Color.Transparent, 1f to Color.Black.copy(0.55f)))
                )
        )
        BasicText(
            text = book.chapter,
            modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 9.dp).padding(bottom = 8.dp),
            style = TextStyle(color = Color.White.copy(0.9f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
        )
        // Reading progress bar along the bottom edge.
        Box(
            Modifier.align(Alignment.BottomStart)
                .fillMaxWidth(book.progress.toFloat())
                .height(3.dp)
                .background(barColor)
        )
    }
}

/**
 * List row for a chat: a title and a one-line subtitle take all the width left over, and an
 * optional 46dp rounded thumbnail sits at the trailing edge.
 */
@Composable
fun ChatRow(chat: ChatFixture, on_tap: () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().press_button { on_tap() }.padding(horizontal = 8.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes the text column absorb the remaining width, which keeps the thumbnail at
        // full size and right-aligned even with long titles.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            BasicText(
                text = chat.title,
                style = TextStyle(color = Theme.colors.color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
            BasicText(
                text = chat.subtitle,
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.5.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Without art, the row is just the text column, which then spans the full width.
        chat.art?.let {
            ArtView(it, Modifier.size(46.dp).clip(RoundedCornerShape(12.dp)))
        }
    }
}
