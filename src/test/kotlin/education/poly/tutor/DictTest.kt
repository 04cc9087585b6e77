package education.poly.tutor

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.UserDb
import education.poly.tutor.dictionary.EnDictEntry
import education.poly.tutor.dictionary.EnLookupSource
import education.poly.tutor.dictionary.en_look_up
import education.poly.tutor.dictionary.segment
import education.poly.tutor.host.Screen
import education.poly.tutor.textlayout.WordStatus
import education.poly.tutor.word.WordAudio
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

/** Words on screen come from the clipboard reader, whose lines are laid out as chat lines are. */
abstract class DictAppTest : AppTest() {
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    fun Screen.until(what: String, millis: Long = 30_000, ok: () -> Boolean): Screen {
        var left = millis
        while (!ok() && left > 0) { run(100); left -= 100 }
        assertTrue("$what: ${texts()}", ok())
        return this
    }

    /** [text] is on screen as a text of its own. */
    fun Screen.shows(text: String) = until("\"$text\" not on screen") { text in texts() }

    /** Picks Chinese to learn and English for the interface on the account screen, then goes home. */
    fun Screen.learn_chinese(): Screen {
        press(I18n.t("settings"))
        press(I18n.t("account"))
        press("中文 Chinese")
        until("learning Chinese") { AuthStore.current?.user?.learning_locale == "zh-CN" }
        press("English")
        until("English interface") { AuthStore.current?.user?.mother_locale == "en" }
        back()
        back()
        return this
    }

    /**
     * Presses [text]; a node scrolled out of view has empty bounds (which Screen.press takes for a
     * point on screen) and is clicked through its action, as Screen.press does for off-screen nodes.
     */
    fun Screen.press_scrolled(text: String): Screen {
        val node = find(text)!!.second
        if (!node.boundsInRoot.isEmpty) press(text) else node.config[SemanticsActions.OnClick].action!!()
        run()
        return this
    }

    /** Copies [text] and opens it in the clipboard reader. */
    fun Screen.read(text: String): Screen {
        clip(text)
        return until("the clipboard reader") { find("clipboard_refresh") != null || press(I18n.t("clipboard")) && false }
    }
}

/** The segmenter and the English inflection rules the lookups rest on. */
class DictRulesTest {
    @Test
    fun chinese_runs_are_cut_on_the_likeliest_path() {
        val freq = mapOf(
            "我" to 400000.0, "喜" to 800.0, "欢" to 600.0, "喜欢" to 20000.0, "学" to 9000.0, "习" to 900.0,
            "学习" to 20000.0, "研究" to 30000.0, "研究生" to 2000.0, "生命" to 10000.0, "命" to 3000.0, "生" to 8000.0,
        )
        val total = freq.values.sum()
        assertEquals(listOf("我", "喜欢", "学习"), segment("我喜欢学习", freq, total))
        // The longest word first is not always the likeliest cut.
        assertEquals(listOf("研究", "生命"), segment("研究生命", freq, total))
        // Other text passes through whole; an unknown character stands alone.
        assertEquals(listOf("我", " OK, ", "龘", "学习"), segment("我 OK, 龘学习", freq, total))
    }

    @Test
    fun inflected_forms_find_their_base_entry() {
        val entries = listOf("run", "explore", "create", "study").associateWith { EnDictEntry(it) }
        val forms = mapOf("ran" to "run")
        val running = en_look_up("Running", entries, forms)!!
        assertEquals("run" to EnLookupSource.morphology, running.matched_form to running.source)
        assertEquals("run" to EnLookupSource.forms_index, en_look_up("ran", entries, forms)!!.let { it.matched_form to it.source })
        assertEquals("study", en_look_up("studies", entries, forms)!!.matched_form)
        assertEquals("create", en_look_up("creation", entries, forms)!!.matched_form)
        assertEquals("explore", en_look_up("exploration", entries, forms)!!.matched_form)
        assertNull(en_look_up("quokka", entries, forms))
    }
}
