package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

/** tty.onStop(fn) — registers fn as the "stop" handler. */
class OnStopFunction(private val ctx: ScriptContext) : OneArgFunction() {
    override fun call(fn: LuaValue): LuaValue {
        if (!fn.isfunction()) throw LuaError("tty.onStop expects a function")
        // This uses the same key as tty.on("stop", fn), so both forms register under one key.
        ctx.registerHandler("stop", fn)
        return LuaValue.NONE
    }
}
