package eu.taldevo.appstore

import java.util.Locale

// Testi runtime: la lingua di sistema decide, italiano o inglese.
fun t(
    it: String,
    en: String,
): String = if (Locale.getDefault().language == "it") it else en
