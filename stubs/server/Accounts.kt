// Stand-in for the app's sign-in backend: the code sender prints codes to the log (stdout) instead
// of mailing or texting them; accounts and tokens are kept in accounts.json in the data dir.
package education.poly.tutor.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object Accounts {
    private val file get() = File(data_dir, "accounts.json")
    /** Account id → user JSON (the app's AuthUser fields, plus phone). */
    private var users = JSONObject()
    /** Token → account id. */
    private var tokens = JSONObject()
    /** "email a@b.c" / "phone +86…" → code and its expiry (ms). */
    private val codes = ConcurrentHashMap<String, Pair<String, Long>>()

    fun load() {
        if (!file.exists()) return
        val j = JSONObject(file.readText())
        users = j.getJSONObject("users")
        tokens = j.getJSONObject("tokens")
    }

    private fun save() = file.writeText(JSONObject().put("users", users).put("tokens", tokens).toString(1))

    fun send_code(kind: String, address: String) {
        val code = "%06d".format((0..999_999).random())
        codes["$kind $address"] = code to System.currentTimeMillis() + 10 * 60_000
        out("CODE $kind $address $code")
    }

    /** The account for a right, unexpired code (created on first use), or null. */
    @Synchronized
    fun verify(kind: String, address: String, code: String): JSONObject? {
        val (expected, expiry) = codes["$kind $address"] ?: return null
        if (code != expected || System.currentTimeMillis() > expiry) return null
        codes.remove("$kind $address")
        val found = users.keys().asSequence().map { users.getJSONObject(it) }
            .firstOrNull { it.optString(kind) == address }
        if (found != null) return found
        // The china region's defaults in Locales: learning English, mother tongue Simplified Chinese.
        val user = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("email", if (kind == "email") address else JSONObject.NULL)
            .put("phone", if (kind == "phone") address else JSONObject.NULL)
            .put("name", address.substringBefore("@"))
            .put("username", JSONObject.NULL)
            .put("mother_locale", "zh-CN")
            .put("learning_locale", "en")
        users.put(user.getString("id"), user)
        save()
        return user
    }

    @Synchronized
    fun issue_token(user: JSONObject): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens.put(token, user.getString("id"))
        save()
        return token
    }

    @Synchronized
    fun user_for(token: String): JSONObject? = tokens.optString(token).takeIf { it != "" }?.let { users.optJSONObject(it) }

    @Synchronized
    fun update(user: JSONObject, fields: JSONObject): JSONObject {
        for (key in listOf("username", "mother_locale", "learning_locale")) {
            if (fields.has(key)) user.put(key, fields.getString(key))
        }
        save()
        return user
    }
}

/**
 * The signed-in account of a call: the token comes from `Authorization: Bearer <token>`, or for
 * WebSockets from `Sec-WebSocket-Protocol: jwt-<token>`. Null when missing or unknown.
 */
fun ApplicationCall.user(): JSONObject? {
    val token = request.headers["Authorization"]?.removePrefix("Bearer ")
        ?: request.headers["Sec-WebSocket-Protocol"]?.split(",")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("jwt-") }?.removePrefix("jwt-")
    return token?.let { Accounts.user_for(it) }
}

/**
 * [user], or answers 401 and gives null. The body is empty, so the app's error message becomes
 * "HTTP 401", the one AuthStore.refresh_from_server signs out on.
 */
suspend fun ApplicationCall.require_user(): JSONObject? =
    user() ?: null.also { respondText("", status = HttpStatusCode.Unauthorized) }

fun Route.accounts_routes() {
    for ((kind, path) in listOf("email" to "email", "phone" to "sms")) {
        post("/api/auth/$path/send-code") {
            val address = JSONObject(call.receiveText()).getString(kind)
            Accounts.send_code(kind, address)
            val answer = JSONObject().put("result", "sent")
            if (kind == "phone") answer.put("masked_phone", address.dropLast(8) + "****" + address.takeLast(4))
            call.json(answer)
        }
        post("/api/auth/$path/verify") {
            val body = JSONObject(call.receiveText())
            val user = Accounts.verify(kind, body.getString(kind), body.optString("code"))
                ?: return@post call.json(JSONObject().put("message", "Wrong or expired code"), HttpStatusCode.BadRequest)
            call.json(JSONObject().put("token", Accounts.issue_token(user)).put("user", user))
        }
    }
    get("/api/auth/me") {
        call.require_user()?.let { call.json(it) }
    }
    post("/api/auth/update-profile") {
        val user = call.require_user() ?: return@post
        call.json(Accounts.update(user, JSONObject(call.receiveText())))
    }
}
