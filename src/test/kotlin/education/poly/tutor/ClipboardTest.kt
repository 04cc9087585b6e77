/*
 * Robolectric tests that drive the clipboard reader through the app. The private helpers poll the
 * screen in 100 ms steps and lay the window out before each look. `clipboard` signs in, puts the
 * text on the clipboard and opens the reader from home. The tests then check how lines are split,
 * translated, played, copied back and saved. The last class calls the splitting functions
 * directly, with no screen.
 */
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
    // The budget is 10,000 ms in 100 ms steps, so at most 100 looks happen before the final check.
    var left = 10_000
    while (left > 0) {
        // Only the window holding a back button is laid out; if none is found, nothing is laid out
        // this round.
        find(I18n.t("back"))?.first?.measureAndLayoutForTest()
        if (what()) return this
        run(100)
        left -= 100
    }
    // One last look after the budget runs out; on failure the message lists every text on screen.
    assertTrue(texts().toString(), what())
    return this
}

private fun Screen.shows(text: String) = wait_until { find(text) != null }

/** Taps [text] once it has stopped moving (home and library fill in as their data arrives) until [target] is on screen. */
private fun Screen.open(text: String, target: String): Screen {
    // Up to five tries. Each try waits for the text to hold still, taps it, then waits another 500
    // ms.
    repeat(5) {
        if (find(target) != null) return this
        var still = 0
        var at = find(text)?.second?.boundsInRoot
        while (still < 1000) {
            run(100)
            val now = find(text)?.second?.boundsInRoot
            // The count grows only while the bounds match the previous look; a move or a missing
            // node resets it to 0. So the text must sit still for ten straight looks (1000 ms).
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
    // The refresh button's id stands for "the reader is open".
    return screen.open(I18n.t("clipboard"), "clipboard_refresh")
}

/** The texts of each sentence row, up to its play button. */
private fun Screen.rows(): List<List<String>> {
    val ids = setOf("clipboard_copy_line", "clipboard_translate_line")
    // Example: texts [copy, I, like, translate, play, copy, Do, play] become
    // "I\nlike\nplay\nDo\nplay" once the copy and translate ids are dropped. Splitting on play
    // gives ["I\nlike\n", "\nDo\n", ""], and dropping the trailing piece leaves [[I, like], [Do]].
    return texts().dropWhile { it != "clipboard_copy_line" }.filter { it !in ids }
        .joinToString("\n").split("clipboard_play_line").dropLast(1).map { it.trim().lines() }
}

class ClipboardSplitTest : AppTest() {
    @Test
    fun a_chinese_and_an_english_paragraph_are_split_into_sentences() {
        val screen = clipboard("split@example.com", "我喜欢茶。你呢？好的！\nI like tea. Do you? Yes.")
        // One row a sentence, each starting with its first word (the words are laid out one by one).
        val firsts = listOf("我", "你", "好", "I", "Do", "Yes.")
        val rows = screen.wait_until { screen.rows().size == 6 }.rows()
        // Each row is paired with its expected first word, and a mismatch puts null in that slot,
        // so the failure shows which sentence differs.
        assertEquals(firsts, rows.zip(firsts).map { (row, first) -> first.takeIf { row.first().startsWith(first) } })
    }
}

class ClipboardEmptyTest : AppTest() {
    @Test
    fun an_empty_clipboard_opened_from_the_library_shows_the_empty_message() {
        val screen = start().sign_in("empty@example.com").open(I18n.t("my_texts"), I18n.t("from_clipboard_create"))
        screen.open(I18n.t("from_clipboard_create"), "clipboard_refresh").shows(I18n.t("clipboard_empty"))
        assertNull(screen.find("clipboard_save"))
        // Back leads to the library it was opened from.
        screen.back()
        screen.shows(I18n.t("from_clipboard_create"))
    }
}

class ClipboardTranslateTest : AppTest() {
    @Test
    fun one_line_then_all_lines_are_translated() {
        val screen = clipboard("translate@example.com", "I like tea. Do you?")
        // The second sentence is swiped before the per-line translate press, so only that line
        // should gain a translation.
        screen.shows("you?").swipe("you?", "left")
        screen.press("clipboard_translate_line")
        screen.shows("[en→zh] Do 你?")
        assertNull(screen.find("[en→zh] 我 喜欢 茶."))
        screen.press("clipboard_translate_all")
        screen.shows("[en→zh] 我 喜欢 茶.").shows("[en→zh] Do 你?")
    }
}

class ClipboardPlayTest : AppTest() {
    @Test
    fun a_line_plays_its_speech_and_a_second_tap_stops_it() {
        // Each stubbed clip reports a 60 s length, so playback is still running at the second tap.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val screen = clipboard("play@example.com", "I like tea.")
        screen.shows("clipboard_play_line").press("clipboard_play_line")
        screen.wait_until { ClipboardAudio.playing_key != null }
        // The stub's speech, cached as a WAV.
        val wav = File(RuntimeEnvironment.getApplication().cacheDir, "clipboard-tts/${ClipboardAudio.playing_key}.wav")
        // A standard WAV header is 44 bytes, so a longer file holds sound data.
        assertTrue(wav.length() > 44)
        screen.press("clipboard_play_line")
        // Checked right after the tap, with no wait.
        assertNull(ClipboardAudio.playing_key)
    }
}

class ClipboardCopyTest : AppTest() {
    @Test
    fun a_line_is_copied_back_to_the_clipboard() {
        val screen = clipboard("copy@example.com", "我喜欢茶。你呢？")
        screen.wait_until { screen.rows().size == 2 }
        screen.swipe("呢", "left")
        screen.press("clipboard_copy_line")
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip
        assertEquals("你呢？", clip?.getItemAt(0)?.text)
        // Reading the clipboard again shows that line alone.
        screen.press("clipboard_refresh")
        // The clipboard now holds that single line, so a fresh read gives one row.
        screen.wait_until { screen.rows().size == 1 }
    }
}

class ClipboardSaveTest : AppTest() {
    @Test
    fun saved_as_a_text_it_appears_under_my_articles_in_the_library() {
        val screen = clipboard("save@example.com", "Tea time. I like tea.\nDo you?")
        screen.shows("clipboard_play_line").press("clipboard_save")
        // The title starts as the first sentence.
        screen.shows(I18n.t("save_as_text")).shows("Tea time.")
        screen.type(" for two")
        screen.press(I18n.t("save"))
        // Gives the save time to finish before leaving the reader.
        screen.run(1000)
        screen.back()
        screen.open(I18n.t("my_texts"), I18n.t("from_clipboard_create")).shows("Tea time. for two").shows(I18n.t("my_article"))
    }
}

/** The splitting rules the reader rests on. */
class ClipboardSplitRulesTest {
    @Test
    fun sentences_split_on_terminators_but_not_abbreviations_acronyms_or_before_closing_quotes() {
        // Each paragraph is reduced to the "en" text of its lines.
        fun split(text: String) = parse_clipboard_to_lines(text, "en").map { p -> p.map { it["en"] } }
        assertEquals(listOf(listOf("Dr. Smith met Mr. Li.", "They had tea!")), split("Dr. Smith met Mr. Li. They had tea!"))
        assertEquals(listOf(listOf("The U.S.A. is big.", "We live in the U.S.A.", "The end.")),
            split("The U.S.A. is big. We live in the U.S.A. The end."))
        // The whitespace-only line makes no paragraph of its own, and the closing quote stays with
        // its sentence.
        assertEquals(listOf(listOf("他说：“好。”", "然后走了。"), listOf("Yes?")), split("他说：“好。”然后走了。\n\n  \nYes?"))
        // Text that is only whitespace gives no paragraphs at all.
        assertEquals(emptyList<Any>(), split(" \n"))
    }

    @Test
    fun each_paragraph_but_the_last_ends_with_a_marker() {
        val lines = flatten_lines_with_paragraph_markers(listOf(listOf(mapOf("en" to "a"), mapOf("en" to "b")), listOf(mapOf("en" to "c"))))
        // "p" to true marks the last line of the first paragraph; the final paragraph's last line
        // gets no marker.
        assertEquals(listOf(mapOf("en" to "a"), mapOf("en" to "b", "p" to true), mapOf("en" to "c")), lines)
    }
}
