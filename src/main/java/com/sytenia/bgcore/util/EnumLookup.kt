package com.sytenia.bgcore.util

/**
A purposefully typed lookup object for converting values of a given type to enums.

Usage:
Create a static member in an enum class.

```
enum class Foo(val value: Int) {
    Unknown(0),
    Operator(1),
    System(2),
    Carrier(3);

    companion object : EnumLookup<Foo, Int>(values().associateBy { it.value })
}
```

Use the object later to get the enum value:
```
Foo.from(2) // System
```
*/

open class EnumLookup<TEnum, TValue>(private val map: Map<TValue, TEnum>) {
    /**
     * An unmapped value throws IllegalArgumentException rather than returning null. When two
     * entries share a value, the supplied map decides which one wins.
     */
    fun from(value: TValue) = map[value] ?: throw IllegalArgumentException("Could not construct enum with $value.")
}
