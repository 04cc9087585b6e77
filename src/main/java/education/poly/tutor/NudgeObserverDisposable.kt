/*
 * Lets a disposable effect detach a lifecycle observer from its owner once Compose disposes that
 * effect, so the observer stops receiving events.
 */
package education.poly.tutor

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the update-check observer when the effect leaves composition.
class NudgeObserverDisposable(
    private val nudgeLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        nudgeLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
