/*
 * Exposes read-only facts about the currently loaded client level to Lua, through a table of
 * functions built by createTable. Each function fetches the level again through mc on every call,
 * so nothing is cached between calls. When no level is loaded, the numeric and string queries
 * return nil while the two weather queries return false.
 */
package dev.belnodex.ttyclient.client.scripting.api

import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.ThreeArgFunction
import org.luaj.vm2.lib.ZeroArgFunction

/**
 * World information.
 *
 *   world.getDifficulty()           → "peaceful" | "easy" | "normal" | "hard"
 *   world.getTime()                 → game time in ticks
 *   world.getDay()                  → absolute day number
 *   world.isRaining()               → true/false
 *   world.isThundering()            → true/false
 *   world.getBlock(x, y, z)        → block id string, e.g. "minecraft:stone" (nil if no world is loaded)
 */
object WorldApi {
    /**
     * This is a getter rather than a stored value, so every access calls Minecraft.getInstance
     * again.
     */
    private val mc get() = Minecraft.getInstance()

    fun createTable(): LuaTable = LuaTable().apply {

        set("getDifficulty", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val level = mc.level ?: return LuaValue.NIL
                // Returns the lowercased string form of the level's difficulty value.
                return LuaValue.valueOf(level.difficulty.toString().lowercase())
            }
        })

        set("getTime", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val level = mc.level ?: return LuaValue.NIL
                return LuaValue.valueOf(level.gameTime.toDouble())
            }
        })

        set("getDay", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val level = mc.level ?: return LuaValue.NIL
                // Integer division by 24000 happens before the conversion to double, so 50000
                // ticks gives day 2 rather than 2.083.
                return LuaValue.valueOf((level.gameTime / 24000L).toDouble())
            }
        })

        set("isRaining", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val level = mc.level ?: return LuaValue.valueOf(false)
                return LuaValue.valueOf(level.isRaining)
            }
        })

        set("isThundering", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val level = mc.level ?: return LuaValue.valueOf(false)
                return LuaValue.valueOf(level.isThundering)
            }
        })

        set("getBlock", object : ThreeArgFunction() {
            override fun call(x: LuaValue, y: LuaValue, z: LuaValue): LuaValue {
                val level = mc.level ?: return LuaValue.NIL
                // The level check comes first, so with no level loaded the coordinates are never
                // validated. Otherwise checkint raises a Lua argument error for a non-numeric
                // coordinate.
                val pos   = BlockPos(x.checkint(), y.checkint(), z.checkint())
                val state = level.getBlockState(pos)
                // Looks up the registry key of the block at pos, which toString turns into its
                // namespaced form such as "minecraft:stone".
                val id    = BuiltInRegistries.BLOCK.getKey(state.block)
                return LuaValue.valueOf(id.toString())
            }
        })
    }
}
