/*
 * Switches the launcher icon among three activity-alias components by enabling one and disabling
 * the others, and reads back which one is active. Package-manager failures are logged and turn
 * into LEAF or false.
 */
package studio.garnovik.alarm

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

// 桌面图标切换：三套形态，通过 activity-alias 启用/停用实现。
// 切换时启用新 alias 并禁用其它，桌面图标随之更新。
// 切换时的异常一律吞掉，返回 false。
object DesktopIcon {
    /**
     * Style codes taken by apply and returned by current.
     */
    const val LEAF = 0
    const val INK = 1
    const val DARK = 2

    private const val TAG = "DesktopIcon"
    private const val ALIAS_LEAF = ".IconLeaf"
    private const val ALIAS_INK = ".IconInk"
    private const val ALIAS_DARK = ".IconDark"

    // 当前激活的图标样式。未显式启用 DARK 或 INK 时视为 LEAF。
    fun current(context: Context): Int {
        val pm = context.packageManager
        return runCatching {
            when {
                // DARK is checked before INK, so if both are enabled DARK is reported. A default
                // or disabled state on both yields LEAF.
                pm.getComponentEnabledSetting(alias(context, ALIAS_DARK)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> DARK
                pm.getComponentEnabledSetting(alias(context, ALIAS_INK)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> INK
                else -> LEAF
            }
        }.getOrElse {
            Log.w(TAG, "read icon state failed", it)
            LEAF
        }
    }

    // 应用一套图标；DONT_KILL_APP 避免重启当前进程。返回是否成功。
    fun apply(context: Context, style: Int): Boolean {
        // Any unknown style value falls back to LEAF.
        val target = when (style) {
            INK -> ALIAS_INK
            DARK -> ALIAS_DARK
            else -> ALIAS_LEAF
        }
        val pm = context.packageManager
        return runCatching {
            // 先启用目标，再禁用其它，避免出现全部禁用的中间态。
            pm.setComponentEnabledSetting(
                alias(context, target),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            // The two non-target aliases are disabled, so after success exactly one alias is
            // enabled.
            listOf(ALIAS_LEAF, ALIAS_INK, ALIAS_DARK).filter { it != target }.forEach { name ->
                pm.setComponentEnabledSetting(
                    alias(context, name),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
            true
        }.getOrElse {
            Log.w(TAG, "switch icon failed", it)
            false
        }
    }

    private fun alias(context: Context, suffix: String): ComponentName {
        val pkg = context.packageName
        // A leading dot marks a suffix joined to the package name, so package pkg and .IconInk
        // give pkg.IconInk. Other values are used as the full class name.
        return ComponentName(pkg, if (suffix.startsWith(".")) pkg + suffix else suffix)
    }
}
