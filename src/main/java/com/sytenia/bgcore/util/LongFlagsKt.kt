package com.sytenia.bgcore.util

infix fun <T> LongFlag.or(other: T): LongFlags<T> where T : Enum<T>, T : LongFlag = LongFlags((value) or (other.value))

inline fun <reified T> LongFlags<T>.flags(): Array<T> where T : Enum<T>, T : LongFlag = enumValues<T>().filter { has(it) }.toTypedArray()
