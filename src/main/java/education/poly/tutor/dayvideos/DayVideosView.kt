/*
 * Renders the My Videos screen and keeps it current: it reads the day video rows into two Compose
 * states, shows a today card, and then either an empty state or month sections laid out as
 * three-column grids. Three LaunchedEffects drive the data. One does the first read. One re-reads
 * whenever `day_videos` is reported changed. One asks for a sync every 15 seconds while any row is
 * still being made. Each read through reloadDayVideos also queues a sync, file downloads and
 * seen-stamps without waiting for them. Ready rows become tappable tiles that open the player, and
 * other rows become status tiles with a dismiss action. Thumbnails load asynchronously over a
 * colour gradient seeded per video.
 */
package education.poly.tutor.dayvideos

import android.graphics.BitmapFactory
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.hsl
import education.poly.tutor.press_button
import education.poly.tutor.press_card
import education.poly.tutor.chat.Spinner
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.UserDb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

// My Videos screen: a today card, month sections with a 3-column grid of
// ready and in-progress tiles, and an onboarding empty state.
@Composable
fun DayVideosView(
    on_back: () -> Unit,
    open_player: (String) -> Unit,
    open_new_chat: () -> Unit,
) {
    // The context is used only to obtain the shared services instance, which is remembered so
    // recomposition does not look it up again.
    val ctx = LocalContext.current
    val services = remember { AppServices.shared(ctx) }
    val scope = rememberCoroutineScope()
    // Each reload replaces the whole list, and that replacement triggers recomposition.
    val videos = remember { mutableStateOf<List<DayVideoRow>>(emptyList()) }
    // Stays false until the first read completes, so an empty list before loading is not mistaken
    // for having no videos.
    val loaded = remember { mutableStateOf(false) }

    // Keyed on Unit, so the initial read runs once while the screen is in composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) { reloadDayVideos(services, scope, videos, loaded) }

    // Reload whenever the day_videos table changes.
    LaunchedEffect(Unit) {
        // The collect suspends for the life of the screen. Reloads are launched in scope rather
        // than run inline, so the collector can take the next change while a reload is still
        // running, and reloads may overlap.
        UserDb.tables_changed.collect { changed ->
            if ("day_videos" in changed) scope.launch { reloadDayVideos(services, scope, videos, loaded) }
        }
    }

    // Every 15 s, sync while any video is still being made.
    LaunchedEffect(Unit) {
        // Cancelled through delay when the composition is left; the first check happens 15 s after
        // entry, not at once.
        while (true) {
            delay(15_000L)
            // Only the sync is requested here and the list is not re-read; new rows appear only
            // through another reload, such as the tables_changed collector.
            if (videos.value.any { it.is_working }) {
                services.sync.sync(listOf("day_videos"))
            }
        }
    }

    // Status bar padding keeps the header clear of the system bar.
    Column(Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()) {
        // Header: "Back" / "My Videos" title.
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
            // Both texts share one Box so each can be aligned independently; the back text sits at
            // the start and the title is centred over the full width.
            BasicText(
                I18n.t("back"),
                modifier = Modifier.align(Alignment.CenterStart)
                    .press_button(on_click = on_back),
                style = TextStyle(color = Theme.colors.primary, fontSize = 17.sp),
            )
            BasicText(
                I18n.t("my_videos"),
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(color = Theme.colors.color, fontSize = 17.sp, fontWeight = FontWeight.Bold),
            )
        }

        // Every item has a stable key so rows keep their identity when the list is reloaded.
        androidx.compose.foundation.lazy.LazyColumn(Modifier.fillMaxSize()) {
            // Today card — always visible, above the archive.
            item(key = "today") {
                // The today card is emitted whatever the load state, so it shows before the first
                // read finishes as well.
                TodayCard(open_new_chat)
            }

            // Empty state once loaded with no videos (the today card above
            // is still present).
            if (loaded.value && videos.value.isEmpty()) {
                // Needs loaded to be true. Before the first read, videos is empty and loaded is
                // false, so the else branch runs, produces no sections, and only the today card
                // and bottom padding appear.
                item(key = "empty", content = DayVideosListItems.empty_state_item)
            } else {
                // Group the videos into month sections labelled in the active locale.
                val sections = day_video_month_sections(videos.value, I18n.locale)
                // Each section adds one header item plus one item per row of three. Keys are built
                // from section.label, so two sections with the same label would produce duplicate
                // LazyColumn keys.
                sections.forEach { section ->
                    item(key = "month_${section.label}") {
                        Row(
                            Modifier.padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            BasicText(
                                section.label,
                                style = TextStyle(color = Theme.colors.color, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                            )
                            // The count is passed as a string for substitution into the localized
                            // `n_videos` text.
                            BasicText(
                                I18n.t("n_videos", mapOf("count" to section.videos.size.toString())),
                                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
                            )
                        }
                    }
                    // For example, a section of 7 videos becomes rows of 3, 3 and 1, keyed
                    // grid_label_0 to grid_label_2.
                    section.videos.chunked(3).forEachIndexed { i, row ->
                        item(key = "grid_${section.label}_$i") {
                            Row(
                                Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Every cell and padding spacer has weight 1, so a last row of 1
                                // tile plus 2 spacers still gives that tile a third of the width.
                                row.forEach { video ->
                                    Box(Modifier.weight(1f)) {
                                        // Only the exact status "ready" gets a playable tile;
                                        // every other status value goes to StatusTile.
                                        if (video.status == "ready") {
                                            ReadyTile(video, open_player)
                                        } else {
                                            // Dismiss is launched in the screen scope, so it is
                                            // not tied to the tile staying on screen.
                                            StatusTile(video) {
                                                // Fire-and-forget.
                                                scope.launch { services.day_videos.dismiss(video.id) }
                                            }
                                        }
                                    }
                                }
                                // Pad the final row so cells keep their width.
                                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }

            // Padding on a spacer with no content gives it a height of 40 dp, which leaves room
            // below the last row.
            item(key = "bottom_pad") {
                Spacer(Modifier.fillMaxWidth().padding(bottom = 40.dp))
            }
        }
    }
}

/** Reads the rows, then syncs, downloads and stamps ready ones seen, in the background. */
internal suspend fun reloadDayVideos(
    services: AppServices,
    scope: CoroutineScope,
    videos: MutableState<List<DayVideoRow>>,
    loaded: MutableState<Boolean>,
) {
    // Runs in the caller's coroutine, so the list is in place before this function returns.
    videos.value = services.day_videos.all()
    // Set only after the list is assigned, so the empty state is judged against real data.
    loaded.value = true
    // This job and the ones below are launched without being awaited. The function returns right
    // after queuing them, and their failures do not reach the caller.
    scope.launch { services.sync.sync(listOf("day_videos")) }
    // Download the videos' files in the background.
    scope.launch { DayVideoFiles.auto_download(videos.value) }
    // Mark ready videos that haven't been seen yet as seen.
    for (v in videos.value) {
        // Only ready rows with no seen time get a stamp, each in its own coroutine; rows already
        // stamped are skipped on later reloads.
        if (v.status == "ready" && v.seen_at == null) {
            scope.launch { services.day_videos.stamp_seen(v.id) }
        }
    }
}

/**
 * The today card above the archive; its button calls [open_new_chat].
 */
@Composable
private fun TodayCard(open_new_chat: () -> Unit) {
    // The outer padding comes before the clip and background, so it acts as a margin; the padding
    // after the background insets the content.
    Column(
        Modifier.padding(horizontal = 16.dp).padding(top = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Theme.colors.surface)
            .padding(16.dp),
    ) {
        BasicText(
            I18n.t("day_capture_today"),
            style = TextStyle(color = Theme.colors.color, fontSize = 17.sp, fontWeight = FontWeight.Bold),
        )
        Spacer(Modifier.height(2.dp))
        BasicText(
            I18n.t("day_today_sub"),
            style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.5.sp),
        )
        Spacer(Modifier.height(12.dp))
        // RoundedCornerShape(50) is a percentage, so the button is a pill at any height. The press
        // handler comes before the inner padding, so the padded area is tappable too.
        Row(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(Theme.colors.primary)
                .press_button {
                    // The haptic tap fires before navigation is requested.
                    Haptics.tap()
                    open_new_chat()
                }
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so accessibility services read only the label
            // text next to it.
            Image(
                TutorIcons.photo, contentDescription = null,
                modifier = Modifier.size(14.dp),
                colorFilter = ColorFilter.tint(Theme.colors.on_primary),
            )
            BasicText(
                I18n.t("day_pick_photos"),
                style = TextStyle(color = Theme.colors.on_primary, fontSize = 14.5.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}

/**
 * A tile in a `ready` state — 9:16 portrait with thumbnail, title, duration
 * badge and day badge top-left. Tapping opens the player.
 */
@Composable
private fun ReadyTile(video: DayVideoRow, open_player: (String) -> Unit) {
    // Height follows from the cell width: a 100 dp cell becomes about 178 dp tall at 9:16.
    Box(
        Modifier.fillMaxWidth()
            // 9:16 portrait.
            .aspectRatio(9f / 16f)
            .clip(RoundedCornerShape(14.dp))
            .press_card {
                Haptics.tap()
                open_player(video.id)
            },
    ) {
        // The id is passed as both key and seed, so each video always gets the same fallback
        // gradient.
        DayVideoThumb(video.id, video.id)
        // Darken the lower part of the tile under the title.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.45f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.6f),
                ),
            ),
        )
        // Title — prefer zh, fall back to en.
        val title = video.title_zh ?: video.title_en
        // When both titles are null, no title text is drawn.
        if (title != null) {
            BasicText(
                title,
                modifier = Modifier.align(Alignment.BottomStart)
                    .padding(horizontal = 8.dp)
                    .padding(bottom = 7.dp),
                style = TextStyle(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 2,
            )
        }
        // Day badge top-left.
        val badge = day_badge(video.created_at, I18n.locale)
        // The badge text comes from the creation time formatted for the current locale.
        BasicText(
            badge,
            modifier = Modifier.align(Alignment.TopStart).padding(7.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(horizontal = 7.dp, vertical = 2.dp),
            style = TextStyle(color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold),
        )
        // Duration pill top-right when the duration is known.
        val duration = video.duration_label
        // A null duration label leaves the top-right corner empty.
        if (duration != null) {
            BasicText(
                duration,
                modifier = Modifier.align(Alignment.TopEnd).padding(7.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                style = TextStyle(color = Color.White, fontSize = 10.sp),
            )
        }
    }
}

/**
 * A tile for a video still being made or one that failed. Working shows a
 * spinner and a queued/making caption; failed shows a warning icon, a caption
 * and a dismiss button.
 */
@Composable
private fun StatusTile(video: DayVideoRow, dismiss: () -> Unit) {
    // Uses the same 9:16 shape as ReadyTile, so mixed rows stay aligned.
    Column(
        Modifier.fillMaxWidth()
            .aspectRatio(9f / 16f)
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.colors.surface),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Any row that is not working is shown as failed here, whatever its exact status.
        if (video.is_working) {
            Spinner(Theme.colors.color_secondary, size = 22.dp)
            // Only "pending" maps to the queued caption; every other working status shows making.
            val stateKey = if (video.status == "pending") "queued" else "making"
            BasicText(
                I18n.t(stateKey),
                style = TextStyle(
                    color = Theme.colors.color_secondary,
                    fontSize = 10.5.sp,
                    textAlign = TextAlign.Center,
                ),
            )
        } else {
            Image(
                TutorIcons.warning_triangle, contentDescription = null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
            )
            BasicText(
                I18n.t("day_video_status_failed"),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 10.5.sp),
            )
            // Tapping runs the lambda from the caller, which launches the service dismiss.
            BasicText(
                I18n.t("day_video_dismiss"),
                modifier = Modifier.press_button {
                    dismiss()
                },
                style = TextStyle(color = Theme.colors.primary, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

// Onboarding empty state: clapper icon, title, body text and a row of three steps.
@Composable
internal fun EmptyState() {
    // Content is stacked from the top at full width with everything centred horizontally.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(36.dp))
        // The tint is a fixed colour and does not follow the theme.
        Image(
            TutorIcons.clapper, contentDescription = null,
            modifier = Modifier.size(40.dp),
            colorFilter = ColorFilter.tint(hsl(280.0, 60.0, 55.0)),
        )
        Spacer(Modifier.height(14.dp))
        BasicText(
            I18n.t("day_empty_title"),
            style = TextStyle(color = Theme.colors.color, fontSize = 19.sp, fontWeight = FontWeight.Bold),
        )
        Spacer(Modifier.height(10.dp))
        BasicText(
            I18n.t("day_empty_body"),
            modifier = Modifier.padding(horizontal = 28.dp),
            style = TextStyle(
                color = Theme.colors.color_secondary,
                fontSize = 13.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            ),
        )
        Spacer(Modifier.height(26.dp))
        // The three steps get equal weight, so each takes a third of the padded row.
        Row(Modifier.padding(horizontal = 24.dp)) {
            EmptyStep(TutorIcons.bubbles, I18n.t("day_step_talk"), Modifier.weight(1f))
            EmptyStep(TutorIcons.photo, I18n.t("day_step_photos"), Modifier.weight(1f))
            EmptyStep(TutorIcons.clapper, I18n.t("day_step_receive"), Modifier.weight(1f))
        }
    }
}

@Composable
private fun EmptyStep(icon: ImageVector, label: String, modifier: Modifier = Modifier) {
    // The caller's modifier carries the weight that sets this column's width.
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(Theme.colors.surface),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                icon, contentDescription = null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(Theme.colors.color),
            )
        }
        BasicText(
            label,
            style = TextStyle(
                color = Theme.colors.color_secondary,
                fontSize = 11.5.sp,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

/**
 * Thumbnail for a day video from [DayVideoThumbs], drawn over a gradient
 * derived from [seed] while it loads or when none is available.
 */
@Composable
fun DayVideoThumb(video_id: String, seed: String = "") {
    // The thumbnail lookup restarts whenever video_id changes; value stays null until the lookup
    // returns, and the gradient shows meanwhile.
    val cached = produceState<ByteArray?>(initialValue = null, video_id) {
        value = DayVideoThumbs.thumbnail(video_id)
    }
    // Hue from the seed's hash; the second stop is shifted 60° and darker.
    val hue = (abs(seed.hashCode()) % 360).toDouble()
    val gradientBrush = Brush.verticalGradient(
        listOf(
            hsl(hue, 50.0, 50.0),
            hsl((hue + 60.0).mod(360.0), 55.0, 30.0),
        ),
    )
    // The gradient is the Box background, so it stays visible whenever no image is drawn on top.
    Box(Modifier.fillMaxSize().background(gradientBrush)) {
        // Gradient underneath, image on top once decoded.
        val bytes = cached.value
        if (bytes != null) {
            // Keyed on the array instance, so decoding happens only when new bytes arrive, not on
            // every recomposition.
            val bitmap = remember(bytes) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            // decodeByteArray returns null for bytes it cannot decode, which leaves just the
            // gradient.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
