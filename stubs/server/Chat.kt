// Stand-in for the tutor's chat socket (/api/chat-ws, signed in through the `jwt-<token>` protocol).
// The tutor's language model is a plain stand-in: it answers the user's last message with three
// sentences in the chat's learning language that quote it (and count the turn's photos). Speech
// recognition is a plain stand-in too: the transcript only tells how long the received audio
// (16 kHz 16-bit mono PCM) lasted, in the turn's `language` or else its learning language; audio
// shorter than 0.3 s or silent gives an empty transcript. The speech is real (Speech.kt).
// Each user's conversation turns are counted in memory; past the free allowance, `--turn-allowance N`
// (default 200), a turn is answered with the `free_allowance_exhausted` error code the app's usage
// wall reads.
//
// App → server: {type:"send_text"|"start_recording", messages, pending_images?, learning,
// speech_rate, dictate?, language?, …}, binary PCM while recording, {type:"stop_recording"},
// {type:"interrupt"}, {type:"images_ready", hashes, failed_hashes}.
// Server → app, a reply: state "processing", need_image {hashes} (then waits for images_ready) when
// a photo of the turn is not stored here, state "speaking", per sentence
// sentence_audio {sentence, audio_base64 (24 kHz PCM), duration_ms, is_paragraph_end}, tts_done,
// state "idle". A recording: state "listening"; on stop, state "processing", stt_sentence {text}
// and stt_turn_done {text}, then the reply, or state "idle" for dictation or an empty transcript.
package education.poly.tutor.stubs.server

import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** User id → conversation turns begun. */
private val turns = ConcurrentHashMap<String, Int>()

/** The photo hashes ("chatimg://<hash>") a turn refers to: its pending images and its history's. */
private fun image_hashes(payload: JSONObject): List<String> {
    val parts = mutableListOf<JSONObject>()
    payload.optJSONArray("pending_images")?.let { a -> repeat(a.length()) { parts += a.getJSONObject(it) } }
    val messages = payload.getJSONArray("messages")
    for (i in 0 until messages.length()) {
        val content = messages.getJSONObject(i).opt("content") as? JSONArray ?: continue
        repeat(content.length()) { parts += content.getJSONObject(it) }
    }
    return parts.mapNotNull { it.optString("image_url").takeIf { url -> url.startsWith("chatimg://") }?.removePrefix("chatimg://") }.distinct()
}

/** The text of the last user message. */
private fun last_user_text(payload: JSONObject): String {
    val messages = payload.getJSONArray("messages")
    val last = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
        .firstOrNull { it.getString("role") == "user" } ?: return ""
    val content = last.get("content") as? JSONArray ?: return last.getString("content")
    return (0 until content.length()).map { content.getJSONObject(it) }
        .firstOrNull { it.optString("type") == "text" }?.optString("text").orEmpty()
}

/** Speech recognition stand-in: the duration of [pcm] (16 kHz 16-bit mono) in words. */
private fun transcript(pcm: ByteArray, language: String): String {
    val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    val seconds = pcm.size / 32000.0
    if (seconds < 0.3 || (0 until samples.limit()).none { abs(samples[it].toInt()) > 1000 }) return ""
    val said = "%.1f".format(Locale.ROOT, seconds)
    return if (language.startsWith("zh")) "我说了${said}秒钟。" else "I spoke for $said seconds."
}

/** Language model stand-in: three sentences in [learning] built from [said]. */
private fun tutor_reply(said: String, photos: Int, learning: String): List<String> {
    val quoted = said.trim().trimEnd('.', '!', '?', '。', '！', '？')
    return if (learning.startsWith("zh")) listOf(
        if (quoted.isEmpty()) "我收到了你的消息。" else "你说：“$quoted”。",
        if (photos > 0) "我看到了${photos}张照片。" else "这很有意思。",
        "你能多说一点吗？",
    ) else listOf(
        if (quoted.isEmpty()) "I got your message." else "You said: \"$quoted\".",
        if (photos > 0) "I can see $photos photo${if (photos > 1) "s" else ""}." else "That sounds interesting.",
        "Can you tell me more?",
    )
}

fun Route.chat_routes(turn_allowance: Int) {
    webSocket("/api/chat-ws") {
        val user = call.user() ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "not signed in"))
        var recording: JSONObject? = null
        val audio = ByteArrayOutputStream()
        var reply: Job? = null
        val images_ready = Channel<Unit>(Channel.CONFLATED)

        suspend fun send(json: JSONObject) = send(json.toString())
        suspend fun state(state: String) = send(JSONObject().put("type", "state").put("state", state))

        suspend fun allowed(): Boolean {
            if (turns.merge(user.getString("id"), 1, Int::plus)!! <= turn_allowance) return true
            send(JSONObject().put("type", "error").put("code", "free_allowance_exhausted").put("message", "free_allowance_exhausted"))
            return false
        }

        suspend fun answer(payload: JSONObject, said: String) {
            state("processing")
            val missing = image_hashes(payload).filterNot { image_file(it).exists() }
            if (missing.isNotEmpty()) {
                images_ready.tryReceive()
                send(JSONObject().put("type", "need_image").put("hashes", JSONArray(missing)))
                withTimeoutOrNull(30_000) { images_ready.receive() }
            }
            val photos = payload.optJSONArray("pending_images")?.length() ?: 0
            val sentences = tutor_reply(said, photos, payload.optString("learning"))
            state("speaking")
            sentences.forEachIndexed { i, sentence ->
                val pcm = withContext(Dispatchers.IO) { speech_pcm(sentence, payload.optDouble("speech_rate", 1.0), payload.optString("voice")) }
                send(JSONObject().put("type", "sentence_audio").put("sentence", sentence)
                    .put("audio_base64", Base64.getEncoder().encodeToString(pcm))
                    .put("duration_ms", pcm.size / 48.0).put("is_paragraph_end", i == sentences.lastIndex))
            }
            send(JSONObject().put("type", "tts_done"))
            state("idle")
        }

        for (frame in incoming) {
            if (frame is Frame.Binary) {
                if (recording != null) audio.write(frame.readBytes())
                continue
            }
            val message = JSONObject((frame as? Frame.Text ?: continue).readText())
            when (message.optString("type")) {
                "send_text" -> {
                    reply?.cancel()
                    if (allowed()) reply = launch { answer(message, last_user_text(message)) }
                }
                "start_recording" -> {
                    reply?.cancel()
                    if (message.optBoolean("dictate") || allowed()) {
                        recording = message
                        audio.reset()
                        state("listening")
                    }
                }
                "stop_recording" -> {
                    val turn = recording ?: continue
                    recording = null
                    val text = transcript(audio.toByteArray(), turn.optString("language").ifEmpty { turn.optString("learning") })
                    reply = launch {
                        state("processing")
                        if (text.isNotEmpty()) send(JSONObject().put("type", "stt_sentence").put("text", text))
                        send(JSONObject().put("type", "stt_turn_done").put("text", text))
                        if (turn.optBoolean("dictate") || text.isEmpty()) state("idle") else answer(turn, text)
                    }
                }
                "images_ready" -> images_ready.trySend(Unit)
                "interrupt" -> reply?.cancel()
            }
        }
    }
}
