/*
 * Stores a set of enum flags as bits of one Long, with each constant's value giving its bit. set,
 * unset and modify reject a zero value or one with several bits set. has, the or overloads and
 * flags() do no such check. Both or overloads return a new LongFlags and leave the receiver
 * unchanged.
 */
package com.sytenia.bgcore.util

class LongFlags<T>(var value: Long = 0) where T : Enum<T>, T : LongFlag {

  fun set(flag: T) = checkValidFlag(flag) { this.value = this.value or flag.value }

  fun unset(flag: T) = checkValidFlag(flag) { this.value = this.value and flag.value.inv() }

  fun modify(flag: T, isSet: Boolean) = checkValidFlag(flag) { if (isSet) set(flag) else unset(flag) }

  fun has(flag: T): Boolean = value and flag.value != 0L

  fun or(other: T): LongFlags<T> = LongFlags(value or other.value)

  fun or(other: LongFlags<T>): LongFlags<T> = LongFlags(value or other.value)

  // A valid flag has exactly one bit set
  private inline fun <R> checkValidFlag(flag: T, f: () -> R): R {
    if (multipleBitsSet(flag.value) || flag.value == 0L) throw IllegalArgumentException()
    return f()
  }
}

infix fun <T> LongFlag.or(other: T): LongFlags<T> where T : Enum<T>, T : LongFlag = LongFlags((value) or (other.value))

/**
 * Returns the constants in declaration order whose value shares at least one bit with the stored
 * value.
 */
inline fun <reified T> LongFlags<T>.flags(): Array<T> where T : Enum<T>, T : LongFlag = enumValues<T>().filter { has(it) }.toTypedArray()
