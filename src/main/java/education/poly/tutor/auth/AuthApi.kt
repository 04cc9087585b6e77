package education.poly.tutor.auth

import org.json.JSONObject

/**
 * Missing keys and JSON null both yield Kotlin null.
 */
fun JSONObject.opt_string(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null
