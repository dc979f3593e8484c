package studio.garnovik.alarm

// ---- 云端同步 ----
data class CloudConflict(
    val revision: Int,
    val updatedAt: String,
    val bytes: Int,
    val groups: Int,
    val alarms: Int
)
