/*
 * Describes one available update with its apk link and expected SHA-256 digest.
 */
package studio.garnovik.alarm

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val changelog: String,
    val force: Boolean,
)
