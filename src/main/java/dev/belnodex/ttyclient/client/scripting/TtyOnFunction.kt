package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.VarArgFunction
import dev.belnodex.ttyclient.client.manager.KeybindManager

/**
 * tty.on("tick", ms, handler)   — tick handler with an interval in ms
 * tty.on("key",  combo, handler) — key event via [ScriptEventDispatcher]
 * tty.on(event, sub, handler)    — handler registered under "event:sub"
 * tty.on(event, handler)         — generic event
 */
class TtyOnFunction(private val ctx: ScriptContext) : VarArgFunction() {
    /**
     * Handler keys are "event" in the two-argument form and "event:sub" (lowercased) in the
     * three-argument form. Extra arguments past the third are ignored.
     */
    override fun invoke(args: Varargs): LuaValue {
        val n = args.narg()
        if (n < 2) throw LuaError("tty.on expects an event and a handler function")

        // Normalised so "Tick " and "tick" select the same event.
        val event = args.arg(1).tojstring().trim().lowercase()

        val actionKey: String
        val handler: LuaValue

        if (n >= 3) {
            // 3-arg form: event + sub-key + handler
            val sub = if (event == "tick" && args.arg(2).isnumber()) args.arg(2).tolong().toString()
                      else args.arg(2).tojstring().trim()
            // tty.on("tick", 500.7, f) gives "tick:500", and tty.on("key", "Ctrl+K", f) gives
            // "key:ctrl+k".
            actionKey = "$event:$sub".lowercase()
            handler   = args.arg(3)
        } else {
            // 2-arg form: event + handler  (second arg is the handler function)
            actionKey = event
            handler   = args.arg(2)
        }

        if (!handler.isfunction()) throw LuaError("tty.on handler must be a function")

        if (event == "tick" && n >= 3) ctx.addTickInterval(args.arg(2).tolong())
        ctx.registerHandler(actionKey, handler)

        // The combo is parsed after registerHandler, so an unknown combo throws while the handler
        // stays registered.
        if (event == "key" && n >= 3) {
            val combo = KeybindManager.parseCombo(args.arg(2).tojstring())
                ?: throw LuaError("tty.on: unknown key combo '${args.arg(2).tojstring()}'")
            ScriptEventDispatcher.subscribeKey(combo, ctx, actionKey)
        }
        return LuaValue.NONE
    }
}
