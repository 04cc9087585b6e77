/*
 * Turns a tap on a slider's track into a new value. detectTapGestures reports the tap's x offset,
 * sliderValueFor maps it using the current value, range, step and measured track width, and the
 * result goes to onChange.
 */
package education.poly.tutor.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap-anywhere-to-jump pointer handler for SliderRow. */
internal class SliderTapHandler(
    private val onChange: (Double) -> Unit,
    private val value: Double,
    private val range: ClosedFloatingPointRange<Double>,
    private val step: Double,
    private val trackWidth: MutableState<Int>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { offset ->
            onChange(sliderValueFor(value, range, step, trackWidth, offset.x))
        })
    }
}
