package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.commandsys.CommandManager
import dev.belnodex.ttyclient.client.modules.notifications.NotificationManager
import dev.belnodex.ttyclient.client.scripting.api.ClipboardApi
import dev.belnodex.ttyclient.client.scripting.api.OptionsApi
import dev.belnodex.ttyclient.client.scripting.api.PlayerApi
import dev.belnodex.ttyclient.client.scripting.api.ServerApi
import dev.belnodex.ttyclient.client.scripting.api.TimeApi
import dev.belnodex.ttyclient.client.scripting.api.WorldApi
import net.minecraft.client.Minecraft
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.TwoArgFunction
import org.luaj.vm2.lib.ZeroArgFunction

/**
 * Builds the Lua-facing API. Every function closes over the ScriptContext it was installed with,
 * so each script keeps its own handlers, store and HUD.
 */
object TtyApi {

    /**
     * This is a getter, not a stored field, so each access reads the current client instance.
     */
    internal val mc: Minecraft get() = Minecraft.getInstance()

    /**
     * This replaces any existing globals named tty, player, world, server and require, including
     * Lua's standard require.
     */
    fun install(ctx: ScriptContext) {
        val g = ctx.globals
        g["tty"]             = buildTty(ctx)
        g["player"]          = PlayerApi.createTable(ctx)
        g["world"]           = WorldApi.createTable()
        g["server"]          = ServerApi.createTable()
        g["require"]         = RequireFunction(ctx)
        // The short tty.* controls and player.* getters are the player table's own functions
        // under a second name, so both spellings behave the same.
        for ((name, target) in TTY_ALIASES) g["tty"][name] = g["player"][target]
        for ((name, target) in PLAYER_ALIASES) g["player"][name] = g["player"][target]
    }

    private val TTY_ALIASES = mapOf(
        "send" to "sendCommand", "sendChat" to "sendChat", "sneak" to "setSneaking", "setYaw" to "setYaw",
        "setPitch" to "setPitch", "sprint" to "setSprinting", "jump" to "jump", "attack" to "attack",
        "interact" to "interact", "selectSlot" to "setSlot", "walk" to "walk",
    )

    private val PLAYER_ALIASES = mapOf(
        "x" to "getX", "y" to "getY", "z" to "getZ", "yaw" to "getYaw", "pitch" to "getPitch",
        "onGround" to "isOnGround", "sneaking" to "isSneaking", "flying" to "isFlying",
        "dimension" to "getDimension", "health" to "getHealth", "saturation" to "getSaturation",
        "name" to "getName", "uuid" to "getUuid", "lookBlock" to "getLookBlock",
        "lookEntity" to "getLookEntity", "handItem" to "getHandItem",
    )

    private fun buildTty(ctx: ScriptContext): LuaTable {
        val t = LuaTable()

        t["on"]            = TtyOnFunction(ctx)
        t["chat"]          = oneArg { CommandManager.reply(arrayOf(it)) }
        t["log"]           = oneArg { CommandManager.reply(arrayOf("§c·» §7[Script] §f$it")) }
        t["alert"]         = twoArg { title, body -> NotificationManager.show(title, body) }
        t["bash"]          = BashFunction(ctx)
        // ms arrives as text through oneArg, and toLong throws NumberFormatException on fractional
        // or non-numeric input such as "1.5".
        t["wait"]          = oneArg { ms -> ctx.waitMs(ms.toLong()) }
        t["sleep"]         = oneArg { ms -> ctx.directSleep(ms.toLong()) }
        t["interval"]      = IntervalFunction(ctx)
        t["clearInterval"] = ClearIntervalFunction(ctx)
        val store = LuaTable()
        store["get"]       = StoreGetFunction(ctx)
        store["set"]       = StoreSetFunction(ctx)
        store["all"]       = StoreAllFunction(ctx)
        t["store"]         = store
        t["hud"]           = HudFunction(ctx)
        t["hudClear"]      = zeroArg { ctx.clearHud(); LuaValue.NONE }
        t["onShutdown"]    = OnShutdownFunction(ctx)
        t["onStop"]        = OnStopFunction(ctx)
        t["onError"]       = OnErrorFunction(ctx)
        t["onJoin"]        = OnJoinFunction(ctx)
        // Fired once on the root script (tty.lua) after it has loaded.
        t["onBoot"]        = object : OneArgFunction() {
            override fun call(fn: LuaValue): LuaValue { if (!fn.isfunction()) throw LuaError("tty.onBoot expects a function"); ctx.registerHandler("onBoot", fn); return LuaValue.NONE }
        }
        val module = LuaTable()
        module["toggle"]  = oneArg { name -> executeModule("toggle", name) }
        module["trigger"] = oneArg { name -> executeModule("trigger", name) }
        t["module"] = module

        t["getFps"]        = zeroArg { LuaValue.valueOf(mc.getFps()) }
        t["playSound"]     = PlaySoundFunction()
        
        t["time"]          = TimeApi.createTable()
        t["clipboard"]     = ClipboardApi.createTable()
        t["options"]       = OptionsApi.createTable()
        return t
    }

    private fun executeModule(action: String, name: String) {
        // Goes through the normal command parser with text like "<prefix>module toggle Foo". If no
        // "module" command exists, the safe call makes this do nothing.
        val ctx = CommandManager.parse(CommandManager.prefix + "module $action $name")
        CommandManager.getCommand("module")?.execute(ctx)
    }

    // ── Arity helpers ──

    private fun zeroArg(f: () -> LuaValue): LuaValue =
        object : ZeroArgFunction() { override fun call(): LuaValue = f() }

    /**
     * Every argument is coerced with tojstring, so nil becomes "nil" and numbers become their
     * text. The Lua call always returns no values.
     */
    private fun oneArg(f: (String) -> Unit): LuaValue =
        object : OneArgFunction() { override fun call(arg: LuaValue): LuaValue { f(arg.tojstring()); return NONE } }

    private fun twoArg(f: (String, String) -> Unit): LuaValue =
        object : TwoArgFunction() { override fun call(a: LuaValue, b: LuaValue): LuaValue { f(a.tojstring(), b.tojstring()); return NONE } }

    // ── Internal helpers ──────────────────────────────────────────────────────

    internal fun toLua(v: Any?): LuaValue = when (v) {
        null       -> LuaValue.NIL
        is Number  -> LuaValue.valueOf(v.toDouble())
        is Boolean -> LuaValue.valueOf(v)
        is String  -> LuaValue.valueOf(v)
        else       -> LuaValue.valueOf(v.toString())
    }

    /**
     * Order matters here. Numeric strings pass isnumber, so "42" comes back as 42.0 rather than
     * text. Functions and userdata fall through to their tojstring form.
     */
    internal fun fromLua(v: LuaValue): Any? = when {
        v.isnil()      -> null
        v.isboolean()  -> v.toboolean()
        v.isnumber()   -> v.checknumber().todouble()
        v.isstring()   -> v.tojstring()
        else           -> v.tojstring()
    }
}
