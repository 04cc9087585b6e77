/*
 * Plays short haptic feedback for taps, presses and releases through one shared Vibrator. prepare
 * must run first to bind the vibrator; until then every effect call returns without vibrating.
 * fire plays the system predefined effect on API 29 and above. On older systems it uses
 * fallback_for to turn the effect id into a one-shot pulse with a fixed duration and amplitude.
 */
package education.poly.tutor

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * 触觉反馈：
 * - API 29+ → `VibrationEffect.createPredefined(...)`（系统预制效果）。
 * - 更旧的系统 → 按 [fallback_for] 换算成一次性的时长+振幅。
 */
object Haptics {
    /**
     * Set by prepare and read by fire; while it is null, feedback is off.
     */
    private var vibrator: Vibrator? = null

    /** 旧系统上的一次性振动参数。 */
    data class Fallback(val duration_ms: Long, val amplitude: Int)

    /** 轻触（TICK）。 */
    fun tap() = fire(VibrationEffect.EFFECT_TICK)

    /** 按下（HEAVY_CLICK）。 */
    fun press() = fire(VibrationEffect.EFFECT_HEAVY_CLICK)

    /** 松开（CLICK）。 */
    fun release() = fire(VibrationEffect.EFFECT_CLICK)

    /**
     * 绑定系统振动器。幂等——已绑定时直接返回。
     */
    fun prepare(context: Context) {
        if (vibrator != null) return
        /**
         * API 31 and above get the vibrator from VibratorManager; older systems use the deprecated
         * VIBRATOR_SERVICE.
         */
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                as VibratorManager
            vm.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    /**
     * 旧系统：映射到一次性量（时长+强度）。强度 0–255；HEAVY_CLICK 最强 → 重脉，
     * CLICK 居中，其余 → 弱短脉。
     */
    fun fallback_for(effect: Int): Fallback = when (effect) {
        VibrationEffect.EFFECT_HEAVY_CLICK -> Fallback(20L, 255) // 重
        VibrationEffect.EFFECT_CLICK -> Fallback(12L, 180)       // 中
        else -> Fallback(8L, 110)                                // 轻
    }

    private fun fire(predefined: Int) {
        val v = vibrator ?: return
        // A device without vibration hardware gets nothing, even after prepare.
        if (!v.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            v.vibrate(VibrationEffect.createPredefined(predefined))
            return
        }
        val (duration_ms, amplitude) = fallback_for(predefined)
        // The default amplitude is used when the vibrator cannot vary strength.
        val amp = if (v.hasAmplitudeControl()) amplitude else VibrationEffect.DEFAULT_AMPLITUDE
        v.vibrate(VibrationEffect.createOneShot(duration_ms, amp))
    }
}
