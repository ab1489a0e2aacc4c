package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.ZeroArgFunction

/** tty.store.all() */
class StoreAllFunction(private val ctx: ScriptContext) : ZeroArgFunction() {
    override fun call(): LuaValue {
        val t = LuaTable()
        // Fills a fresh table, so Lua edits to the result never reach the store.
        ctx.storeAll().forEach { (k, v) -> t[k] = TtyApi.toLua(v) }
        return t
    }
}
