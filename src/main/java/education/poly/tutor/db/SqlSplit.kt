package education.poly.tutor.db

/**
 * Statement-boundary splitter for a SQL schema script. Trigger bodies span
 * `BEGIN … END` and contain their own `;`, which are not statement boundaries,
 * so naive `;` splitting would corrupt them.
 */
object SqlSplit {
  /**
   * Trigger statements come back ending in ";", while plain statements come back without one.
   */
  fun split_sql_statements(sql: String): List<String> {
    val stripped = sql.lineSequence()
      .map { line ->
        val c = line.indexOf("--")
        if (c >= 0) line.substring(0, c) else line
      }
      .joinToString("\n")

    val out = mutableListOf<String>()
    val trigger_re = Regex("""CREATE\s+TRIGGER""")
    val begin_re = Regex("""\bBEGIN\b""")
    // END counts only at the very end of the trimmed text gathered so far, which is just before a
    // ";".
    val end_re = Regex("""\bEND$""")

    var current = ""
    var in_trigger = false

    for (part in stripped.split(";")) {
      current += part
      val upper = current.uppercase()

      if (!in_trigger && trigger_re.containsMatchIn(upper) &&
        begin_re.containsMatchIn(upper)) {
        in_trigger = true
      }

      if (in_trigger) {
        if (end_re.containsMatchIn(upper.trim())) {
          out += current.trim() + ";"
          current = ""
          in_trigger = false
          continue
        }
        // split() removed this ";" but the trigger body goes on, so it is put back to keep the
        // body intact.
        current += ";"
        continue
      }

      val trimmed = current.trim()
      if (trimmed.isNotEmpty()) out += trimmed
      current = ""
    }

    val trimmed = current.trim()
    if (trimmed.isNotEmpty()) out += trimmed
    return out
  }
}
