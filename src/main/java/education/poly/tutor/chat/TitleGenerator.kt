/*
 * Builds a short bilingual chat title by asking the backend text-generation endpoint about the
 * chat's first exchange. generate reads the chat's (role, text) messages and uses pick_title_pair
 * to find the first user message directly followed by an assistant reply. It cleans and truncates
 * both texts and builds a prompt whose language order follows the learning code. It then calls
 * generateText on the IO dispatcher. Every failure, from no usable pair to an HTTP or parsing
 * error, ends as a null title.
 */
package education.poly.tutor.chat

import android.util.Log
import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import education.poly.tutor.auth.AuthStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object TitleGenerator {

    suspend fun generate(
        chat_store: ChatStore,
        chat_id: String,
        learning: String,
    ): String? {
        val msgs = chat_store.messages(chat_id)
        // Returns null when there are fewer than two messages or no user message is immediately
        // followed by an assistant one.
        val (userText, assistantText) = pick_title_pair(msgs) ?: return null

        // Pipes are removed because the requested reply format uses " | " to separate the two
        // titles.
        val userShort = truncate(userText.replace("|", ""))
        val assistantShort = truncate(assistantText.replace("|", ""))
        // A message made only of pipes, such as "||", becomes empty here, and no request is sent.
        if (userShort.isEmpty() || assistantShort.isEmpty()) return null

        // Any learning code other than "en", including an empty one, puts Chinese first.
        val englishFirst = learning == "en"
        val prompt = """
            Based on the following conversation exchange, generate a short, descriptive title that captures the main topic or theme.

            IMPORTANT: Generate the title in BOTH ${if (englishFirst) "English" else "Chinese"} and ${if (englishFirst) "Chinese" else "English"}. Keep it SHORT: 2-5 words in English, at most 8 characters in Chinese — list rows show the whole title, so brevity beats detail.

            User: $userShort
            Assistant: $assistantShort

            Reply with the title in this exact format:
            ${if (englishFirst) "English title | Chinese title" else "Chinese title | English title"}

            For example:
            - If conversation is in English: "Learning Ancient Stories | 学习古代故事"
            - If conversation is in Chinese: "学习古代故事 | Learning Ancient Stories"

            Reply with ONLY the two titles separated by " | ", nothing else.
            """.trimIndent()

        // Exceptions from generateText, including its non-2xx error, are logged and become null. A
        // blank reply also becomes null. The reply is returned whole, without splitting it at the
        // pipe.
        return try {
            val raw = generateText(prompt, maxTokens = 100).trim()
            raw.ifEmpty { null }
        } catch (e: Exception) {
            Log.e("TitleGenerator", "failed: $e")
            null
        }
    }

    // First user message that is directly followed by an assistant reply.
    fun pick_title_pair(messages: List<Pair<String, String>>): Pair<String, String>? {
        if (messages.size < 2) return null
        for (i in 0 until messages.size - 1) {
            if (messages[i].first == "user" && messages[i + 1].first == "assistant") {
                return Pair(messages[i].second, messages[i + 1].second)
            }
        }
        return null
    }

    /**
     * A 2500-character text becomes its first 2000 characters plus "...", for 2003 in all; exactly
     * 2000 stays unchanged.
     */
    private fun truncate(s: String, limit: Int = 2000): String =
        if (s.length > limit) s.take(limit) + "..." else s

    /**
     * The Authorization header is added only when a current token exists. A missing "text" field
     * yields an empty string, which generate turns into null.
     */
    private suspend fun generateText(prompt: String, maxTokens: Int): String = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("prompt", prompt)
            put("max_tokens", maxTokens)
        }
        val req = Request.Builder()
            .url(RegionConfig.current.api_base + "/api/generate-text")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .apply {
                AuthStore.current?.token?.let { header("Authorization", "Bearer $it") }
            }
            .build()
        Http.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("generate-text HTTP ${resp.code}")
            val data = JSONObject(resp.body!!.string())
            data.optString("text", "")
        }
    }
}
