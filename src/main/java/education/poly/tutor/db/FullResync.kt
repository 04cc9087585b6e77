/*
 * Syncs every sector listed in SyncEngine.sectors, recounts pending changes, then clears the
 * full-resync flag.
 */
package education.poly.tutor.db

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun fullResync(
  engine: SyncEngine,
  pendingCount: MutableIntState,
  fullResyncing: MutableState<Boolean>,
) {
  engine.sync(SyncEngine.sectors.map { it.first }, true)
  refresh_pending(pendingCount)
  fullResyncing.value = false
}
