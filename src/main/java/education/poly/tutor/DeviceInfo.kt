/*
 * Supplies a per-install identifier and a flat map describing the build and device. install_id
 * reads the id from private preferences. On the first call it creates a lowercase random UUID and
 * stores it, so later calls and sync_payload return the same value. channel and the region field
 * both read Region.current, so they always agree.
 */
package education.poly.tutor

import android.content.Context
import android.os.Build
import java.util.UUID

object DeviceInfo {
    private const val prefs_name = "tutor_device"
    private const val install_id_key = "install_id"

    fun install_id(context: Context): String {
        val prefs = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
        val saved = prefs.getString(install_id_key, null)
        if (saved != null) return saved

        val id = UUID.randomUUID().toString().lowercase()
        prefs.edit().putString(install_id_key, id).apply()
        return id
    }

    val is_dev_install: Boolean
        get() {
            return BuildConfig.APPLICATION_ID.endsWith(".native")
        }

    val channel: String
        get() {
            return "native-${Region.current.name}"
        }

    fun sync_payload(context: Context): Map<String, Any?> {
        return buildMap<String, Any?> {
            put("install_id", install_id(context))
            put("native_version", BuildConfig.VERSION_NAME)
            // The version code goes in as a string under both build_number and runtime_version.
            put("build_number", BuildConfig.VERSION_CODE.toString())
            put("runtime_version", BuildConfig.VERSION_CODE.toString())
            put("current_update_id", null)
            put("channel", channel)
            put("region", Region.current.name)
            put("os", "android")
            put("os_version", Build.VERSION.RELEASE)

            put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
        }
    }
}
