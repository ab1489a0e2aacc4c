/*
 * Exposes wall-clock helpers to Lua scripts as a table built by createTable. Each of its four
 * functions reads System.currentTimeMillis when it is called, so no state is shared between calls.
 * Timestamps travel as Lua numbers (doubles) in milliseconds. A value from now can therefore be
 * passed back to since or as the second argument of format.
 */
package dev.belnodex.ttyclient.client.scripting.api

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.VarArgFunction
import org.luaj.vm2.lib.ZeroArgFunction

/**
 * Time functions.
 *
 *   time.now()                              → milliseconds since epoch
 *   time.seconds()                          → seconds since epoch (float)
 *   time.since(ms)                          → ms elapsed since timestamp
 *   time.format("yyyy-MM-dd HH:mm")         → formatted current time
 *   time.format("HH:mm:ss", ms)             → formatted at given timestamp
 */
object TimeApi {
    fun createTable(): LuaTable = LuaTable().apply {

        set("now", object : ZeroArgFunction() {
            override fun call(): LuaValue = LuaValue.valueOf(System.currentTimeMillis().toDouble())
        })

        set("since", object : OneArgFunction() {
            override fun call(timestamp: LuaValue): LuaValue {
                // Elapsed time is the current milliseconds minus the given value. A now result
                // taken 1500 ms earlier gives about 1500, and a timestamp in the future gives a
                // negative result.
                val then = timestamp.todouble()
                val elapsed = System.currentTimeMillis().toDouble() - then
                return LuaValue.valueOf(elapsed)
            }
        })

        set("seconds", object : ZeroArgFunction() {
            // Floating division keeps the millisecond part, so 1700000000123 ms becomes
            // 1700000000.123.
            override fun call(): LuaValue = LuaValue.valueOf(System.currentTimeMillis() / 1000.0)
        })

        set("format", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                if (args.narg() < 1) throw LuaError("time.format expects at least 1 argument (pattern)")
                val pattern   = args.arg(1).tojstring()
                // The optional timestamp is read with tolong, so fractional milliseconds are
                // dropped.
                val timestamp = if (args.narg() >= 2) args.arg(2).tolong() else System.currentTimeMillis()
                // Errors from ofPattern or format are rewrapped as LuaError, so the script gets a
                // Lua error carrying the cause's message. The argument-count check above sits
                // outside this try.
                return try {
                    val instant   = Instant.ofEpochMilli(timestamp)
                    val formatter = DateTimeFormatter.ofPattern(pattern)
                        .withZone(ZoneId.systemDefault())
                    LuaValue.valueOf(formatter.format(instant))
                } catch (e: Exception) {
                    throw LuaError("time.format failed: ${e.message}")
                }
            }
        })
    }
}
