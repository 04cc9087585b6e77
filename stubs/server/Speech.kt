// Stand-in for the speech service. Speech is real: Debian's espeak-ng (`-v cmn` for text with Han
// characters, else `-v en`; each of the app's voice ids speaks with an espeak-ng variant of its own)
// resampled by sox to the app's 24 kHz 16-bit mono PCM. Where they are
// missing, a quiet 440 Hz tone whose length follows the text (80 ms a character) stands in.
// Serves /api/tts-ws (audio/TtsSynth.kt's speak protocol) and word/WordAudio.kt's word audio:
// /api/word-audio/{word}[?lang=zh-CN] as WAV, and a small curated English manifest whose clips
// (/files/word-audio/en/clips/{key}.mp3) are WAV bytes too: no mp3 encoder is used, and Android's
// MediaPlayer picks the format from the content, not the file name.
package education.poly.tutor.stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject

fun has_han(text: String) = text.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }

/** The app's voice ids (settings/QwenVoices.kt, without "qwen:"), each with an espeak-ng variant of its own. */
private val variants = mapOf(
    "loongeva_v3.6" to "f1", "longanfengyue" to "f2", "loongmary" to "f3", "loongjohn" to "m1",
    "Ethan" to "m3", "Cherry" to "f4", "Serena" to "f5", "Moon" to "m2",
)

/** [text] spoken at [rate] (1.0 = espeak-ng's 175 words a minute) in [voice] as 24 kHz 16-bit mono PCM. */
fun speech_pcm(text: String, rate: Double = 1.0, voice: String? = null): ByteArray {
    val variant = variants[voice?.removePrefix("qwen:")]?.let { "+$it" } ?: ""
    val process = ProcessBuilder(
        "sh", "-c", "espeak-ng -v \"$0\" -s \"$1\" --stdout | sox -t wav - -t raw -r 24000 -e signed -b 16 -c 1 -",
        (if (has_han(text)) "cmn" else "en") + variant, "${(175 * rate).toInt()}",
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.use { it.write(text.toByteArray()) }
    val pcm = process.inputStream.readBytes()
    process.waitFor()
    if (pcm.isNotEmpty()) return pcm
    val samples = text.length * 24 * 80
    return ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        for (i in 0 until samples) putShort((2000 * sin(2 * PI * 440 * i / 24000)).toInt().toShort())
    }.array()
}

/** [pcm] (24 kHz 16-bit mono) as a WAV file. */
fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16)
    .putShort(1).putShort(1).putInt(24000).putInt(48000).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(pcm.size).put(pcm).array()

private val curated_words = listOf("hello", "goodbye", "please", "sorry", "thanks")

fun Route.speech_routes() {
    // TtsSynth: {type:"speak", text, speech_rate, voice?} → {type:"audio", base64}… then
    // {type:"audio_done", duration_ms}.
    webSocket("/api/tts-ws") {
        if (call.user() == null) return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "not signed in"))
        for (frame in incoming) {
            val message = JSONObject((frame as? Frame.Text ?: continue).readText())
            if (message.optString("type") != "speak") continue
            val pcm = speech_pcm(message.getString("text"), message.optDouble("speech_rate", 1.0), message.optString("voice"))
            for (start in pcm.indices step 48000) {
                val chunk = pcm.copyOfRange(start, minOf(start + 48000, pcm.size))
                send(JSONObject().put("type", "audio").put("base64", Base64.getEncoder().encodeToString(chunk)).toString())
            }
            send(JSONObject().put("type", "audio_done").put("duration_ms", pcm.size / 48.0).toString())
        }
    }
    // The language follows the word's script, so `lang=zh-CN` needs no reading.
    get("/api/word-audio/{word}") {
        call.require_user() ?: return@get
        call.respondBytes(wav(speech_pcm(call.parameters["word"]!!)), ContentType("audio", "wav"))
    }
    get("/files/word-audio/en/manifest.json") {
        val words = JSONObject(curated_words.associateWith { "$it.mp3" })
        call.json(JSONObject().put("base_path", "/word-audio/en/clips").put("words", words))
    }
    get("/files/word-audio/en/clips/{file}") {
        val key = call.parameters["file"]!!.removeSuffix(".mp3")
        if (key !in curated_words) return@get call.respondText("", status = HttpStatusCode.NotFound)
        call.respondBytes(wav(speech_pcm(key)), ContentType("audio", "wav"))
    }
}
