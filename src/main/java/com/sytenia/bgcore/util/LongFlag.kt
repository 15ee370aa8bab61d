package com.sytenia.bgcore.util

/**
 * An enum constant that is one bit of a LongFlags set.
 */
interface LongFlag {
    val value: Long
}

/**
 * True when more than one bit of value is set.
 */
fun multipleBitsSet(value: Long): Boolean = value and (value - 1) != 0L
