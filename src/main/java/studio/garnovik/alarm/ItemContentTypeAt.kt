/*
 * Adapts a per-item content type function so lookups go by index.
 */
package studio.garnovik.alarm

private class ItemContentTypeAt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
