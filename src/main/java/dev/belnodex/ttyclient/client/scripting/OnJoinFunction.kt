package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

/** tty.onJoin(fn) — registers fn as the "join" handler. */
class OnJoinFunction(private val ctx: ScriptContext) : OneArgFunction() {
    override fun call(fn: LuaValue): LuaValue {
        if (!fn.isfunction()) throw LuaError("tty.onJoin expects a function")
        // This uses the same key as tty.on("join", fn), so both forms register under one key.
        ctx.registerHandler("join", fn)
        return LuaValue.NONE
    }
}
