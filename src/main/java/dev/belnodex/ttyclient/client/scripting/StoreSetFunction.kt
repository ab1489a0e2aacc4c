package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.TwoArgFunction

/** tty.store.set("key", value) — value must be string, number, or boolean */
class StoreSetFunction(private val ctx: ScriptContext) : TwoArgFunction() {
    override fun call(key: LuaValue, value: LuaValue): LuaValue {
        // Only tables are rejected. Functions and userdata go through fromLua and are stored as
        // their tojstring text.
        if (value.istable()) throw LuaError("tty.store.set: tables cannot be stored; use primitive types (string, number, boolean)")
        ctx.storeSet(key.tojstring(), TtyApi.fromLua(value))
        return LuaValue.NONE
    }
}
