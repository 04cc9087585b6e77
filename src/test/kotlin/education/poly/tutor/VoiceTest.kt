package education.poly.tutor

import android.Manifest
import android.content.Intent
import android.net.Uri
import education.poly.tutor.host.Screen
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.sound.sampled.AudioSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

private val app get() = RuntimeEnvironment.getApplication()

/** Screen reads node bounds, which stay stale until the next layout pass: lay the windows out first. */
private fun Screen.tap(text: String): Boolean {
    find(text)?.first?.measureAndLayoutForTest()
    return press(text)
}

/** Presses [text] for [millis]. */
private fun Screen.hold(text: String, millis: Long) {
    find(text)?.first?.measureAndLayoutForTest()
    assertTrue(press(text, millis))
}

private fun Screen.drag(text: String, direction: String): Boolean {
    find(text)?.first?.measureAndLayoutForTest()
    return swipe(text, direction)
}

/** Started and signed in, the microphone allowed as the user does at the app's question. */
private fun AppTest.signed_in(address: String): Screen {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Frames only as the clock runs: an endless animation (a spinner, a popup) otherwise keeps the looper busy for ever.
    ShadowChoreographer.setPaused(true)
    org.robolectric.shadows.ShadowLog.stream = System.out // DEBUG
    return start().sign_in(address)
}

/** [text] as espeak-ng says it, in a WAV file (22 kHz: the host resamples it for the recorder). */
private fun speech(text: String): File = File.createTempFile("speech", ".wav").also {
    ProcessBuilder("espeak-ng", "-w", it.path, text).start().waitFor()
}

/** A voice turn from home: the orb held while the mic hears [text]; the user line is the stub's transcript. */
private fun AppTest.spoken(screen: Screen, text: String = "I like green tea"): Screen {
    screen.mic(speech(text))
    screen.wait_for("orb").hold("orb", 2000)
    return screen.wait_for("I spoke for").wait_for("said:")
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
        screen.tap("keyboard")
        screen.mic(speech("I like green tea"))
        screen.hold("dictate", 2000)
        screen.wait_for("I spoke for").run(1000)
        // Nothing is sent until the user sends it.
        assertNull(screen.find("said:"))
        screen.tap("send")
        screen.wait_for("said:")
    }
}
