package studio.garnovik.alarm

import android.content.ContentResolver
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.provider.OpenableColumns

/**
 * 铃声取值：内置 "builtin:名字"，系统铃声 "system:URI"，用户选的音频文件 "custom:URI"。
 */
object AlarmSound {
    const val DEFAULT = "builtin:chenjian"

    /** 内置铃声（存储值 to 名称）。 */
    val BUILTINS: List<Pair<String, String>> = listOf(
        "builtin:chenjian" to "晨间",
        "builtin:huanghun" to "黄昏",
        "builtin:huanxing" to "唤醒",
        "builtin:qingyu" to "轻语",
    )

    private val RAW = mapOf(
        "builtin:chenjian" to R.raw.ring_chenjian,
        "builtin:huanghun" to R.raw.ring_huanghun,
        "builtin:huanxing" to R.raw.ring_huanxing,
        "builtin:qingyu" to R.raw.ring_qingyu,
    )

    /** 空值与内置铃声的名称（如新闹钟存的 "晨间"）换成存储值，其它原样。 */
    fun normalize(value: String?): String {
        val v = value?.trim().orEmpty()
        if (v.isEmpty()) return DEFAULT
        return BUILTINS.firstOrNull { it.second == v }?.first ?: v
    }

    fun systemValue(uri: Uri): String = "system:$uri"

    fun customValue(uri: Uri): String = "custom:$uri"

    fun uri(context: Context, value: String?): Uri? {
        val v = normalize(value)
        RAW[v]?.let { return Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$it") }
        return when {
            v.startsWith("system:") -> Uri.parse(v.removePrefix("system:"))
            v.startsWith("custom:") -> Uri.parse(v.removePrefix("custom:"))
            else -> null
        }
    }

    fun displayName(context: Context, value: String?): String {
        val v = normalize(value)
        BUILTINS.firstOrNull { it.first == v }?.let { return it.second }
        val uri = uri(context, v) ?: return "晨间"
        if (v.startsWith("custom:")) {
            val name = runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            }.getOrNull()
            return name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: "自定义铃声"
        }
        return runCatching { RingtoneManager.getRingtone(context, uri)?.getTitle(context) }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: "系统铃声"
    }
}
