package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.commandsys.CommandManager
import dev.belnodex.ttyclient.client.manager.KeybindManager
import dev.belnodex.ttyclient.client.modules.notifications.NotificationManager
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.ThreeArgFunction
import org.luaj.vm2.lib.TwoArgFunction
import org.luaj.vm2.lib.VarArgFunction
import org.luaj.vm2.lib.ZeroArgFunction

object TtyApi {

    private val mc: Minecraft get() = Minecraft.getInstance()

    fun install(ctx: ScriptContext) {
        ctx.globals[LuaValue.valueOf("tty")] = buildTty(ctx)
        ctx.globals[LuaValue.valueOf("player")] = buildPlayer()

        ctx.globals[LuaValue.valueOf("require")] = object : OneArgFunction() {
            override fun call(module: LuaValue) = ctx.requireModule(module.tojstring())
        }
    }

    private fun buildTty(ctx: ScriptContext): LuaTable {
        val tty = LuaTable()

        tty[LuaValue.valueOf("on")] = object : VarArgFunction() {
            override fun invoke(args: Varargs): LuaValue {
                val n = args.narg()
                if (n < 2) throw LuaError("tty.on expects an event and a handler function")
                val event = args.arg(1).tojstring().trim().lowercase()

                val fn: LuaValue
                val key: String
                if (n >= 3) {

                    val detail = args.arg(2).tojstring().trim()
                    fn = args.arg(3)
                    key = "$event:$detail".lowercase()
                } else {
                    fn = args.arg(2)
                    key = event
                }
                if (!fn.isfunction()) throw LuaError("tty.on handler must be a function")

                if (event == "tick" && n >= 3) ctx.addTickInterval(args.arg(2).tolong())
                ctx.registerHandler(key, fn)

                if (event == "key" && n >= 3) {
                    val combo = KeybindManager.parseCombo(args.arg(2).tojstring())
                    if (combo != null) ScriptEventDispatcher.subscribeKey(combo, ctx, key)
                }
                return LuaValue.NONE
            }
        }

        tty[LuaValue.valueOf("chat")] = oneArg { text -> CommandManager.reply(text) }
        tty[LuaValue.valueOf("log")] = oneArg { text ->
            CommandManager.reply("§c·» §7[Script] §f$text")
        }
        tty[LuaValue.valueOf("send")] = oneArg { cmd ->
            mc.player?.connection?.sendCommand(cmd.trimStart('/'))
        }
        tty[LuaValue.valueOf("sendChat")] = oneArg { text ->
            mc.player?.connection?.sendChat(text)
        }
        tty[LuaValue.valueOf("bash")] = oneArg { cmd ->
            try {
                Runtime.getRuntime().exec(arrayOf("/bin/bash", "-c", cmd))
            } catch (e: Exception) {
                MainClient.LOGGER.error("Script '${ctx.basename}' bash failed: ${e.message}", e)
            }
        }

        tty[LuaValue.valueOf("wait")] = oneArg { ms -> ctx.waitMs(ms.toLong()) }
        tty[LuaValue.valueOf("sleep")] = oneArg { ms -> ctx.directSleep(ms.toLong()) }
        tty[LuaValue.valueOf("interval")] = object : TwoArgFunction() {
            override fun call(ms: LuaValue, fn: LuaValue): LuaValue {
                if (!fn.isfunction()) throw LuaError("tty.interval expects a function as second argument")
                return LuaValue.valueOf(ctx.scheduleInterval(ms.tolong(), fn))
            }
        }
        tty[LuaValue.valueOf("clearInterval")] = object : OneArgFunction() {
            override fun call(id: LuaValue): LuaValue { ctx.clearInterval(id.tolong()); return LuaValue.NONE }
        }

        val store = LuaTable()
        store[LuaValue.valueOf("get")] = object : OneArgFunction() {
            override fun call(key: LuaValue) = toLua(ctx.storeGet(key.tojstring()))
        }
        store[LuaValue.valueOf("set")] = object : TwoArgFunction() {
            override fun call(key: LuaValue, value: LuaValue): LuaValue { ctx.storeSet(key.tojstring(), fromLua(value)); return LuaValue.NONE }
        }
        store[LuaValue.valueOf("all")] = object : ZeroArgFunction() {
            override fun call(): LuaValue {
                val t = LuaTable()
                for ((k, v) in ctx.storeAll()) t[LuaValue.valueOf(k)] = toLua(v)
                return t
            }
        }
        tty[LuaValue.valueOf("store")] = store

        tty[LuaValue.valueOf("hud")] = object : ThreeArgFunction() {
            override fun call(text: LuaValue, x: LuaValue, y: LuaValue): LuaValue {
                ctx.addHud(text.tojstring(), x.toint(), y.toint()); return LuaValue.NONE
            }
        }
        tty[LuaValue.valueOf("hudClear")] = oneArg { ctx.clearHud() }

        tty[LuaValue.valueOf("onBoot")] = object : OneArgFunction() {
            override fun call(fn: LuaValue): LuaValue { if (!fn.isfunction()) throw LuaError("tty.onBoot expects a function"); ctx.registerHandler("onBoot", fn); return LuaValue.NONE }
        }
        tty[LuaValue.valueOf("onJoin")] = object : OneArgFunction() {
            override fun call(fn: LuaValue): LuaValue { if (!fn.isfunction()) throw LuaError("tty.onJoin expects a function"); ctx.registerHandler("onJoin", fn); return LuaValue.NONE }
        }

        installControls(ctx, tty)

        tty[LuaValue.valueOf("alert")] = twoArg { title, body -> NotificationManager.show(title, body) }

        // Drive any client module by its name by delegating to the `module` command.
        val module = LuaTable()
        module[LuaValue.valueOf("toggle")] = oneArg { name -> executeModule("toggle", name) }
        module[LuaValue.valueOf("trigger")] = oneArg { name -> executeModule("trigger", name) }
        tty[LuaValue.valueOf("module")] = module

        return tty
    }

    private fun executeModule(action: String, name: String) {
        val parsed = CommandManager.parse("${CommandManager.getPrefix()}module $action $name")
        CommandManager.getCommand("module")?.execute(parsed)
    }

    private fun buildPlayer(): LuaTable {
        val p = LuaTable()
        p[LuaValue.valueOf("x")] = zeroArg { number(mc.player?.position()?.x) }
        p[LuaValue.valueOf("y")] = zeroArg { number(mc.player?.position()?.y) }
        p[LuaValue.valueOf("z")] = zeroArg { number(mc.player?.position()?.z) }
        p[LuaValue.valueOf("yaw")] = zeroArg { number(normalizeYaw(mc.player?.yRot?.toDouble())) }
        p[LuaValue.valueOf("pitch")] = zeroArg { number(clampPitch(mc.player?.xRot?.toDouble())) }
        p[LuaValue.valueOf("onGround")] = zeroArg { bool(mc.player?.onGround()) }
        p[LuaValue.valueOf("sneaking")] = zeroArg { bool(mc.player?.isShiftKeyDown) }
        p[LuaValue.valueOf("flying")] = zeroArg { bool(mc.player?.abilities?.flying) }
        p[LuaValue.valueOf("dimension")] = zeroArg { str(mc.level?.dimension()?.identifier()?.toString()) }
        p[LuaValue.valueOf("health")] = zeroArg { number(mc.player?.health?.toDouble()) }
        p[LuaValue.valueOf("saturation")] = zeroArg { number(mc.player?.getFoodData()?.getSaturationLevel()?.toDouble()) }
        p[LuaValue.valueOf("name")] = zeroArg { str(mc.player?.getGameProfile()?.name()) }
        p[LuaValue.valueOf("uuid")] = zeroArg { str(mc.player?.getUUID()?.toString()) }

        // Block & entity the crosshair is on, item in the selected hotbar slot.
        p[LuaValue.valueOf("lookBlock")] = zeroArg {
            val hit = mc.hitResult
            if (hit?.type != HitResult.Type.BLOCK) LuaValue.NIL
            else {
                val pos = (hit as BlockHitResult).blockPos
                val block = mc.level?.getBlockState(pos)?.block
                val id = block?.let { BuiltInRegistries.BLOCK.getKey(it)?.toString() }
                LuaTable().apply {
                    set("x", LuaValue.valueOf(pos.x))
                    set("y", LuaValue.valueOf(pos.y))
                    set("z", LuaValue.valueOf(pos.z))
                    set("block", str(id))
                }
            }
        }
        p[LuaValue.valueOf("lookEntity")] = zeroArg {
            val e = mc.crosshairPickEntity ?: return@zeroArg LuaValue.NIL
            val pos = e.position()
            LuaTable().apply {
                set("name", str(e.getDisplayName()?.string))
                set("type", str(BuiltInRegistries.ENTITY_TYPE.getKey(e.type)?.toString()))
                set("uuid", str(e.getUUID()?.toString()))
                set("x", LuaValue.valueOf(pos.x))
                set("y", LuaValue.valueOf(pos.y))
                set("z", LuaValue.valueOf(pos.z))
                set("health", if (e is LivingEntity) number(e.health.toDouble()) else LuaValue.NIL)
            }
        }
        p[LuaValue.valueOf("handItem")] = zeroArg {
            val item = mc.player?.inventory?.selectedItem?.item ?: return@zeroArg LuaValue.NIL
            val id = BuiltInRegistries.ITEM.getKey(item)
            LuaValue.valueOf(id?.toString() ?: "Unknown")
        }
        return p
    }

    // ── tty.* control surface (synthetic-input style) ────────────────────────
    //
    // Durations mean "how long the key/button is held"; attack/interact press their
    // KeyMapping and release it after the duration.

    private fun installControls(ctx: ScriptContext, tty: LuaTable) {
        val opts = { mc.options }

        // ── continuous held state ────────────────────────────────────────────
        tty[LuaValue.valueOf("sneak")] = object : OneArgFunction() {
            override fun call(v: LuaValue): LuaValue { ctx.input.sneak = v.toboolean(); return LuaValue.NONE }
        }

        // Direct yaw/pitch — instant turn.
        tty[LuaValue.valueOf("setYaw")] = object : OneArgFunction() {
            override fun call(v: LuaValue): LuaValue { mc.player?.yRot = v.tofloat(); return LuaValue.NONE }
        }
        tty[LuaValue.valueOf("setPitch")] = object : OneArgFunction() {
            override fun call(v: LuaValue): LuaValue { mc.player?.xRot = v.tofloat().coerceIn(-90f, 90f); return LuaValue.NONE }
        }

        tty[LuaValue.valueOf("sprint")] = object : OneArgFunction() {
            override fun call(v: LuaValue): LuaValue {
                val on = v.toboolean()
                ctx.input.sprint = on
                if (on) mc.player?.isSprinting = true
                return LuaValue.NONE
            }
        }

        // One-shot jump: press for 150ms then release.
        tty[LuaValue.valueOf("jump")] = zeroArg {
            if (!ctx.input.jump) {
                ctx.input.jump = true
                ScriptEngine.scheduleOnClient(150) { ctx.input.jump = false }
            }
            LuaValue.NONE
        }

        tty[LuaValue.valueOf("attack")] = object : OneArgFunction() {
            override fun call(ms: LuaValue): LuaValue { hold(ctx, opts().keyAttack, ms.tolong().coerceAtLeast(0)); return LuaValue.NONE }
        }
        tty[LuaValue.valueOf("interact")] = object : OneArgFunction() {
            override fun call(ms: LuaValue): LuaValue { hold(ctx, opts().keyUse, ms.tolong().coerceAtLeast(0)); return LuaValue.NONE }
        }

        // ── discrete ─────────────────────────────────────────────────────────
        tty[LuaValue.valueOf("selectSlot")] = object : OneArgFunction() {
            override fun call(n: LuaValue): LuaValue {
                val slot = (n.toint() - 1).coerceIn(0, 8)
                mc.player?.inventory?.setSelectedSlot(slot)
                return LuaValue.NONE
            }
        }
        // Walk FORWARD/BACKWARDS/LEFT/RIGHT N blocks relative to the facing direction.
        tty[LuaValue.valueOf("walk")] = object : TwoArgFunction() {
            override fun call(dir: LuaValue, blocks: LuaValue): LuaValue {
                walk(ctx, dir.tojstring().trim().uppercase(), blocks.todouble())
                return LuaValue.NONE
            }
        }
    }

    /** Holds [key] for [durationMs] (60ms when ≤0, at most 50s), released via the client scheduler. */
    private fun hold(ctx: ScriptContext, key: KeyMapping, durationMs: Long) {
        val ms = if (durationMs <= 0) 60L else durationMs.coerceAtMost(50_000)
        ctx.pressInputKey(key, true)
        ScriptEngine.scheduleOnClient(ms) { ctx.pressInputKey(key, false) }
    }

    /** Start blocks-based walking in [dir] (FORWARD/BACKWARDS/LEFT/RIGHT) for ~[blocks]. */
    private fun walk(ctx: ScriptContext, dir: String, blocks: Double) {
        val player = mc.player ?: return
        if (blocks <= 0) return
        // Minecraft forward direction from yaw; right-vector is its 90° rotation.
        val rad = Math.toRadians(player.yRot.toDouble())
        val fx = -kotlin.math.sin(rad); val fz = -kotlin.math.cos(rad)
        val rx = -fz;                   val rz = fx
        val (flag, dx, dz) = when (dir) {
            "BACKWARDS" -> Triple("backward", -fx, -fz)
            "LEFT"      -> Triple("left", -rx, -rz)
            "RIGHT"     -> Triple("right", rx, rz)
            else        -> Triple("forward", fx, fz)
        }
        ScriptEngine.startWalk(ctx, flag, dx, dz, blocks)
    }

    // ── Function-wrapper helpers (return concrete LuaFunction types, not `fun`) ─

    private fun zeroArg(block: () -> LuaValue): LuaValue =
        object : ZeroArgFunction() { override fun call() = block() }

    /** Takes one arg as a string, runs [block], returns nothing. */
    private fun oneArg(block: (String) -> Unit): LuaValue = object : OneArgFunction() {
        override fun call(msg: LuaValue): LuaValue { block(msg.tojstring()); return LuaValue.NONE }
    }

    private fun twoArg(block: (String, String) -> Unit): LuaValue = object : TwoArgFunction() {
        override fun call(a: LuaValue, b: LuaValue): LuaValue { block(a.tojstring(), b.tojstring()); return LuaValue.NONE }
    }

    private fun bool(v: Boolean?): LuaValue = if (v == null) LuaValue.NIL else LuaValue.valueOf(v)
    private fun number(v: Double?): LuaValue = if (v == null) LuaValue.NIL else LuaValue.valueOf(v)
    private fun str(v: String?): LuaValue = if (v == null) LuaValue.NIL else LuaValue.valueOf(v)

    /** Generic Kotlin value → LuaValue (used by tty.store). */
    private fun toLua(v: Any?): LuaValue = when (v) {
        null -> LuaValue.NIL
        is Number -> LuaValue.valueOf(v.toDouble())
        is Boolean -> LuaValue.valueOf(v)
        is String -> LuaValue.valueOf(v)
        else -> LuaValue.valueOf(v.toString())
    }

    /** LuaValue → Kotlin value (used by tty.store.set). */
    private fun fromLua(v: LuaValue): Any? = when {
        v.isnil() -> null
        v.isboolean() -> v.toboolean()
        v.isnumber() -> v.checknumber().todouble()
        v.isstring() -> v.tojstring()
        else -> v.tojstring()
    }

    private fun normalizeYaw(yaw: Double?): Double? {
        if (yaw == null) return null
        var y = yaw % 360.0
        if (y > 180.0) y -= 360.0
        else if (y < -180.0) y += 360.0
        return y
    }

    private fun clampPitch(pitch: Double?): Double? = pitch?.coerceIn(-90.0, 90.0)
}
