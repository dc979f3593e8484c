/*
 * Keeps the app's single AppData snapshot as Compose state, loaded from AlarmStore when
 * constructed. Only replaceAll assigns it, and every mutator reaches replaceAll through edit. Each
 * mutator builds a new AppData copy and stamps updatedAt with the current time. Deletions also
 * append tombstones, which Tombstones.prune trims. replaceAll then persists the snapshot,
 * reschedules system alarms and refreshes the widget.
 */
package studio.garnovik.alarm

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters
import java.util.UUID

/** 新建闹钟模板:时间点 = 当前时刻,排班空。属某组,锚到 [anchorMonday] 所在周的周一(默认本周)。 */
fun newAlarm(groupId: String, anchorMonday: LocalDate = LocalDate.now()): Alarm {
    // A Wednesday maps to the Monday two days earlier, and a Monday maps to itself, so
    // anchorMonday is always a Monday.
    val monday = anchorMonday.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val now = LocalTime.now()
    val ms = System.currentTimeMillis()
    return Alarm(
        id = "alarm-${UUID.randomUUID().toString().take(8)}",
        groupId = groupId,
        name = "新闹钟",
        times = listOf(AlarmTimeSpec(hour = now.hour, minute = now.minute, label = "")),
        enabled = true,
        cycleWeeks = 2,
        anchorMonday = monday.toString(),
        // 14 格排班,初始全不响
        pattern = List(14) { false },
        holidayWork = true,
        ringDurationSec = 60,
        snoozeMin = 5,
        weather = false,
        sound = "晨间",
        updatedAt = ms,
        createdAt = ms,
    )
}

/**
 * 界面共用的数据状态。每次修改都保存到 AlarmStore，重排系统闹钟（同时同步守护服务），并刷新桌面小组件。
 */
class AlarmAppState(context: Context) {
    private val appContext = context.applicationContext
    private val store = AlarmStore(appContext)

    /**
     * Assigning through the Compose state delegate triggers recomposition of readers, so the UI
     * sees every replaceAll.
     */
    var data by mutableStateOf(store.load())
        private set

    fun replaceAll(newData: AppData) {
        // 不在新数据里的闹钟（删除、清空、云端恢复或合并后消失的）撤下系统闹钟。
        val kept = newData.alarms.map { it.id }.toSet()
        // This must run before data is reassigned, because the old list is what identifies
        // vanished ids; alarms that survive are handled by rescheduleAll below.
        data.alarms.filterNot { it.id in kept }.forEach { AlarmScheduler.cancelAlarm(appContext, it.id) }
        data = newData
        store.save(newData)
        AlarmScheduler.rescheduleAll(appContext, newData)
        AlarmWidgetProvider.refresh(appContext)
    }

    /**
     * The change lambda receives the current snapshot, so successive edits build on each other
     * rather than on stale data.
     */
    private fun edit(change: (AppData) -> AppData) = replaceAll(change(data))

    fun addGroup(name: String): AlarmGroup {
        val ms = System.currentTimeMillis()
        // colorIndex is the group count at creation, so with three groups the new one gets 3.
        val group = AlarmGroup(id = "group-${UUID.randomUUID().toString().take(8)}", name = name, colorIndex = data.groups.size, updatedAt = ms, createdAt = ms)
        edit { it.copy(groups = it.groups + group) }
        return group
    }

    fun updateGroup(id: String, change: (AlarmGroup) -> AlarmGroup) = edit { d ->
        d.copy(groups = d.groups.map { if (it.id == id) change(it).copy(updatedAt = System.currentTimeMillis()) else it })
    }

    /** 删除编组连同其中的闹钟，各记一条墓碑。 */
    fun deleteGroup(id: String) = edit { d ->
        val ms = System.currentTimeMillis()
        // The group's alarms are captured first so their ids can drop those alarms, their
        // exceptions and produce one alarm tombstone each.
        val gone = d.alarms.filter { it.groupId == id }
        val ids = gone.map { it.id }.toSet()
        d.copy(
            groups = d.groups.filterNot { it.id == id },
            alarms = d.alarms.filterNot { it.id in ids },
            exceptions = d.exceptions.filterNot { it.alarmId in ids },
            tombstones = Tombstones.prune(d.tombstones + Tombstone(id, "group", ms) + gone.map { Tombstone(it.id, "alarm", ms) }, ms),
        )
    }

    /** 拖动排序：把 from 处的编组移到 to。 */
    fun moveGroup(from: Int, to: Int) = edit { d ->
        val list = d.groups.toMutableList()
        // The index "to" refers to the list after removal: moving 0 to 2 in [A,B,C] yields
        // [B,C,A]; out-of-range indices throw.
        list.add(to, list.removeAt(from))
        val ms = System.currentTimeMillis()
        // Every group is stamped, since the whole order changed.
        d.copy(groups = list.map { it.copy(updatedAt = ms) })
    }

    fun saveAlarm(alarm: Alarm) = edit { d ->
        val saved = alarm.copy(updatedAt = System.currentTimeMillis())
        // This is an upsert: an existing id is replaced in place, keeping its position; a new one
        // is appended.
        val exists = d.alarms.any { it.id == alarm.id }
        d.copy(alarms = if (exists) d.alarms.map { if (it.id == alarm.id) saved else it } else d.alarms + saved)
    }

    fun setAlarmEnabled(id: String, enabled: Boolean) = edit { d ->
        d.copy(alarms = d.alarms.map { if (it.id == id) it.copy(enabled = enabled, updatedAt = System.currentTimeMillis()) else it })
    }

    fun deleteAlarm(id: String) = edit { d ->
        val ms = System.currentTimeMillis()
        d.copy(
            alarms = d.alarms.filterNot { it.id == id },
            exceptions = d.exceptions.filterNot { it.alarmId == id },
            tombstones = Tombstones.prune(d.tombstones + Tombstone(id, "alarm", ms), ms),
        )
    }

    /** 只跳过该闹钟的下一次响铃：记一条 kind 为 "skip" 的例外。 */
    fun skipNext(alarmId: String) = edit { d ->
        val alarm = d.alarms.firstOrNull { it.id == alarmId } ?: return@edit d
        // When the alarm is missing or has no upcoming ring, the snapshot is returned unchanged,
        // yet replaceAll still saves and reschedules.
        val next = d.nextRing(alarm) ?: return@edit d
        d.copy(exceptions = d.exceptions + AlarmException(alarmId = alarmId, timeId = next.time.id, date = next.dateTime.toLocalDate().toString()))
    }

    fun updateSettings(change: (AppSettings) -> AppSettings) = edit { d ->
        d.copy(settings = change(d.settings).copy(updatedAt = System.currentTimeMillis()))
    }

    /** 清空所有数据，回到新安装状态。 */
    fun clearAll() = replaceAll(Defaults.defaultData())
}
