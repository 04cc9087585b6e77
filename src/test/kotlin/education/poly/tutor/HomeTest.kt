package education.poly.tutor

import android.content.Intent
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.chat.StarterArtStore
import education.poly.tutor.chat.StarterNote
import education.poly.tutor.chat.StarterTask
import education.poly.tutor.db.AppServices
import education.poly.tutor.home.TutorialsStore
import education.poly.tutor.home.parse_tutorials_manifest
import education.poly.tutor.home.select_home_starters
import education.poly.tutor.host.Screen
import education.poly.tutor.settings.SettingsStore
import education.poly.tutor.settings.sliderValueFor
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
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

/** The stub's JSON answer to [path] (a POST of [body], else a GET), as the account of [token]. */
private fun AppTest.call(path: String, body: JSONObject? = null, token: String? = null): JSONObject {
    val c = URL(stub.base + path).openConnection() as HttpURLConnection
    token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) {
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    return JSONObject(c.inputStream.bufferedReader().readText())
}

/** Signs [address] in on another phone, which pushes [rows] (sector → table → rows) to the stub. */
private fun AppTest.other_phone(address: String, rows: Map<String, Map<String, List<JSONObject>>>): String {
    val sent = stub.lines.size
    call("/api/auth/email/send-code", JSONObject().put("email", address))
    val token = call("/api/auth/email/verify", JSONObject().put("email", address).put("code", stub.code_for(address, sent)))
        .getString("token")
    for ((sector, tables) in rows) {
        val dirty = JSONObject()
        for ((table, list) in tables) dirty.put(table, JSONArray(list))
        call("/api/sync", JSONObject().put("sector", sector).put("latest_migration", "0001_init").put("dirty_rows", dirty), token)
    }
    return token
}

private const val at = "2025-05-01T10:00:00.000Z"

private fun row(vararg pairs: Pair<String, Any?>) = JSONObject().put("created_at", at).put("updated_at", at)
    .also { o -> pairs.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) } }

/** A chat, an own text, a book, a day video and a lesson note, as another phone made them. */
private val user_rows = mapOf(
    "chats" to mapOf(
        "chats" to listOf(row("id" to "chat-weekend", "title" to "Weekend plans", "language" to "en", "context" to JSONArray())),
        "chat_messages" to listOf(row("id" to "msg-1", "chat_id" to "chat-weekend", "role" to "user",
            "lines" to JSONArray().put(JSONObject().put("en", "Let's plan the weekend.")))),
    ),
    "texts" to mapOf("texts" to listOf(
        row("id" to "text-trip", "title" to JSONObject().put("zh-CN", "我的旅行").put("en", "My trip")),
        row("id" to "alice-en", "csv_set_id" to "alice", "csv_metadata" to JSONObject().put("set_id", "alice")
            .put("title", "Alice in Wonderland").put("locale", "en")
            .put("books", JSONArray().put(JSONObject().put("index", 1).put("title", "Alice in Wonderland").put("chapters", 12)))),
    )),
    "day_videos" to mapOf("day_videos" to listOf(
        row("id" to "dv-park", "chat_id" to "chat-weekend", "status" to "ready", "duration_ms" to 20000,
            "title" to JSONObject().put("en", "Park day").put("zh", "公园的一天")),
    )),
    "notes" to mapOf("wiki_notes" to listOf(
        row("id" to "lesson2/past_tense", "title" to JSONObject().put("en", "Talk about last weekend | Past tense"),
            "content" to JSONObject().put("en", "Practise the past tense."),
            "assistant_opening" to JSONArray().put(JSONObject().put("en", "What did you do last weekend?").put("zh-CN", "你上周末做了什么？"))),
    )),
)

private val app get() = RuntimeEnvironment.getApplication()

/** The activities the app asked for since the last look. */
private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

/** Scrolls each list that holds [text], as a finger would, until all of [text] is in view; gives its node. */
private fun Screen.reveal(text: String): Pair<ViewRootForTest, SemanticsNode> {
    repeat(3) {
        // Compose lays out a scrolled list when it draws, which Robolectric doesn't: lay out first.
        find(text)!!.first.measureAndLayoutForTest()
        val (root, node) = find(text)!!
        val p = node.positionInRoot
        val w = root.view.width
        val h = root.view.height
        val dx = if (p.x < 0 || p.x + node.size.width > w) p.x + node.size.width / 2f - w / 2f else 0f
        val dy = if (p.y < 0 || p.y + node.size.height > h * 3 / 4) p.y + node.size.height / 2f - h / 3f else 0f
        if (dx == 0f && dy == 0f) return root to node
        for (s in generateSequence(node) { it.parent }) {
            val by = s.config.getOrNull(SemanticsActions.ScrollBy)?.action ?: continue
            if (SemanticsProperties.HorizontalScrollAxisRange in s.config) by(dx, 0f) else by(0f, dy)
        }
        // The scroll is animated; a touch before it ends would only stop it.
        run(1000)
    }
    return find(text)!!
}

/** A tap at [at] in [root]'s window. */
private fun Screen.tap_at(root: ViewRootForTest, at: Offset) {
    val down = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
        root.view.dispatchTouchEvent(event)
        event.recycle()
        run(60)
    }
    run(300)
}

private fun dp(root: ViewRootForTest, v: Int) = v * root.view.resources.displayMetrics.density

/** Taps the track of the settings slider [label] at [fraction] of its width. */
private fun Screen.slide(label: String, fraction: Float) {
    val (root, node) = reveal(label)
    // The track lies under the label row (6dp gap, 24dp tall) and spans the card's inner width.
    val b = node.boundsInRoot
    val left = b.left
    val right = root.view.width - b.left
    tap_at(root, Offset(left + fraction * (right - left), b.bottom + dp(root, 18)))
}

private fun Screen.wait_until(millis: Long = 10_000, what: () -> Boolean): Screen {
    var left = millis
    while (!what() && left > 0) { run(100); left -= 100 }
    assertTrue(texts().toString(), what())
    return this
}

/** Signs [address] in and waits for home (the verify call may take a while on a busy machine). */
private fun AppTest.signed_in(address: String): Screen = start().sign_in(address).wait_for(I18n.t("settings"), 30_000)

/** Back to home from wherever the app is: each back waits for the screen to change (a late frame on a busy
 *  machine would otherwise take a second back for the same screen, which at home ends the app). */
private fun Screen.home(): Screen {
    repeat(3) {
        val before = texts()
        if (find(I18n.t("back")) != null) back().also { wait_until { texts() != before } }
    }
    return wait_until { find("Tell me about your day") != null }
}

class HomeSectionsTest : AppTest() {
    @Test
    fun home_shows_the_users_data_and_opens_each_route() {
        other_phone("hana@example.com", user_rows)
        val screen = signed_in("hana@example.com").wait_for("Weekend plans")
        // Sections in the region's order, each with what the database holds; photo_story stays off home.
        val ys = listOf("Tell me about your day", "Talk about last weekend", "公园的一天", "Alice in Wonderland", "我的旅行", "Weekend plans")
            .map { screen.find(it)!!.apply { first.measureAndLayoutForTest() }.second.positionInRoot.y }
        assertEquals(ys.sorted(), ys)
        assertNull(screen.find("Tell a story"))
        for ((tap, shows) in listOf(
            I18n.t("sync") to I18n.t("sync_now"), I18n.t("settings") to I18n.t("account"),
            I18n.t("words") to I18n.t("all_words"), I18n.t("my_texts") to I18n.t("my_books"),
            I18n.t("clipboard") to I18n.t("clipboard"), I18n.t("chats") to "Weekend plans",
            I18n.t("my_videos") to I18n.t("day_pick_photos"), "公园的一天" to "公园的一天",
            I18n.t("continue_reading") to I18n.t("my_books"), "Alice in Wonderland" to "Alice in Wonderland",
            "我的旅行" to "我的旅行", "Weekend plans" to "weekend.",
        )) {
            screen.reveal(tap)
            assertTrue(tap, screen.press(tap))
            // Lazy lists fill in layout, which Robolectric runs only when asked.
            screen.wait_for(I18n.t("back")).wait_until { screen.find(I18n.t("back"))!!.first.measureAndLayoutForTest(); screen.find(shows) != null }
            screen.home()
        }
        started()
        screen.press(I18n.t("photos"))
        assertTrue(started().any { it.action == MediaStore.ACTION_PICK_IMAGES })
    }
}

class StarterTest : AppTest() {
    @Test
    fun a_starter_opens_its_chat_and_a_note_is_dismissed() {
        val token = other_phone("ivo@example.com", mapOf("notes" to user_rows["notes"]!!))
        val screen = signed_in("ivo@example.com").wait_for("Talk about last weekend")
        // The card's × (top right) hides the note, and the server hears of it.
        val (root, card) = screen.reveal("Talk about last weekend")
        screen.tap_at(root, Offset(card.boundsInRoot.right - dp(root, 17), card.boundsInRoot.top + dp(root, 17)))
        assertNull(screen.find("Talk about last weekend"))
        screen.wait_until {
            val notes = call("/api/sync", JSONObject().put("sector", "notes").put("latest_migration", "0001_init"), token)
                .getJSONObject("changes").optJSONArray("wiki_notes")
            notes != null && !notes.getJSONObject(0).isNull("dismissed_at")
        }
        // A task opens a prepared chat: the tutor's opening line and its translation, under the task's title.
        screen.reveal("Order a coffee")
        screen.press("Order a coffee")
        screen.wait_for("欢迎光临！您想喝点什么？").wait_for("cafe!")
        val chat = runBlocking { AppServices.shared(app).chats.recent_chats() }.single()
        assertEquals("order_a_coffee" to "Order a coffee", chat.task_slug to chat.title)
        // Its cover came from the stub.
        assertTrue(File(app.cacheDir, "starter-art/order_a_coffee.jpg").exists())
        // A tile that leaves during its cover's fetch (of a cover the server lacks) leaves no wait behind.
        assertNull(after_a_cancelled_caller(StarterArtStore, "inFlight") { StarterArtStore.art("no_such_task") })
    }
}

class SettingsTest : AppTest() {
    @Test
    fun voice_rate_and_word_settings_persist_and_are_followed() {
        val screen = signed_in("lin@example.com")
        screen.press(I18n.t("settings"))
        screen.wait_for(I18n.t("voice")).press("Mary")
        screen.slide(I18n.t("speech_rate"), 0.72f)
        screen.wait_for("1.0×")
        screen.reveal(I18n.t("show_translation"))
        screen.press(I18n.t("show_translation"))
        screen.slide(I18n.t("font_size_learning"), 0.67f)
        screen.wait_for("2.00")
        screen.back()
        // A new process reads them back from the phone.
        SettingsStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val again = restart()
        again.run(1000)
        again.press(I18n.t("settings"))
        again.wait_for("1.0×").wait_for("2.00")
        val s = SettingsStore.shared(app)
        assertEquals("qwen:loongmary", s.resolve_tts_voice("en"))
        assertEquals(1.0, s.settings.tts.speech_rate, 0.0)
        assertFalse(s.word_display.show_translation)
        assertEquals(2.0, s.word_display.font_size_learning_em, 0.0)
        // The chat follows: the tutor's line comes without its translation.
        again.back()
        again.reveal("Order a coffee")
        again.press("Order a coffee")
        again.wait_for("cafe!")
        again.run(1000)
        assertNull(again.find("欢迎光临！您想喝点什么？"))
    }
}

class AccountTest : AppTest() {
    @Test
    fun nickname_interface_language_and_sign_out() {
        val screen = signed_in("kai@example.com")
        screen.press(I18n.t("settings"))
        screen.wait_for(I18n.t("account")).press(I18n.t("account"))
        screen.wait_for(I18n.t("nickname")).type("ab")
        screen.press(I18n.t("save"))
        screen.wait_for(I18n.t("nickname_too_short"))
        screen.type("_kai")
        screen.press(I18n.t("save"))
        screen.wait_until { AuthStore.current?.user?.username == "ab_kai" }
        assertEquals("ab_kai", call("/api/auth/me", token = AuthStore.current!!.token).getString("username"))
        assertNull(screen.find(I18n.t("nickname_too_short")))
        // The interface follows the mother tongue: English, then back to Simplified Chinese.
        screen.press("English")
        screen.wait_for("Interface language")
        assertEquals("en", AuthStore.current?.user?.mother_locale)
        screen.press("简体中文")
        screen.wait_for("界面语言")
        assertEquals("zh-CN", call("/api/auth/me", token = AuthStore.current!!.token).getString("mother_locale"))
        // Sign out asks first, then lands on the sign-in screen.
        screen.press(I18n.t("sign_out"))
        screen.wait_for(I18n.t("sign_out_confirm_body")).press(I18n.t("sign_out"))
        screen.wait_for(I18n.t("send_code"))
        assertNull(AuthStore.current?.user)
    }
}

class FeedbackAboutTutorialTest : AppTest() {
    @Test
    fun feedback_about_permissions_and_the_welcome_tutorial() {
        val screen = signed_in("mei@example.com")
        screen.press(I18n.t("settings"))
        screen.wait_for(I18n.t("feedback")).press(I18n.t("feedback"))
        // An empty message can't be sent.
        screen.wait_for(I18n.t("feedback_hint_feedback")).press(I18n.t("send"))
        screen.run(500)
        assertTrue(stub.lines.none { it.startsWith("FEEDBACK") })
        screen.type("The word cards are great")
        screen.press(I18n.t("send"))
        screen.wait_for(I18n.t("feedback_sent"))
        screen.wait_until { "FEEDBACK feedback The word cards are great" in stub.lines }
        screen.back()
        // About: brand, links, version.
        screen.press(I18n.t("about_us"))
        screen.wait_for(RegionConfig.current.brand_name).wait_for("${I18n.t("version_label")} 1.3.0 (1030003)")
        started()
        screen.press(I18n.t("terms_of_service"))
        assertEquals(RegionConfig.current.terms_url, started().single().dataString)
        screen.back()
        // Permissions: the app's page in the system settings.
        screen.press(I18n.t("permissions"))
        screen.wait_for(I18n.t("open_system_settings")).press(I18n.t("open_system_settings"))
        val opened = started().single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", opened.action to opened.dataString)
        screen.back()
        // The welcome tutorial plays the clip the manifest names.
        screen.press(I18n.t("learn_to_use_tutor"))
        screen.wait_for(I18n.t("welcome_video")).press(I18n.t("welcome_video"))
        screen.wait_until { "TUTORIAL welcome.mp4" in stub.lines }
        assertTrue("welcome" in TutorialsStore.shared(app).watched_ids)
    }
}

/** The rules the home and settings jobs rest on. */
class HomeRulesTest {
    @Test
    fun the_starter_row_shares_its_slots_fairly() {
        val tasks = listOf(StarterTask.fixture("t", title = mapOf("en" to "T")))
        fun notes(prefix: String) = (1..5).map { StarterNote.fixture("$prefix$it", title = mapOf("en" to "N")) }
        val row = select_home_starters(tasks, notes("followup2/"), notes("lesson2/"))
        assertEquals(listOf(1, 4, 3), listOf("task:", "followup2/", "lesson2/").map { p -> row.count { it.key.startsWith(p) } })
    }

    @Test
    fun a_slider_tap_snaps_to_its_step_within_range() {
        val width = mutableStateOf(700)
        assertEquals(1.0, sliderValueFor(0.9, 0.5..1.2, 0.1, width, 500f), 0.0)
        assertEquals(1.2, sliderValueFor(0.9, 0.5..1.2, 0.1, width, 900f), 0.0)
        // Before the track is measured, a tap keeps the value.
        assertEquals(0.9, sliderValueFor(0.9, 0.5..1.2, 0.1, mutableStateOf(0), 500f), 0.0)
    }

    @Test
    fun the_tutorials_manifest_gives_absolute_urls() {
        val json = """{"videos":[{"id":"welcome","url":"/files/tutorials/welcome.mp4"},{"id":"x"}]}"""
        assertEquals(mapOf("welcome" to "http://s/files/tutorials/welcome.mp4"), parse_tutorials_manifest(json, "http://s"))
        assertNull(parse_tutorials_manifest("not json", "http://s"))
    }
}
