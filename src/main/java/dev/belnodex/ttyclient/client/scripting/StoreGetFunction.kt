package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

/** tty.store.get("key") */
class StoreGetFunction(private val ctx: ScriptContext) : OneArgFunction() {
    /**
     * A null from the store maps to nil, and stored numbers come back as doubles.
     */
    override fun call(key: LuaValue): LuaValue = TtyApi.toLua(ctx.storeGet(key.tojstring()))
}
