// Stand-in for the app's log collector (/api/log): entries are appended to log.jsonl in the data
// dir and echoed to stdout as `LOG <message>`.
package education.poly.tutor.stubs.server

import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.io.File
import org.json.JSONObject

private val lock = Any()

fun Route.log_routes() {
    post("/api/log") {
        val entries = JSONObject(call.receiveText()).getJSONArray("entries")
        synchronized(lock) {
            for (i in 0 until entries.length()) {
                val entry = entries.getJSONObject(i)
                File(data_dir, "log.jsonl").appendText(entry.toString() + "\n")
                out("LOG ${entry.optString("message")}")
            }
        }
        call.json(JSONObject().put("ok", true))
    }
}
