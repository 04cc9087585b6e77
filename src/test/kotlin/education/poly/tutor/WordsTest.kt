package education.poly.tutor

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import education.poly.tutor.auth.AuthApi
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.UserDb
import education.poly.tutor.db.iso_string
import education.poly.tutor.host.Screen
import education.poly.tutor.textlayout.WordStatus
import education.poly.tutor.word.WordAudio
import education.poly.tutor.words.SkipStore
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.Shadows.shadowOf

private val app get() = RuntimeEnvironment.getApplication()

/** Words met in chat or the reader: a tap on a word records it through the app's VocabStore. */
private fun Screen.meet(language: String, words: List<String>, status: WordStatus = WordStatus.unknown): Screen {
    for (w in words) { AppServices.shared(app).vocab.update_status(w, language, status); run(20) }
    run(300)
    return this
}

private fun status_of(word: String, language: String = "en") = (UserDb.db!!.query(
    "SELECT status FROM words WHERE word = ? AND language = ?", listOf(word, language),
).single()["status"] as Long).toInt()

/** Compose lays out a list when it draws, which Robolectric doesn't: lay the window out first. */
private fun Screen.lay_out() = find(I18n.t("back"))?.first?.measureAndLayoutForTest()

/** wait_for with a layout before each look. */
private fun Screen.see(text: String): Screen {
    repeat(100) { lay_out(); if (find(text) != null) return this; run(100) }
    throw AssertionError("\"$text\" not on screen: ${texts()}")
}

/** Opens the deck from home (the home screen may still be settling, which cancels a tap). */
private fun Screen.open_words(): Screen {
    repeat(10) { if (find(I18n.t("deck_hint")) == null) { press(I18n.t("words")); run(500) } }
    return this
}

/** Taps the round button whose icon is labelled [label] (the same label is also written under it). */
private fun Screen.press_button(label: String) {
    val (root, _) = find(label)!!
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    all(root.semanticsOwner.rootSemanticsNode).last {
        label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() && SemanticsActions.OnClick in it.config
    }.config[SemanticsActions.OnClick].action!!()
    run(300)
}

/** Scrolls the list a long way down, as a fling would. */
private fun Screen.scroll_down() {
    val (root, _) = find(I18n.t("back"))!!
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    all(root.semanticsOwner.rootSemanticsNode).last { SemanticsProperties.VerticalScrollAxisRange in it.config }
        .config[SemanticsActions.ScrollBy].action!!(0f, 100_000f)
    run(600)
}

private val english = ("apple banana coffee water music tea rice fish bread milk lunch dinner house room city park shop " +
    "bank bus car taxi train phone movie story rain summer winter money job dog cat game sport trip doctor chapter " +
    "example practice listen speak read write learn study think cook sell walk sleep open close start finish hello").split(" ")

class WordsDeckTest : AppTest() {
    @Test
    fun swipes_and_buttons_mark_the_deck_a_tap_opens_the_word_and_audio_plays() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // 23 words: more than the 20 the deck holds at a time. The last met is on top.
        val words = english.take(23)
        val screen = start().sign_in("deck@example.com").meet("en", words)
        screen.open_words()
        screen.wait_for(words[22]).wait_for(I18n.t("seen_n_times", mapOf("count" to "1")))
        // Right: known. Left: skipped for today, still unknown, and out of the count.
        screen.swipe(words[22], "right"); screen.run(500)
        assertEquals(WordStatus.known.raw, status_of(words[22]))
        screen.swipe(words[21], "left"); screen.run(500)
        assertEquals(WordStatus.unknown.raw, status_of(words[21]))
        assertEquals(setOf(words[21]), SkipStore.shared(app).skipped_today("en"))
        assertNull(screen.find(words[21]))
        // The buttons: ignore, then known.
        screen.press_button(I18n.t("ignore_label"))
        assertEquals(WordStatus.ignore.raw, status_of(words[20]))
        screen.press_button(I18n.t("known_short"))
        assertEquals(WordStatus.known.raw, status_of(words[19]))
        // The new top card's audio plays by itself (autoplay is on by default).
        var left = 10_000
        while (WordAudio.shared(app).status != WordAudio.Status.playing && left > 0) { screen.run(100); left -= 100 }
        assertEquals(WordAudio.Status.playing, WordAudio.shared(app).status)
        // A tap opens the word sheet; a tap beside it closes it.
        screen.press(words[18])
        screen.wait_for(I18n.t("mark_as_known"))
        screen.press(I18n.t("words"))
        assertNull(screen.find(I18n.t("mark_as_known")))
        // The deck refills past its 20 cards: "done" shows only once every word is marked.
        var presses = 0
        while (screen.find(I18n.t("deck_done")) == null && presses++ < 40) screen.press_button(I18n.t("known_short"))
        screen.wait_for(I18n.t("deck_done"))
        (0..19).forEach { assertEquals(words[it], WordStatus.known.raw, status_of(words[it])) }
        // The word skipped today is left out of the count too.
        assertNull(screen.find(I18n.t("words_remaining", mapOf("count" to "1"))))
    }
}

class WordsDashboardTest : AppTest() {
    @Test
    fun the_dashboard_shows_growth_and_four_shelves_each_opening_browse_on_its_tab() {
        start().sign_in("dash@example.com")
        // A learner of Chinese, so the practicing shelf shows too.
        runBlocking { AuthApi.update_profile(mapOf("learning_locale" to "zh-CN"), AuthStore.current!!.token) }
        val screen = restart().also { it.run(1500) }
            .meet("zh", listOf("再见", "谢谢", "你好"))
            .meet("zh", listOf("欢迎"), WordStatus.known)
            .meet("zh", listOf("请"), WordStatus.pronunciation)
            .meet("zh", listOf("我", "你", "他"), WordStatus.tone)
        // 再见 was met yesterday.
        UserDb.db!!.execute(
            "UPDATE words SET updated_at = ? WHERE word = ?",
            listOf(iso_string(Instant.now().minus(1, ChronoUnit.DAYS)), "再见"),
        )
        screen.open_words()
        screen.see(I18n.t("words_known_label")).press(I18n.t("words_known_label"))
        screen.see(I18n.t("known_last_30_days")).see(I18n.t("progress"))
        assertTrue(screen.texts().contains("1"))
        for (shelf in listOf("today_encountered", "common_unknown_shelf", "just_learned", "practicing")) screen.see(I18n.t(shelf))
        // Each shelf's count opens browse on its tab: today and common hold the unknown words.
        val all = { n: Int -> I18n.t("shelf_count_all", mapOf("count" to "$n")) }
        for ((count, shown, hidden) in listOf(
            Triple(2, "你好", "欢迎"), Triple(3, "再见", "请"), Triple(1, "欢迎", "你好"), Triple(4, "请", "我"),
        )) {
            screen.see(all(count)).press(all(count))
            screen.see(I18n.t("search_words_dictionary")).see(shown)
            assertNull(hidden, screen.find(hidden))
            screen.back()
            screen.see(I18n.t("progress"))
        }
    }
}

class WordsBrowseTest : AppTest() {
    @Test
    fun browse_tabs_search_paging_and_swipes() {
        val screen = start().sign_in("browse@example.com").meet("en", english)
        screen.open_words()
        screen.press("words_search")
        screen.see(I18n.t("search_words_dictionary")).see(english.last())
        // Paging: 55 words, 50 a page; the first met is on the second page.
        repeat(5) { if (screen.find(english[0]) == null) { screen.scroll_down(); screen.lay_out() } }
        screen.see(english[0])
        // Search finds the user's word and the dictionary's headwords.
        screen.type("hel")
        screen.see("help").see("hello")
        screen.press("clear")
        // Swipes: right marks known, left ignores; both leave the list.
        screen.see(english[53])
        screen.swipe(english[53], "right"); screen.run(300)
        screen.lay_out()
        screen.swipe(english[52], "left"); screen.run(300)
        screen.lay_out()
        assertNull(screen.find(english[53]))
        assertNull(screen.find(english[52]))
        assertEquals(WordStatus.known.raw, status_of(english[53]))
        assertEquals(WordStatus.ignore.raw, status_of(english[52]))
        // Tabs: the known tab holds the word swiped right.
        screen.press(I18n.t("known_short"))
        screen.see(english[53])
        assertNull(screen.find(english[51]))
        // With every word known: a right swipe on the known tab keeps the row, and the next page repeats none.
        screen.meet("en", english, WordStatus.known)
        screen.press(I18n.t("tab_recent")); screen.run(300)
        screen.press(I18n.t("known_short"))
        screen.see(english.last()).swipe(english.last(), "right"); screen.run(300)
        screen.see(english.last())
        repeat(5) { if (screen.find(english[0]) == null) { screen.scroll_down(); screen.lay_out() } }
        screen.see(english[0])
    }
}

class WordsImportExportTest : AppTest() {
    @Test
    fun export_then_import_a_csv_and_a_malformed_one() {
        // A Compose popup (the menu, the summary) asks for a frame on every frame; Robolectric's
        // choreographer answers each at once unless paused, and the looper never idles.
        ShadowChoreographer.setPaused(true)
        // Mic access granted, so the only pickers asked for are the ones below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val dir = Files.createTempDirectory("words-csv").toFile()
        val screen = start().sign_in("csv@example.com").meet("en", listOf("apple", "water"))
        screen.open_words()
        screen.press("words_search")
        screen.see("apple")
        // Export through the save-as picker.
        val out = File(dir, "out.csv")
        screen.press("words_import_menu"); screen.see(I18n.t("export_csv"))
        screen.pick = out
        screen.press(I18n.t("export_csv")); screen.run(1000)
        val lines = out.readLines()
        assertEquals("word,language,status,views,created_at,updated_at", lines[0])
        assertTrue(lines.toString(), lines.any { it.startsWith("\"apple\",en,0,1,") })
        // Import: a new word joins the list and the summary counts it.
        val good = File(dir, "in.csv").apply {
            writeText("word,language,status,views,created_at,updated_at\n\"tea\",en,0,7,2024-01-01T00:00:00.000Z,${iso_string(Instant.now())}\n")
        }
        screen.press("words_import_menu"); screen.see(I18n.t("import_csv"))
        screen.pick = good
        screen.press(I18n.t("import_csv"))
        screen.see(I18n.t("import_merged", mapOf("count" to "1"))).see("7×")
        screen.press(I18n.t("ok"))
        // A malformed row (a status that is no number) is reported.
        val bad = File(dir, "bad.csv").apply { writeText("word,language,status,views,created_at,updated_at\n\"rice\",en,known,1,x,y\n") }
        screen.press("words_import_menu"); screen.see(I18n.t("import_csv"))
        screen.pick = bad
        screen.press(I18n.t("import_csv"))
        screen.see(I18n.t("import_no_valid_rows"))
        assertNull(screen.find("rice"))
    }
}
