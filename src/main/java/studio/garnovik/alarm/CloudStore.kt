/*
 * Keeps cloud login state in the private SharedPreferences file "xunshan_cloud". Each property
 * reads its key on every access and writes through apply, which updates memory at once and
 * persists asynchronously. Absent numbers read as 0 and absent strings as null.
 */
package studio.garnovik.alarm

import android.content.Context

class CloudStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("xunshan_cloud", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            prefs.edit().putString("token", value).apply()
        }

    var phone: String?
        get() = prefs.getString("phone", null)
        set(value) {
            prefs.edit().putString("phone", value).apply()
        }

    var lastSavedAt: Long
        get() = prefs.getLong("last_saved_at", 0L)
        set(value) {
            prefs.edit().putLong("last_saved_at", value).apply()
        }

    var lastRevision: Int
        get() = prefs.getInt("last_revision", 0)
        set(value) {
            prefs.edit().putInt("last_revision", value).apply()
        }

    /**
     * One editor removes all four keys, so they are cleared together in a single apply.
     */
    fun clearLogin() {
        prefs.edit()
            .remove("token")
            .remove("phone")
            .remove("last_saved_at")
            .remove("last_revision")
            .apply()
    }
}
