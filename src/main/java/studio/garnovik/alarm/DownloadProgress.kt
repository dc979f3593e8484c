package studio.garnovik.alarm

/**
 * 更新包下载进度。
 */
data class DownloadProgress(
    val versionName: String,
    val percent: Int,
    val done: Boolean = false,
    val failed: Boolean = false,
    val error: String? = null
)
