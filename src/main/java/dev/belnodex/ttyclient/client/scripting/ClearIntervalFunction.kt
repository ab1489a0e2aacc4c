package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

/** tty.clearInterval(id) */
class ClearIntervalFunction(private val ctx: ScriptContext) : OneArgFunction() {
    override fun call(id: LuaValue): LuaValue {
        // tolong truncates, so a fractional id maps to the integer part.
        ctx.clearInterval(id.tolong())
        return LuaValue.NONE
    }
}
