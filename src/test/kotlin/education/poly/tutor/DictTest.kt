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

    /** Lets the app run until [ok]; lists are laid out when a window draws, which Robolectric doesn't, so each look lays the window out first. */
    fun Screen.until(what: String, millis: Long = 30_000, ok: () -> Boolean): Screen {
        var left = millis
        while (left > 0) {
            find(I18n.t("back"))?.first?.measureAndLayoutForTest()
            if (ok()) return this
            run(100)
            left -= 100
        }
        assertTrue("$what: ${texts()}", ok())
        return this
    }

    /** [text] is on screen as a text of its own. */
    fun Screen.shows(text: String) = until("\"$text\" not on screen") { text in texts() }

    /** Taps [text] until [target] is on screen (a tap is lost while the screen still fills in and moves). */
    fun Screen.open(text: String, target: String) = until("$target after $text") { find(target) != null || press(text) && false }

    /** Picks Chinese to learn and English for the interface on the account screen, then goes home. */
    fun Screen.learn_chinese(): Screen {
        open(I18n.t("settings"), I18n.t("account"))
        open(I18n.t("account"), "中文 Chinese")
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
        return open(I18n.t("clipboard"), "clipboard_refresh")
    }
}

class DictLineTest : DictAppTest() {
    @Test
    fun a_chinese_line_is_cut_into_words_with_pinyin_and_definitions_per_the_settings() {
        val screen = start().sign_in("li@example.com").learn_chinese().read("我喜欢学习中文。")
        // Each word stands alone, with its reading above and its definition below.
        for (text in listOf("我", "喜欢", "学习", "中文", "wǒ", "xǐhuan", "xuéxí", "Zhōngwén", "I; me", "to like", "to study")) {
            screen.shows(text)
        }
        screen.press(I18n.t("back"))
        screen.open(I18n.t("settings"), I18n.t("show_definition"))
        screen.press_scrolled(I18n.t("show_definition"))
        screen.back()
        screen.read("我喜欢学习中文。").shows("xǐhuan")
        assertFalse("to like" in screen.texts())
    }
}

class DictChineseWordTest : DictAppTest() {
    @Test
    fun a_chinese_word_shows_its_reading_and_senses_takes_a_status_and_plays() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val screen = start().sign_in("wu@example.com").learn_chinese().read("我喜欢学习中文。").shows("xǐhuan")
        screen.press("喜欢")
        screen.shows("xǐ huan").shows("v.").shows("to like; to be fond of")
        val vocab = AppServices.shared(ctx).vocab
        fun stored() = UserDb.db!!.query("SELECT status FROM words WHERE word = ? AND language = 'zh'", listOf("喜欢"))
            .firstOrNull()?.get("status")
        // Known: the sheet closes, the row is written, and the line drops the word's reading.
        screen.press(I18n.t("mark_as_known"))
        screen.until("known") { vocab.zh["喜欢"] == WordStatus.known && stored() == 3L && "xǐhuan" !in screen.texts() }
        assertNull(screen.find(I18n.t("mark_as_known")))
        // Pressed again, the known mark clears: the word is back to learning.
        screen.press("喜欢")
        screen.press(I18n.t("marked_known"))
        screen.until("learning") { vocab.zh["喜欢"] == WordStatus.unknown && stored() == 0L }.shows("xǐhuan")
        // Its audio comes from the stub's speech.
        val audio = WordAudio.shared(ctx)
        screen.until("autoplay over") { audio.status == WordAudio.Status.idle }
        screen.press("word_audio")
        screen.until("playing") { audio.status == WordAudio.Status.playing }
        val clip = File(ctx.cacheDir, "word-audio/zh/ondemand/喜欢.wav")
        assertEquals("RIFF", String(clip.readBytes().copyOf(4)))
    }
}

class DictEnglishWordTest : DictAppTest() {
    @Test
    fun an_inflected_english_word_shows_its_base_entry() {
        val screen = start().sign_in("jo@example.com").read("I am running.")
        // The line's definition under "running" is the base word's.
        screen.shows("跑")
        screen.press("running")
        screen.shows("run").shows("动").shows("跑；经营；运行").shows(I18n.t("mark_as_known"))
    }
}

class DictNotFoundTest : DictAppTest() {
    @Test
    fun a_word_the_dictionary_lacks_shows_the_not_found_state() {
        // English words keep their punctuation on screen.
        val screen = start().sign_in("mo@example.com").read("I saw a quokka.").shows("quokka.")
        screen.press("quokka.")
        screen.shows(I18n.t("no_definition")).run(500)
        screen.shows(I18n.t("no_definition"))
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
