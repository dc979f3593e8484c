/*
 * An identical index-to-key adapter; an index outside the list throws.
 */
package studio.garnovik.alarm

private class ItemKeyAtOther<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
