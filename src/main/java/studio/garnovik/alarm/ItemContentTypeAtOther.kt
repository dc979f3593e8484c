/*
 * The same index-to-content-type adapter; an index outside the list throws.
 */
package studio.garnovik.alarm

private class ItemContentTypeAtOther<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
