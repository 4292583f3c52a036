package eu.taldevo.appstore

// Content type of every item of a lazy list: always null.
internal object DettaglioNullContentType : (Any?) -> Any? {
    /**
     * All items share the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
