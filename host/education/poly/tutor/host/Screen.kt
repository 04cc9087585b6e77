package education.poly.tutor.host

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioRecord
import android.os.Looper
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer

/**
 * The host's eyes and hands on the app: reads the Compose semantics of every window the app shows and
 * sends it real touches, while the main looper runs (Robolectric's paused looper) and the app's network
 * calls go on in the background.
 */
class Screen(private val activity: ComponentActivity) {
    companion object {
        private val roots = mutableListOf<ViewRootForTest>()

        /** Call before the activity starts, so that every Compose window (dialogs and popups too) is seen. */
        fun watch() {
            ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
        }

        /**
         * Frames as on a phone: one each 16 ms of the looper's clock, each laid out. (Robolectric otherwise runs
         * each asked-for frame at once, so a popup, which asks for every frame, keeps the looper busy for ever;
         * and Compose lays out when it draws, so bounds and lazy lists would stay stale.)
         */
        fun pace() {
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
                override fun doFrame(nanos: Long) {
                    roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
                    Choreographer.getInstance().postFrameCallback(this)
                }
            })
        }
    }

    /** Lets the app run for [millis]: frames, main-thread work and replies from background threads. */
    fun run(millis: Long = 100) {
        var left = millis
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            answer_pick()
            left -= 10
        } while (left > 0)
    }

    /** The file that answers the app's next camera, photo-picker, file-picker or save-as request. */
    var pick: File? = null

    private fun answer_pick() {
        val file = pick ?: return
        val shadow = shadowOf(activity)
        val request = shadow.peekNextStartedActivityForResult()?.intent ?: return
        shadow.nextStartedActivityForResult
        val camera_output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        if (camera_output != null) {
            activity.contentResolver.openOutputStream(camera_output)!!.use { file.inputStream().copyTo(it) }
        }
        // A save-as writes to the file given; the pickers read it.
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
        pick = null
    }

    init { mic(null) }

    /**
     * What the microphone hears at the next recording: [wav]'s sound (its first channel, resampled to the
     * recorder's rate), then silence; later recordings hear silence. Reads take as long as on a phone.
     */
    fun mic(wav: File?) {
        val sound = wav?.let { AudioSystem.getAudioInputStream(it) }
        // As 16-bit little-endian samples, the recorder's ENCODING_PCM_16BIT.
        val pcm = sound?.let { AudioSystem.getAudioInputStream(AudioFormat(it.format.sampleRate, 16, it.format.channels, true, false), it).readBytes() }
        val samples = ByteBuffer.wrap(pcm ?: ByteArray(0)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val channels = sound?.format?.channels ?: 1
        val rate = sound?.format?.sampleRate ?: 1f
        var heard: AudioRecord? = null
        var at = 0
        ShadowAudioRecord.setSourceProvider { record ->
            if (heard == null) heard = record
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(size * 1000L / record.sampleRate)
                    for (i in offset until offset + size) {
                        val frame = if (record === heard) (at++ * rate / record.sampleRate).toInt() * channels else -1
                        audio[i] = if (frame in 0 until samples.limit()) samples[frame] else 0
                    }
                    return size
                }
            }
        }
    }

    /** Puts [text] on the system clipboard. */
    fun clip(text: String) {
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    private fun live() = roots.filter { it.view.isAttachedToWindow }

    private fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> {
        val out = mutableListOf<Pair<ViewRootForTest, SemanticsNode>>()
        fun walk(root: ViewRootForTest, node: SemanticsNode) {
            out.add(root to node)
            node.children.forEach { walk(root, it) }
        }
        live().forEach { walk(it, it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun words(node: SemanticsNode): List<String> {
        val config = node.config
        return listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** Each text and content description on screen, in drawing order. */
    fun texts(): List<String> = nodes().flatMap { words(it.second) }.filter { it.isNotBlank() }

    /** The node showing [text]: an exact match first, else the first that contains it. */
    fun find(text: String): Pair<ViewRootForTest, SemanticsNode>? {
        val all = nodes()
        return all.lastOrNull { (_, n) -> words(n).any { it.trim() == text } }
            ?: all.lastOrNull { (_, n) -> words(n).any { it.contains(text) } }
    }

    private fun touch(view: View, action: Int, at: Offset, down: Long) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Taps the point ([x], [y]) of the window, in the pixels of [shot]'s image, as a finger does. */
    fun touch(x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        touch(activity.window.decorView, MotionEvent.ACTION_DOWN, Offset(x, y), down)
        run(60)
        touch(activity.window.decorView, MotionEvent.ACTION_UP, Offset(x, y), down)
        run()
    }

    private fun center(node: SemanticsNode) = node.boundsInRoot.center

    private fun on_screen(root: ViewRootForTest, node: SemanticsNode): Boolean {
        val c = center(node)
        return !node.boundsInRoot.isEmpty && c.x >= 0 && c.y >= 0 && c.x < root.view.width && c.y < root.view.height
    }

    /** Whether another node drawn after [node] (the speak bar, say) lies over its center. */
    private fun covered(root: ViewRootForTest, node: SemanticsNode): Boolean {
        fun lineage(n: SemanticsNode) = generateSequence(n) { it.parent }.map { it.id }.toSet()
        val all = nodes().filter { it.first === root }.map { it.second }
        return all.drop(all.indexOfFirst { it.id == node.id } + 1)
            .any { it.boundsInRoot.contains(center(node)) && node.id !in lineage(it) && it.id !in lineage(node) }
    }

    /**
     * Presses [text] for [millis] and lets go: a tap, or a hold when long. A node out of sight, or under
     * another, is pressed through its click action; out of sight without one, it can't be reached (false).
     */
    fun press(text: String, millis: Long = 60): Boolean {
        val (root, node) = find(text) ?: return false
        val shown = on_screen(root, node)
        if (!shown || covered(root, node)) {
            val click = generateSequence(node) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick) }
            if (click?.action?.invoke() != null) return true.also { run() }
            if (!shown) return false
        }
        val down = SystemClock.uptimeMillis()
        touch(root.view, MotionEvent.ACTION_DOWN, center(node), down)
        run(millis)
        touch(root.view, MotionEvent.ACTION_UP, center(node), down)
        run()
        return true
    }

    /** Drags across [text] toward [direction] (left, right, up or down). */
    fun swipe(text: String, direction: String): Boolean {
        val (root, node) = find(text) ?: return false
        val from = center(node)
        val span = root.view.width * 0.4f
        val step = when (direction) {
            "left" -> Offset(-span, 0f)
            "right" -> Offset(span, 0f)
            "up" -> Offset(0f, -span)
            "down" -> Offset(0f, span)
            else -> return false
        }
        val down = SystemClock.uptimeMillis()
        touch(root.view, MotionEvent.ACTION_DOWN, from, down)
        for (i in 1..10) {
            run(16)
            touch(root.view, MotionEvent.ACTION_MOVE, from + step * (i / 10f), down)
        }
        touch(root.view, MotionEvent.ACTION_UP, from + step, down)
        run()
        return true
    }

    /** Types [text] into the focused text field, else into the first one. */
    fun type(text: String): Boolean {
        val fields = nodes().filter { it.second.config.getOrNull(SemanticsActions.SetText) != null }
        val (_, field) = fields.firstOrNull { it.second.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.firstOrNull() ?: return false
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        val current = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(current + text))
        run()
        return true
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        run()
    }

    /** A PNG of the app's window. */
    fun shot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    val finishing: Boolean get() = (activity as Activity).isFinishing
}
