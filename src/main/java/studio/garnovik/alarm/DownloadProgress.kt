package studio.garnovik.alarm

/**
 * 更新包下载进度。
 */
data class DownloadProgress(
    val versionName: String,
    val percent: Int,
    val finished: Boolean = false,
    val failed: Boolean = false,
    val message: String? = null
)
