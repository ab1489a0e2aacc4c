package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.event.ClientTickEvent
import dev.belnodex.ttyclient.client.event.ConfigReloadedEvent
import dev.belnodex.ttyclient.client.event.EventBus
import dev.belnodex.ttyclient.client.event.ModuleToggleEvent
import dev.belnodex.ttyclient.client.manager.HotkeyManager
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import org.luaj.vm2.LuaValue
import org.slf4j.LoggerFactory

object ScriptEventDispatcher {
    private data class KeyBinding(val ctx: ScriptContext, val action: String)

    private val keySubscriptions = mutableMapOf<HotkeyManager.KeyCombo, MutableList<KeyBinding>>()
    private val registeredCombos = mutableSetOf<HotkeyManager.KeyCombo>()
    private var globalTick = 0L

    fun init() {
        // Ticks are counted before any script runs, so the first tick seen is 1. A throwing script
        // is logged and the others still run.
        EventBus.listeners.getOrPut(ClientTickEvent::class.java) { mutableListOf() }.add { _ ->
            globalTick++
            val player = Minecraft.getInstance().player
            for (ctx in ScriptEngine.runningScripts()) {
                try {
                    invokeTick(ctx, player)
                } catch (t: Throwable) {
                    LoggerFactory.getLogger("TTYClient").error("Script tick failed for ${ctx.basename}", t)
                }
            }
        }

        // Each running script gets "join" before ScriptEngine.fireRootJoin runs.
        ClientPlayConnectionEvents.JOIN.register { _, _, _ -> dispatch("join") { it.invokeEvent("join") }; ScriptEngine.fireRootJoin() }
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ -> dispatch("disconnect") { it.invokeEvent("disconnect") } }

        EventBus.listeners.getOrPut(ModuleToggleEvent::class.java) { mutableListOf() }.add { evt ->
            val e = evt as ModuleToggleEvent
            dispatch("module") { it.invokeEvent("module", LuaValue.valueOf(e.module.id), LuaValue.valueOf(e.enabled)) }
        }
        EventBus.listeners.getOrPut(ConfigReloadedEvent::class.java) { mutableListOf() }.add { evt ->
            val e = evt as ConfigReloadedEvent
            dispatch("configReload") { it.invokeEvent("configReload", LuaValue.valueOf(e.path)) }
        }
        ClientReceiveMessageEvents.GAME.register { message, _overlay ->
            val str = message.plainCopy().string
            dispatch("chat") { it.invokeEvent("chat", LuaValue.valueOf(str)) }
        }
    }

    private fun dispatchTick(ctx: ScriptContext, action: String, vararg args: LuaValue) {
        ctx.invokeEvent(action, *args)
    }

    private fun invokeTick(ctx: ScriptContext, player: LocalPlayer?) {
        ctx.invokeEvent("tick")

        for (interval in ctx.tickIntervals) {
            val n = interval.toLong()
            // "tick:n" fires on every n-th global tick. For example, n = 20 fires at ticks 20, 40
            // and 60.
            if (globalTick % n == 0L) ctx.invokeEvent("tick:$n")
        }

        // Fires "damage" with the health lost since the last tick and the current health
        if (ctx.hasHandler("damage")) {
            val hp = player?.health?.toDouble()
            // With no player or a non-finite value, the stored health stays as it was.
            if (hp != null && hp.isFinite()) {
                val last = ctx.lastHealth
                when {
                    // The first reading only sets the baseline and fires nothing.
                    last == null -> ctx.lastHealth = hp
                    hp < last -> {
                        // For example, 20 then 14 fires damage(6, 14). Healing just moves the
                        // baseline up, so later losses count from the healed value.
                        ctx.invokeEvent("damage", LuaValue.valueOf(last - hp), LuaValue.valueOf(hp))
                        ctx.lastHealth = hp
                    }
                    else -> ctx.lastHealth = hp
                }
            }
        }
    }

    /**
     * eventName is used only in the log message. A failure in one script does not stop delivery to
     * the rest.
     */
    private inline fun dispatch(eventName: String, action: (ScriptContext) -> Unit) {
        for (ctx in ScriptEngine.runningScripts()) {
            try {
                action(ctx)
            } catch (t: Throwable) {
                LoggerFactory.getLogger("TTYClient").error("Script event '$eventName' failed for ${ctx.basename}", t)
            }
        }
    }

    fun subscribeKey(combo: HotkeyManager.KeyCombo, ctx: ScriptContext, action: String) {
        val bindings = keySubscriptions.getOrPut(combo) { mutableListOf() }
        // Scripts are matched by identity, so the same script and action pair is stored only once.
        if (bindings.none { it.ctx === ctx && it.action == action }) {
            bindings.add(KeyBinding(ctx, action))
        }
        registerCombo(combo)
    }

    private fun registerCombo(combo: HotkeyManager.KeyCombo) {
        // Each combo gets a single hotkey, however many bindings share it.
        if (combo in registeredCombos) return
        HotkeyManager.registerHotkey(combo, pressHandler(combo))
        registeredCombos.add(combo)
    }

    // Bindings of scripts that are no longer running are dropped on the next press
    private fun pressHandler(combo: HotkeyManager.KeyCombo): () -> Unit = {
        keySubscriptions[combo]?.toList()?.forEach { b ->
            if (!b.ctx.running) {
                // The loop runs over a copy, so removing bindings here does not disturb it.
                removeBinding(combo, b.ctx, b.action)
            } else {
                b.ctx.invokeEvent(b.action)
            }
        }
    }

    private fun removeBinding(combo: HotkeyManager.KeyCombo, ctx: ScriptContext, action: String) {
        keySubscriptions[combo]?.removeIf { it.ctx === ctx && it.action == action }
        // Once no bindings are left, the combo is forgotten, so a later subscribe registers the
        // hotkey again.
        if (keySubscriptions[combo].isNullOrEmpty()) {
            HotkeyManager.unregisterHotkey(combo)
            registeredCombos.remove(combo)
        }
    }
}
