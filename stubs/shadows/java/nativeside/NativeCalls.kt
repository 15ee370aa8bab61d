// Stand-in for the game's native libraries (SyteNiaPlugin, adventuresync): the record of every call
// the library made into native code, read by the tests and the example.
package nativeside

import java.util.concurrent.CopyOnWriteArrayList

object NativeCalls {
    class Call(val name: String, val args: List<Any?>) {
        override fun toString() = "$name(${args.joinToString { if (it is Array<*>) it.contentToString() else it.toString() }})"
    }

    val calls = CopyOnWriteArrayList<Call>()

    fun record(name: String, vararg args: Any?) {
        calls.add(Call(name, args.toList()))
    }

    fun named(name: String) = calls.filter { it.name == name }

    fun reset() = calls.clear()
}
