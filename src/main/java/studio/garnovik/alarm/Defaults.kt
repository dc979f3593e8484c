/*
 * Builds the first-run AppData with empty groups, alarms and exceptions; other fields take
 * constructor defaults.
 */
package studio.garnovik.alarm

import java.time.LocalDate

object Defaults {
    // 新安装时不预置任何分组、闹钟和例外。
    fun defaultData(today: LocalDate = LocalDate.now()): AppData {
        return AppData(
            groups = emptyList(),
            alarms = emptyList(),
            exceptions = emptyList(),
        )
    }
}
