package education.poly.tutor

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the signed-in view's lifecycle observer when the effect leaves composition.
class SignedInObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without removal, the observer stays registered and keeps receiving lifecycle events
        // after leaving composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
