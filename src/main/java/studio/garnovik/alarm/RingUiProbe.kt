package studio.garnovik.alarm

/** 响铃页的在线心跳：RingActivity 起来时记下时刻，悬浮窗据此让位给整页。 */
object RingUiProbe {
    @Volatile
    private var alive = 0L

    val aliveAt: Long get() = alive

    fun setAliveAt(at: Long) {
        alive = at
    }
}
