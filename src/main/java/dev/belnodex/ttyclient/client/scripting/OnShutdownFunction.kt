package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

/** tty.onShutdown(fn) — registers fn as the "shutdown" handler. */
class OnShutdownFunction(private val ctx: ScriptContext) : OneArgFunction() {
    override fun call(fn: LuaValue): LuaValue {
        if (!fn.isfunction()) throw LuaError("tty.onShutdown expects a function")
        // This uses the same key as tty.on("shutdown", fn), so both forms register under one key.
        ctx.registerHandler("shutdown", fn)
        return LuaValue.NONE
    }
}
