package education.poly.tutor

import android.content.ClipboardManager
import education.poly.tutor.clipboard.ClipboardAudio
import education.poly.tutor.clipboard.flatten_lines_with_paragraph_markers
import education.poly.tutor.clipboard.parse_clipboard_to_lines
import education.poly.tutor.host.Screen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

/** Compose lays out a list when it draws, which Robolectric doesn't: each look lays the window out first. */
private fun Screen.wait_until(what: () -> Boolean): Screen {
    var left = 10_000
    while (left > 0) {
        find(I18n.t("back"))?.first?.measureAndLayoutForTest()
        if (what()) return this
        run(100)
        left -= 100
    }
    assertTrue(texts().toString(), what())
    return this
}

private fun Screen.shows(text: String) = wait_until { find(text) != null }

/** Taps [text] once it has stopped moving (home and library fill in as their data arrives) until [target] is on screen. */
private fun Screen.open(text: String, target: String): Screen {
    repeat(5) {
        if (find(target) != null) return this
        var still = 0
        var at = find(text)?.second?.boundsInRoot
        while (still < 1000) {
            run(100)
            val now = find(text)?.second?.boundsInRoot
            still = if (now != null && now == at) still + 100 else 0
            at = now
        }
        press(text)
        run(500)
    }
    return shows(target)
}

/** Signs in, puts [text] on the clipboard and opens the clipboard reader from home. */
private fun AppTest.clipboard(address: String, text: String): Screen {
    val screen = start().sign_in(address)
    screen.clip(text)
    return screen.open(I18n.t("clipboard"), "clipboard_refresh")
}

/** The texts of each sentence row, up to its play button. */
private fun Screen.rows(): List<List<String>> {
    val ids = setOf("clipboard_copy_line", "clipboard_translate_line")
    return texts().dropWhile { it != "clipboard_copy_line" }.filter { it !in ids }
        .joinToString("\n").split("clipboard_play_line").dropLast(1).map { it.trim().lines() }
}

/** The splitting rules the reader rests on. */
class ClipboardSplitRulesTest {
    @Test
    fun sentences_split_on_terminators_but_not_abbreviations_acronyms_or_before_closing_quotes() {
        fun split(text: String) = parse_clipboard_to_lines(text, "en").map { p -> p.map { it["en"] } }
        assertEquals(listOf(listOf("Dr. Smith met Mr. Li.", "They had tea!")), split("Dr. Smith met Mr. Li. They had tea!"))
        assertEquals(listOf(listOf("The U.S.A. is big.", "We live in the U.S.A.", "The end.")),
            split("The U.S.A. is big. We live in the U.S.A. The end."))
        assertEquals(listOf(listOf("他说：“好。”", "然后走了。"), listOf("Yes?")), split("他说：“好。”然后走了。\n\n  \nYes?"))
        assertEquals(emptyList<Any>(), split(" \n"))
    }

    @Test
    fun each_paragraph_but_the_last_ends_with_a_marker() {
        val lines = flatten_lines_with_paragraph_markers(listOf(listOf(mapOf("en" to "a"), mapOf("en" to "b")), listOf(mapOf("en" to "c"))))
        assertEquals(listOf(mapOf("en" to "a"), mapOf("en" to "b", "p" to true), mapOf("en" to "c")), lines)
    }
}
