/*
 * Keeps tombstones at most 90 days old, including those exactly at the limit.
 */
package studio.garnovik.alarm

object Tombstones {
    const val RETENTION_MS = 90L * 24 * 60 * 60 * 1000

    /** 剪除超过保留期的旧墓碑。 */
    fun prune(list: List<Tombstone>, now: Long = System.currentTimeMillis()): List<Tombstone> =
        list.filter { now - it.deletedAt <= RETENTION_MS }
}
