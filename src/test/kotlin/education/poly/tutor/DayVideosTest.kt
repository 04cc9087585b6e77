package education.poly.tutor

import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.chat.ChatImageStore
import education.poly.tutor.dayvideos.DayVideoFiles
import education.poly.tutor.dayvideos.DayVideoThumbs
import education.poly.tutor.dayvideos.DayVideoTranscriptLine
import education.poly.tutor.dayvideos.DayVideoVariant
import education.poly.tutor.dayvideos.DayVideoTranscriptWord
import education.poly.tutor.dayvideos.DayVideoVoices
import education.poly.tutor.dayvideos.Karaoke
import education.poly.tutor.dayvideos.day_badge
import education.poly.tutor.db.AppServices
import education.poly.tutor.host.Screen
import education.poly.tutor.word.FocusedWordModel
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private val app get() = RuntimeEnvironment.getApplication()

private fun jpeg(color: Color): ByteArray {
    val image = BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { this.color = color; fillRect(0, 0, 300, 400) }
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

/** A chat "Park day" with three photos, written through the app's own stores (as three photo turns
 *  would) and synced to the stub. Gives the chat's id. */
private fun Screen.chat_with_photos(): String = runBlocking {
    val services = AppServices.shared(app)
    val chat_id = services.chats.create_chat("en", "Park day")!!
    val says = listOf("We went to the park." to "我们去了公园。", "The ducks were hungry." to "鸭子很饿。", "Then we ate ice cream." to "然后我们吃了冰淇淋。")
    for ((i, color) in listOf(Color.GREEN, Color.BLUE, Color.ORANGE).withIndex()) {
        val saved = ChatImageStore.save(jpeg(color))!!
        services.chats.append_message(chat_id, "user", listOf(mapOf("en" to says[i].first, "zh-CN" to says[i].second, "i" to listOf(saved.stored_path))))
    }
    services.sync.sync(listOf("chats"))
    chat_id
}

/** The stub's JSON answer to [path] (a POST of [body], a PUT of [bytes], else a GET) as the app's account. */
private fun AppTest.call(path: String, body: JSONObject? = null, bytes: ByteArray? = null): JSONObject {
    val c = URL(stub.base + path).openConnection() as HttpURLConnection
    c.setRequestProperty("Authorization", "Bearer ${AuthStore.shared(app).token}")
    (body?.toString()?.toByteArray() ?: bytes)?.let { data ->
        c.requestMethod = if (body != null) "POST" else "PUT"
        c.doOutput = true
        c.outputStream.use { it.write(data) }
    }
    return JSONObject(c.inputStream.bufferedReader().readText())
}

/** Has the stub make a day video of [chat_id], as the create sheet does; gives its id. */
private fun AppTest.make_video(chat_id: String): String {
    val ask = JSONObject().put("chat_id", chat_id).put("voice", "loongjohn").put("attempt_id", "dv-test")
    val missing = call("/api/day-video/create", ask).getJSONArray("missing_images")
    for (i in 0 until missing.length()) call("/api/chat/image?hash=${missing.getString(i)}", bytes = ChatImageStore.file_for(missing.getString(i)).readBytes())
    return call("/api/day-video/create", ask).getString("day_video_id")
}

private fun Screen.wait_until(millis: Long = 10_000, what: () -> Boolean): Screen {
    var left = millis
    while (!what() && left > 0) { run(100); left -= 100 }
    assertTrue(texts().toString(), what())
    return this
}

/** Waits for [text], laying the window out each time (lazy lists fill in layout, which Robolectric runs only when asked). */
private fun Screen.see(text: String, millis: Long = 10_000) = wait_until(millis) {
    (find(I18n.t("back")) ?: find(I18n.t("my_videos")))?.first?.measureAndLayoutForTest()
    find(text) != null
}

/** Scrolls the list that holds [text] until it sits in the upper part of the window (clear of the speak bar). */
private fun Screen.reveal(text: String): Screen {
    repeat(3) {
        find(text)!!.first.measureAndLayoutForTest()
        val (root, node) = find(text)!!
        val y = node.boundsInRoot.center.y
        val h = root.view.height
        if (y > h / 6 && y < h * 3 / 5) return this
        generateSequence(node) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) }
            ?.action?.invoke(0f, y - h / 3f) ?: return this
        // The scroll is animated; a touch before it ends would only stop it.
        run(1000)
    }
    return this
}

/** A tile of a video being made: queued (pending) or making (processing). */
private fun Screen.working() = wait_until {
    find(I18n.t("my_videos"))?.first?.measureAndLayoutForTest()
    find(I18n.t("queued")) != null || find(I18n.t("making")) != null
}

/** From home to My Videos, as a finger would (the link sits lower on home). */
private fun Screen.my_videos(): Screen {
    see(I18n.t("my_videos")).reveal(I18n.t("my_videos")).press(I18n.t("my_videos"))
    return see(I18n.t("day_pick_photos"))
}

class DayVideoCreateTest : AppTest() {
    @Test
    fun a_chat_with_three_photos_makes_a_day_video_with_the_chosen_voice() {
        val screen = start().sign_in("dv-create@example.com")
        screen.chat_with_photos()
        screen.see("Park day").reveal("Park day").press("Park day")
        screen.see("We went to the park.").see("day_video_cta").press("day_video_cta")
        screen.wait_for(I18n.t("day_video_confirm_title")).press("Mary")
        screen.press(I18n.t("day_video_confirm_create"))
        // The stub lacks the photos: the app uploads them and asks again.
        screen.wait_for(I18n.t("day_video_started_title"), 20_000)
        assertTrue(stub.lines.any { it.startsWith("DAY VIDEO ") && it.endsWith("voice=loongmary") })
        assertEquals("loongmary", DayVideoVoices.preferred_override)
        screen.press(I18n.t("ok"))
        screen.see(I18n.t("day_pick_photos")).working()
    }
}

class MyVideosTest : AppTest() {
    @Test
    fun a_video_is_queued_then_ready_and_a_failed_one_is_dismissed() {
        val screen = start().sign_in("dv-list@example.com")
        val id = make_video(screen.chat_with_photos())
        // A failed video from the server, too.
        val failed = JSONObject().put("id", "dv-failed").put("chat_id", "x").put("status", "failed").put("error", "render failed")
            .put("created_at", "2025-05-01T10:00:00.000Z").put("updated_at", "2025-05-01T10:00:00.000Z")
        call("/api/sync", JSONObject().put("sector", "day_videos").put("latest_migration", "0001_init")
            .put("dirty_rows", JSONObject().put("day_videos", JSONArray().put(failed))))
        screen.my_videos().working()
        // The list syncs every 15 s while a video is being made.
        screen.see("Park day", 45_000)
        val video = runBlocking { AppServices.shared(app).day_videos.all() }.first { it.id == id }
        screen.see(video.duration_label!!).see(day_badge(video.created_at, I18n.locale))
        screen.wait_until { File(app.cacheDir, "day-thumbs/$id.jpg").length() > 0 }
        // A tile that leaves during its thumbnail's fetch (of a video the server lacks) leaves no wait behind.
        assertNull(after_a_cancelled_caller(DayVideoThumbs, "in_flight") { DayVideoThumbs.thumbnail("dv-none") })
        screen.reveal(I18n.t("day_video_dismiss")).press(I18n.t("day_video_dismiss"))
        screen.wait_until { screen.find(I18n.t("day_video_status_failed")) == null }
        screen.wait_until {
            val deletes = call("/api/sync", JSONObject().put("sector", "day_videos").put("latest_migration", "0001_init")).getJSONArray("deletes")
            (0 until deletes.length()).any { deletes.getJSONObject(it).optString("id") == "dv-failed" }
        }
    }
}

class DayVideoPlayerTest : AppTest() {
    @Test
    fun the_player_plays_with_karaoke_opens_a_word_shares_and_saves() {
        val screen = start().sign_in("dv-play@example.com")
        val id = make_video(screen.chat_with_photos())
        screen.my_videos().see("Park day", 45_000).reveal("Park day").press("Park day")
        // Downloaded (both variants) and playing, the first line's words under the video.
        // (A line stays shown until the next one begins, the last one to the end.)
        val words = listOf("park", "hungry", "cream")
        screen.wait_until(20_000) { words.any { screen.find(it) != null } }
        assertTrue(File(app.filesDir, "day-videos/$id.clean.mp4").length() > 0)
        val word = words.first { screen.find(it) != null }
        screen.press(word)
        screen.wait_for(I18n.t("mark_as_known"))
        assertEquals(word, FocusedWordModel.shared.top)
        // A tap on the dimmed player above the sheet closes it.
        screen.press("Park day")
        screen.wait_until { screen.find(I18n.t("mark_as_known")) == null }
        screen.see("day_video_share").press("day_video_share")
        // (Among the app's permission requests.)
        val share = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        assertEquals("video/mp4", share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        screen.press("day_video_save")
        screen.wait_until {
            shadowOf(app.contentResolver).insertStatements.any {
                it.uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI &&
                    it.contentValues.getAsString(MediaStore.Video.Media.DISPLAY_NAME) == "tutor-day-$id.mp4"
            } &&
                shadowOf(app.contentResolver).updateStatements.any { it.contentValues.getAsInteger(MediaStore.Video.Media.IS_PENDING) == 0 }
        }
        assertNull(screen.find(I18n.t("video_download_failed")))
        // A player that leaves during a download (of a video the server lacks) leaves no wait behind.
        assertNull(after_a_cancelled_caller(DayVideoFiles, "in_flight") { DayVideoFiles.ensure_downloaded("dv-none", DayVideoVariant.clean) })
    }
}

class KaraokeRulesTest {
    @Test
    fun a_line_shows_from_its_lead_lingers_after_its_end_and_the_last_one_stays() {
        val word = DayVideoTranscriptWord("park", 1000, 1400)
        val first = DayVideoTranscriptLine(1000, 2000, "", listOf(word))
        val last = DayVideoTranscriptLine(5000, 6000, "", emptyList())
        val lines = listOf(first, last)
        assertNull(Karaoke.current_line(lines, 699))
        assertEquals(first, Karaoke.current_line(lines, 700))
        assertEquals(first, Karaoke.current_line(lines, 2799))
        assertNull(Karaoke.current_line(lines, 2800))
        assertEquals(last, Karaoke.current_line(lines, 60_000))
        assertTrue(Karaoke.is_active(word, 700))
        assertFalse(Karaoke.is_active(word, 1400))
    }
}
