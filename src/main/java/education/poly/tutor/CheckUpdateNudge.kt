package education.poly.tutor

import android.content.Context

// Runs the update check for the root view's foreground observer.
internal suspend fun checkUpdateNudge(context: Context) {
    // Suspends until UpdateNudge.check finishes, so it must be called from a coroutine.
    UpdateNudge.check(context)
}
