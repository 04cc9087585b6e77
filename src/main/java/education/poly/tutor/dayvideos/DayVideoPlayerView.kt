/*
 * Shows one day video full screen, with a word-by-word karaoke overlay, a seek bar and play, share
 * and save controls. The first effect finds the row by id and downloads a file. It then builds and
 * starts an ExoPlayer, and only then publishes it to the player state. That publish starts a 100
 * ms polling loop, and the loop feeds current_ms to both the overlay and the seek bar. Tapping a
 * word pauses playback and records in was_playing whether it had been playing, so playback can
 * resume when the shared word model's list empties again.
 */
package education.poly.tutor.dayvideos

import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.press_button
import education.poly.tutor.chat.Spinner
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.AppServices
import education.poly.tutor.word.FocusedWordModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Video page: MP4 with a word karaoke overlay. Tap a word → pause +
 *  set the focused word. Play/pause + scrub row; Save + share when cached. */
@Composable
fun DayVideoPlayerView(video_id: String, on_back: () -> Unit) {
    val context = LocalContext.current
    // Remembered once per composition, so every effect and callback below uses the same services
    // instance.
    val app = remember { AppServices.shared(context) }
    // A shared model that the overlay writes into; its words list being empty is what the resume
    // effect below reacts to.
    val word_model = FocusedWordModel.shared
    val scope = rememberCoroutineScope()
    // Stays null until the first effect finds a row whose id matches; the title and transcript
    // read from it.
    val video = remember { mutableStateOf<DayVideoRow?>(null) }
    // A non-null value is what switches the middle box from the spinner to the video, and what
    // keys the polling effect.
    val player = remember { mutableStateOf<ExoPlayer?>(null) }
    // Written only by the polling loop; it feeds the overlay's line choice, the seek bar fraction
    // and the end-of-video check in toggle_play.
    val current_ms = remember { mutableStateOf(0) }
    val duration_ms = remember { mutableStateOf(0) }
    val is_playing = remember { mutableStateOf(false) }
    val download_failed = remember { mutableStateOf(false) }
    // Set when a word is tapped and cleared when playback resumes, so a word sheet opened while
    // paused does not start the video.
    val was_playing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Only the value "ok" changes the save icon to a check; any other value, or null, keeps the
    // arrow.
    val save_result = remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button; it is a key of the loading effect, so each increment runs that
    // effect again.
    val retry = remember { mutableStateOf(0) }

    LaunchedEffect(video_id, retry.value) {
        // A retry keeps the row found on the first run and only repeats the download; another id
        // looks its own row up. If no row matches the id, the effect returns and the spinner stays.
        if (video.value?.id != video_id) video.value = app.day_videos.all().firstOrNull { it.id == video_id }
        val row = video.value ?: return@LaunchedEffect
        // Plays the clean file only when the row has one and also has a transcript for the
        // overlay; every other row plays the captioned file.
        val variant = if (row.has_clean_variant && row.transcript != null) DayVideoVariant.clean else DayVideoVariant.captioned
        val file = DayVideoFiles.ensure_downloaded(row.id, variant)
        // A null file shows the failure message with its retry button instead of the spinner.
        if (file == null) { download_failed.value = true; return@LaunchedEffect }
        // Launched on the composition scope rather than awaited here, so stamping the row as seen
        // does not delay the start of playback.
        scope.launch { stampVideoSeen(app, row) }
        // A provisional length from the row; when it is null this stays 0 until the polling loop
        // reads the player's own duration.
        duration_ms.value = (row.duration_ms ?: 0)
        val exo = ExoPlayer.Builder(context).build()
        exo.setMediaItem(MediaItem.fromUri(file.toURI().toString()))
        exo.addListener(object : Player.Listener {
            // Keeps is_playing in step with the player whatever starts or stops it, such as the
            // button, a tap on the video, a word tap or the video ending.
            override fun onIsPlayingChanged(playing: Boolean) { is_playing.value = playing }
        })
        exo.prepare()
        exo.play()
        // Publishing the player last restarts the polling effect and swaps the spinner for the
        // PlayerView, only after the player is prepared and playing. A player of an earlier id is
        // released as it is replaced.
        player.value?.release()
        player.value = exo
    }

    // Poll playback position so karaoke + scrubber track (every 0.1 s).
    LaunchedEffect(player.value) {
        // The loop only starts once a player has been published; a new player value cancels this
        // loop and starts a fresh one.
        val exo = player.value ?: return@LaunchedEffect
        while (true) {
            // The position is narrowed from Long to Int, which holds positions of up to about 24
            // days.
            current_ms.value = exo.currentPosition.toInt()
            // ExoPlayer reports a negative duration while the length is unknown, so only a
            // positive value replaces the missing one. A row duration that is already non-zero is
            // never overwritten.
            if (duration_ms.value == 0 && exo.duration > 0) {
                duration_ms.value = exo.duration.toInt()
            }
            delay(100)
        }
    }

    // Release the player when the page leaves composition.
    DisposableEffect(Unit) {
        // Reads the state when it runs, so whichever player is current at that moment is released.
        onDispose { player.value?.release() }
    }

    // Word sheet cleared → resume playback if it was playing when a word
    // was tapped.
    LaunchedEffect(word_model.words.isEmpty()) {
        if (word_model.words.isEmpty() && was_playing.value) {
            was_playing.value = false
            player.value?.play()
        }
    }

    Column(
        Modifier.fillMaxSize().background(Color.Black)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar: back · title.
        Box(Modifier.fillMaxWidth().padding(16.dp, 14.dp)) {
            BasicText(
                I18n.t("back"),
                modifier = Modifier.align(Alignment.CenterStart).press_button { on_back() },
                style = TextStyle(color = Color.White, fontSize = 17.sp),
            )
            // Blank until the row has been found.
            BasicText(
                video.value?.title_zh ?: "",
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
        }

        // Player (fills the middle). Videos without a transcript show no
        // karaoke.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val exo = player.value
            if (exo != null) {
                // The factory builds the view once; update hands it the current player on each
                // recomposition. The built-in controller is off because the controls bar below
                // handles play and seeking.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            useController = false
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        }
                    },
                    modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                        // A tap anywhere on the video does the same as the play/pause button.
                        detectTapGestures { toggle_play(player, is_playing, current_ms, duration_ms) }
                    },
                    update = { view -> view.player = exo },
                )
                val transcript = video.value?.transcript
                if (transcript != null) {
                    KaraokeOverlay(transcript.lines, current_ms.value) { word ->
                        // Remember whether playback was running so the effect
                        // above resumes it once the word sheet is closed.
                        was_playing.value = is_playing.value
                        // Pausing comes after was_playing is recorded, so the listener's change to
                        // is_playing cannot affect the saved value.
                        player.value?.pause()
                        FocusedWordModel.shared.set_word(word.text)
                    }
                }
            } else if (download_failed.value) {
                Column(
                    Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    BasicText(
                        I18n.t("video_download_failed"),
                        style = TextStyle(color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp),
                    )
                    BasicText(
                        I18n.t("retry"),
                        modifier = Modifier.press_button {
                            // Clearing the flag first brings the spinner back while the
                            // incremented key runs the loading effect again.
                            download_failed.value = false
                            retry.value += 1
                        },
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            } else {
                // Also stays up for good when no row matches the id, because the loading effect
                // returns without setting either state.
                Box(Modifier.align(Alignment.Center)) { Spinner(Color.White, 28.dp) }
            }
        }

        // Controls: play/pause + scrubber + time + save + share.
        ControlsBar(
            video_id = video_id,
            current_ms = current_ms.value,
            duration_ms = duration_ms.value,
            is_playing = is_playing.value,
            saving = saving.value,
            save_result = save_result.value,
            on_toggle = { toggle_play(player, is_playing, current_ms, duration_ms) },
            on_seek = { fraction ->
                if (duration_ms.value > 0) {
                    // Example: a fraction of 0.25 on a 60000 ms video seeks to 15000 ms. Seeks are
                    // dropped while the duration is still 0.
                    player.value?.seekTo((fraction * duration_ms.value).toLong())
                }
            },
            on_share = {
                val file = DayVideoFiles.local_file(video_id, DayVideoVariant.captioned)
                if (file.exists()) {
                    try {
                        // The authority is the package name plus ".fileprovider"; a provider with
                        // that authority must be declared for the file, or this call throws into
                        // the catch below.
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            file,
                        )
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "video/mp4"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // The grant lets the receiving app read the content URI without
                            // storage permission of its own.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(Intent.createChooser(intent, file.name))
                    } catch (e: Exception) {
                        // No chooser available / FileProvider misconfigured —
                        // nothing useful to surface.
                    }
                }
            },
            on_save = {
                val file = DayVideoFiles.local_file(video_id, DayVideoVariant.captioned)
                if (file.exists() && !saving.value) {
                    // The flag is set before the coroutine starts, so a second tap while saving is
                    // ignored, and the button shows a spinner.
                    saving.value = true
                    scope.launch { saveVideoToGallery(context, file, video_id, saving, save_result) }
                }
            },
        )
    }
}

/** The active line's words with an underline on the spoken word, each word
 *  tappable, plus the dim zh translation line under. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KaraokeOverlay(
    lines: List<DayVideoTranscriptLine>,
    current_ms: Int,
    on_select_word: (DayVideoTranscriptWord) -> Unit,
) {
    // Returns without drawing anything when Karaoke finds no line for the current position.
    val line = Karaoke.current_line(lines, current_ms) ?: return
    Column(
        modifier = Modifier.fillMaxSize()
            .padding(horizontal = 12.dp)
            .padding(bottom = 56.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Words wrap onto more rows and stay centred, so long lines still fit the screen width.
        FlowRow(horizontalArrangement = Arrangement.Center) {
            for (w in line.words) {
                // Only the word currently being spoken gets the red underline; the others keep a
                // transparent bar of the same height, so the layout does not jump.
                val active = Karaoke.is_active(w, current_ms)
                // Intrinsic max width makes the underline, which fills the column's width, exactly
                // as wide as the word's text.
                Column(
                    modifier = Modifier.width(IntrinsicSize.Max)
                        .press_button { on_select_word(w) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Red underline marks the word being spoken.
                    BasicText(
                        w.text,
                        modifier = Modifier
                            .background(Color.Black.copy(alpha = 0.55f))
                            .padding(horizontal = 2.dp),
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    Box(
                        Modifier.fillMaxWidth().height(3.dp)
                            .background(if (active) Color.Red else Color.Transparent),
                    )
                }
            }
        }
        // Lines with an empty translation show only the word row, with no spacer.
        if (line.zh.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            BasicText(
                line.zh,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                style = TextStyle(
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.5.sp,
                    textAlign = TextAlign.Center,
                ),
            )
        }
    }
}

@Composable
private fun ControlsBar(
    video_id: String,
    current_ms: Int,
    duration_ms: Int,
    is_playing: Boolean,
    saving: Boolean,
    save_result: String?,
    on_toggle: () -> Unit,
    on_seek: (Float) -> Unit,
    on_share: () -> Unit,
    on_save: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().background(Color.Black)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(top = 6.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Scrubber.
        SeekBar(
            fraction = if (duration_ms > 0) current_ms.toFloat() / duration_ms else 0f,
            on_seek = on_seek,
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(44.dp)
                    .press_button { Haptics.tap(); on_toggle() },
                contentAlignment = Alignment.Center,
            ) {
                // The icon follows is_playing, which the player listener keeps up to date.
                Image(
                    imageVector = if (is_playing) TutorIcons.pause else TutorIcons.play,
                    contentDescription = "day_video_play",
                    modifier = Modifier.size(26.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
            // Both times use format_ms, so a missing duration shows as 0:00.
            BasicText(
                "${format_ms(current_ms)} / ${format_ms(duration_ms)}",
                style = TextStyle(
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                ),
            )
            // The spacer takes up the free width and pushes share and save to the end of the row.
            Spacer(Modifier.weight(1f))
            // Checked on every recomposition, so both buttons appear only once the captioned file
            // is on disk, whichever variant is playing.
            if (DayVideoFiles.exists(video_id, DayVideoVariant.captioned)) {
                Box(
                    modifier = Modifier.size(44.dp)
                        .press_button { Haptics.tap(); on_share() },
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        imageVector = TutorIcons.share,
                        contentDescription = "day_video_share",
                        modifier = Modifier.size(20.dp),
                        colorFilter = ColorFilter.tint(Color.White),
                    )
                }
                Box(
                    modifier = Modifier.size(44.dp)
                        .press_button { Haptics.tap(); on_save() },
                    contentAlignment = Alignment.Center,
                ) {
                    if (saving) {
                        Spinner(Color.White, 20.dp)
                    } else {
                        Image(
                            imageVector = if (save_result == "ok") {
                                TutorIcons.check
                            } else {
                                TutorIcons.arrow_down
                            },
                            contentDescription = "day_video_save",
                            modifier = Modifier.size(20.dp),
                            colorFilter = ColorFilter.tint(Color.White),
                        )
                    }
                }
            }
        }
    }
}

/** Thin custom seek bar: white fill on a dim track; tap or drag seeks. */
@Composable
private fun SeekBar(fraction: Float, on_seek: (Float) -> Unit) {
    // Starts at 1 and is never set below 1, so the divisions below never divide by zero.
    val width_px = remember { mutableStateOf(1) }
    Box(
        Modifier.fillMaxWidth().height(24.dp)
            .onSizeChanged { width_px.value = it.width.coerceAtLeast(1) }
            .pointerInput(Unit) {
                // Example: a tap at x = 150 on a 300 px bar seeks to 0.5. Taps outside the bar's
                // width are clamped to 0 or 1.
                detectTapGestures { offset -> on_seek((offset.x / width_px.value).coerceIn(0f, 1f)) }
            }
            .pointerInput(Unit) {
                // Consuming each change keeps parent handlers from taking the drag. Every move
                // seeks to the finger's position rather than adding up deltas.
                detectHorizontalDragGestures { change, _ ->
                    change.consume()
                    on_seek((change.position.x / width_px.value).coerceIn(0f, 1f))
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            Modifier.fillMaxWidth().height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color.White.copy(alpha = 0.3f)),
        )
        // Clamped again because the position can briefly pass the duration, which would give a
        // fraction above 1.
        Box(
            Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color.White),
        )
    }
}

/**
 * Formats as minutes and zero-padded seconds. Example: 75500 ms gives 75 s, which shows as "1:15";
 * hours are not split out, so 3725000 ms shows as "62:05".
 */
private fun format_ms(ms: Int): String {
    val s = ms / 1000
    return "${s / 60}:${"%02d".format(s % 60)}"
}

/**
 * Shared by the video tap and the play button. Does nothing until a player exists; it pauses when
 * playing and otherwise plays, restarting first when near the end.
 */
internal fun toggle_play(
    player: androidx.compose.runtime.MutableState<ExoPlayer?>,
    is_playing: androidx.compose.runtime.MutableState<Boolean>,
    current_ms: androidx.compose.runtime.MutableState<Int>,
    duration_ms: androidx.compose.runtime.MutableState<Int>,
) {
    val exo = player.value ?: return
    if (is_playing.value) {
        exo.pause()
    } else {
        // At (or within 200 ms of) the end → restart from the beginning.
        if (duration_ms.value > 0 && current_ms.value >= duration_ms.value - 200) {
            // Example: with a duration of 60000 ms, any position from 59800 ms on seeks to 0
            // before playing. With an unknown duration it never rewinds.
            exo.seekTo(0)
        }
        exo.play()
    }
}

/** Copies the MP4 into MediaStore videos under Movies/Tutor; returns whether
 *  it succeeded. */
internal suspend fun save_to_gallery(context: android.content.Context, file: File, display_name: String): Boolean {
    // The insert and file copy run on the IO dispatcher, so callers on the main thread are not
    // blocked.
    return withContext(Dispatchers.IO) {
        try {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, display_name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // The relative path and pending flag exist only from Android Q on; older versions
                // get just a name and a MIME type.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Tutor")
                    // Marking the entry pending keeps it hidden from other apps until the copy
                    // below has finished.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
            }
            val resolver = context.contentResolver
            // A null URI means the insert failed, and the function reports false.
            val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@withContext false
            // Both streams are closed by use, even if the copy throws; a null output stream
            // reports false.
            resolver.openOutputStream(uri)?.use { out ->
                file.inputStream().use { input -> input.copyTo(out) }
            } ?: return@withContext false
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                values.clear()
                // Clearing the pending flag publishes the finished video to the gallery.
                values.put(MediaStore.Video.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
