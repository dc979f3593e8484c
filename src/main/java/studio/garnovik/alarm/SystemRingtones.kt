/*
 * Reads sounds from the system ringtone library without network access. load walks
 * RingtoneManager's cursor for one type, drops repeated uris, and on an exception returns what it
 * had already gathered. loadAll joins the alarm, notification and ringtone lists and removes
 * duplicates by uri again. default builds an entry for a type's system default uri.
 */
package studio.garnovik.alarm

import android.content.Context
import android.media.RingtoneManager

/** 从系统铃声库读取可用铃声与系统默认铃声（不触网）。 */
object SystemRingtones {
    fun load(context: Context, type: Int): List<SystemSound> {
        val result = mutableListOf<SystemSound>()
        val seen = mutableSetOf<String>()
        try {
            val manager = RingtoneManager(context).apply { setType(type) }
            val cursor = manager.cursor ?: return emptyList()
            val titleIndex = cursor.getColumnIndex("title")
            cursor.use {
                while (it.moveToNext()) {
                    // The row position is how RingtoneManager resolves the uri, and rows without
                    // one are skipped.
                    val uri = manager.getRingtoneUri(it.position) ?: continue
                    val key = uri.toString()
                    if (!seen.add(key)) continue
                    // If the title column is missing, or the title is null or blank, a fixed label
                    // is used.
                    val title = if (titleIndex >= 0) it.getString(titleIndex) else null
                    result += SystemSound(
                        title = title?.takeIf { t -> t.isNotBlank() } ?: "系统铃声",
                        uri = uri,
                        type = type,
                    )
                }
            }
        } catch (_: Throwable) {
            // 读取系统铃声失败时返回已收集到的
        }
        return result
    }

    /** 跨闹钟、通知、来电铃声合并去重（全量可选列表）。 */
    fun loadAll(context: Context): List<SystemSound> {
        val all = mutableListOf<SystemSound>()
        all += load(context, RingtoneManager.TYPE_ALARM)
        all += load(context, RingtoneManager.TYPE_NOTIFICATION)
        all += load(context, RingtoneManager.TYPE_RINGTONE)
        val seen = mutableSetOf<String>()
        // Only the first entry for each uri is kept, so a sound listed under both alarm and
        // ringtone keeps TYPE_ALARM.
        return all.filter { seen.add(it.uri.toString()) }
    }

    fun default(context: Context, type: Int): SystemSound? {
        val uri = RingtoneManager.getDefaultUri(type) ?: return null
        val title = try {
            RingtoneManager.getRingtone(context, uri)?.getTitle(context)
        } catch (_: Throwable) {
            null
        }
        // A title lookup that throws or returns blank falls back to a fixed label; only a missing
        // default uri yields null.
        return SystemSound(title?.takeIf { it.isNotBlank() } ?: "系统默认", uri, type)
    }
}
