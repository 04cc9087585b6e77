/*
 * Holds one day-video record as flat fields and derives three values from it: a working flag from
 * status, a transcript parsed from the stored JSON, and a minutes:seconds duration label. All
 * three are getters, so the transcript JSON is reparsed on every read.
 */
package education.poly.tutor.dayvideos

import org.json.JSONObject

data class DayVideoRow(
    val id: String,
    val chat_id: String,
    val status: String,
    val title_en: String?,
    val title_zh: String?,
    val duration_ms: Int?,
    val error: String?,
    val seen_at: String?,
    val created_at: String,
    val has_clean_variant: Boolean,
    val transcript_json: String?,
) {
    val is_working: Boolean
        get() = status == "pending" || status == "processing"

    /** null on any parse failure rather than throwing. */
    val transcript: DayVideoTranscript?
        get() {
            val json = transcript_json ?: return null
            return try {
                val root = JSONObject(json)
                // A JSON object without a lines array yields null, not an empty transcript;
                // missing numbers or text below fall back to 0 or the empty string.
                val linesArray = root.optJSONArray("lines") ?: return null
                val lines = (0 until linesArray.length()).map { lineIndex ->
                    val lineObj = linesArray.getJSONObject(lineIndex)
                    val wordsArray = lineObj.optJSONArray("words")
                    DayVideoTranscriptLine(
                        start_ms = lineObj.optInt("start_ms"),
                        end_ms = lineObj.optInt("end_ms"),
                        zh = lineObj.optString("zh"),
                        words = (0 until (wordsArray?.length() ?: 0)).map { wordIndex ->
                            val wordObj = wordsArray!!.getJSONObject(wordIndex)
                            DayVideoTranscriptWord(
                                text = wordObj.optString("text"),
                                start_ms = wordObj.optInt("start_ms"),
                                end_ms = wordObj.optInt("end_ms"),
                            )
                        },
                    )
                }
                DayVideoTranscript(version = root.optInt("version"), lines = lines)
            } catch (_: Exception) {
                null
            }
        }

    val duration_label: String?
        get() {
            val ms = duration_ms ?: return null
            if (ms <= 0) return null
            // Rounds to the nearest second: 125400 ms gives 125.4, rounded to 125, so min 2, rem
            // 5, label "2:05".
            val sec = Math.round(ms / 1000.0).toInt()
            val min = sec / 60
            val rem = sec % 60
            return "$min:${"%02d".format(rem)}"
        }
}
