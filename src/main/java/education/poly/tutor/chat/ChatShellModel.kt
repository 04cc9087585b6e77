package education.poly.tutor.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import education.poly.tutor.I18n
import education.poly.tutor.Locales
import education.poly.tutor.RegionConfig
import education.poly.tutor.audio.LineAudioPlayer
import education.poly.tutor.audio.RecorderEngine
import education.poly.tutor.audio.SentenceAudioStore
import education.poly.tutor.audio.TurnAudioStore
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.bar.ContinueHint
import education.poly.tutor.db.AppServices
import education.poly.tutor.settings.SettingsStore
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drives the chat screen: the WebSocket turn loop, sentence playback, chat rows,
 * persistence, push-to-talk, dictation and re-hear.
 */
class ChatShellModel(internal val app_context: Context) {

    enum class LineRole { user, assistant }

    /** A chat row: [message_lines] holds the per-sentence data, [text] the joined text.
     *  Only [text] is sent back to the server (see [turn_payload]). */
    data class Line(
        val id: String = UUID.randomUUID().toString().lowercase(),
        val role: LineRole,
        val message_lines: List<Map<String, Any?>> = emptyList(),
        val text: String,
        /** Bumps whenever the row's content changes so the row recomposes. */
        val revision: Int = 0,
        /** Stored image paths shown on this row. */
        val image_paths: List<String> = emptyList(),
        /** Web sources attached to this row. */
        val citations: List<WebSource> = emptyList(),
    )

    /** A web citation reported by the server. */
    data class WebSource(val url: String, val title: String)

    /** An image staged on the input, not yet sent — it rides the next turn. */
    data class PendingImage(
        val id: String = UUID.randomUUID().toString().lowercase(),
        val hash: String,
        val stored_path: String,
    )

    /**
     * The sentence currently playing, used as the timing reference for word highlighting:
     * [started_at_ms] is when playback of it began and [duration_ms] its playback length.
     */
    data class PlayingSentence(
        val line_id: String,
        val line_index: Int,
        val started_at_ms: Long,
        val duration_ms: Double,
    )

    // ── Observable state (the chat screen renders it) ──

    val lines: SnapshotStateList<Line> = mutableStateListOf()
    internal var pending_assistant_line_id: String? = null
    internal var pending_assistant_lines: MutableList<MutableMap<String, Any?>> = mutableListOf()
    /**
     * Index-aligned with pending_assistant_lines: entry n is the PCM of sentence n, or null when
     * that sentence had no audio.
     */
    private var pending_sentence_pcms: MutableList<ByteArray?> = mutableListOf()

    /** Images staged on the input, sent with the next turn. */
    var pending_images: List<PendingImage> by mutableStateOf(emptyList())
    /**
     * Set to "" when a hold starts and back to null once the transcript lands or the turn is
     * rejected.
     */
    var user_partial: String? by mutableStateOf(null)
    var pipeline_state: String by mutableStateOf("idle")
    var connected: Boolean by mutableStateOf(false)
    var error_banner: String? by mutableStateOf(null)
    var assistant_active: Boolean by mutableStateOf(false)
        private set
    var queued_sentence_count: Int by mutableStateOf(0)

    /** True while a turn is in flight — from submission until the reply's TTS is done,
     *  an error arrives, the turn is rejected or the connection drops. */
    var is_llm_streaming: Boolean by mutableStateOf(false)

    /** True once a sentence of the current turn has started playing. */
    var has_current_turn_audio: Boolean by mutableStateOf(false)

    /** The user line currently being re-heard; null otherwise. */
    var rehearing_line_id: String? by mutableStateOf(null)
    /**
     * Records whether the current re-hear has reached "listening" yet.
     */
    private var rehear_reached_listening: Boolean = false

    /** The sentence the speaker is playing right now (null otherwise). */
    var playing_sentence: PlayingSentence? by mutableStateOf(null)

    /** The server is searching the web for this turn. */
    var searching_web: Boolean by mutableStateOf(false)

    /** The current chat's title, null until one is known. */
    var chat_title: String? by mutableStateOf(null)

    /** Web citations the current turn produced, kept until the reply row exists so they
     *  can be attached to it. Reset at [begin_assistant_turn_state]. */
    private var turn_citations: List<WebSource> = emptyList()

    /** Number of images across the rows that resolve to a stored hash. */
    val chat_photo_count: Int
        get() = lines.sumOf { line -> line.image_paths.count { ChatImageStore.hash_from(it) != null } }

    // ── Stores on this device ──

    private val engine = RecorderEngine.shared
    private val turn_audio = TurnAudioStore.shared(app_context)
    internal val sentence_audio = SentenceAudioStore.shared(app_context)

    /** Speech rate and TTS voice settings sent with each turn. */
    private val settings_store = SettingsStore.shared(app_context)

    /**
     * Main.immediate keeps state updates on the main thread. SupervisorJob stops one failed job
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val chat_store = AppServices.shared(app_context).chats
    var chat_id: String? = null
        internal set
    private var chat_context: List<Map<String, Any?>> = emptyList()

    /// Translations prepared ahead for the current turn, keyed by the sentence text
    /// they translate. Reset at turn start.
    private var prepared_translations: MutableMap<String, String> = mutableMapOf()

    /// Chats already given a title attempt this session.
    private val title_attempted: MutableSet<String> = mutableSetOf()
    /**
     * Starts as an already completed Job, so the first enqueue_persist has nothing to wait on.
     */
    private var persist_chain: Job = Job().apply { complete() }
    /// When true, nothing is written to the chat store.
    private var persistence_disabled: Boolean = false
    /// Whether the open assistant reply row has been written to the store — decides
    /// insert-vs-update on the next progress flush.
    private var assistant_row_inserted: Boolean = false
    /**
     * The reply row new sentences append to. It is cleared when the turn ends or its row is
     * deleted.
     */
    private var open_assistant_line_id: String? = null
    val playback = PlaybackQueue()
    private var error_hide_job: Job? = null

    /// Whether the chat page is currently open. When unset or false, a new turn on a
    /// non-empty conversation starts a fresh chat.
    var is_chat_page_open: (() -> Boolean)? = null
    /**
     * Set by on_tts_done and reset at each turn start. Together with an empty queue, it decides
     * when the turn closes.
     */
    internal var tts_done_received: Boolean = false

    init {
        engine.on_chunk = chunk@{ chunk ->
            // Forward captured audio only while a hold is active. The turn's audio is also
            // buffered on this device, except for dictation.
            if (!holding_turn) return@chunk
            client?.send_audio_chunk(chunk)
            if (!dictating_turn) turn_audio.append(chunk)
        }

        playback.on_sentence_start = { text, duration_ms, pcm ->
            has_current_turn_audio = true
            queued_sentence_count = playback.queued_count
            // A sentence is persisted with its PCM once it actually starts playing; an
            // empty PCM is stored as null.
            val lines_before = pending_assistant_lines.size
            append_assistant(text)
            val appended = pending_assistant_lines.size > lines_before
            if (appended) {
                // An empty PCM is stored as null.
                pending_sentence_pcms.add(if (pcm.isEmpty()) null else pcm)
                persist_assistant_progress()
                val sentence = text.trim()
                val open_line_id = open_assistant_line_id
                // A sentence that already has a prepared translation, such as a starter opening
                // line, is not translated again.
                if (prepared_translations[sentence] == null && open_line_id != null) {
                    val line_index = lines.indexOfFirst { it.id == open_line_id }
                    if (line_index >= 0) {
                        // The new sentence is the last entry both in the row and in the pending
                        // buffer.
                        request_translation(open_line_id, lines[line_index].message_lines.size - 1,
                            pending_assistant_lines.size - 1, sentence)
                    }
                }
            }
            // Only timed sentences get a highlighting reference.
            val open_id = open_assistant_line_id
            playing_sentence = if (duration_ms > 0 && open_id != null) {
                val line_index = lines.indexOfFirst { it.id == open_id }
                // This uses the row's last sentence, which is the one just appended whenever an
                // append took place.
                if (line_index >= 0) PlayingSentence(open_id, lines[line_index].message_lines.size - 1,
                    System.currentTimeMillis(), duration_ms) else null
            } else null
            refresh_assistant_active()
        }

        playback.on_settled = { remaining ->
            playing_sentence = null
            queued_sentence_count = remaining
            refresh_assistant_active()
            // The last sentence settling after the server's TTS is done closes the turn.
            if (remaining == 0 && tts_done_received) finalize_assistant_turn()
        }
        playback.on_queue_changed = { remaining -> queued_sentence_count = remaining }
    }

    fun continue_to_next_sentence() {
        ContinueHint.shared(app_context).dismiss_intro()
        playback.advance()
    }

    // ── Client connection ──

    internal var client: ChatClient? = null

    private fun ensure_client(): ChatClient {
        client?.let { return it }
        val created = ChatClient(
            url = RegionConfig.current.chat_ws_url,
            getToken = { AuthStore.current?.token },
        )
        created.callbacks.on_connection = { up ->
            connected = up
            if (!up) {
                // Nothing more can stream onto a dead socket.
                is_llm_streaming = false
                searching_web = false
            }
            // A dropped connection abandons a re-hear, because its transcript can no longer
            // arrive.
            if (!up && rehearing_line_id != null) {
                rehearing_line_id = null
                rehear_reached_listening = false
            }
            // It abandons a dictation too, so the next push-to-talk transcript becomes a turn again.
            if (!up && dictating_turn) {
                dictating_turn = false
                holding_turn = false
            }
        }
        created.callbacks.on_state = { state ->
            pipeline_state = state
            // A re-hear that went from listening back to idle produced nothing to hear.
            if (rehearing_line_id != null) {
                // An idle state only ends a re-hear after listening has been seen. The idle
                // reported before capture starts therefore doesn't count as "nothing heard".
                if (state == "listening") rehear_reached_listening = true
                else if (state == "idle" && rehear_reached_listening) {
                    rehearing_line_id = null
                    rehear_reached_listening = false
                    show_error(I18n.t("nothing_heard"))
                }
            }
            refresh_assistant_active()
        }
        created.callbacks.on_need_image = { hashes -> scope.launch { EnsureClientImagesWork(hashes, this@ChatShellModel)(this) } }
        created.callbacks.on_stt_sentence = { sentence ->
            if (dictating_turn) on_dictation_partial?.invoke(sentence)
            else user_partial = sentence
        }
        created.callbacks.on_stt_turn_done = stt_done@{ transcript ->
            val rehear_id = rehearing_line_id
            if (rehear_id != null) {
                user_partial = null
                finish_rehear(rehear_id, transcript)
                return@stt_done
            }
            if (dictating_turn) {
                dictating_turn = false
                on_dictation_done?.invoke(transcript)
                return@stt_done
            }
            user_partial = null
            val images = turn_images
            turn_images = emptyList()
            if (transcript.isNotEmpty()) {
                val line = ChatStore.message_line(transcript, learning_locale)
                    .toMutableMap()
                if (images.isNotEmpty()) line["i"] = images.map { it.stored_path }
                val user_line = Line(
                    role = LineRole.user,
                    message_lines = listOf(line),
                    text = transcript,
                    image_paths = images.map { it.stored_path },
                )
                lines += user_line
                // Files the captured audio under the new user line's id. rehear later finds that
                // audio through turn_audio.pcm(line_id).
                turn_audio.commit(user_line.id)
                persist_user_message(transcript, id = user_line.id, images = images.map { it.stored_path })
            } else {
                // Empty transcript: no user line lands. The turn's images go back to the
                // input and the captured audio is dropped.
                if (images.isNotEmpty()) pending_images = images + pending_images
                turn_audio.discard()
                is_llm_streaming = false
            }
        }
        created.callbacks.on_stt_turn_rejected = { message ->
            // Server-rejected capture: no user line lands, so the turn unwinds and its
            // images go back to the input.
            if (turn_images.isNotEmpty()) {
                pending_images = turn_images + pending_images
                turn_images = emptyList()
            }
            rehearing_line_id = null; dictating_turn = false; user_partial = null
            is_llm_streaming = false
            turn_audio.discard()
            show_error(message)
        }
        // Sentences are only queued here. A sentence reaches the row when it starts playing, in
        // on_sentence_start.
        created.callbacks.on_sentence = { text, pcm, _, _ ->
            playback.enqueue(text, pcm)
            refresh_assistant_active()
        }
        created.callbacks.on_tts_done = {
            tts_done_received = true
            is_llm_streaming = false
            searching_web = false
            // If playback has already drained, on_settled will not fire again, so the turn closes
            // here. Whichever comes last, the final settle or tts_done, finalizes the turn.
            if (!playback.is_playing && playback.queued_count == 0) finalize_assistant_turn()
        }
        created.callbacks.on_error = { message ->
            is_llm_streaming = false
            searching_web = false
            show_error(message)
        }
        created.callbacks.on_search_started = { searching_web = true }
        created.callbacks.on_citations = { pairs ->
            searching_web = false
            turn_citations = pairs.map { WebSource(it.first, it.second) }
            attach_turn_citations()
        }
        client = created
        return created
    }

    // ── Orb press lifecycle ──

    private var holding_turn: Boolean = false
    private var turn_images: List<PendingImage> = emptyList()

    fun begin_hold() {
        // Off the chat page, the next turn starts a new chat.
        start_fresh_chat_if_off_page()
        // start_fresh_chat_if_off_page runs first because clearing the conversation interrupts
        // playback and resets the chat id before this turn's state is set up.
        val client = ensure_client()
        // interrupt_if_speaking ends in finalize_assistant_turn, which clears is_llm_streaming.
        // begin_assistant_turn_state must therefore come after it, or the new turn would start out
        // marked as not streaming.
        interrupt_if_speaking()
        holding_turn = true
        begin_assistant_turn_state()
        user_partial = ""
        // The staged images become this turn's and the input row clears.
        turn_images = pending_images
        pending_images = emptyList()
        turn_audio.begin_capture()
        client.connect()
        // The history is every current row. The user's own line is not among them yet; it is added
        // only when on_stt_turn_done delivers the transcript.
        client.send_json(turn_payload(type = "start_recording", history = null, images = turn_images))
    }

    fun end_hold() {
        // A release without a matching hold is ignored.
        if (!holding_turn) return
        holding_turn = false
        client?.send_json(mapOf("type" to "stop_recording"))
        on_turn_committed?.invoke()
    }

    // ── Dictation: the transcript is handed back through the callbacks instead of
    // becoming a conversation turn. ──

    private var dictating_turn: Boolean = false
    var on_dictation_partial: ((String) -> Unit)? = null
    var on_dictation_done: ((String) -> Unit)? = null

    fun begin_dictation() {
        val client = ensure_client()
        interrupt_if_speaking()
        dictating_turn = true
        // Dictation arms chunk forwarding through holding_turn. dictating_turn keeps the audio out
        // of turn_audio, and no assistant turn state is begun.
        holding_turn = true // arms the engine's chunk forwarding
        client.connect()
        val payload = turn_payload("start_recording", null, emptyList()).toMutableMap()
        payload["dictate"] = true
        client.send_json(payload)
    }

    fun end_dictation() {
        // dictating_turn stays true until the transcript or a rejection arrives, so
        // on_stt_sentence keeps routing partials to dictation.
        if (!dictating_turn) return
        holding_turn = false
        client?.send_json(mapOf("type" to "stop_recording"))
    }

    fun send_text(text: String) {
        val trimmed = text.trim()
        val images = pending_images
        // Images alone are enough to send. In that case the user line has empty text.
        if (trimmed.isEmpty() && images.isEmpty()) return
        pending_images = emptyList()
        // Like begin_hold: off the chat page, a send starts a new chat.
        start_fresh_chat_if_off_page()
        val client = ensure_client()
        interrupt_if_speaking()
        begin_assistant_turn_state()
        val line = ChatStore.message_line(trimmed, learning_locale)
            .toMutableMap()
        if (images.isNotEmpty()) line["i"] = images.map { it.stored_path }

        val user_line = Line(
            role = LineRole.user,
            message_lines = listOf(line),
            text = trimmed,
            image_paths = images.map { it.stored_path },
        )
        // The user row is added before the payload is built, because turn_payload with no history
        // reads the current rows.
        lines += user_line
        persist_user_message(trimmed, id = user_line.id, images = user_line.image_paths)
        client.connect()
        client.send_json(turn_payload("send_text", null, images))
        on_turn_committed?.invoke()
    }

    // ── Starter chats ──

    /**
     * Opens a new chat from a starter task: creates it with [title] and [context], then
     * speaks the non-empty [opening_lines] as the assistant's first reply. Returns the new
     * chat id, or null when nothing was started.
     */
    suspend fun start_prepared_chat(
        virtual_user_message: String,
        opening_lines: List<StarterTask.OpeningLine>,
        context: List<Map<String, Any?>>,
        title: String,
    ): String? {
        val hidden = virtual_user_message.trim()
        val fixed_lines = opening_lines
            .map { StarterTask.OpeningLine(it.text.trim(), it.translation) }
            .filter { it.text.isNotEmpty() }
        if (hidden.isEmpty() || fixed_lines.isEmpty()) return null
        clear_conversation()
        // The conversation was already cleared above, so a failed create returns null with an
        // empty screen.
        val id = chat_store.create_chat(learning_locale, title, context) ?: return null
        chat_id = id
        chat_title = title
        chat_context = context
        // Marked as attempted, so the chat is never auto-titled over the given title.
        title_attempted.add(id) // the chat already has its title
        // The conversation is reset before the translations are seeded, because
        // begin_assistant_turn_state replaces prepared_translations.
        begin_assistant_turn_state()
        // The opening lines carry their own translations.
        for (line in fixed_lines) {
            if (line.translation.isNotEmpty())
                prepared_translations[line.text] = line.translation
        }
        val voice = settings_store.resolve_tts_voice(learning = learning_locale)
        val speech_rate = settings_store.settings.tts.speech_rate
        scope.launch { SpeakOpeningLinesWork(fixed_lines, this@ChatShellModel, id, voice, speech_rate).run() }
        return id
    }

    /** Invoked whenever a turn is committed (hold released or text sent). */
    var on_turn_committed: (() -> Unit)? = null

    /** The virtual user message of the chat's starter context entry, if any. */
    private fun virtual_starter_message(): String? =
        chat_context.firstNotNullOfOrNull { entry ->
            val type = entry["type"] as? String
            if (type == null || (type != "task" && type != "suggested_lesson" && type != "follow_up" &&
                    type !in StarterTask.legacy_task_types)) null
            else (entry["virtual_user_message"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        }

    // ── Pending images ──

    fun add_pending_image(data: ByteArray) {
        val saved = ChatImageStore.save(data) ?: return
        // Staging is deduplicated by content hash, although the image is saved again before this
        // check.
        if (pending_images.any { it.hash == saved.hash }) return // the same image is staged once
        pending_images = pending_images + PendingImage(hash = saved.hash, stored_path = saved.stored_path)
        scope.launch { AddPendingImageUpload(saved)(this) }
    }

    fun remove_pending_image(id: String) {
        pending_images = pending_images.filterNot { it.id == id }
    }

    // ── Starting chats ──

    private fun start_fresh_chat_if_off_page() {
        // An unset callback counts as off the page.
        if (is_chat_page_open?.invoke() == true) return
        // There is no chat and no rows, so there is nothing to clear.
        if (chat_id == null && lines.isEmpty()) return
        clear_conversation()
    }

    fun clear_conversation() {
        interrupt_if_speaking()
        lines.clear()
        user_partial = null
        open_assistant_line_id = null
        error_banner = null
        has_current_turn_audio = false
        chat_id = null
        chat_title = null
        chat_context = emptyList()
    }

    fun open_chat(id: String) {
        if (chat_id == id) return
        interrupt_if_speaking()
        user_partial = null
        open_assistant_line_id = null
        error_banner = null
        has_current_turn_audio = false
        chat_id = id
        chat_title = null
        lines.clear()
        chat_context = emptyList()
        scope.launch {
            val raw_lines = chat_store.raw_messages(id)
            // The user switched chats while the messages were loading, so this result is dropped.
            if (chat_id != id) return@launch

            // The list is cleared again so that only the loaded rows remain.
            lines.clear()
            lines += raw_lines.map { chat_line ->
                Line(
                    id = chat_line.id,
                    role = if (chat_line.role == "user") LineRole.user else LineRole.assistant,
                    message_lines = chat_line.lines,
                    text = chat_line.text,
                    image_paths = ChatImageStore.image_paths(chat_line.lines),
                )
            }
            chat_title = chat_store.chat_title(id)
            chat_context = chat_store.chat_context(id)
        }
    }

    private fun persist_user_message(text: String, id: String? = null, images: List<String> = emptyList()) {
        // The locale is captured now, so the queued write uses the locale in effect when the
        // message was sent.
        val learning = learning_locale
        enqueue_persist { PersistUserMessageWork(text, learning, images, this@ChatShellModel, id)(it) }
    }

    private fun begin_assistant_turn_state() {
        open_assistant_line_id = null
        tts_done_received = false
        assistant_row_inserted = false
        has_current_turn_audio = false
        is_llm_streaming = true
        queued_sentence_count = 0
        searching_web = false
        turn_citations = emptyList()
        prepared_translations = mutableMapOf()
        playback.begin_turn()
    }

    /** Attaches the current turn's citations to the open assistant row, unless it already
     *  has some. Called when citations arrive and when the reply row opens. */
    private fun attach_turn_citations() {
        if (turn_citations.isEmpty()) return
        // There is no reply row yet. The citations stay in turn_citations until append_assistant
        // opens one.
        val id = open_assistant_line_id ?: return
        val index = lines.indexOfFirst { it.id == id }
        // Citations already on a row are never overwritten.
        if (index >= 0 && lines[index].citations.isEmpty()) {
            lines[index] = lines[index].copy(citations = turn_citations, revision = lines[index].revision + 1)
        }
    }

    // Persist the reply after each sentence lands, not only at turn end, so a reply cut
    // short is still stored.
    internal fun persist_assistant_progress() {
        if (persistence_disabled) return
        val line_id = pending_assistant_line_id ?: return
        if (pending_assistant_lines.isEmpty()) return
        // Copies: the store writes later.
        val message_lines = pending_assistant_lines.map { it.toMutableMap() }
        val pcms = pending_sentence_pcms.toList()
        // The first flush of a reply inserts the row and every later flush updates it. The flag is
        // set here, before the queued write runs.
        val insert = !assistant_row_inserted
        assistant_row_inserted = true
        enqueue_persist { PersistAssistantProgressWork(message_lines, pcms, this@ChatShellModel, line_id, insert)(it) }
    }

    internal fun finalize_assistant_turn() {
        // Read before the reset below. The title attempt and sync only follow when a reply row was
        // actually written.
        val progressed = assistant_row_inserted
        // The row already holds every sentence; clear the running state and, if anything
        // was written, try an auto-title and sync.
        pending_assistant_lines = mutableListOf()
        pending_sentence_pcms = mutableListOf()
        pending_assistant_line_id = null
        assistant_row_inserted = false
        open_assistant_line_id = null
        is_llm_streaming = false
        searching_web = false
        queued_sentence_count = 0
        if (progressed && !persistence_disabled) {
            val learning = learning_locale
            // This is chained after the pending row writes, so the title is generated from stored
            // messages. The work receives the chat id.
            enqueue_persist { id -> maybe_generate_title(id, learning) }
            scope.launch { AppServices.shared(app_context).sync.sync(listOf("chats")) }
        }
    }

    private suspend fun maybe_generate_title(chat_id: String, learning: String) {
        if (chat_id in title_attempted) return
        // A chat that already has a title is never auto-titled.
        if (chat_store.chat_title(chat_id) != null) {
            title_attempted.add(chat_id)
            return
        }
        // The chat is marked before generating, so a second call during generation returns early.
        // A failed attempt unmarks it.
        title_attempted.add(chat_id)
        val title = TitleGenerator.generate(chat_store, chat_id, learning)
        // Returning null leaves the chat untitled and open to a later attempt.
        if (title == null) {
            title_attempted.remove(chat_id) // allows another attempt later
            return
        }
        chat_store.set_title(chat_id, title)
        // The visible title only changes if that chat is still the open one.
        if (this@ChatShellModel.chat_id == chat_id) chat_title = title
        AppServices.shared(app_context).sync.sync(listOf("chats"))
    }

    /** A chat page closed: an empty chat is deleted, otherwise it gets a title attempt. */
    fun chat_page_closed() {
        val id = chat_id ?: return
        if (persistence_disabled) return
        val learning = learning_locale
        scope.launch {
            val messages = chat_store.raw_messages(id)
            // A chat with no stored messages is deleted rather than titled.
            if (messages.isEmpty()) ChatDeletion.delete(app_context, id, this@ChatShellModel)
            else maybe_generate_title(id, learning)
        }
    }

    /** Chain persistence work after any prior unit, one job at a time. */
    internal fun enqueue_persist(work: suspend (String) -> Unit) {
        val previous = persist_chain
        persist_chain = scope.launch {
            EnqueuePersistWork(previous, this@ChatShellModel, work)(this)
        }
    }

    // ── User-facing actions ──

    fun stop_assistant() {
        interrupt_if_speaking()
    }

    /** Re-transcribes a user line from its saved audio in [language]: the saved PCM is
     *  streamed again with the conversation before that line as history. */
    fun rehear(line_id: String, language: String) {
        // Only one capture runs at a time: a re-hear can't start during another re-hear, a hold or
        // dictation.
        if (rehearing_line_id != null || holding_turn || dictating_turn) return
        val line_index = lines.indexOfFirst { it.id == line_id }
        if (line_index < 0 || lines[line_index].role != LineRole.user) return
        val pcm = turn_audio.pcm(line_id)
        if (pcm == null || pcm.isEmpty()) {
            show_error(I18n.t("no_saved_audio"))
            return
        }
        val client = ensure_client()
        interrupt_if_speaking()
        rehearing_line_id = line_id
        rehear_reached_listening = false
        // The history stops just before the re-heard line, so the line is transcribed in the
        // context that preceded it.
        val payload = turn_payload(
            "start_recording",
            lines.take(line_index),
            emptyList(),
        ).toMutableMap()
        payload["dictate"] = true // transcribe only, no conversation turn
        payload["language"] = language
        client.connect()
        client.send_json(payload)
        var offset = 0
        // The saved PCM goes out in slices of at most 8192 bytes. For example, 20000 bytes are
        // sent as 8192, 8192 and 3616.
        while (offset < pcm.size) {
            val end = minOf(offset + 8192, pcm.size)
            client.send_audio_chunk(pcm.copyOfRange(offset, end))
            offset = end
        }
        client.send_json(mapOf("type" to "stop_recording"))
    }

    /** The re-hear's transcript landed: replace the line's text, and when only assistant
     *  rows follow it, drop them and request a new reply. */
    private fun finish_rehear(line_id: String, corrected: String) {
        rehearing_line_id = null
        rehear_reached_listening = false
        val trimmed = corrected.trim()
        val index = lines.indexOfFirst { it.id == line_id }
        if (index < 0) return
        if (trimmed.isEmpty()) {
            show_error(I18n.t("nothing_heard"))
            return
        }
        val replacement = ChatStore.message_line(
            trimmed,
            learning_locale,
        ).toMutableMap()
        // The line's photos stay with its new text, as a spoken turn stores them.
        if (lines[index].image_paths.isNotEmpty()) replacement["i"] = lines[index].image_paths
        lines[index] = lines[index].copy(
            message_lines = listOf(replacement),
            text = trimmed,
            revision = lines[index].revision + 1,
        )
        // Regenerate only when nothing but assistant replies follows the re-heard line;
        // those stale replies are removed first.
        val tail = lines.drop(index + 1)
        // all() is true on an empty tail, so a re-heard line that is the last row always triggers
        // a new reply.
        val regenerate = tail.all { it.role == LineRole.assistant }
        // The stale ids are taken before the rows are removed, so the queued write can still
        // delete their stored copies.
        val stale_ids = if (regenerate) tail.map { it.id } else emptyList()
        if (regenerate) {
            while (lines.size > index + 1) lines.removeAt(lines.size - 1)
            begin_assistant_turn_state()
            // begin_assistant_turn_state does not reset the pending reply buffers or the insert
            // flag, so they are cleared here before the new reply streams in.
            pending_assistant_line_id = null
            pending_assistant_lines = mutableListOf()
            pending_sentence_pcms = mutableListOf()
            assistant_row_inserted = false
        }
        enqueue_persist {
            chat_store.update_message_lines(line_id, listOf(replacement))
            for (stale_id in stale_ids) {
                chat_store.delete_message(stale_id)
            }
            AppServices.shared(app_context).sync.sync(listOf("chats"))
        }
        if (regenerate) {
            // The history ends with the corrected line, so the server replies to the new text.
            client?.send_json(turn_payload("send_text", lines.take(index + 1), emptyList()))
        }
    }

    /** Removes a message and the rows [ids_to_delete] groups with it: the rows, their
     *  stored copies, their sentence audio, images and turn audio. */
    fun delete_message(line_id: String) {
        interrupt_if_speaking()
        // The role sequence of all rows is what ids_to_delete groups by.
        val order = lines.map { ChatRow(it.id, if (it.role == LineRole.user) "user" else "assistant") }
        val deleted = ids_to_delete(order, line_id)
        if (deleted.isEmpty()) return
        // Audio and image paths are collected before the rows are removed from lines.
        for (audio_path in lines.filter { it.id in deleted }.flatMap {
            SentenceAudioStore.audio_paths(it.message_lines)
        }) sentence_audio.delete(audio_path)
        for (stored in lines.filter { it.id in deleted }.flatMap { it.image_paths }) ChatImageStore.delete(stored)
        lines.removeAll { it.id in deleted }
        if (open_assistant_line_id in deleted) open_assistant_line_id = null
        for (id in deleted) turn_audio.delete(id)
        enqueue_persist { DeleteMessageWork(deleted, this@ChatShellModel)(it) }
    }

    /** Deletes one sentence from an assistant row, with its audio. Removing the last
     *  sentence deletes the whole message. */
    fun delete_assistant_line(line_id: String, line_index: Int) {
        interrupt_if_speaking()
        val index = lines.indexOfFirst { it.id == line_id }
        if (index < 0 || lines[index].role != LineRole.assistant ||
            line_index !in lines[index].message_lines.indices
        ) return
        val remaining = lines[index].message_lines.toMutableList()
        val dropped = remaining.removeAt(line_index)
        (dropped["a"] as? String)?.takeIf { it.isNotEmpty() }?.let { sentence_audio.delete(it) }
        // Removing the only sentence deletes the whole message and its stored record.
        if (remaining.isEmpty()) {
            delete_message(line_id)
            return
        }
        lines[index] = lines[index].copy(
            message_lines = remaining,
            text = ChatStore.lines_joined_text(remaining),
            revision = lines[index].revision + 1,
        )
        enqueue_persist {
            chat_store.update_message_lines(line_id, remaining)
            AppServices.shared(app_context).sync.sync(listOf("chats"))
        }
    }

    private fun interrupt_if_speaking() {
        // Stops any single-line playback too, so the two never overlap.
        LineAudioPlayer.shared(app_context).stop()
        playing_sentence = null
        // The server is only told to interrupt when something is playing or queued, or while the
        // pipeline is processing or speaking.
        if (playback.is_playing || playback.queued_count > 0 ||
            pipeline_state == "processing" || pipeline_state == "speaking"
        ) {
            client?.send_json(mapOf("type" to "interrupt"))
            playback.stop()
            pipeline_state = "idle"
        }
        // The turn is finalized even when nothing was playing, so every caller starts from closed
        // reply state.
        finalize_assistant_turn()
        refresh_assistant_active()
    }

    private fun refresh_assistant_active() {
        assistant_active = playback.is_playing || pipeline_state == "processing" ||
            pipeline_state == "speaking"
    }

    private fun turn_payload(
        type: String,
        history: List<Line>? = null,
        images: List<PendingImage> = emptyList(),
    ): Map<String, Any> {
        // A null history means the whole conversation.
        val source = history ?: lines.toList()
        val message_rows = source.map { line ->
            val hashes = line.image_paths.mapNotNull { ChatImageStore.hash_from(it) }
            val refs = hashes.map { ChatImageStore.ref(it) }
            // For a user row with images, the image parts come before the text part.
            if (line.role == LineRole.user && refs.isNotEmpty()) {
                mapOf(
                    "role" to "user",
                    "content" to buildList {
                        refs.forEach { add(mapOf("type" to "image_url", "image_url" to it)) }
                        add(mapOf("type" to "text", "text" to line.text))
                    },
                )
            } else mapOf(
                "role" to if (line.role == LineRole.user) "user" else "assistant",
                "content" to line.text,
            )
        }.toMutableList()
        // A conversation that opened on the tutor's line gets the starter's virtual user
        // message as its first turn.
        if (source.firstOrNull()?.role == LineRole.assistant) {
            virtual_starter_message()?.let {
                message_rows.add(0, mapOf("role" to "user", "content" to it))
            }
        }

        val payload = mutableMapOf<String, Any>(
            "type" to type,
            "messages" to message_rows,
        )
        if (chat_context.isNotEmpty()) payload["chat_context"] = chat_context
        if (images.isNotEmpty()) payload["pending_images"] = images.map {
            mapOf("type" to "image_url", "image_url" to ChatImageStore.ref(it.hash))
        }
        // Locales, speech rate and voice are sent with every turn.
        val user = AuthStore.current?.user
        val learning = Locales.learning_of(user)
        payload["learning"] = learning
        payload["mother"] = Locales.mother_of(user)
        payload["speech_rate"] = settings_store.settings.tts.speech_rate
        settings_store.resolve_tts_voice(learning = learning)?.let { payload["voice"] = it }
        payload["web_search"] = true
        payload["x_search"] = false
        return payload
    }

    private fun append_assistant(sentence: String) {
        val trimmed = sentence.trim()
        if (trimmed.isEmpty()) return
        val line = ChatStore.message_line(
            trimmed,
            learning_locale,
            prepared_translations[trimmed],
            mother_locale,
        ).toMutableMap()
        // Appends to the open reply row when it still exists; otherwise opens a new row.
        pending_assistant_lines.add(line)
        val open_id = open_assistant_line_id
        // -1 when there is no open row or it was deleted, and in that case a new reply row opens.
        val open_index = open_id?.let { id -> lines.indexOfFirst { it.id == id } } ?: -1
        if (open_id != null && open_index >= 0) {
            val current = lines[open_index]
            val next_text = if (needs_space(trimmed, current.text)) {
                "${current.text} $trimmed"
            } else {
                current.text + trimmed
            }
            lines[open_index] = current.copy(
                message_lines = current.message_lines + listOf(line.toMap()),
                text = next_text,
                revision = current.revision + 1,
            )
        } else {
            val new_line = Line(
                role = LineRole.assistant,
                message_lines = listOf(line.toMap()),
                text = trimmed,
            )
            lines += new_line
            open_assistant_line_id = new_line.id
            pending_assistant_line_id = new_line.id
            // Citations may have arrived before the reply row existed.
            attach_turn_citations()
        }
    }

    /** Requests a translation of a reply sentence into the mother locale, when the
     *  locales differ and translations are enabled. */
    private fun request_translation(
        line_id: String,
        message_line_index: Int,
        pending_index: Int,
        text: String,
    ) {
        if (text.isEmpty()) return
        // Text starting with "<" is not translated.
        if (text.startsWith("<")) return // not a spoken sentence
        val learning = learning_locale
        val mother = mother_locale
        if (mother == learning) return
        if (!settings_store.settings.word.show_translation) return
        scope.launch {
            TranslateSentenceWork(
                text = text,
                learning = learning,
                mother = mother,
                model = this@ChatShellModel,
                lineId = line_id,
                pendingIndex = pending_index,
                messageLineIndex = message_line_index,
            ).run()
        }
    }

    /** The signed-in user's learning locale. */
    internal val learning_locale: String
        get() = Locales.learning_of(AuthStore.current?.user)

    /** The signed-in user's mother locale, the translation target. */
    private val mother_locale: String
        get() = Locales.mother_of(AuthStore.current?.user)

    /** Whether a space goes between [current] and [next_sentence]; CJK text joins without one. */
    private fun needs_space(next_sentence: String, current: String): Boolean {
        // These ranges are U+4E00–U+9FFF, U+3000–U+303F and U+FF00–U+FFEF. For example, "Hi." +
        // "Bye" gives "Hi. Bye", while "你好。" + "再见" joins with no space.
        fun is_cjk(c: Char): Boolean =
            (c >= '\u4e00' && c < '\ua000') || (c >= '\u3000' && c < '\u3040') || (c >= '\uff00' && c < '\ufff0')

        // If either side is empty, no space is added.
        val current_last = current.lastOrNull() ?: return false
        val next_first = next_sentence.firstOrNull() ?: return false
        return !is_cjk(current_last) && !is_cjk(next_first)
    }

    private fun show_error(message: String) {
        error_banner = message
        error_hide_job?.cancel()
        // A new error restarts the 4000 ms timer, so the banner always stays up for 4 seconds
        // after the latest error.
        error_hide_job = scope.launch {
            delay(4000)
            error_banner = null
        }
    }
}
