package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.VarArgFunction

/**
 * tty.hud(text, x, y)         — default white color
 * tty.hud(text, x, y, color)  — custom 0xAARRGGBB color
 */
class HudFunction(private val ctx: ScriptContext) : VarArgFunction() {
    override fun invoke(args: Varargs): LuaValue {
        val n = args.narg()
        if (n < 3) throw LuaError("tty.hud expects at least (text, x, y), optionally (text, x, y, color)")
        val text  = args.arg(1).tojstring()
        // toint drops any fractional part of the coordinates.
        val x     = args.arg(2).toint()
        val y     = args.arg(3).toint()
        // 0xFFFFFFFF does not fit an Int, so toInt yields -1, which is opaque white in AARRGGBB.
        val color = if (n >= 4) args.arg(4).toint() else 0xFFFFFFFF.toInt()
        ctx.addHud(text, x, y, color)
        return LuaValue.NONE
    }
}
