package com.sytenia.bgcore.util

/**
 * The type segment of a preference URI. Each value is also the UriMatcher code of its path.
 */
enum class ContentType(val value: Int) {
    BOOLEAN(1),
    INT(2),
    LONG(3),
    FLOAT(4),
    STRING(5),
    PREFS(6);
}
