/*
 * Serializes blocking database work on one dedicated thread.
 */
package education.poly.tutor.db

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

object DbQueue {
    // Single worker thread so all database work is serialized.
    val dispatcher: CoroutineDispatcher =
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "tutor.db") }.asCoroutineDispatcher()

    /**
     * Suspends until work finishes on the db thread and returns its result; exceptions propagate
     * to the caller.
     */
    suspend fun <T> run(work: () -> T): T = withContext(dispatcher) { work() }
}
