package studio.garnovik.alarm

/**
 * 30 days is 2,592,000,000 ms, past Int range, hence the Long.
 */
private val AUTO_SAVE_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000

/**
 * "12345678901" becomes "123****8901".
 */
fun maskPhone(phone: String?): String =
    if (!phone.isNullOrBlank() && phone.length >= 7) "${phone.take(3)}****${phone.takeLast(4)}" else "已登录"

fun formatStamp(millis: Long): String =
    java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

fun formatCloudTime(iso: String): String =
    if (iso.isBlank()) "未知时间"
    else runCatching {
        java.time.Instant.parse(iso).atZone(java.time.ZoneId.systemDefault())
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }.getOrDefault(iso)
