package education.poly.tutor.db

/**
 * Turns an opaque thrown sync error into a `SyncFailureKind`, based on the HTTP
 * status (if any) and needles in the error message.
 */
object SyncFailureClassify {
  /**
   * Check order settles overlaps. A message matching several groups gets the first kind, so
   * "timeout ... corrupt" is network.
   */
  fun classify(status: Int?, message: String): SyncFailureKind {
    // HTTP status first — the most specific signal.
    if (status == 409) return SyncFailureKind.client_behind
    if (status == 503) return SyncFailureKind.server_behind
    if (status == 502 || status == 504) return SyncFailureKind.network
    if (status in 520..527) return SyncFailureKind.network

    // Transport: host unreachable, timeouts, dropped connections.
    if (contains_any(message, listOf(
        "UnknownHostException", "SocketTimeoutException", "ConnectException",
        "SocketException", "SSLException", "NoRouteToHostException", "timeout",
        "failed to connect", "unable to resolve host", "network is unreachable",
        "connection reset"
      ))) {
      return SyncFailureKind.network
    }

    // Unlike the other message checks, this one is case-sensitive.
    if (message.contains("FOREIGN KEY constraint failed")) {
      return SyncFailureKind.fk_constraint
    }

    // Schema drift.
    if (is_schema_error_message(message)) return SyncFailureKind.schema

    // Local DB corruption.
    if (contains_any(message, listOf(
        "not a database", "disk image is malformed", "file is not a database",
        "corrupt"))) {
      return SyncFailureKind.corruption
    }

    // The edge's "page can't load" responses.
    if (lowercased_matches(message, "web server is returning|error code 5[0-9][0-9]")) {
      return SyncFailureKind.network
    }

    return SyncFailureKind.other
  }

  /** 'warn' for expected conditions, 'error' for escalating ones. */
  fun level(kind: SyncFailureKind): String =
    if (kind in warn_kinds) "warn" else "error"

  /** Whether the message indicates schema drift. */
  fun is_schema_error_message(message: String): Boolean =
    lowercased_matches(message, "no such column|no such table|has no column named")

  /**
   * Both sides are lowercased, so needles match in any case.
   */
  private fun contains_any(message: String, needles: List<String>): Boolean {
    val lower = message.lowercase()
    return needles.any { lower.contains(it.lowercase()) }
  }

  /**
   * Only the message is lowercased, so patterns must be written in lowercase to match.
   */
  private fun lowercased_matches(message: String, pattern: String): Boolean =
    Regex(pattern).containsMatchIn(message.lowercase())

  private val warn_kinds = setOf(
    SyncFailureKind.client_behind,
    SyncFailureKind.server_behind,
    SyncFailureKind.network,
  )
}
