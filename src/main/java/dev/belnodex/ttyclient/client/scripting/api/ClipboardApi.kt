/*
 * Builds a Lua table whose get and set functions read and write the game client's clipboard
 * through the Minecraft keyboard handler. Each call looks up the client instance again through the
 * mc getter. Failures become return values rather than Lua errors: get yields nil and set yields
 * false.
 */
package dev.belnodex.ttyclient.client.scripting.api

import net.minecraft.client.Minecraft
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.ZeroArgFunction

object ClipboardApi {

    private val mc get() = Minecraft.getInstance()

    fun createTable(): LuaTable {
        val table = LuaTable()

        // get()
        table.set("get", object : ZeroArgFunction() {
            // Any exception thrown while reading becomes nil for the script instead of an error.
            override fun call(): LuaValue = try {
                val clipboard = mc.keyboardHandler.clipboard
                LuaValue.valueOf(clipboard)
            } catch (e: Exception) {
                LuaValue.NIL
            }
        })

        // set(text)
        table.set("set", object : OneArgFunction() {
            override fun call(text: LuaValue): LuaValue {
                return try {
                    // An argument that checkjstring rejects, such as a table, raises a LuaError,
                    // which the catch below turns into false.
                    val clipboard = text.checkjstring()
                    mc.keyboardHandler.setClipboard(clipboard)
                    LuaValue.TRUE
                } catch (e: Exception) {
                    LuaValue.FALSE
                }
            }
        })

        return table
    }

}
