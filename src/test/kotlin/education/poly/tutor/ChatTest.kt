package education.poly.tutor

import android.content.ClipboardManager
import education.poly.tutor.chat.ChatRow
import education.poly.tutor.chat.PlaybackQueue
import education.poly.tutor.chat.SentencePcmSink
import education.poly.tutor.chat.ids_to_delete
import education.poly.tutor.host.Screen
import education.poly.tutor.host.StubServer
import education.poly.tutor.settings.SettingsStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

private val app get() = RuntimeEnvironment.getApplication()

/** A swipe, and time for the row to spring into place. */
private fun Screen.drag(text: String, direction: String) = swipe(text, direction).also { run(1000) }

// The stub tutor's reply to "I like tea", in the learning language (English), and the stub's
// translations into the mother language (zh-CN), which the chat shows under each sentence.
private const val first = "[en→zh] 你 said: \"我 喜欢 茶\"."
private const val second = "[en→zh] That sounds interesting."
private const val third = "[en→zh] Can 你 tell me more?"

/** The app as on a phone (frames paced by the clock, each laid out: Screen.pace). */
abstract class ChatAppTest : AppTest() {
    @Before
    fun paced_frames() = Screen.pace()

    /**
     * Signs in at [server] as [sign_in] does, but waits for the code step's own "change address":
     * the code field's label is also part of the send button's text.
     */
    fun Screen.enter(address: String, server: StubServer = stub): Screen {
        type(address)
        press(I18n.t("adult_consent"))
        val sent = server.lines.size
        press(I18n.t("send_code"))
        wait_for(I18n.t("change_address")).type(server.code_for(address, sent)!!)
        press(I18n.t("verify"))
        return wait_for("keyboard", 30_000)
    }

    /** The bar's keyboard (once the tutor is quiet), the message, send; then [wait] for the tutor's answer. */
    fun Screen.say(text: String, wait: String? = first): Screen {
        wait_for("keyboard").press("keyboard")
        type(text)
        press("send")
        return if (wait == null) this else wait_for(wait, 20_000)
    }
}

class TypedTurnTest : ChatAppTest() {
    @Test
    fun a_typed_message_opens_the_chat_and_the_tutor_answers_sentence_by_sentence() {
        val screen = start().enter("turn@example.com").say("I like tea")
        // The chat is open with the user's line; the first sentence played, two wait.
        screen.wait_for(I18n.t("back")).wait_for("I like tea").wait_for("2")
        assertNull(screen.find(second))
        // Once it has played, the continue button plays the next, a swipe up the one after.
        screen.run(3000)
        screen.press("continue")
        screen.wait_for(second)
        assertNull(screen.find(third))
        screen.run(3000)
        screen.drag("interesting.", "up")
        screen.wait_for(third)
    }
}

class ChatHistoryTest : ChatAppTest() {
    @Test
    fun a_chat_gets_a_title_and_opens_again_from_history() {
        val screen = start().enter("history@example.com").say("I like tea")
        screen.press(I18n.t("back"))
        screen.wait_for(I18n.t("chats")).press(I18n.t("chats"))
        screen.wait_for(I18n.t("today")).wait_for("I like tea | 聊天：I like tea")
        screen.press("I like tea | 聊天：I like tea")
        // The chat's lines again, under its title.
        screen.wait_for(first).wait_for("I like tea")
    }
}

class LineReplayTest : ChatAppTest() {
    @Test
    fun a_sentence_plays_again_and_is_regenerated_when_its_file_is_gone() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        val screen = start().enter("replay@example.com").say("I like tea")
        screen.run(3000)
        screen.press("play_line")
        screen.wait_for("pause_line")
        screen.press("pause_line")
        screen.wait_for("play_line")
        // The sentence's file is gone: it is made again by the speech service, stored and played.
        val files = File(app.filesDir, "chats")
        files.walkBottomUp().filter { it.isFile }.forEach { it.delete() }
        screen.press("play_line")
        screen.wait_for("pause_line")
        assertEquals(1, files.walkBottomUp().count { it.name.endsWith(".wav") })
    }
}

class ChatMenuTest : ChatAppTest() {
    @Test
    fun the_menu_sets_the_speech_rate_and_deletes_the_chat() {
        val screen = start().enter("menu@example.com").say("I like tea")
        screen.press(I18n.t("chat"))
        screen.wait_for(I18n.t("speech_rate")).press("0.8x")
        assertEquals(0.8, SettingsStore.shared(app).settings.tts.speech_rate, 0.001)
        // Delete from the menu: confirm, and the app goes home; history is empty.
        screen.run(3000)
        screen.press(I18n.t("chat"))
        screen.wait_for(I18n.t("delete")).press(I18n.t("delete"))
        screen.wait_for(I18n.t("delete_chat_confirm")).press(I18n.t("delete"))
        screen.wait_for(I18n.t("chats")).press(I18n.t("chats"))
        screen.wait_for(I18n.t("hold_mic_first_chat"))
        // Delete from history: swipe the row left, the trash, confirm.
        screen.press(I18n.t("back"))
        screen.say("I like tea").press(I18n.t("back"))
        screen.wait_for(I18n.t("chats")).press(I18n.t("chats"))
        screen.wait_for("I like tea | 聊天：I like tea").drag("I like tea | 聊天：I like tea", "left")
        screen.press("delete_chat")
        screen.wait_for(I18n.t("delete_chat_confirm")).press(I18n.t("delete"))
        screen.wait_for(I18n.t("hold_mic_first_chat"))
    }
}

class ChatLineActionsTest : ChatAppTest() {
    @Test
    fun a_line_is_copied_and_reported_and_a_message_deleted_by_swipe() {
        val screen = start().enter("lines@example.com").say("I like tea")
        screen.run(3000)
        screen.drag("said:", "left")
        screen.press("copy_line")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("You said: \"I like tea\".", clip.getItemAt(0).text.toString())
        // The row closes after an action; swipe it open again.
        screen.run(1000)
        screen.drag("said:", "left")
        screen.press("report_line")
        screen.wait_for(I18n.t("report_line_sent"))
        // A right swipe on the user's line deletes it with the tutor's answer.
        screen.drag("I like tea", "right")
        assertNull(screen.find("copy_message"))
        assertNull(screen.find(first))
    }
}

class UsageWallTest : ChatAppTest() {
    @Test
    fun past_the_free_allowance_the_usage_wall_shows_until_dismissed() {
        stub
        val limited = StubServer(Files.createTempDirectory("tutor-stub").toFile(), null, "--turn-allowance", "1")
        System.setProperty("tutor.dev_server_base", limited.base)
        val screen = start().enter("wall@example.com", limited).say("I like tea")
        // Once the tutor's turn is over.
        screen.run(3000)
        screen.say("Green tea", wait = null)
        screen.wait_for(I18n.t("api_usage"), 20_000).wait_for(I18n.t("free_allowance_exhausted"))
        screen.press(I18n.t("dismiss"))
        screen.run(500)
        assertNull(screen.find(I18n.t("api_usage")))
        limited.stop()
    }
}

/** The rules the chat rests on, without the app. */
class ChatRulesTest {
    @Test
    fun deleting_a_user_message_takes_the_tutor_rows_up_to_the_next_user_message() {
        val rows = listOf(ChatRow("u1", "user"), ChatRow("a1", "assistant"), ChatRow("a2", "assistant"), ChatRow("u2", "user"))
        assertEquals(listOf("u1", "a1", "a2"), ids_to_delete(rows, "u1"))
        assertEquals(listOf("a2"), ids_to_delete(rows, "a2"))
        assertEquals(emptyList<String>(), ids_to_delete(rows, "x"))
    }

    @Test
    fun only_the_first_sentence_of_a_turn_plays_by_itself() {
        val played = mutableListOf<String>()
        var done: () -> Unit = {}
        val queue = PlaybackQueue(object : SentencePcmSink {
            override fun play(pcm: ByteArray, on_done: () -> Unit) { done = on_done }
            override fun stop() {}
        })
        queue.on_sentence_start = { text, _, _ -> played += text }
        queue.enqueue("one", ByteArray(4800))
        queue.enqueue("two", ByteArray(4800))
        done()
        assertEquals(listOf("one"), played)
        assertEquals(1, queue.queued_count)
        queue.advance()
        assertEquals(listOf("one", "two"), played)
    }
}
