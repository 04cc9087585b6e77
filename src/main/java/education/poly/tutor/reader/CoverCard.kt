/*
 * Draws the cover tiles used in a reader's card grid. CoverArt first asks CoverImageStore for a
 * cached bitmap, then loads it if nothing was cached, and shows a gradient built from the seed
 * until a bitmap exists. BookCoverCard stacks layers in one clipped Box: cover, scrim, title,
 * progress bar, level pills, spinner and add button. Later children draw over earlier ones. Meta
 * text sits below the cover, outside the clip. The only state is the per-URL bitmap inside
 * CoverArt; everything else comes from parameters on each recomposition.
 */
package education.poly.tutor.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.Theme
import education.poly.tutor.hsl
import education.poly.tutor.press_button
import education.poly.tutor.press_card
import education.poly.tutor.chat.Spinner
import education.poly.tutor.components.TutorIcons

/**
 * Renders a cover [url] as a 16:9 image (crop-to-fill), with a deterministic gradient placeholder
 * derived from [seed] while no image is loaded. Loads the URL into an `ImageBitmap` through
 * [CoverImageStore].
 */
@Composable
fun CoverArt(url: String?, seed: String = "", modifier: Modifier = Modifier) {
    // Runs on every recomposition, before the store's cached and load calls below use it.
    CoverImageStore.prepare(LocalContext.current)
    // Keyed on url, so a new URL discards the old bitmap. A cache hit is available on the first
    // frame and the gradient never appears for it.
    val bitmap = remember(url) {
        mutableStateOf(url?.let { CoverImageStore.cached(it) })
    }

    // Restarts whenever url changes, cancelling any load still running for the previous URL. It
    // skips the load when the cache already supplied a bitmap. If load yields null, the gradient
    // stays.
    LaunchedEffect(url) {
        if (url != null && bitmap.value == null) {
            bitmap.value = CoverImageStore.load(url)
        }
    }

    // Image and placeholder share this fixed 16:9 box, so the card's height does not jump when the
    // bitmap arrives.
    Box(modifier.aspectRatio(16f / 9f)) {
        val loaded = bitmap.value
        if (loaded != null) {
            Image(
                bitmap = loaded,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Base hue from the seed's hash; the second stop is shifted by 40 degrees, wrapped
            // into [0, 360).
            val raw = kotlin.math.abs(seed.hashCode()) % 360
            val hue = raw.toDouble()
            // Adding 360 before the second modulo keeps the result non-negative even if raw were
            // negative. For example, hue 340 gives (380 % 360 + 360) % 360 = 20.
            val hue2 = ((hue + 40.0) % 360.0 + 360.0) % 360.0
            // The second stop is more saturated and darker (lightness 35 versus 55). An
            // unspecified linearGradient runs from the top-left to the bottom-right corner.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            listOf(
                                hsl(hue, 45.0, 55.0),
                                hsl(hue2, 55.0, 35.0),
                            ),
                        ),
                    ),
            )
        }
    }
}

/**
 * Card-grid tile: a 16:9 [CoverArt] with a scrim and a title overlaid bottom-left, optional level
 * pills, an optional add button and an optional meta line below.
 */
@Composable
fun BookCoverCard(
    title: String,
    cover_url: String?,
    modifier: Modifier = Modifier,
    seed: String = "",
    meta: String? = null,
    progress: Double? = null,
    level_labels: List<String> = emptyList(),
    on_add: (() -> Unit)? = null,
    added: Boolean = false,
    on_tap: (() -> Unit)? = null,
    is_busy: Boolean = false,
) {
    // A busy card ignores taps and shows a spinner over its cover.
    Column(if (on_tap != null) modifier.press_card(!is_busy, on_tap) else modifier) {
        // Clipping here rounds the corners of every overlay drawn inside this Box, not only the
        // image.
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))) {
            CoverArt(cover_url, seed, Modifier.fillMaxWidth())

            // Bottom scrim so the title reads on any cover art.
            Box(
                Modifier.matchParentSize().background(
                    Brush.verticalGradient(
                        0.35f to Color.Transparent,
                        1.00f to Color.Black.copy(alpha = 0.60f),
                    ),
                ),
            )

            // Bottom padding grows from 7dp to 10dp when a progress bar is drawn, so the title
            // clears the 3.5dp bar.
            BasicText(
                title,
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 10.dp)
                    .padding(bottom = if (progress != null) 10.dp else 7.dp),
                TextStyle(color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Bold),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )

            // Subtle in-progress indicator along the cover's bottom edge.
            if (progress != null) {
                // Fixed fill colour, independent of the cover's seed hue.
                val barColor = hsl(4.0, 90.0, 55.0)
                // A full-width translucent track, with the coloured fill drawn over it from the
                // start edge.
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.5.dp)) {
                    Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.22f)))
                    // The fraction is clamped first. For example, 0.4 fills 40% of the width, 1.7
                    // fills all of it and −0.2 fills none.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progress.coerceIn(0.0, 1.0).toFloat())
                            .background(barColor),
                    )
                }
            }

            // Level pills over the cover's top-start corner.
            if (level_labels.isNotEmpty()) {
                Row(
                    Modifier.align(Alignment.TopStart).padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Each label becomes one pill, in list order, spaced 5dp apart. A long list is
                    // not wrapped.
                    for (label in level_labels) {
                        BasicText(
                            label,
                            Modifier
                                .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                                .padding(horizontal = 8.dp, vertical = 2.5.dp),
                            TextStyle(color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold),
                        )
                    }
                }
            }

            // Drawn after the title and pills, so the spinner sits above them.
            if (is_busy) Box(Modifier.align(Alignment.Center)) { Spinner(Color.White, 22.dp) }

            // Add button in the top-end corner; shows a check once added.
            if (on_add != null) {
                // Padding and size come before press_button, so the touch area is the 30dp circle
                // inside the 6dp inset. It receives !added, mirroring how press_card receives
                // !is_busy.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(30.dp)
                        .press_button(!added) {
                            // The haptic fires before the caller's callback runs.
                            Haptics.tap()
                            on_add()
                        }
                        .background(Color.Black.copy(alpha = if (added) 0.3f else 0.45f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The content description embeds seed, so cards that share a seed, or all have
                    // an empty seed, get the same description.
                    Image(
                        if (added) TutorIcons.check else TutorIcons.plus,
                        "card_add_$seed",
                        Modifier.size(15.dp),
                        colorFilter = ColorFilter.tint(Color.White),
                    )
                }
            }
        }

        // Omitted entirely when meta is null, spacer included, so the card ends at the cover.
        if (meta != null) {
            Spacer(Modifier.height(5.dp))
            // Uses the theme's secondary colour, unlike the fixed white text drawn over the cover.
            BasicText(
                meta,
                Modifier.padding(horizontal = 2.dp),
                TextStyle(color = Theme.colors.color_secondary, fontSize = 11.5.sp),
            )
        }
    }
}
