/*
 * Builds the Lua table that lets a script read the local player's state and drive its input. Each
 * function looks up the client singleton when it is called, so it sees the current player and
 * level, and most getters return nil when there is none. Key presses, jumps and walks go through
 * the ScriptContext that createTable captures. Timed releases are handed to
 * ScriptEngine.scheduleOnClient, and movement is handed to ScriptEngine.startWalk. An inventory
 * subtable from InventoryApi is attached to the same table.
 */
package dev.belnodex.ttyclient.client.scripting.api

import dev.belnodex.ttyclient.client.scripting.ScriptContext
import dev.belnodex.ttyclient.client.scripting.ScriptEngine
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.TwoArgFunction
import org.luaj.vm2.lib.ZeroArgFunction
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds no state of its own; the only mutable state it touches lives in the ScriptContext passed
 * to createTable and in the game client.
 */
object PlayerApi {

    /**
     * The instance is fetched on every call rather than stored, so functions created before a
     * world is joined still see the player that exists later.
     */
    private fun getMc(): Minecraft = Minecraft.getInstance()

    /**
     * Every action closure captures ctx, so a table built for one context presses keys and sets
     * input flags only on that context.
     */
    fun createTable(ctx: ScriptContext): LuaTable {
        val player = LuaTable()
        // Returning nil instead of 0 when there is no player lets a script tell "not in a world"
        // apart from a real coordinate of zero.
        player.set("getX", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.position()?.x?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })
        player.set("getY", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.position()?.y?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })
        player.set("getZ", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.position()?.z?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })

        player.set("getYaw", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                // Kotlin's % keeps the sign of the dividend, so the raw yaw first lands in (-360,
                // 360) and is then folded into [-180, 180]. For example, 450 gives 90, -270 gives
                // -270 and then 90, and 190 gives -170.
                val yaw = (getMc().player?.getYRot()?.toDouble() ?: return LuaValue.NIL) % 360
                return LuaValue.valueOf(when {
                    yaw > 180 -> yaw - 360
                    yaw < -180 -> yaw + 360
                    else -> yaw
                })
            }
        })
        player.set("getPitch", object : ZeroArgFunction() {
            // The pitch is clamped to [-90, 90] before it is wrapped as a Lua number.
            override fun call(): LuaValue = getMc().player?.getXRot()?.toDouble()?.coerceIn(-90.0, 90.0)
                ?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL
        })

        player.set("getHealth", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.getHealth()?.toDouble()?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })
        player.set("getMaxHealth", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.getMaxHealth()?.toDouble()?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })
        // The food level is an integer, while saturation is a float that is widened to a double.
        player.set("getHunger", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.getFoodData()?.foodLevel?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })
        player.set("getSaturation", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.getFoodData()?.saturationLevel?.toDouble()?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })

        player.set("getXpLevel", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.experienceLevel?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })
        player.set("getXpProgress", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.experienceProgress?.toDouble()?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })
        // This reads the client's game mode controller rather than the player, and the enum name
        // is lowercased, so SURVIVAL becomes "survival".
        player.set("getGamemode", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().gameMode?.playerMode?.name?.lowercase()?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })

        player.set("getEffects", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                // Without a player this returns nil. Otherwise it returns a 1-based Lua array of
                // {id, amplifier, duration} tables, which is empty when no effects are active.
                val p = getMc().player ?: return LuaValue.NIL
                val arr = LuaTable()
                var idx = 1
                for (instance in p.activeEffects) {
                    val entry = LuaTable()
                    // The effect's registry key is turned into a string for "id", so scripts
                    // compare against the namespaced identifier.
                    val effectId = BuiltInRegistries.MOB_EFFECT.getKey(instance.effect.value())
                    entry.set("id", LuaValue.valueOf("$effectId"))
                    entry.set("amplifier", LuaValue.valueOf(instance.amplifier))
                    entry.set("duration", LuaValue.valueOf(instance.duration))
                    arr.set(idx++, entry)
                }
                return arr
            }
        })

        player.set("getArmorValue", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.armorValue?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })
        // The boolean queries return false rather than nil when there is no player, so a script
        // can test them directly.
        player.set("isBurning", object : ZeroArgFunction() { override fun call(): LuaValue = LuaValue.valueOf(getMc().player?.isOnFire ?: false) })
        player.set("getFireTicks", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.remainingFireTicks?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })
        player.set("isOnGround", object : ZeroArgFunction() { override fun call(): LuaValue = LuaValue.valueOf(getMc().player?.onGround() ?: false) })
        player.set("isSneaking", object : ZeroArgFunction() { override fun call(): LuaValue = LuaValue.valueOf(getMc().player?.isShiftKeyDown ?: false) })
        player.set("isFlying", object : ZeroArgFunction() { override fun call(): LuaValue = LuaValue.valueOf(getMc().player?.abilities?.flying ?: false) })
        // This depends only on the level, so it can return a value even when the player lookup
        // would return nil.
        player.set("getDimension", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().level?.dimension()?.identifier()?.toString()?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })

        player.set("getName", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.getGameProfile()?.name()?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL })
        player.set("getUuid", object : ZeroArgFunction() { override fun call(): LuaValue = getMc().player?.getUUID()?.let { LuaValue.valueOf(it.toString()) } ?: LuaValue.NIL })
        player.set("getHandItem", object : ZeroArgFunction() {
            override fun call(): LuaValue = getMc().player?.getInventory()?.getSelectedItem()?.item?.let { BuiltInRegistries.ITEM.getKey(it).toString().let { s -> LuaValue.valueOf(s) } } ?: LuaValue.NIL
        })
        player.set("getLookBlock", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val hit = getMc().hitResult
                // A null hit result has a null type and fails this check, so misses, entity hits
                // and a missing hit result all return nil.
                if (hit?.type != HitResult.Type.BLOCK) return LuaValue.NIL
                // The cast relies on hit results of type BLOCK being BlockHitResult instances.
                val bhr = hit as BlockHitResult
                val bp = bhr.blockPos
                val block = getMc().level?.getBlockState(bp)?.block?.let { BuiltInRegistries.BLOCK.getKey(it) }
                val out = LuaTable()
                out.set("x", LuaValue.valueOf(bp.x))
                out.set("y", LuaValue.valueOf(bp.y))
                out.set("z", LuaValue.valueOf(bp.z))
                // If the level is gone, the coordinates are still filled in and only "block" is
                // nil.
                out.set("block", block?.let { LuaValue.valueOf(it.toString()) } ?: LuaValue.NIL)
                return out
            }
        })
        player.set("getLookEntity", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val e = getMc().crosshairPickEntity ?: return LuaValue.NIL
                val t = e.position()
                // Only living entities carry health, so other entities such as items get a nil
                // "health" field.
                val hp = if (e is LivingEntity) e.health.toDouble() else null
                val out = LuaTable()
                out.set("name", e.displayName?.string?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL)
                out.set("type", e.type.let { BuiltInRegistries.ENTITY_TYPE.getKey(it)?.toString()?.let { s -> LuaValue.valueOf(s) } } ?: LuaValue.NIL)
                out.set("uuid", e.getUUID()?.toString()?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL)
                out.set("x", LuaValue.valueOf(t.x))
                out.set("y", LuaValue.valueOf(t.y))
                out.set("z", LuaValue.valueOf(t.z))
                out.set("health", hp?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL)
                return out
            }
        })

        player.set("sendChat", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                val p = getMc().player ?: return LuaValue.NIL
                // checkjstring raises a Lua error if the argument can't be read as a string.
                // Without a player the call silently returns nil, and otherwise it returns no
                // values.
                p.connection.sendChat(arg.checkjstring())
                return LuaValue.NONE
            }
        })
        player.set("sendCommand", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                val p = getMc().player ?: return LuaValue.NIL
                // All leading slashes are stripped, so "/tp", "//tp" and "tp" send the same
                // command text.
                p.connection.sendCommand(arg.checkjstring().trimStart('/'))
                return LuaValue.NONE
            }
        })
        player.set("sendActionbar", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                val p = getMc().player ?: return LuaValue.NIL
                // The text is wrapped as a literal component, so it is shown as given and is not
                // looked up as a translation key.
                p.sendOverlayMessage(Component.literal(arg.checkjstring()))
                return LuaValue.NONE
            }
        })

        player.set("attack", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                // With no argument the hold lasts 60 ms, and other values are clamped to [0,
                // 50000]. A non-numeric argument converts to 0, which hold then turns into 60 ms.
                val ms = if (arg.isnil()) 60L else arg.tolong().coerceIn(0L, 50000L)
                hold(ctx, getMc().options.keyAttack, ms)
                return LuaValue.NONE
            }
        })
        player.set("interact", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                val ms = if (arg.isnil()) 60L else arg.tolong().coerceIn(0L, 50000L)
                hold(ctx, getMc().options.keyUse, ms)
                return LuaValue.NONE
            }
        })
        player.set("jump", object : ZeroArgFunction() {
            override fun call(): LuaValue {
                // While a jump is already pending, further calls do nothing, so a jump always ends
                // 150 ms after the call that started it.
                if (!ctx.input.jump) {
                    ctx.input.jump = true
                    ScriptEngine.scheduleOnClient(150L) { ctx.input.jump = false }
                }
                return LuaValue.NONE
            }
        })

        player.set("setSlot", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                // Lua slot 1 maps to index 0 and slot 9 to index 8. Out-of-range values are
                // clamped, so 0 selects index 0 and 12 selects index 8.
                val slot = (arg.checkint() - 1).coerceIn(0, 8) // Lua 1-based -> Java 0-based
                getMc().player?.getInventory()?.setSelectedSlot(slot)
                return LuaValue.NONE
            }
        })
        player.set("setYaw", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                // The yaw is set as given and is not normalized, unlike the value getYaw reports.
                getMc().player?.setYRot(arg.tofloat())
                return LuaValue.NONE
            }
        })
        player.set("setPitch", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                getMc().player?.setXRot(arg.tofloat().coerceIn(-90f, 90f))
                return LuaValue.NONE
            }
        })
        player.set("setSneaking", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                // Lua truthiness applies here: only nil and false turn sneaking off, and 0 or an
                // empty string turn it on.
                ctx.input.sneak = arg.toboolean()
                return LuaValue.NONE
            }
        })
        player.set("setSprinting", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                val v = arg.toboolean()
                ctx.input.sprint = v
                // Enabling also sets the player's sprint flag at once, while disabling only clears
                // the input flag.
                if (v) getMc().player?.isSprinting = true
                return LuaValue.NONE
            }
        })

        player.set("walk", object : TwoArgFunction() {
            override fun call(dirArg: LuaValue, blocksArg: LuaValue): LuaValue {
                // Trimming and uppercasing let " left " match LEFT, and any unrecognised text
                // falls through to forward in walk.
                val dir = dirArg.checkjstring().trim().uppercase()
                val blocks = blocksArg.checkdouble()
                walk(ctx, dir, blocks)
                return LuaValue.NONE
            }
        })

        // The inventory subtable is created once, together with this player table.
        player.set("inventory", InventoryApi.createTable())
        return player
    }

    private fun hold(ctx: ScriptContext, key: KeyMapping, ms: Long) {
        // The clamping is repeated here, so any caller gets a duration between 60 ms and 50 s. For
        // example, 0 becomes 60 and 90000 becomes 50000.
        val duration = if (ms <= 0) 60L else ms.coerceAtMost(50000L) // at most 50s
        // The key is pressed now and released from a task scheduled on the client after the
        // duration has passed.
        ctx.pressInputKey(key, true)
        ScriptEngine.scheduleOnClient(duration) { ctx.pressInputKey(key, false) }
    }

    /**
     * Walks [blocks] blocks horizontally relative to the player's current look
     * direction.
     */
    private fun walk(ctx: ScriptContext, dir: String, blocks: Double) {
        // If there is no player or the distance is not positive, the call returns without starting
        // anything and without raising an error.
        val p = getMc().player ?: return
        if (blocks <= 0.0) return

        // Horizontal basis from the player's yaw.
        val yaw = Math.toRadians(p.getYRot().toDouble())
        // Forward vector from yaw as (-sin, cos), the way the game moves at that yaw. At yaw 0 this
        // gives (0, 1), and at yaw 90 it gives (-1, 0) up to rounding.
        val fx = -sin(yaw)
        val fz = cos(yaw)       // forward
        // Right is forward rotated as (-fz, fx). At yaw 0, forward (0, 1) gives right (-1, 0).
        val rx = -fz
        val rz = fx             // right

        // Each direction pairs a key name with a unit vector on the horizontal plane. At yaw 0,
        // LEFT gives (-rx, -rz) = (1, 0), which is the opposite of RIGHT.
        val (keyName, axisX, axisZ) = when (dir) {
            "BACKWARDS" -> Triple("backward", -fx, -fz)
            "LEFT" -> Triple("left", -rx, -rz)
            "RIGHT" -> Triple("right", rx, rz)
            else -> Triple("forward", fx, fz)   // FORWARDS, or any unknown direction
        }

        // The walk is passed on as a key name, a unit axis and a distance in blocks, and
        // ScriptEngine.startWalk carries it out.
        ScriptEngine.startWalk(ctx, keyName, axisX, axisZ, blocks)
    }
}
