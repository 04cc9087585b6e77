package education.poly.tutor.host

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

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

    private fun touch(root: ViewRootForTest, action: Int, at: Offset, down: Long) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
        root.view.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun center(node: SemanticsNode) = node.boundsInRoot.center

    private fun on_screen(root: ViewRootForTest, node: SemanticsNode): Boolean {
        val c = center(node)
        return c.x >= 0 && c.y >= 0 && c.x < root.view.width && c.y < root.view.height
    }

    /** Presses [text] for [millis] and lets go: a tap, or a hold when long. */
    fun press(text: String, millis: Long = 60): Boolean {
        val (root, node) = find(text) ?: return false
        if (!on_screen(root, node)) {
            val click = generateSequence(node) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick) }
            click?.action?.invoke() ?: return false
            run()
            return true
        }
        val down = SystemClock.uptimeMillis()
        touch(root, MotionEvent.ACTION_DOWN, center(node), down)
        run(millis)
        touch(root, MotionEvent.ACTION_UP, center(node), down)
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
        touch(root, MotionEvent.ACTION_DOWN, from, down)
        for (i in 1..10) {
            run(16)
            touch(root, MotionEvent.ACTION_MOVE, from + step * (i / 10f), down)
        }
        touch(root, MotionEvent.ACTION_UP, from + step, down)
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
