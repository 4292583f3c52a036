/*
 * Turns a list index into its item's content type using items.
 */
package eu.taldevo.appstore

internal class DettaglioItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
