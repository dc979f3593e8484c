/*
 * Detects silent process death by saving a wall-clock and elapsedRealtime pair and comparing it on
 * the next visit. consumeKillGap reads the previous pair, rewrites it, and reports a gap only when
 * the device has not rebooted since. armSelfTest and selfTestResult reuse the same pair for a
 * one-minute manual check. All state lives in one private SharedPreferences file.
 */
package studio.garnovik.alarm

import android.content.Context
import android.os.SystemClock

/**
 * 进程存活哨兵：记录墙钟与开机时长（uptime），下次比对——
 * - uptime 没清零且墙钟空窗过长 → 视为进程被静默杀死；
 * - uptime 清零是正常重启，不报警。
 */
object KeepAliveProbe {
    private const val PREFS = "keepalive_probe"
    private const val KEY_WALL = "last_wall"
    private const val KEY_UPTIME = "last_uptime"
    private const val KEY_LAST_KILL = "last_kill_at"
    private const val KEY_ARMED = "selftest_armed"

    // 超过 15 分钟的空窗视为静默杀
    private const val GAP_MS = 15 * 60_000L

    /** 记录当前墙钟与开机时长 */
    fun markAlive(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_WALL, System.currentTimeMillis())
            .putLong(KEY_UPTIME, SystemClock.elapsedRealtime())
            .apply()
    }

    /** 末次判定为静默空窗的时刻；0=从未 */
    fun lastKillAt(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_KILL, 0L)

    /** 一键自测：刷新存活记录并记下点击时刻。 */
    fun armSelfTest(context: Context) {
        markAlive(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_ARMED, System.currentTimeMillis())
            .apply()
    }

    /**
     * 返回 null=未自测、距点击不足 1 分钟或无存活记录；
     * true=上次存活记录距今超过 1 分钟；false=否则。判定后清除自测标记。
     */
    fun selfTestResult(context: Context): Boolean? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val armed = prefs.getLong(KEY_ARMED, 0L)
        if (armed <= 0L) return null
        val now = System.currentTimeMillis()
        if (now - armed < 60_000L) return null
        val lastWall = prefs.getLong(KEY_WALL, 0L)
        // The marker is cleared once judged, so each arm yields at most one true or false.
        prefs.edit().remove(KEY_ARMED).apply()
        markAlive(context) // 重置基准：自测期间的盲区不误判成静默空窗
        if (lastWall <= 0L) return null
        return now - lastWall > 60_000L
    }

    /**
     * 读并更新墙钟记录。返回本次判定为“静默空窗”的毫秒数（0=正常或无样本）。
     */
    fun consumeKillGap(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastWall = prefs.getLong(KEY_WALL, 0L)
        val lastUptime = prefs.getLong(KEY_UPTIME, 0L)
        // The baseline is rewritten before any early return, so the next call measures from now.
        markAlive(context)

        if (lastWall <= 0L || lastUptime <= 0L) return 0L
        // 本次 uptime 比上次还小，或开机时刻晚于上次样本 = 重启过，空窗不可归因到静默杀，记 0
        if (SystemClock.elapsedRealtime() < lastUptime ||
            System.currentTimeMillis() - SystemClock.elapsedRealtime() > lastWall) return 0L

        // E.g. a last sample 20 minutes ago with uptime still growing gives 1,200,000 > 900,000
        // ms, which is recorded and returned.
        val gap = System.currentTimeMillis() - lastWall
        return if (gap > GAP_MS) {
            prefs.edit().putLong(KEY_LAST_KILL, System.currentTimeMillis()).apply()
            gap
        } else {
            0L
        }
    }
}
