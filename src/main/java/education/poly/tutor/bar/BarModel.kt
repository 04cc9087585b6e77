package education.poly.tutor.bar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.audio.RecorderEngine
import education.poly.tutor.chat.ChatShellModel
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/// Drives the capture bar.
///
/// Only 3 operations exist:
///  1. **Voice** — hold the orb to record, release to send (hold-to-send,
///     one gesture: press = glow, release = send).
///  2. **Type** — tap the keyboard inside the bar, type, tap send.
///  3. **Image/file** — the + opens the shared add bubble.
///
/// Voice: the engine captures audio; with no shell wired, release shows the
/// "sent" toast.
///
/// Typing: the input is collapsed by default; tapping the keyboard expands
/// it inside the bar. Tapping outside collapses it without sending, but only
/// while the input is empty.
///
/// Dictation: tapping the in-bar mic streams text into the input until the
/// user taps send (or outside).
class BarModel(private val scope: CoroutineScope = MainScope()) {

    var mode: BarMode by mutableStateOf(BarMode.speak)

    /// Hold-to-talk in progress (drives the listening orb).
    var holding: Boolean by mutableStateOf(false)
        private set

    /// Smoothed live mic amplitude [0,1] driving the orb's audio glow.
    var glow_level: Float by mutableStateOf(0f)
        private set

    /// Typed / dictated input. Cleared after send.
    var text: String by mutableStateOf("")

    /// True while dictation is filling `text`.
    var dictating: Boolean by mutableStateOf(false)
        private set

    /// Transient center toast after sending.
    var toast: String? by mutableStateOf(null)
        private set

    /// Whether the shared add bubble is open above the bar.
    var show_attachment_options: Boolean by mutableStateOf(false)
        private set

    /// True while the full chat page is on screen (navigation level).
    var chat_page_open: Boolean by mutableStateOf(false)

    /// Chat page in reader mode.
    var reader_mode: Boolean by mutableStateOf(false)

    /// Agent/user message visibility. Does not clear or hide the conversation.
    var hidden: Boolean by mutableStateOf(false)

    /// The live chat conversation. Voice + typed text go here once a shell is
    /// wired. Null keeps the demo/no-op behaviour.
    var shell: ChatShellModel? by mutableStateOf(null)

    var show_day_video_sheet: Boolean by mutableStateOf(false)

    /// Photos picker request token, bumped once per request.
    var photo_picker_request: Int by mutableStateOf(0)
        private set

    /// The next ＋ photo should start a fresh context, then enter the composer.
    var fresh_chat_stage: Boolean = false

    /// Invoked once per staged image.
    var on_image_staged: (() -> Unit)? = null
    var on_open_day_videos: (() -> Unit)? = null

    private val engine = RecorderEngine.shared
    private var glow_job: Job? = null
    private var dictation_job: Job? = null
    private var toast_job: Job? = null

    // True once *we* started the engine on this dictation (only stop what we started).
    private var dictation_mic_live: Boolean = false

    private var dictation_tick: Double = 0.0

    // Canned text streamed in while the simulated dictation runs.
    private val dictation_sample: String = "我上个周末去爬山了，风景很美。"

    // --- Add bubble ---

    fun open_attachment_options() {
        // Opening the bubble cancels a pending fresh-context request, so an image picked there
        // goes into the current conversation.
        fresh_chat_stage = false
        show_attachment_options = true
    }

    fun close_attachment_options() {
        show_attachment_options = false
    }

    fun open_photo_picker_for_new_chat() {
        fresh_chat_stage = true
        // Bumping the counter lets observers react to every request, even two in a row.
        photo_picker_request += 1
    }

    fun stage_picked_image(data: ByteArray) {
        // The fresh-context flag is used up by the first staged image, so later images add to the
        // same conversation.
        if (fresh_chat_stage) {
            fresh_chat_stage = false
            shell?.clear_conversation()
        }
        shell?.add_pending_image(data)
        on_image_staged?.invoke()
    }

    // --- Hold-to-talk (one gesture) ---

    /// Finger/cursor down: start recording, light the orb.
    fun press_orb() {
        // Ignores a repeated press so engine press and release calls stay paired.
        if (holding) return
        holding = true
        Haptics.press()
        shell?.begin_hold()
        engine.press()
        start_glow()
    }

    /// Finger/cursor up: stop recording and send. One gesture, no toggle.
    fun release_orb() {
        // Ignores a release with no matching press.
        if (!holding) return
        holding = false
        Haptics.release()
        engine.release()
        shell?.end_hold()
        // Keep glowing while an in-bar dictation is still running.
        stop_glow()
        if (shell == null) {
            show_toast(I18n.t("sent_toast"))
        }
    }

    private fun start_glow() {
        // Cancelling first keeps at most one glow loop running.
        glow_job?.cancel()
        glow_job = scope.launch(Dispatchers.Main) {
            while (true) {
                tick_glow()
                delay(33)
            }
        }
    }

    private fun stop_glow() {
        if (!holding && !dictating) {
            glow_job?.cancel()
            glow_job = null
            glow_level = 0f
        }
    }

    private fun tick_glow() {
        val target: Float = if (holding) {
            // Real mic amplitude while recording.
            engine.current_level()
        } else if (dictating && dictation_mic_live) {
            engine.current_level()
        } else if (dictating) {
            // One thirtieth per tick roughly matches the 33 ms loop, so the tick advances about
            // one unit per second.
            dictation_tick += 1.0 / 30.0
            // The sine term spans 0.35 to 0.75, and the ±0.1 jitter widens that to 0.25 to 0.85
            // before clamping.
            val base = kotlin.math.abs(kotlin.math.sin(dictation_tick * 3.3)).toFloat() * 0.4f + 0.35f
            (base + Random.nextFloat() * 0.2f - 0.1f).coerceIn(0f, 1f)
        } else {
            0f
        }
        // Fast attack, slower decay.
        glow_level = if (target > glow_level) glow_level * 0.35f + target * 0.65f
        else glow_level * 0.82f + target * 0.18f
    }

    // --- Typing mode ---

    /// Tapping the keyboard icon inside the collapsed bar expands the input.
    fun enter_typing() {
        if (mode == BarMode.typing) return
        mode = BarMode.typing
        Haptics.tap()
    }

    /// Tap outside the collapsed affordance. Typing mode collapses only when
    /// the text field is empty; non-empty text is preserved.
    fun tap_outside() {
        if (mode != BarMode.typing || text.isNotEmpty()) return
        collapse()
    }

    private fun collapse() {
        mode = BarMode.speak
        stop_dictation()
        Haptics.tap()
    }

    /// ↑ within the typing bar: send the text.
    fun send_text() {
        // With no shell the safe call yields null and null != false is true, so empty text always
        // returns. With a shell, empty text sends only when images are pending.
        if (text.isEmpty() && (shell?.pending_images?.isEmpty() != false)) return
        // The text is sent before it is cleared on the next line.
        shell?.send_text(text)
        text = ""
        stop_dictation()
        mode = BarMode.speak
        Haptics.release()
        if (shell == null) {
            show_toast(I18n.t("sent_toast"))
        }
    }

    // --- Dictation (mic inside the input) ---

    fun press_input_mic() {
        if (dictating) return
        dictating = true
        Haptics.press()
        dictation_tick = 0.0
        start_glow()
        // Adds a separating space only when needed: "hi" becomes "hi ", while "" and "hi " stay as
        // they are.
        val base = if (text.isEmpty() || text.endsWith(" ")) text else "$text "

        // Real STT path: stream live onto the input, never auto-send.
        val s = shell
        if (s != null) {
            // Each partial replaces everything after the prefix captured at press time, so
            // repeated partials do not pile up.
            s.on_dictation_partial = { segment -> text = base + segment }
            s.on_dictation_done = { final_text ->
                if (final_text.isNotEmpty()) text = base + final_text
            }
            s.begin_dictation()
            engine.press()
            // Marks that this dictation pressed the engine, so stop_dictation releases it and ends
            // shell dictation only in that case.
            dictation_mic_live = true
            return
        }

        // Fallback: canned stream so the UI still demos with no shell wired.
        var i = 0
        dictation_job = scope.launch(Dispatchers.Main) {
            // Checking dictating lets stop_dictation end the stream after at most one more
            // character.
            while (dictating && i < dictation_sample.length) {
                delay(90)
                i += 1
                text = base + dictation_sample.take(i)
            }
        }
    }

    /// Stop the stream, keep what was captured in the input (does NOT send).
    fun release_input_mic() {
        if (!dictating) return
        Haptics.release()
        stop_dictation()
    }

    /// Stop any running dictation, keeping the text.
    fun stop_dictation() {
        dictating = false
        dictation_job?.cancel()
        dictation_job = null
        if (dictation_mic_live) {
            dictation_mic_live = false
            engine.release()
            shell?.end_dictation()
        }
        // While the orb is still held, the glow loop keeps running for the recording.
        if (!holding) stop_glow()
    }

    // --- Toast ---

    fun show_toast(message: String) {
        toast = message
        // Restarting the timer stops an earlier toast's timer from clearing this message early.
        toast_job?.cancel()
        toast_job = scope.launch(Dispatchers.Main) {
            delay(1200)
            toast = null
        }
    }
}
