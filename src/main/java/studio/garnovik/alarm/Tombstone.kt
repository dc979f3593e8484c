package studio.garnovik.alarm

/** 删除墓碑：标记已删项。 */
data class Tombstone(val id: String, val kind: String, val deletedAt: Long)
