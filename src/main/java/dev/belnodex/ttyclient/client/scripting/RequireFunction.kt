/*
 * Binds Lua's require to one script's context, so each script has its own module cache, which is
 * cleared when that script stops.
 */
package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

/** require(name) — loads scripts/lib/<name>.lua through [ScriptContext.requireModule]. */
class RequireFunction(private val ctx: ScriptContext) : OneArgFunction() {
    override fun call(name: LuaValue): LuaValue = ctx.requireModule(name.tojstring())
}
