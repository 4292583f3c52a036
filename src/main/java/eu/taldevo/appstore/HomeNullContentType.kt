package eu.taldevo.appstore

/**
 * Returns null for every item, so all items share one content type.
 */
object HomeNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
