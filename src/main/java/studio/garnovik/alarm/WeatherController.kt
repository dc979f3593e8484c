/*
 * Keeps weather data, loading flag, error text and address label as Compose state, so reading
 * screens recompose on change. It starts from WeatherRepository's cache, and fetches run in a
 * main-thread coroutine scope that writes results back and caches them. close cancels the scope.
 */
package studio.garnovik.alarm

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WeatherController(private val context: Context) {
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope, and Main.immediate keeps
     * state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var data by mutableStateOf(WeatherRepository.cached(context)); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    /**
     * Falls back from the saved address to the cached city, then to empty.
     */
    var addressLabel by mutableStateOf(WeatherRepository.cachedAddress(context) ?: data?.city ?: ""); private set

    private var lastAutoRefresh = 0L

    init {
        // 没有缓存或缓存超过 30 分钟时重新定位获取天气
        if (data == null || System.currentTimeMillis() - data!!.updatedAt > 30 * 60_000) refreshLocation()
    }

    // 正在加载时不重复发起请求
    fun refreshLocation() {
        if (loading) return
        lastAutoRefresh = System.currentTimeMillis(); loading = true; error = null
        scope.launch {
            // loading resets after success or failure, which re-enables refreshes.
            WeatherRepository.fetchByLocation(context)
                .onSuccess { data = it; addressLabel = it.city; WeatherRepository.save(context, it) }
                .onFailure { error = it.message ?: "天气获取失败" }
            loading = false
        }
    }

    fun setAddress(query: String) {
        // Blank input only sets an error, and this check runs before the loading guard.
        val address = query.trim(); if (address.isEmpty()) { error = "请输入城市或地址"; return }; if (loading) return
        loading = true; error = null
        scope.launch {
            WeatherRepository.fetchByAddress(context, address)
                .onSuccess { data = it; addressLabel = address; WeatherRepository.save(context, it); WeatherRepository.saveAddress(context, address) }
                .onFailure { error = it.message ?: "没有找到这个地址" }
            loading = false
        }
    }

    /**
     * Cancelling the job stops any running fetch, and later launches in this scope do not run.
     */
    fun close() { scope.coroutineContext[Job]?.cancel() }
}
