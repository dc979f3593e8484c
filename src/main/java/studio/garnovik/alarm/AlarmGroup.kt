package studio.garnovik.alarm

/**
 * 闹钟分组。
 */
data class AlarmGroup(
    val id: String,
    val name: String,
    val enabled: Boolean = true,
    val colorIndex: Int = 0,
    val colorHex: String = "",
    val cardColorHex: String = "",
    val updatedAt: Long = 0L,
    val createdAt: Long = 0L,
    val compact: Boolean = false,
)
