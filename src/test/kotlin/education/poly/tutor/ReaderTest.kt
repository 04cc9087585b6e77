package education.poly.tutor

import android.media.MediaPlayer
import android.media.PlaybackParams
import education.poly.tutor.auth.AuthApi
import education.poly.tutor.auth.AuthStore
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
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

/** Signs in and opens the library from home's tile (again while home's banner, coming in, moves the tiles). */
private fun AppTest.library(address: String): Screen {
    val screen = start().sign_in(address).wait_for(I18n.t("my_texts"))
    repeat(5) { if (screen.find(I18n.t("my_books")) == null) { screen.press(I18n.t("my_texts")); screen.run(500) } }
    return screen.wait_for(I18n.t("my_books"))
}

private fun Screen.wait_gone(text: String): Screen {
    var left = 10_000L
    while (find(text) != null && left > 0) { run(100); left -= 100 }
    assertNull("\"$text\" still on screen: ${texts()}", find(text))
    return this
}

private fun chapter(n: Int) = I18n.t("chapter_n_title", mapOf("index" to "$n"))

/** Stand-in for the phone's audio decoder, which Robolectric lacks: each clip and the speed it was started at are kept. */
@Implements(MediaPlayer::class)
class ClipRecorder : ShadowMediaPlayer() {
    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(dataSource) as String
        played += File(path).let { "${it.parentFile.parentFile.name}/${it.name}" } to params.speed
    }

    companion object {
        val played = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Float>>()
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

private fun services() = education.poly.tutor.db.AppServices.shared(org.robolectric.RuntimeEnvironment.getApplication())
