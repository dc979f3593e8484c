/*
 * Adapts a per-item key function so keys are looked up by index.
 */
package studio.garnovik.alarm

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
