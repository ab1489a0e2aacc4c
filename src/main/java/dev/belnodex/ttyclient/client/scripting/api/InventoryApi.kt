/*
 * Builds a Lua table that lets scripts inspect the first 36 slots of the local player's inventory
 * and the selected hotbar slot. Slot numbers are 1-based on the Lua side and 0-based inside, so
 * they are shifted on the way in and on the way out. Item lookups accept either the full
 * namespaced id or only the part after the colon. When no player exists, lookups return nil and
 * count returns 0.
 */
package dev.belnodex.ttyclient.client.scripting.api

import net.minecraft.client.Minecraft
import net.minecraft.core.registries.BuiltInRegistries
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.ZeroArgFunction

object InventoryApi {

    private val mc get() = Minecraft.getInstance()

    fun createTable(): LuaTable {
        val table = LuaTable()

        // getSlot(slot)
        table.set("getSlot", object : OneArgFunction() {
            override fun call(slot: LuaValue): LuaValue {
                val player = mc.player ?: return LuaValue.NIL
                // A non-numeric argument makes checkint raise a Lua error, which is not caught
                // here.
                val index = slot.checkint() - 1  // Lua is 1-indexed
                // Lua slots 1 to 36 map to indices 0 to 35, so slot 0, a negative slot, or slot 37
                // gives nil.
                if (index < 0 || index >= 36) return LuaValue.NIL

                val stack = player.inventory.getItem(index)
                if (stack.isEmpty) return LuaValue.NIL

                val result = LuaTable()
                
                // ID
                val itemId = BuiltInRegistries.ITEM.getKey(stack.item)
                // The registry key prints as namespace:path.
                result.set("id", LuaValue.valueOf(itemId.toString()))
                
                // Menge
                result.set("count", LuaValue.valueOf(stack.count))
                
                // Name
                result.set("name", LuaValue.valueOf(stack.hoverName.string))
                
                // Haltbarkeit (wenn verfügbar)
                if (stack.isDamageableItem) {
                    val maxDurability = stack.maxDamage
                    val currentDamage = stack.damageValue
                    // Example: maxDamage 250 with damageValue 10 gives durability 240. Items that
                    // cannot take damage leave out both fields.
                    val remaining = maxDurability - currentDamage
                    result.set("durability", LuaValue.valueOf(remaining))
                    result.set("maxDurability", LuaValue.valueOf(maxDurability))
                }

                return result
            }
        })

        // getSize() -> Anzahl der Slots
        table.set("getSize", object : ZeroArgFunction() {
            override fun call(): LuaValue = LuaValue.valueOf(36)  // Main inventory + hotbar
        })

        // find(itemId) -> Slot Nummer oder nil
        table.set("find", object : OneArgFunction() {
            override fun call(itemId: LuaValue): LuaValue {
                val player = mc.player ?: return LuaValue.NIL
                val searchId = itemId.checkjstring()
                
                for (i in 0 until 36) {
                    val stack = player.inventory.getItem(i)
                    if (!stack.isEmpty) {
                        val id = BuiltInRegistries.ITEM.getKey(stack.item).toString()
                        // Example: searching "stone" matches "minecraft:stone" through the suffix
                        // check but not "minecraft:cobblestone", because the colon must come right
                        // before the search text. The first hit wins, so the lowest slot is
                        // returned.
                        if (id == searchId || id.endsWith(":" + searchId)) {
                            return LuaValue.valueOf(i + 1)  // Lua is 1-indexed
                        }
                    }
                }
                return LuaValue.NIL
            }
        })

        // count(itemId) -> Gesamtanzahl der Items
        table.set("count", object : OneArgFunction() {
            override fun call(itemId: LuaValue): LuaValue {
                // Without a player this gives 0, not nil, so scripts can compare the result with a
                // number directly.
                val player = mc.player ?: return LuaValue.valueOf(0)
                val searchId = itemId.checkjstring()
                var total = 0
                
                for (i in 0 until 36) {
                    val stack = player.inventory.getItem(i)
                    if (!stack.isEmpty) {
                        val id = BuiltInRegistries.ITEM.getKey(stack.item).toString()
                        // This uses the same id rule as find, but it adds up the counts of every
                        // matching stack instead of stopping at the first.
                        if (id == searchId || id.endsWith(":" + searchId)) {
                            total += stack.count
                        }
                    }
                }
                return LuaValue.valueOf(total)
            }
        })

        // getSelected() -> ausgewählter Hotbar Slot (1-9)
        table.set("getSelected", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val player = mc.player ?: return LuaValue.NIL
                // selectedSlot is 0-based, so the first hotbar slot is reported as 1.
                return LuaValue.valueOf(player.inventory.selectedSlot + 1)
            }
        })

        return table
    }

}
