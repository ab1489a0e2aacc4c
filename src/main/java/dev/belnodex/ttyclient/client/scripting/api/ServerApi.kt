/*
 * Gives Lua scripts read-only access to the current server through four functions. The address and
 * name come from the client's current server entry, and the player count and player list come from
 * the active network connection. Each function returns nil when its source is absent rather than
 * raising an error.
 */
package dev.belnodex.ttyclient.client.scripting.api

import net.minecraft.client.Minecraft

import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.ZeroArgFunction

object ServerApi {

    fun createTable(): LuaTable = LuaTable().apply {

        set("getAddress", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val info = mc.currentServer ?: return LuaValue.NIL
                return LuaValue.valueOf(info.ip)
            }
        })

        set("getName", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val info = mc.currentServer ?: return LuaValue.NIL
                return LuaValue.valueOf(info.name)
            }
        })

        set("getPlayerCount", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val conn = mc.connection ?: return LuaValue.NIL
                return LuaValue.valueOf(conn.onlinePlayers.size)
            }
        })

        set("getPlayers", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val conn = mc.connection ?: return LuaValue.NIL
                // Builds a 1-based array so that Lua's # operator and ipairs see every player;
                // each entry holds name, uuid as text and ping taken from latency, in the
                // iteration order of the online player collection.
                val tab = LuaTable()
                var i = 1
                for (pInfo in conn.onlinePlayers) {
                    val playerTable = LuaTable()
                    playerTable.set("name", LuaValue.valueOf(pInfo.profile.name()))
                    playerTable.set("uuid", LuaValue.valueOf(pInfo.profile.id().toString()))
                    playerTable.set("ping", LuaValue.valueOf(pInfo.latency))
                    tab.set(i++, playerTable)
                }
                return tab
            }
        })
    }

    /**
     * Reads the client instance again on every access instead of holding it in a field.
     */
    private val mc: Minecraft get() = Minecraft.getInstance()
}
