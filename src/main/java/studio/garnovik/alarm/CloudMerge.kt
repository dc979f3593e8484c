/*
 * Merges a local and a remote AppData into one result and reports whether a merge changed it.
 * Tombstones are merged and pruned first, because they decide which groups and alarms survive.
 * mergeList and mergeTombstones keep the newest entry per key, give ties to local, and list local
 * keys before remote-only ones.
 */
package studio.garnovik.alarm

// 合并规则：
// - groups / alarms 按 id 合并，updatedAt 较新一方胜
// - exceptions 按 id 去重并集，只保留所属闹钟仍存在的
// - tombstones 取同一 kind|id 的较新删除记录
// - settings 较新优先
// - 删除后复活：如果 tombstone 的 deletedAt 不早于对象的 updatedAt，则对象视为已删除
object CloudMerge {
    fun merge(local: AppData, remote: AppData): AppData {
        val tombstones = Tombstones.prune(mergeTombstones(local.tombstones, remote.tombstones))
        val deletedGroups = tombstones.filter { it.kind == "group" }.associate { it.id to it.deletedAt }
        val deletedAlarms = tombstones.filter { it.kind == "alarm" }.associate { it.id to it.deletedAt }

        val groups = mergeList(local.groups, remote.groups, { it.id }, { it.updatedAt })
            .filterNot { isDeleted(it.id, it.updatedAt, deletedGroups) }
        val alarms = mergeList(local.alarms, remote.alarms, { it.id }, { it.updatedAt })
            .filterNot { isDeleted(it.id, it.updatedAt, deletedAlarms) }
        val groupIds = groups.map { it.id }.toSet()
        val alarmIds = alarms.map { it.id }.toSet()
        // distinctBy keeps the first occurrence, so for a shared id the local exception wins
        // whatever its content. Exceptions whose alarm was dropped above are discarded.
        val exceptions = (local.exceptions + remote.exceptions)
            .distinctBy { it.id }
            .filter { it.alarmId in alarmIds }
        // On equal updatedAt the local settings are kept.
        val settings = if (local.settings.updatedAt >= remote.settings.updatedAt) local.settings else remote.settings
        return AppData(
            groups = groups.filter { it.id in groupIds },
            alarms = alarms,
            exceptions = exceptions,
            tombstones = tombstones,
            settings = settings,
        )
    }

    private fun isDeleted(id: String, updatedAt: Long, tombstones: Map<String, Long>): Boolean {
        // A tie counts as deleted. A deletedAt of 100 hides an item with updatedAt 100, while
        // updatedAt 101 keeps it.
        val deletedAt = tombstones[id] ?: return false
        return deletedAt >= updatedAt
    }

    private fun <T> mergeList(
        local: List<T>,
        remote: List<T>,
        id: (T) -> String,
        timestamp: (T) -> Long,
    ): List<T> {
        val map = HashMap<String, T>()
        for (item in local + remote) {
            val key = id(item)
            val old = map[key]
            // The strict > check, with local iterated first, means equal timestamps keep the local
            // item.
            if (old == null || timestamp(item) > timestamp(old)) map[key] = item
        }
        // Output lists local ids in their order, then ids only remote has. For example, local
        // [a,b] and remote [c,a] give [a,b,c].
        val order = LinkedHashSet<String>().apply {
            local.forEach { add(id(it)) }
            remote.forEach { add(id(it)) }
        }
        return order.mapNotNull { map[it] }
    }

    private fun mergeTombstones(local: List<Tombstone>, remote: List<Tombstone>): List<Tombstone> {
        val map = HashMap<String, Tombstone>()
        for (tombstone in local + remote) {
            val key = "${tombstone.kind}|${tombstone.id}"
            val old = map[key]
            // The same rule applies per kind|id key: the later deletedAt wins and ties keep the
            // local tombstone.
            if (old == null || tombstone.deletedAt > old.deletedAt) map[key] = tombstone
        }
        val order = LinkedHashSet<String>().apply {
            local.forEach { add("${it.kind}|${it.id}") }
            remote.forEach { add("${it.kind}|${it.id}") }
        }
        return order.mapNotNull { map[it] }
    }

    /**
     * Compares groups and alarms as ordered id/updatedAt lists, plus settings equality. Exceptions
     * and tombstones are not compared, and a reorder alone counts as a change.
     */
    fun changed(before: AppData, after: AppData): Boolean =
        before.groups.map { it.id to it.updatedAt } != after.groups.map { it.id to it.updatedAt } ||
            before.alarms.map { it.id to it.updatedAt } != after.alarms.map { it.id to it.updatedAt } ||
            before.groups.size != after.groups.size ||
            before.alarms.size != after.alarms.size ||
            before.settings != after.settings
}
