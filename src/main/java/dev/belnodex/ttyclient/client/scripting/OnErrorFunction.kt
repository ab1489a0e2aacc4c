package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

/** tty.onError(fn) — registers fn as the "error" handler. */
class OnErrorFunction(private val ctx: ScriptContext) : OneArgFunction() {
    override fun call(fn: LuaValue): LuaValue {
        if (!fn.isfunction()) throw LuaError("tty.onError expects a function")
        // This uses the same key as tty.on("error", fn), so both forms register under one key.
        ctx.registerHandler("error", fn)
        return LuaValue.NONE
    }
}
