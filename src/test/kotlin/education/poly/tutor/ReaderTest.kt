package education.poly.tutor

import android.media.MediaPlayer
import android.media.PlaybackParams
import education.poly.tutor.auth.AuthApi
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.iso_now
import education.poly.tutor.host.Screen
import education.poly.tutor.reader.CsvAudioConfig
import education.poly.tutor.reader.CsvCatalog
import education.poly.tutor.reader.ReaderProgressStore
import education.poly.tutor.reader.build_audio_url
import education.poly.tutor.reader.chapter_line_counts
import education.poly.tutor.reader.parse_csv_rows
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** One sector push (or pull) to the stub's /api/sync, as an install of the account with [token] makes it. */
private fun sync_texts(token: String, body: JSONObject = JSONObject()): JSONObject {
    body.put("sector", "texts").put("latest_migration", "0001_init")
    val request = Request.Builder().url("${TestStub.server.base}/api/sync").header("Authorization", "Bearer $token")
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()
    return JSONObject(Http.client.newCall(request).execute().use { it.body.string() })
}

/** The `texts` rows an install writes when it adds the catalog set [set_id] (TextsStore.add_set), as sync sends them (JSON columns as JSON). */
private fun catalog_rows(set_id: String, read_at: String? = null): List<JSONObject> = runBlocking {
    TestStub.server
    CsvCatalog.fetch_index().books.flatMap { it.sets }.first { it.set_id == set_id }.versions.map {
        val meta = CsvCatalog.fetch_metadata(it.metadata_url)
        JSONObject().put("id", UUID.randomUUID().toString()).put("title", JSONObject().put(meta.locale, meta.title))
            .put("csv_set_id", set_id).put("csv_metadata", JSONObject(CsvCatalog.encode_metadata(meta)))
            .put("created_at", iso_now()).put("updated_at", iso_now()).put("read_at", read_at ?: JSONObject.NULL)
    }
}

/** An own text with one written chapter of English [lines], as the clipboard's "save as text" writes it. */
private fun own_text(title: String, lines: List<String>): Pair<JSONObject, JSONObject> {
    val id = UUID.randomUUID().toString()
    val name = JSONObject().put("zh-CN", title)
    return JSONObject().put("id", id).put("title", name).put("created_at", iso_now()).put("updated_at", iso_now()) to
        JSONObject().put("id", UUID.randomUUID().toString()).put("text_id", id).put("type", "written").put("title", name)
            .put("language", "en").put("lines", JSONArray(lines.map { JSONObject().put("en", it) }))
            .put("created_at", iso_now()).put("updated_at", iso_now())
}

/**
 * Another install of [address]'s account (a world-region phone) added [texts] and [chapters]: they
 * reach the server through /api/sync before this install signs in, and come down with its first sync.
 */
private fun AppTest.added_elsewhere(address: String, texts: List<JSONObject>, chapters: List<JSONObject> = emptyList()) {
    stub
    val sent = stub.lines.size
    val token = runBlocking { AuthApi.send_email_code(address); AuthApi.verify_email(address, stub.code_for(address, sent)!!).token }
    val rows = JSONObject().put("texts", JSONArray(texts)).put("text_chapters", JSONArray(chapters))
    sync_texts(token, JSONObject().put("dirty_rows", rows))
}

/** Compose lays a window out when it draws, which Robolectric doesn't: lay out the window showing [text] (else the main one). */
private fun Screen.lay_out(text: String) = (find(text) ?: find(I18n.t("back")) ?: find("orb"))?.first?.measureAndLayoutForTest()

private fun Screen.see(text: String, millis: Long = 10_000): Screen {
    var left = millis
    while (left > 0) {
        lay_out(text)
        if (find(text) != null) return this
        run(100)
        left -= 100
    }
    assertTrue("\"$text\" not on screen: ${texts()}", find(text) != null)
    return this
}

private fun Screen.tap(text: String, millis: Long = 60): Screen {
    see(text)
    assertTrue(text, press(text, millis))
    return this
}

private fun Screen.gone(text: String): Screen {
    var left = 10_000L
    while (find(text) != null && left > 0) { run(100); lay_out(text); left -= 100 }
    assertNull("\"$text\" still on screen: ${texts()}", find(text))
    return this
}

/** Signs in and opens the library from home's tile (again while home's banner, coming in, moves the tiles). */
private fun AppTest.library(address: String): Screen {
    val screen = start().sign_in(address).see(I18n.t("my_texts"))
    repeat(5) { if (screen.find(I18n.t("my_books")) == null) { screen.tap(I18n.t("my_texts")); screen.run(500) } }
    return screen.see(I18n.t("my_books"))
}

private fun chapter(n: Int) = I18n.t("chapter_n_title", mapOf("index" to "$n"))

class ReaderLibraryTest : AppTest() {
    @Test
    fun the_library_shows_reading_books_levels_and_articles_and_removes_them() {
        val (text, chapter) = own_text("My tea notes", listOf("I|like|tea."))
        added_elsewhere("lib@example.com",
            catalog_rows("garden", read_at = iso_now()) + catalog_rows("river-500") + catalog_rows("river-1000") + text, listOf(chapter))
        val screen = library("lib@example.com")
        // The continue-reading card, the shelf with the two levels of one book, the article and the paste card.
        screen.see(I18n.t("continue_reading")).see("The Little Garden").see("The River")
            .see(I18n.t("n_words_level", mapOf("count" to "500"))).see(I18n.t("n_words_level", mapOf("count" to "1000")))
            .see("My tea notes").see(I18n.t("n_chapters", mapOf("count" to "1")) + " · " + I18n.t("my_article"))
            .see(I18n.t("from_clipboard_create"))
        // A long press removes a book, and the row with it.
        screen.tap("The Little Garden", 1000)
        screen.tap(I18n.t("remove"))
        screen.gone("The Little Garden")
        screen.tap("My tea notes", 1000)
        screen.tap(I18n.t("delete"))
        screen.gone("My tea notes").see("The River")
        val texts = AppServices.shared(RuntimeEnvironment.getApplication()).texts
        val left = runBlocking { texts.csv_sets().map { it.set_id } to texts.own_texts() }
        assertEquals(listOf("river-1000", "river-500"), left.first.sorted())
        assertEquals(0, left.second.size)
    }
}

class ReaderDiscoverTest : AppTest() {
    @Test
    fun the_world_region_adds_catalog_books_from_discover() {
        System.setProperty("tutor.region", "world")
        val screen = library("wo@example.com")
        assertEquals(Region.world, Region.current)
        // A book with one level is added at a tap, and its page opens.
        screen.see(I18n.t("discover")).tap("The Little Garden")
        screen.see(I18n.t("start_reading")).see(chapter(2))
        screen.back()
        // A book with several levels asks which one.
        // (Once the added book has left Discover for the shelf.)
        screen.gone(I18n.t("original_edition")).tap("The River")
        screen.tap(I18n.t("n_words_level", mapOf("count" to "1000")))
        screen.see("Down the River").see("The Sea")
        // The added sets reach the server, for the account's other installs.
        screen.run(2000)
        val rows = sync_texts(AuthStore.current!!.token!!).getJSONObject("changes").getJSONArray("texts")
        assertEquals(setOf("garden", "river-1000"), (0 until rows.length()).map { rows.getJSONObject(it).getString("csv_set_id") }.toSet())
    }
}

class ReaderBookTest : AppTest() {
    @Test
    fun the_book_page_reads_downloads_and_deletes_audio() {
        added_elsewhere("book@example.com", catalog_rows("garden") + catalog_rows("river-500"))
        val screen = library("book@example.com")
        screen.tap("The Little Garden")
        screen.see(I18n.t("start_reading")).see(chapter(1)).see(chapter(2))
        // Downloads: one chapter, then all, then none.
        screen.tap("open_downloads")
        screen.see(I18n.t("downloads_subtitle", mapOf("downloaded" to "0", "total" to "2")))
        screen.tap("dl_get_1_2")
        screen.see("dl_delete_1_2", 30_000).see(I18n.t("downloads_subtitle", mapOf("downloaded" to "1", "total" to "2")))
        screen.tap("dl_all")
        screen.see("dl_delete_all", 30_000)
        screen.tap("dl_delete_all")
        screen.tap(I18n.t("delete"))
        screen.see(I18n.t("downloads_subtitle", mapOf("downloaded" to "0", "total" to "2"))).see("dl_get_1_1")
        // Start reading opens chapter 1; once read, the page offers to continue and marks it.
        screen.back()
        screen.tap(I18n.t("start_reading"))
        screen.see("dog").run(1000)
        screen.back()
        screen.see(I18n.t("continue_label"))
        assertTrue(ReaderProgressStore.load("garden").chapter_state(1, 1)!!.read)
        // A set whose first book is book 2 starts there.
        screen.back()
        screen.tap("The River")
        screen.tap(I18n.t("start_reading"))
        screen.see("Down the River 1").see("river")
    }
}

class ReaderOwnTextTest : AppTest() {
    @Test
    fun a_pasted_text_becomes_an_own_text_whose_chapter_is_translated() {
        val screen = library("own@example.com")
        screen.clip("I like tea. Do you like coffee?")
        screen.tap(I18n.t("from_clipboard_create"))
        screen.see("coffee?").tap("clipboard_save")
        screen.see(I18n.t("save_as_text")).tap(I18n.t("save"))
        screen.run(500)
        screen.back()
        // The article's page lists its chapter; the chapter reader translates its lines with one batch.
        screen.see(I18n.t("my_article"))
        screen.tap(I18n.t("n_chapters", mapOf("count" to "1")) + " · " + I18n.t("my_article"))
        screen.tap(I18n.t("n_sentences", mapOf("count" to "2")))
        screen.see("coffee?").tap("own_chapter_translate")
        screen.see("[en→zh] 我 喜欢 茶.").see("[en→zh] Do 你 喜欢 coffee?")
        // The translations are kept: the chapter opens translated, with nothing left to translate.
        screen.back()
        screen.tap(I18n.t("n_sentences", mapOf("count" to "2")))
        screen.see("[en→zh] 我 喜欢 茶.")
        assertNull(screen.find("own_chapter_translate"))
    }
}

private fun path_of(source: DataSource) =
    DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String

/** Robolectric's media player, which plays nothing, keeping each clip started and its speed. */
@Implements(MediaPlayer::class)
class ClipRecorder : ShadowMediaPlayer() {
    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        played += File(path_of(dataSource)).let { "${it.parentFile.parentFile.name}/${it.name}" } to params.speed
    }

    companion object {
        val played = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Float>>()
    }
}

@Config(shadows = [ClipRecorder::class])
class ReaderListenTest : AppTest() {
    @Test
    fun the_reader_shows_lines_moves_chapters_keeps_progress_and_listens() {
        // Stand-in for the phone's decoder, which Robolectric lacks: a WAV clip (24 kHz, 16-bit mono) plays for its length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(((File(path_of(it)).length() - 44) / 48).toInt(), 0) }
        added_elsewhere("read@example.com", catalog_rows("garden"))
        val screen = library("read@example.com")
        screen.tap("The Little Garden")
        screen.tap(I18n.t("start_reading"))
        // Lines with their translations.
        screen.see("dog").see("小狗跑到公园。").see(chapter(1))
        // The next chapter from the chips records its progress.
        screen.tap(I18n.t("next_chapter"))
        screen.see("rice").see(chapter(2)).run(1000)
        assertTrue(ReaderProgressStore.load("garden").chapter_state(1, 2)!!.read)
        screen.back()
        screen.tap(I18n.t("continue_label"))
        screen.see("rice").see(chapter(2))
        // Listen: each line, then its translation, at the speed chosen on the pill.
        screen.tap("listen_button")
        var left = 20_000L
        while (ClipRecorder.played.isEmpty() && left > 0) { screen.run(100); left -= 100 }
        screen.tap("0.9×")
        screen.see("1×")
        while (ClipRecorder.played.size < 4 && left > 0) { screen.run(100); left -= 100 }
        assertEquals(listOf("garden-en/01-002-001.wav" to 0.9f, "garden-zh/01-002-001.wav" to 1.0f,
            "garden-en/01-002-002.wav" to 1.0f, "garden-zh/01-002-002.wav" to 1.0f), ClipRecorder.played.take(4))
        screen.tap("listen_button")
        // A word of a line opens the word sheet.
        screen.tap("rice")
        screen.see("/raɪs/")
    }
}

class ReaderCsvRulesTest {
    @Test
    fun csv_rows_drop_comments_and_keep_quoted_words() {
        val rows = parse_csv_rows("book,chapter,line_number,words,ms_timestamps,end_paragraph\n# a note\n" +
            "2,1,1,\"Yes,|he|said.\",,1\n2,1,3,Go.,,false\n3,1,2,Stop.,,true\n")
        assertEquals(listOf("Yes,|he|said.", "Go.", "Stop."), rows.map { it.words })
        assertEquals(listOf(true, false, true), rows.map { it.end_paragraph })
        assertEquals(mapOf("2.1" to 3, "3.1" to 2), chapter_line_counts(rows))
    }

    @Test
    fun audio_file_names_pad_book_chapter_and_line() {
        val audio = CsvAudioConfig("http://h/a/", "wav", "{index}-{chapter}-{line}.{format}")
        assertEquals("http://h/a/02-010-007.wav", build_audio_url(audio, 2, 10, 7))
    }
}
