// Stand-in for machine translation (POST /api/translate, single `text` or a `text` list): nothing
// is really translated. Each text comes back as "[en→zh] …" (source→target language) with the
// words of a tiny English/Chinese table swapped for their counterparts.
package education.poly.tutor.stubs.server

import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import org.json.JSONArray
import org.json.JSONObject

private val table = listOf(
    "hello" to "你好", "thank you" to "谢谢", "good" to "好", "like" to "喜欢",
    "tea" to "茶", "yes" to "是", "I" to "我", "you" to "你",
)

private fun swap(text: String, from: String, to: String) = table.fold(text) { done, (en, zh) ->
    when {
        from == "en" && to == "zh" -> done.replace(Regex("\\b$en\\b", RegexOption.IGNORE_CASE), zh)
        from == "zh" && to == "en" -> done.replace(zh, " $en ")
        else -> done
    }
}.trim().replace(Regex(" {2,}"), " ")

fun Route.translate_routes() {
    post("/api/translate") {
        call.require_user() ?: return@post
        val body = JSONObject(call.receiveText())
        val from = body.getString("source_locale").substringBefore("-")
        val to = body.getString("target_locale").substringBefore("-")
        val texts = body.optJSONArray("text")?.let { a -> List(a.length()) { a.getString(it) } }
            ?: listOf(body.getString("text"))
        call.json(JSONObject().put("translations", JSONArray(texts.map { "[$from→$to] ${swap(it, from, to)}" })))
    }
}
