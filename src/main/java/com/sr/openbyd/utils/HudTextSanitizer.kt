package com.sr.openbyd.utils

import android.icu.text.Transliterator

/**
 * Road names for the HUD, which shows plain Latin ASCII only: Cyrillic, Greek and accented Latin
 * letters are transliterated, e.g. "Ленинский проспект" becomes "Leninskij prospekt".
 */
object HudTextSanitizer {
    private val transliterator by lazy { Transliterator.getInstance("Any-Latin; Latin-ASCII") }

    @Synchronized
    fun sanitize(text: String): String = transliterator.transliterate(text)
}
