package eu.taldevo.appstore

// Default per-item function of a lazy list: always yields null.
internal object DettaglioDefaultKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to its index-based key.
     */
    override fun invoke(item: Any?): Any? = null
}
