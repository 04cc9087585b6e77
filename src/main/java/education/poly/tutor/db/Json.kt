/*
 * Converts recursively between org.json trees and Kotlin maps and lists, mapping JSONObject.NULL
 * to null and back, and serializes any plain value to JSON text through that conversion.
 */
package education.poly.tutor.db

import org.json.JSONArray
import org.json.JSONObject

// Manual JSON marshalling for the JSON-valued columns. The functions
// convert between org.json objects and plain collections so the
// rest of the code can work with straightforward Map/List/number/string/bool.
object Json {

    // org.json -> plain Map/List/primitives
    fun to_plain(value: Any?): Any? {
        // org.json uses the JSONObject.NULL sentinel for JSON null; it becomes a real Kotlin null
        // here.
        if (value == null || value == JSONObject.NULL) return null
        when (value) {
            is JSONObject -> {
                val map = mutableMapOf<String, Any?>()
                for (key in value.keys()) {
                    // Recursion turns nested objects and arrays into maps and lists at every
                    // depth.
                    map[key] = to_plain(value.get(key))
                }
                return map
            }
            is JSONArray -> {
                val list = mutableListOf<Any?>()
                for (i in 0 until value.length()) {
                    list.add(to_plain(value.get(i)))
                }
                return list
            }
            else -> return value
        }
    }

    // plain Map/List/primitives -> org.json
    fun from_plain(value: Any?): Any {
        when (value) {
            null -> return JSONObject.NULL
            is Map<*, *> -> {
                val obj = JSONObject()
                for ((k, v) in value) {
                    // Keys go through toString, so a non-string key such as 1 becomes "1"; values
                    // convert recursively.
                    obj.put(k.toString(), from_plain(v))
                }
                return obj
            }
            is List<*> -> {
                val arr = JSONArray()
                for (item in value) {
                    arr.put(from_plain(item))
                }
                return arr
            }
            else -> return value
        }
    }

    /**
     * Maps and lists print as JSON text, null prints as null, and strings are quoted and escaped,
     * so hi becomes "hi". Numbers and booleans use toString, so 3 becomes 3.
     */
    fun stringify(value: Any?): String {
        val converted = from_plain(value)
        return when (converted) {
            is JSONObject -> converted.toString()
            is JSONArray -> converted.toString()
            JSONObject.NULL -> "null"
            is String -> JSONObject.quote(converted)
            else -> converted.toString()
        }
    }
}
