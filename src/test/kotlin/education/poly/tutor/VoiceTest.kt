package education.poly.tutor

import android.Manifest
import android.content.Intent
import android.net.Uri
import education.poly.tutor.chat.ChatImageFetcher
import education.poly.tutor.chat.ChatImageUploader
import education.poly.tutor.host.Screen
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.sound.sampled.AudioSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

private val app get() = RuntimeEnvironment.getApplication()

/** Presses [text] for [millis]. */
private fun Screen.hold(text: String, millis: Long) = assertTrue(press(text, millis))

/** Started as on a phone (Screen.pace) and signed in, the microphone allowed as the user does at the app's question. */
private fun AppTest.signed_in(address: String): Screen {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    Screen.pace()
    return start().sign_in(address)
}

/** [text] as espeak-ng says it, in a WAV file (22 kHz: the host resamples it for the recorder). */
private fun speech(text: String): File = File.createTempFile("speech", ".wav").also {
    ProcessBuilder("espeak-ng", "-w", it.path, text).start().waitFor()
}

private fun jpeg(rgb: Int): File = File.createTempFile("photo", ".jpg").also {
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) for (y in 0 until 48) setRGB(x, y, rgb) }, "jpg", it)
}

/** A voice turn from home: the orb held while the mic hears [text]; the user line is the stub's transcript. */
private fun AppTest.spoken(screen: Screen, text: String = "I like green tea"): Screen {
    screen.mic(speech(text))
    screen.wait_for("orb", 30_000).hold("orb", 2000)
    // The first sentence played: the bar's stop gives way to the keyboard.
    return screen.wait_for("I spoke for", 30_000).wait_for("said:", 30_000).wait_for("keyboard", 30_000)
}

class VoiceTurnTest : AppTest() {
    @Test
    fun holding_the_orb_sends_what_the_mic_heard_and_the_tutor_answers() {
        val screen = spoken(signed_in("voice@example.com"))
        // The chat is open with the transcript as the user's line and the tutor's first sentence.
        screen.wait_for(I18n.t("back")).wait_for("[en→zh] 你 said: \"我 spoke for")
    }
}

class DictationTest : AppTest() {
    @Test
    fun holding_the_typing_rows_mic_puts_the_transcript_in_the_field() {
        val screen = signed_in("dictate@example.com")
        screen.wait_for("keyboard").press("keyboard")
        screen.type("Well")
        screen.mic(speech("I like green tea"))
        screen.hold("dictate", 2000)
        // The transcript follows what was typed; nothing is sent until the user sends it.
        screen.wait_for("Well I spoke for").run(1000)
        assertNull(screen.find("said:"))
        screen.press("send")
        screen.wait_for("said:")
    }
}

class RehearTest : AppTest() {
    @Test
    fun a_spoken_line_heard_again_in_chinese_is_replaced_and_answered_again() {
        // The line goes with a photo.
        val screen = signed_in("rehear@example.com")
        screen.wait_for("attach").press("attach")
        screen.pick = jpeg(0xff0000)
        screen.wait_for(I18n.t("photos")).press(I18n.t("photos"))
        spoken(screen.wait_for("chat_image"))
        val said = screen.texts().first { it.startsWith("I spoke for") }
        screen.press(said)
        screen.wait_for(I18n.t("rehear_as_zh")).press(I18n.t("rehear_as_zh"))
        screen.wait_for("我说了").wait_for("said: \"我说了")
        assertFalse(said in screen.texts())
        // The new transcript shows once, as the line: no stale copy of it is left below the reply.
        val heard = screen.texts().first { it.startsWith("我说了") }
        assertEquals(listOf(heard), screen.texts().filter { it == heard })
        // The stored line keeps its photo: the chat shows it in history.
        screen.run(3000)
        screen.press(I18n.t("back"))
        screen.wait_for(I18n.t("chats")).press(I18n.t("chats"))
        screen.wait_for("chat_image")
    }
}

class ShareRecordingTest : AppTest() {
    @Test
    fun a_spoken_line_is_shared_as_a_wav_of_its_recording() {
        val screen = spoken(signed_in("share@example.com"))
        val said = screen.texts().first { it.startsWith("I spoke for") }
        screen.swipe(said, "left")
        screen.run(1000)
        screen.press("share_recording")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("audio/wav", send.type)
        val wav = app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!
        // The recording the stub heard ("I spoke for 2.9 seconds."), at the recorder's 16 kHz.
        val audio = AudioSystem.getAudioInputStream(wav.buffered())
        assertEquals(16_000f, audio.format.sampleRate)
        assertEquals(said.split(" ")[3].toDouble(), audio.frameLength / 16_000.0, 0.05)
    }
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest : AppTest() {
    @Test
    fun photos_from_the_picker_and_the_camera_go_with_a_message_and_come_back_from_the_server() {
        val screen = signed_in("photo@example.com")
        // From the picker, the camera, and the picker again; the last one is removed before sending.
        for ((option, rgb) in listOf("photos" to 0xff0000, "camera" to 0x0000ff, "photos" to 0x00ff00)) {
            screen.press("attach")
            screen.pick = jpeg(rgb)
            screen.wait_for(I18n.t(option)).press(I18n.t(option))
            screen.run(1000)
        }
        assertEquals(3, screen.texts().count { it == "chat_image" })
        screen.press("chat_image")
        screen.wait_for(I18n.t("remove")).press(I18n.t("remove"))
        assertEquals(2, screen.texts().count { it == "chat_image" })
        screen.press("keyboard")
        screen.type("Look")
        screen.press("send")
        // The tutor's second sentence, on "continue", tells the photos it got.
        screen.wait_for("said: \"Look").wait_for("keyboard")
        screen.press("continue")
        screen.wait_for("can see 2 photos")
        assertEquals(2, screen.texts().count { it == "chat_image" })
        // Full screen; a tap closes it.
        screen.press("chat_image")
        screen.wait_for("chat_image_fullscreen").press("chat_image_fullscreen")
        screen.run(500)
        assertNull(screen.find("chat_image_fullscreen"))
        // In history; gone from the phone, the photos come back from the server when the chat opens.
        screen.run(3000)
        screen.press(I18n.t("back"))
        screen.wait_for(I18n.t("chats")).press(I18n.t("chats"))
        screen.wait_for("chat_image")
        val photos = File(app.filesDir, "chat-images")
        photos.listFiles()!!.forEach { it.delete() }
        screen.press("Look")
        screen.wait_for("can see 2 photos").run(2000)
        assertEquals(2, photos.list()!!.size)
        assertEquals(2, screen.texts().count { it == "chat_image" })
        // A caller that leaves during a download (of a photo the server lacks) or an upload leaves no wait behind.
        val fetcher = ChatImageFetcher.shared
        assertFalse(after_a_cancelled_caller(fetcher, "in_flight") { fetcher.ensure_local("chat-images/${"0".repeat(64)}.jpg") })
        val uploader = ChatImageUploader.shared
        val hash = photos.list()!!.first().removeSuffix(".jpg")
        assertTrue(after_a_cancelled_caller(uploader, "in_flight") { uploader.ensure_uploaded(hash, force = true) })
    }
}
