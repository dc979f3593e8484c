/*
 * Describes a stored cloud copy: revision, time, size, counts and optional payload.
 */
package studio.garnovik.alarm

data class CloudSnapshot(
    val revision: Int,
    val updatedAt: String,
    val bytes: Int,
    val groups: Int,
    val alarms: Int,
    val payload: String? = null,
)
