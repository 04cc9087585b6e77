/*
 * Turns a tutorial manifest into an id-to-url map and draws three Compose surfaces over the shared
 * TutorialsStore: a welcome banner, a list screen and a full-screen player dialog. The banner and
 * the list each keep their own nullable `playing` video in remembered state. Setting it composes
 * TutorialPlayerView, and that view's dismiss callback sets it back to null, which removes the
 * dialog. The player marks a video watched while it builds its ExoPlayer, and the list reads
 * store.watched_ids to draw check marks. Both entry composables call store.refresh() from a
 * LaunchedEffect when they first enter composition.
 */
package education.poly.tutor.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.hsl
import education.poly.tutor.press_button
import education.poly.tutor.bar.Icon
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.settings.SettingsHeader

import org.json.JSONObject

/// Customer tutorials. The video manifest maps a slot id → URL; slots without
/// a URL show "coming soon". Plays with Media3 ExoPlayer. A dismissable welcome
/// banner opens the next unwatched tutorial; the list marks watched videos.

fun parse_tutorials_manifest(json: String, api_base: String): Map<String, String>? {
    // Returns null when the text is not a JSON object or has no "videos" array, and an empty map
    // when the array holds no usable entries, so callers can tell an unreadable manifest from an
    // empty one.
    val videos = try { JSONObject(json).optJSONArray("videos") } catch (e: Exception) { null } ?: return null
    // A linked map keeps manifest order; a repeated id keeps its first position but takes the
    // later url.
    val out = linkedMapOf<String, String>()
    for (i in 0 until videos.length()) {
        // Array elements that are not objects are skipped rather than failing the whole parse.
        val obj = videos.optJSONObject(i) ?: continue
        val id = obj.optString("id", "")
        var url = obj.optString("url", "")
        // Entries missing either id or url are dropped, so only slots with a url reach the map.
        if (id.isEmpty() || url.isEmpty()) continue
        // This is plain concatenation with no separator added: if api_base has no trailing slash,
        // a url of "/v/a.mp4" needs its own leading slash to form a valid path.
        if (!url.startsWith("http")) url = api_base + url     // relative → absolute
        out[id] = url
    }
    return out
}

/// Dismissable banner. Taps open the next unwatched tutorial. Hidden once
/// dismissed.
@Composable
fun WelcomeBanner() {
    val context = LocalContext.current
    val store = TutorialsStore.shared(context)
    // Null means no player; a non-null video composes the player dialog at the end of this
    // function.
    var playing by remember { mutableStateOf<TutorialVideo?>(null) }
    // Fetches the manifest that gives the catalog its video urls (once per process).
    LaunchedEffect(Unit) { store.refresh() }
    // The store flag is read during composition, and the banner row is drawn only while it is
    // true.
    if (store.show_banner) {
        Row(
            Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.linearGradient(listOf(hsl(240.0, 60.0, 50.0), hsl(220.0, 55.0, 32.0)))),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight gives this row all the width left of the fixed-size close box, so the whole
            // text area is the tap target.
            Row(
                Modifier.weight(1f).press_button {
                        Haptics.tap()
                        // If first_unwatched is null, playing stays null and the tap gives only
                        // haptic feedback.
                        playing = store.first_unwatched
                    }
                    .padding(start = 14.dp).padding(vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(TutorIcons.play_circle, 22.dp, Color.White)
                BasicText(
                    I18n.t("learn_to_use_tutor"),
                    style = TextStyle(color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
                )
            }
            // A 36 by 42 dp hit area around a 12 dp icon makes the small cross easier to hit.
            Box(
                Modifier.size(36.dp, 42.dp).press_button {
                        Haptics.tap(); store.dismiss_banner()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(TutorIcons.xmark, 12.dp, Color.White.copy(alpha = 0.8f))
            }
        }
    }

    // This sits outside the show_banner branch, so an open player stays composed even if the
    // banner hides while it is open.
    playing?.let { video -> TutorialPlayerView(video) { playing = null } }
}

/// Tutorial list screen with a back button.
@Composable
fun TutorialsView(on_back: () -> Unit) {
    val context = LocalContext.current
    val store = TutorialsStore.shared(context)
    // This state is separate from the banner's, so each screen opens and closes its own dialog.
    var playing by remember { mutableStateOf<TutorialVideo?>(null) }
    // Fetches the manifest that gives the catalog its video urls (once per process).
    LaunchedEffect(Unit) { store.refresh() }

    Column(Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()) {
        SettingsHeader(I18n.t("learn_to_use_tutor"), on_back)

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Tutorial rows: play affordance / watched check
            val videos = store.all
            Column(
                Modifier.padding(horizontal = 20.dp).padding(top = 12.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)).background(Theme.colors.surface).padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                videos.forEachIndexed { i, video ->
                    Row(
                        Modifier.fillMaxWidth().press_button {
                                Haptics.tap(); playing = video
                            }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(TutorIcons.play_circle, 24.dp, Theme.colors.primary)
                        BasicText(I18n.t(video.title_key), style = TextStyle(color = Theme.colors.color, fontSize = 14.sp))
                        // The spacer takes the leftover width and pushes the watched check to the
                        // row's right edge.
                        Spacer(Modifier.weight(1f))
                        if (video.id in store.watched_ids) Icon(TutorIcons.check, 14.dp, Theme.colors.primary)
                    }
                    // Dividers go only between rows: with 3 videos they follow rows 0 and 1 but
                    // not row 2.
                    if (i < videos.size - 1) Box(Modifier.fillMaxWidth().height(1.dp).background(Theme.colors.border_color))
                }
            }
        }
    }

    playing?.let { video -> TutorialPlayerView(video) { playing = null } }
}

/// Full-screen player. Videos with a URL play (and mark watched); slots
/// without one show a "coming soon" card.
@Composable
fun TutorialPlayerView(video: TutorialVideo, on_dismiss: () -> Unit) {
    val context = LocalContext.current
    // usePlatformDefaultWidth = false → the dialog window really is full-screen.
    Dialog(properties = DialogProperties(usePlatformDefaultWidth = false), onDismissRequest = on_dismiss) {
        // A black backdrop is used behind real video, and the theme background behind the "coming
        // soon" card.
        Box(Modifier.fillMaxSize().background(if (video.url != null) Color.Black else Theme.colors.background)) {
            val url = video.url
            if (url != null) {
                // remember runs this block only when the dialog content first composes. The video
                // is therefore marked watched as soon as playback is set up, not when it ends, and
                // one player is built per opening.
                val player = remember {
                    TutorialsStore.shared(context).mark_watched(video.id)
                    ExoPlayer.Builder(context).build().apply {
                        setMediaItem(MediaItem.fromUri(url))
                        // prepare starts loading, and playWhenReady begins playback once enough is
                        // buffered, with no tap needed.
                        prepare()
                        playWhenReady = true
                    }
                }
                DisposableEffect(Unit) {
                    // The player is released when the dialog content leaves composition, which
                    // happens after the caller clears its playing state in on_dismiss.
                    onDispose { player.release() }
                }
                // factory builds the PlayerView once, and update attaches the remembered player,
                // so the view always shows the same instance.
                AndroidView(
                    factory = { c ->
                        PlayerView(c).apply {
                            useController = true
                            // FIT scales the video to fit inside the view, keeping its aspect
                            // ratio instead of cropping it.
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        }
                    },
                    update = { view -> view.player = player },
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Without a url no player is created, so mark_watched is not called and the slot
                // stays unwatched.
                Column(
                    Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                ) {
                    Icon(TutorIcons.clapper, 40.dp, Theme.colors.color_secondary)
                    BasicText(
                        I18n.t(video.title_key),
                        style = TextStyle(color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                    BasicText(
                        I18n.t("video_coming_soon"),
                        style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.5.sp),
                    )
                }
            }

            // Close (top-right, below the status bar)
            Box(
                Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(14.dp)
                    .press_button(on_click = on_dismiss),
                contentAlignment = Alignment.TopStart,
            ) {
                // The padded box is the press target and calls the same on_dismiss as
                // onDismissRequest, so a tap here and a back press close the dialog the same way.
                Icon(TutorIcons.close_circle, 26.dp, Theme.colors.color_secondary)
            }
        }
    }
}
