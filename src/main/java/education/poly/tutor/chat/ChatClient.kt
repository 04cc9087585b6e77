/*
 * Keeps one WebSocket to the chat server, authenticated with a token from getToken, and turns its
 * JSON text frames into calls on the Callbacks fields. Outgoing JSON text and binary audio chunks
 * go out at once after the handshake; before that they are queued and sent in order on open. Lost
 * connections reconnect with doubling backoff until disconnect() or a usage-limit close. Socket
 * events are re-posted to the main looper and dropped unless they come from the current socket, so
 * a replaced socket cannot change state. Messages sent before connect() or after disconnect() are
 * discarded, not queued.
 */
package education.poly.tutor.chat

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import education.poly.tutor.Http
import education.poly.tutor.db.Json

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

class ChatClient(
    private val url: String,
    private val getToken: () -> String?,
) {
    companion object {
        private const val TAG = "ChatClient"
    }

    /**
     * Defaults are no-ops, so an unset callback silently drops its event. Those driven by socket
     * events run on the main looper.
     */
    class Callbacks {
        var on_state:             (String)                          -> Unit = {}
        var on_stt_sentence:      (String)                          -> Unit = {}
        var on_sentence:          (String, ByteArray, Double, Boolean) -> Unit = { _, _, _, _ -> }
        var on_tts_done:          ()                                -> Unit = {}
        var on_error:             (String)                          -> Unit = {}
        var on_need_image:        (List<String>)                     -> Unit = {}
        var on_connection:        (Boolean)                         -> Unit = {}
        var on_stt_turn_done:     (String)                          -> Unit = {}
        var on_stt_turn_rejected: (String)                          -> Unit = {}
        var on_search_started:    ()                                -> Unit = {}
        var on_citations:         (List<Pair<String, String>>)      -> Unit = {}
    }

    val callbacks = Callbacks()

    private val main = Handler(Looper.getMainLooper())

    /**
     * Non-null from open() until teardown, even before the handshake finishes; isOpen marks a
     * completed handshake.
     */
    private var socket: WebSocket? = null
    private var isOpen = false
    private var shouldReconnect = false
    /**
     * Doubles after each scheduled reconnect and resets to 1 s in onOpen: 1000, 2000, 4000, 8000,
     * 16000, then capped at 30000.
     */
    private var reconnectDelayMs = 1_000L
    /**
     * Holds only String or ByteArray items, oldest first.
     */
    private val pending = mutableListOf<Any>()
    private val pendingCap = 400

    /**
     * The flag is set even when a socket exists, so a later drop still reconnects.
     */
    fun connect() {
        shouldReconnect = true
        if (socket != null) return
        open()
    }

    /**
     * Nulling socket before OkHttp reports the close makes the listener ignore that socket, so no
     * on_connection(false) and no reconnect follow.
     */
    fun disconnect() {
        shouldReconnect = false
        isOpen = false
        pending.clear()
        socket?.close(1000, null)
        socket = null
    }

    private fun open() {
        // Without a token nothing is scheduled; a later send or connect() will try again.
        val token = getToken() ?: run {
            callbacks.on_error("not signed in")
            return
        }
        val request = Request.Builder()
            .url(url)
            .header("Sec-WebSocket-Protocol", "jwt-$token")
            .build()
        socket = Http.client.newWebSocket(request, listener)
    }

    private fun scheduleReconnect() {
        if (!shouldReconnect) return
        val delay = reconnectDelayMs
        reconnectDelayMs = minOf(reconnectDelayMs * 2, 30_000L)
        // Rechecked when it fires, so a disconnect() or a send-triggered open() in the meantime
        // cancels this attempt.
        main.postDelayed({
            if (shouldReconnect && socket == null) open()
        }, delay)
    }

    fun send_json(payload: Map<String, Any>) {
        enqueueOrSend(Json.stringify(payload))
    }

    fun send_audio_chunk(chunk: ByteArray) {
        enqueueOrSend(chunk)
    }

    private fun enqueueOrSend(message: Any) {
        val ws = socket
        if (isOpen && ws != null) {
            // A type other than String or ByteArray is dropped and treated as sent.
            val ok = when (message) {
                is String -> ws.send(message)
                is ByteArray -> ws.send(ByteString.of(*message))
                else -> true
            }
            // OkHttp's send returns false when the socket is closing or closed, or its outgoing
            // buffer is full; teardown and reconnect then run on the main looper, for this socket
            // only: one opened meanwhile is left alone.
            if (!ok) {
                main.post { if (socket === ws) handleClosed() }
            }
            return
        }
        if (shouldReconnect) {
            pending += message
            // At 401 queued items the one oldest is removed, keeping the newest 400.
            if (pending.size > pendingCap) {
                val drop = pending.size - pendingCap
                repeat(drop) { pending.removeAt(0) }
            }
            // Queueing also starts a connection at once when none is in progress, without waiting
            // for the backoff.
            if (socket == null) open()
        }
    }

    private fun flushPending() {
        val ws = socket ?: return
        // Copies and clears before sending so the loop works on a fixed snapshot.
        val toSend = pending.toList()
        pending.clear()
        for (m in toSend) {
            when (m) {
                is String    -> ws.send(m)
                is ByteArray -> ws.send(ByteString.of(*m))
            }
        }
    }

    /**
     * OkHttp calls these on its own threads; each handler moves the work to the main looper before
     * touching state.
     */
    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            main.post {
                // Events from a socket replaced or dropped since are ignored.
                if (webSocket !== socket) return@post
                isOpen = true
                reconnectDelayMs = 1_000L
                callbacks.on_connection(true)
                flushPending()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            main.post {
                if (webSocket !== socket) return@post
                handleServerMessage(text)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // binary frames are ignored
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            main.post {
                if (webSocket !== socket) return@post
                handleCloseSignal(code, reason)
            }
            // Answers the server's close right away from the OkHttp thread, echoing its code.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            main.post {
                if (webSocket !== socket) return@post
                // Runs before handleClosed so a usage-limit close clears shouldReconnect before a
                // reconnect could be scheduled.
                handleCloseSignal(code, reason)
                handleClosed()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "ws failure: $t (http ${response?.code})")
            main.post {
                if (webSocket !== socket) return@post
                // Teardown for failures, including a failed handshake, also goes through the
                // backoff.
                handleClosed()
            }
        }
    }

    // close code 1008 with a usage-limit sentinel (see [UsageLimitSentinels])
    // as reason: stop reconnecting and show the usage-limit prompt.
    private fun handleCloseSignal(code: Int, reason: String) {
        // Only code 1008, policy violation, can carry a usage-limit reason.
        if (code != 1008) return
        if (UsageLimitSentinels.all.contains(reason.trim())) {
            shouldReconnect = false
            UsageLimitModel.shared.show_if_sentinel(reason.trim())
        }
    }

    private fun handleClosed() {
        // Repeat calls for the same socket are no-ops, so a close and a failure cannot schedule
        // two reconnects.
        if (socket == null) return
        isOpen = false
        socket = null
        // Messages queued for the lost connection are dropped, not replayed on the next one.
        pending.clear()
        callbacks.on_connection(false)
        scheduleReconnect()
    }

    private fun handleServerMessage(text: String) {
        // Unparseable frames and unknown types are ignored without error.
        val obj = try { JSONObject(text) } catch (e: Exception) { return }
        when (obj.optString("type")) {
            "stt_sentence"   -> callbacks.on_stt_sentence(obj.optString("text"))
            "stt_turn_done"  -> callbacks.on_stt_turn_done(obj.optString("text"))
            "stt_turn_rejected" -> callbacks.on_stt_turn_rejected(obj.optString("message").ifEmpty { "rejected" })
            "need_image" -> {
                val arr = obj.optJSONArray("hashes") ?: return
                // Non-string entries are converted by optString rather than skipped.
                val hashes = List(arr.length()) { idx -> arr.optString(idx) }
                callbacks.on_need_image(hashes)
            }
            "state"          -> {
                val s = obj.optString("state")
                if (s.isNotEmpty()) callbacks.on_state(s)
            }
            "sentence_audio" -> {
                // A frame without a sentence is dropped. Missing or undecodable audio still
                // reaches on_sentence as an empty array.
                if (!obj.has("sentence")) return
                val s = obj.optString("sentence")
                val b64 = obj.optString("audio_base64").takeIf { it.isNotEmpty() }
                val bytes = b64?.let {
                    try { Base64.decode(it, Base64.DEFAULT) } catch (e: Exception) { ByteArray(0) }
                } ?: ByteArray(0)
                callbacks.on_sentence(
                    s, bytes,
                    obj.optDouble("duration_ms", 0.0),
                    obj.optBoolean("is_paragraph_end", false),
                )
            }
            "tts_done"       -> callbacks.on_tts_done()
            "llm_search_status" -> callbacks.on_search_started()
            "llm_citations"  -> {
                val arr = obj.optJSONArray("citations") ?: return
                val pairs = mutableListOf<Pair<String, String>>()
                for (i in 0 until arr.length()) {
                    val entry = arr.optJSONObject(i) ?: continue
                    // Entries without a url are skipped. A missing title becomes an empty string.
                    val url = entry.optString("url").takeIf { it.isNotEmpty() } ?: continue
                    pairs += url to entry.optString("title")
                }
                if (pairs.isNotEmpty()) callbacks.on_citations(pairs)
            }
            "error"          -> {
                // usage-limit sentinels arrive as error codes; show them
                // and stop reconnecting
                val code = obj.optString("code")
                // A sentinel code goes to the usage-limit prompt instead of on_error and stops
                // reconnection; the current socket is left open.
                if (UsageLimitSentinels.all.contains(code)) {
                    shouldReconnect = false
                    UsageLimitModel.shared.show_if_sentinel(code)
                } else {
                    callbacks.on_error(obj.optString("message").ifEmpty { "unknown error" })
                }
            }
        }
    }
}
