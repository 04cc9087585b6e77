/*
 * Runs a full sync, then recounts pending changes so the count follows it.
 */
package education.poly.tutor.db

import androidx.compose.runtime.MutableIntState

suspend fun syncAllThenRefreshPending(engine: SyncEngine, pendingCount: MutableIntState) {
  engine.sync_all()
  refresh_pending(pendingCount)
}
