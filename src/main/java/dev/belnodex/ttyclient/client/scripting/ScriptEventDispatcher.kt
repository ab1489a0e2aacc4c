/*
 * Forwards client ticks, connection changes, received chat, module toggles, config reloads,
 * outgoing chat and commands, and hotkey presses into the Lua contexts returned by ScriptEngine.
 * init registers every callback once. The tick callback advances a shared counter, samples attack
 * and use clicks once, and then runs invokeTick for each running script. invokeTick keeps its
 * previous health, inventory and effect snapshots on the ScriptContext itself, so each script
 * diffs against its own last sample. Key subscriptions share one HotkeyManager handler per combo,
 * and bindings for stopped scripts are removed only when that combo is next pressed.
 */
package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.event.ConfigReloadedEvent
import dev.belnodex.ttyclient.client.event.EventBus
import dev.belnodex.ttyclient.client.event.ModuleToggleEvent
import dev.belnodex.ttyclient.client.manager.HotkeyManager
import dev.belnodex.ttyclient.client.manager.HotkeyManager.KeyCombo
import dev.belnodex.ttyclient.mixin.accessors.KeyMappingAccessor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.registries.BuiltInRegistries
import org.luaj.vm2.LuaValue
import org.slf4j.LoggerFactory

/**
 * Bridges Minecraft's runtime events into the currently loaded Lua scripts.
 *
 * Responsibilities:
 *  - Per-tick poll: invoke `tick` + `tick:N` handlers.
 *  - Edge detection: invoke `attack` / `interact` only on actual click transitions.
 *  - Stateful diffs between ticks for `itemPickup`, `damage`, `death`,
 *    `respawn`, `effectAdd`, `effectRemove`.
 *  - Connection / chat / config / module lifecycle.
 *  - Per-script [KeyCombo] subscriptions registered via [subscribeKey].
 *
 * Each per-script invocation is wrapped in a try/catch, so errors in one
 * script cannot cascade to others.
 */
object ScriptEventDispatcher {

    // ── key subscriptions ──────────────────────────────────────────────────

    private data class KeyBinding(val ctx: ScriptContext, val action: String)

    /**
     * Maps each combo to the scripts and action names bound to it. CopyOnWriteArrayList lets
     * pressHandler iterate while subscribeKey or removeBinding change the same list.
     */
    private val keySubscriptions  = ConcurrentHashMap<KeyCombo, CopyOnWriteArrayList<KeyBinding>>()
    /**
     * Combos that currently have a handler in HotkeyManager. registerCombo checks it to avoid
     * registering twice, and removeBinding clears the entry when it unregisters the combo.
     */
    private val registeredCombos  = ConcurrentHashMap.newKeySet<KeyCombo>()

    // ── tick scheduler ─────────────────────────────────────────────────────

    private var globalTick: Long = 0

    // ── per-tick edge detection state ──────────────────────────────────────

    private val clickEdges = ConcurrentHashMap<KeyMapping, Int>()

    /**
     * Compares the key's current click count with the value stored on the previous poll and stores
     * the new one, so a result is true only on the poll where the count went up. For example, 0
     * then 1 gives true, and 1 then 1 gives false.
     */
    private fun pollClickEdge(key: KeyMapping): Boolean {
        // A KeyMapping that does not expose the accessor counts as 0, so it never reports a click.
        val current  = (key as? KeyMappingAccessor)?.clickCount ?: 0
        val previous = clickEdges.getOrDefault(key, 0)
        clickEdges[key] = current
        // A drop in the count, such as 3 to 0, is stored as the new baseline and reports no click.
        return current > previous
    }

    // ── public hooks into event sources ────────────────────────────────────

    fun init() {
        // globalTick is incremented before any script runs, so the first tick is numbered 1. Both
        // keys are polled once here, outside the loop, because a second poll in the same tick
        // would already see the stored count and return false for every later script.
        ClientTickEvents.START_CLIENT_TICK.register { _ ->
            globalTick++
            val player = Minecraft.getInstance().player
            // Polling happens even when no world is loaded, which keeps the stored counts current.
            val attackClick  = pollClickEdge(Minecraft.getInstance().options.keyAttack)
            val interactClick = pollClickEdge(Minecraft.getInstance().options.keyUse)
            for (ctx in ScriptEngine.runningScripts()) {
                try {
                    invokeTick(ctx, player, attackClick, interactClick)
                } catch (e: Throwable) {
                    LoggerFactory.getLogger("TTYClient").error("Script tick failed for ${ctx.basename}", e)
                }
            }
        }

        // join and disconnect pass no arguments to scripts.
        ClientPlayConnectionEvents.JOIN.register { _, _, _ ->
            dispatch("join") { it.invokeEvent("join") }
        }

        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            dispatch("disconnect") { it.invokeEvent("disconnect") }
            // Stop watch scripts on disconnect.
            for (ctx in ScriptEngine.runningScripts()) {
                // Watch scripts are stopped only after the disconnect dispatch above, so they
                // still receive the disconnect event.
                if (ctx.type == ScriptType.WATCH) ScriptEngine.stop(ctx.basename)
            }
        }

        // getOrPut creates the listener list for this event class if none exists yet. The cast
        // narrows the event so its module id and enabled flag can be read.
        EventBus.listeners
            .getOrPut(ModuleToggleEvent::class.java) { ArrayList() }
            .add { event ->
                event as ModuleToggleEvent
                dispatch("module") { ctx ->
                    ctx.invokeEvent("module",
                        LuaValue.valueOf(event.module.id),
                        LuaValue.valueOf(event.enabled))
                }
            }

        EventBus.listeners
            .getOrPut(ConfigReloadedEvent::class.java) { ArrayList() }
            .add { event ->
                event as ConfigReloadedEvent
                dispatch("configReload") { ctx ->
                    ctx.invokeEvent("configReload", LuaValue.valueOf(event.path))
                }
            }

        // The message is converted to a string once, outside the per-script loop, so every script
        // receives the same text.
        ClientReceiveMessageEvents.GAME.register { message, _ ->
            val plain = message.plainCopy().string
            dispatch("chat") { ctx ->
                ctx.invokeEvent("chat", LuaValue.valueOf(plain))
            }
        }
    }

    // ── per-script tick logic ──────────────────────────────────────────────

    private fun invokeTick(
        ctx: ScriptContext,
        player: LocalPlayer?,
        attackClick: Boolean,
        interactClick: Boolean,
    ) {
        ctx.invokeEvent("tick")

        // Each registered interval N fires when the counter is a multiple of N. With N = 20, that
        // is ticks 20, 40, 60 and so on.
        for (n in ctx.getTickIntervals()) {
            if (globalTick % n == 0L) ctx.invokeEvent("tick:$n")
        }

        // Only tick and interval handlers run without a player. The diff snapshots are left
        // unchanged until a player exists again.
        if (player == null) return

        // damage / death / respawn — health diff
        if (ctx.hasHandler("damage") || ctx.hasHandler("death") || ctx.hasHandler("respawn")) {
            val hp = player.health.toDouble()
            // A non-finite health value is skipped entirely, so the stored baseline stays at the
            // last finite reading.
            if (hp.isFinite()) {
                val prev = ctx.lastHealth
                // The first reading only sets the baseline, so a script never gets damage or death
                // for the state it started in.
                if (prev == null) {
                    ctx.lastHealth = hp
                } else {
                    // The handler receives the amount lost, then the new health. Going from 20 to
                    // 14 calls damage(6, 14).
                    if (hp < prev && ctx.hasHandler("damage")) {
                        ctx.invokeEvent("damage", LuaValue.valueOf(prev - hp), LuaValue.valueOf(hp))
                    }
                    val nowDead = hp <= 0.0 || player.isDeadOrDying
                    // wasDead makes death fire once on the transition and respawn fire once when
                    // leaving it, however many ticks the player stays dead or alive.
                    if (!ctx.wasDead && nowDead) {
                        ctx.wasDead = true
                        if (ctx.hasHandler("death")) ctx.invokeEvent("death")
                    } else if (ctx.wasDead && !nowDead) {
                        ctx.wasDead = false
                        if (ctx.hasHandler("respawn")) ctx.invokeEvent("respawn")
                    }
                    ctx.lastHealth = hp
                }
            }
        }

        // itemPickup — slot-by-slot diff
        if (ctx.hasHandler("itemPickup")) {
            val currentInv = mutableMapOf<Int, Pair<String, Int>>()
            // Slots 0 through 35 are scanned. Empty stacks are left out of the map, so a slot that
            // becomes empty is absent rather than stored with a zero count.
            for (slot in 0..35) {
                val stack = player.inventory.getItem(slot)
                if (!stack.isEmpty) {
                    val itemId = BuiltInRegistries.ITEM.getKey(stack.item).toString()
                    currentInv[slot] = itemId to stack.count
                }
            }
            val last = ctx.lastInventoryState
            // On the first scan there is no previous state, so the current inventory becomes the
            // baseline without firing events.
            if (last != null) {
                for ((slot, info) in currentInv) {
                    val (itemId, count) = info
                    val lastInfo = last[slot]
                    when {
                        // A slot that was empty last tick reports its whole stack. Slot numbers
                        // are passed to Lua one-based.
                        lastInfo == null ->
                            ctx.invokeEvent("itemPickup",
                                LuaValue.valueOf(itemId),
                                LuaValue.valueOf(count),
                                LuaValue.valueOf(slot + 1))
                        // Only growth of the same item counts. A stack of 10 that grows to 16 in
                        // slot index 3 gives itemPickup(id, 6, 4). A slot whose item changed, or
                        // whose count fell, fires nothing.
                        itemId == lastInfo.first && count > lastInfo.second ->
                            ctx.invokeEvent("itemPickup",
                                LuaValue.valueOf(itemId),
                                LuaValue.valueOf(count - lastInfo.second),
                                LuaValue.valueOf(slot + 1))
                    }
                }
            }
            ctx.lastInventoryState = currentInv
        }

        // effects — set diff
        if (ctx.hasHandler("effectAdd") || ctx.hasHandler("effectRemove")) {
            val currentEffects = mutableSetOf<String>()
            for (effect in player.activeEffects) {
                // Effects are compared by their registry id string, so two entries with the same
                // id collapse into one set member.
                val id = "${BuiltInRegistries.MOB_EFFECT.getKey(effect.effect.value())}"
                currentEffects.add(id)
            }
            val lastEffects = ctx.lastEffectState
            if (lastEffects != null) {
                if (ctx.hasHandler("effectAdd")) {
                    for (e in currentEffects) {
                        if (e !in lastEffects) {
                            // The set holds only ids, so the live effect is looked up again by the
                            // same string to read its amplifier and duration.
                            val eff = player.activeEffects.find {
                                "${BuiltInRegistries.MOB_EFFECT.getKey(it.effect.value())}" == e
                            }
                            if (eff != null) {
                                ctx.invokeEvent("effectAdd",
                                    LuaValue.valueOf(e),
                                    LuaValue.valueOf(eff.amplifier),
                                    LuaValue.valueOf(eff.duration))
                            }
                        }
                    }
                }
                if (ctx.hasHandler("effectRemove")) {
                    // Removal passes only the id, because the effect is no longer active to read
                    // anything else from.
                    for (e in lastEffects) {
                        if (e !in currentEffects) {
                            ctx.invokeEvent("effectRemove", LuaValue.valueOf(e))
                        }
                    }
                }
            }
            // The snapshot is stored even when only one of the two handlers exists, so enabling
            // the other later has a baseline to compare against.
            ctx.lastEffectState = currentEffects
        }

        // attack / interact edge — invoked per script (guarded with hasHandler)
        if (attackClick && ctx.hasHandler("attack")) ctx.invokeEvent("attack")
        if (interactClick && ctx.hasHandler("interact")) ctx.invokeEvent("interact")
    }

    // ── generic per-script dispatch helper ─────────────────────────────────

    private fun dispatch(tag: String, action: (ScriptContext) -> Unit) {
        val root = ScriptEngine.rootContext
        // The root context is served first, and only while running. Each call has its own
        // try/catch, so a failure there still lets the running scripts receive the event.
        if (root != null && root.running) {
            try { action(root) } catch (e: Throwable) {
                LoggerFactory.getLogger("TTYClient").error("Root script event '$tag' failed", e)
            }
        }
        for (ctx in ScriptEngine.runningScripts()) {
            try { action(ctx) } catch (e: Throwable) {
                LoggerFactory.getLogger("TTYClient").error("Script event '$tag' failed for ${ctx.basename}", e)
            }
        }
    }

    /** Returns true if any loaded script cancelled the event. */
    fun dispatchSendChat(message: String): Boolean {
        // Cancellation is an OR across all contexts. Every context is still invoked after one
        // cancels, so each script sees every outgoing message.
        var cancel = false
        val root = ScriptEngine.rootContext
        if (root != null && root.running) {
            try {
                if (root.invokeCancellable("sendChat", LuaValue.valueOf(message))) cancel = true
            } catch (e: Throwable) {
                LoggerFactory.getLogger("TTYClient").error("Root script event 'sendChat' failed", e)
            }
        }
        for (ctx in ScriptEngine.runningScripts()) {
            try {
                if (ctx.invokeCancellable("sendChat", LuaValue.valueOf(message))) cancel = true
            } catch (e: Throwable) {
                LoggerFactory.getLogger("TTYClient").error("Script event 'sendChat' failed for ${ctx.basename}", e)
            }
        }
        return cancel
    }

    /**
     * Uses the same order and OR rule as dispatchSendChat, applied to outgoing commands. It
     * returns true if any context cancelled.
     */
    fun dispatchSendCommand(message: String): Boolean {
        var cancel = false
        val root = ScriptEngine.rootContext
        if (root != null && root.running) {
            try {
                if (root.invokeCancellable("sendCommand", LuaValue.valueOf(message))) cancel = true
            } catch (e: Throwable) {
                LoggerFactory.getLogger("TTYClient").error("Root script event 'sendCommand' failed", e)
            }
        }
        for (ctx in ScriptEngine.runningScripts()) {
            try {
                if (ctx.invokeCancellable("sendCommand", LuaValue.valueOf(message))) cancel = true
            } catch (e: Throwable) {
                LoggerFactory.getLogger("TTYClient").error("Script event 'sendCommand' failed for ${ctx.basename}", e)
            }
        }
        return cancel
    }

    // ── key subscription management ────────────────────────────────────────

    fun subscribeKey(combo: KeyCombo, ctx: ScriptContext, action: String) {
        val list = keySubscriptions.getOrPut(combo) { CopyOnWriteArrayList() }
        // Duplicates are matched by context identity and action name, so repeated subscribes from
        // one script add only one binding.
        if (list.none { it.ctx === ctx && it.action == action }) {
            list.add(KeyBinding(ctx, action))
        }
        registerCombo(combo)
    }

    /**
     * Register [combo] with [HotkeyManager] if not already registered. The single
     * handler iterates all subscriptions for the combo and dispatches to each
     * currently-running script.
     */
    private fun registerCombo(combo: KeyCombo) {
        // All scripts that share a combo use one hotkey handler. Later subscriptions only append
        // bindings to the list that handler reads.
        if (combo in registeredCombos) return
        HotkeyManager.registerHotkey(combo, pressHandler(combo))
        registeredCombos.add(combo)
    }

    private fun pressHandler(combo: KeyCombo): () -> Unit {
        return {
            val list = keySubscriptions[combo]
            if (list != null) {
                // Iterating a copy lets removeBinding change the underlying list during the loop.
                for (binding in list.toList()) {
                    if (binding.ctx.running) {
                        binding.ctx.invokeEvent(binding.action)
                    } else {
                        // Clean up subscriptions from stopped scripts.
                        removeBinding(combo, binding.ctx, binding.action)
                    }
                }
            }
        }
    }

    /**
     * The combo is unregistered only after its last binding is gone. The empty list remains in
     * keySubscriptions, and getOrPut reuses it on the next subscribe.
     */
    private fun removeBinding(combo: KeyCombo, ctx: ScriptContext, action: String) {
        keySubscriptions[combo]?.removeIf { it.ctx === ctx && it.action == action }
        // A combo with no list at all is treated as empty and unregistered as well.
        val empty = keySubscriptions[combo]?.isEmpty() ?: true
        if (empty) {
            HotkeyManager.unregisterHotkey(combo)
            registeredCombos.remove(combo)
        }
    }
}
