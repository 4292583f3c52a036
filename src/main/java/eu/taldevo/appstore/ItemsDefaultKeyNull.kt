package eu.taldevo.appstore

/**
 * Returns null for every item, so no explicit key is supplied.
 */
object ItemsDefaultKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
