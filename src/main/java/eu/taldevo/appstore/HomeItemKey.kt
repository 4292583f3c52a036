/*
 * Turns a per-item key function into one that takes an index into items.
 */
package eu.taldevo.appstore

class HomeItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
