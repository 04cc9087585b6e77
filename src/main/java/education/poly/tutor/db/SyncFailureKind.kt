package education.poly.tutor.db

/** Categories of sync failure; `wire` is the string form of each kind. */
enum class SyncFailureKind(val wire: String) {
  /**
   * wire is written out apart from the name, so renaming a constant leaves its string form
   * unchanged.
   */
  corruption("corruption"),
  client_behind("client_behind"),
  server_behind("server_behind"),
  network("network"),
  fk_constraint("fk_constraint"),
  schema("schema"),
  other("other"),
}
