/*
 * Acts as a flow collector of changed table-name sets and calls reloadDayVideos with its stored
 * services, scope and Compose states whenever an emitted set contains "day_videos".
 */
package education.poly.tutor.dayvideos

import androidx.compose.runtime.MutableState
import education.poly.tutor.db.AppServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class DayVideosReloadCollector(
   private val services: AppServices,
   private val scope: CoroutineScope,
   private val videos: MutableState<List<DayVideoRow>>,
   private val loaded: MutableState<Boolean>,
) : FlowCollector<Set<String>> {
   override suspend fun emit(value: Set<String>) {
      // Sets without that name, empty ones included, cause no reload.
      if ("day_videos" in value) reloadDayVideos(services, scope, videos, loaded)
   }
}
