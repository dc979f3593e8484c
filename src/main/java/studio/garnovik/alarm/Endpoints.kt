package studio.garnovik.alarm

import java.net.URI

/**
 * 外部服务地址的总开关：系统属性 [PROPERTY]（如 "http://127.0.0.1:8765"）设了时，
 * 每个外部 URL 保留路径与查询，换成它的协议与主机；没设时原样返回。
 */
object Endpoints {
    const val PROPERTY = "xunshan.endpoint"

    fun url(original: String): String {
        val base = System.getProperty(PROPERTY)?.trimEnd('/')
        if (base.isNullOrBlank()) return original
        val uri = URI(original)
        return base + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}
