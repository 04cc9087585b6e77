package education.poly.tutor.db

/**
 * Pure resolution of an update-check response into an [Outcome] that the
 * Compose layer can render mechanically.
 */
object UpdateResolution {
  /** A store link: label plus a URL to open to update. */
  data class StoreLink(val label: String, val url: String)

  /** What the coordinator should do, kept as a pure value for the Compose layer. */
  sealed class Outcome {
    /**
     * interpret never returns this value.
     */
    data object Resolving : Outcome()

    /** An update to `target_version` is available; open this link. */
    data class StoreUpdate(val target_version: String?, val url: String?) : Outcome()

    /** The server reports this build as stranded. */
    data object Stranded : Outcome()

    /**
     * Also returned when status is missing or is not a string.
     */
    data object Error : Outcome()
  }

  /** Base URL the app's hosted artifacts live under. */
  const val files_base_url = "https://app.example/files/android/tutor-native"

  /** Install page used by dev installs. */
  const val install_page_url = "$files_base_url/install.html"

  /**
   * Resolve the update plan from the server's status:
   *   - store_update_available: dev installs get the install page, others the
   *     first valid store link.
   *   - stranded: Stranded.
   *   - anything else: Error.
   */
  fun interpret(response: Map<String, Any?>, is_dev_install: Boolean): Outcome =
    when (response["status"] as? String) {
      "store_update_available" -> {
        // A missing or non-list store_links counts as empty. Entries that are not maps, or that
        // lack a string label or url, are dropped.
        val store_links = (response["store_links"] as? List<*> ?: emptyList<Any?>())
          .mapNotNull { entry ->
            val link = entry as? Map<*, *> ?: return@mapNotNull null
            val label = link["label"] as? String ?: return@mapNotNull null
            val url = link["url"] as? String ?: return@mapNotNull null
            StoreLink(label = label, url = url)
          }
        // Dev installs ignore store links. Otherwise url is null when no valid link remains.
        val url = if (is_dev_install) install_page_url else store_links.firstOrNull()?.url
        // target_version is null when it is absent or not a string.
        Outcome.StoreUpdate(
          target_version = response["target_version"] as? String,
          url = url,
        )
      }

      "stranded" -> Outcome.Stranded
      else -> Outcome.Error
    }
}
