package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.TwoArgFunction

/** tty.interval(ms, fn) → id */
class IntervalFunction(private val ctx: ScriptContext) : TwoArgFunction() {
    override fun call(ms: LuaValue, fn: LuaValue): LuaValue {
        if (!fn.isfunction()) throw LuaError("tty.interval expects a function as second argument")
        // The id is returned as a Lua number. ClearIntervalFunction reads it back with tolong, so
        // the same value clears it.
        return valueOf(ctx.scheduleInterval(ms.tolong(), fn).toDouble())
    }
}
