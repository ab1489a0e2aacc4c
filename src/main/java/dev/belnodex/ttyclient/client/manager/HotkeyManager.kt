package dev.belnodex.ttyclient.client.manager

import com.mojang.blaze3d.platform.InputConstants
import com.mojang.blaze3d.platform.Window
import java.util.concurrent.ConcurrentHashMap
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.client.Minecraft
import org.lwjgl.glfw.GLFW

/**
 * Key combos polled once per tick. A handler fires once when its combo goes down, not on every
 * tick it stays held, and only while no screen is open, so typing in chat runs no hotkeys.
 */
object HotkeyManager {
    /** A key plus the modifiers that must be down with it; other modifiers must be up. */
    data class KeyCombo(val key: Int, val ctrl: Boolean, val shift: Boolean, val alt: Boolean)

    // Scripts register from their own threads while the client thread polls.
    private val hotkeys = ConcurrentHashMap<KeyCombo, () -> Unit>()

    /** Combos that were down at the last poll; only touched on the client thread. */
    private val held = mutableSetOf<KeyCombo>()

    /** One handler per combo: registering a combo again replaces its handler. */
    fun registerHotkey(combo: KeyCombo, handler: () -> Unit) {
        hotkeys[combo] = handler
    }

    fun unregisterHotkey(combo: KeyCombo) {
        hotkeys.remove(combo)
    }

    fun init() {
        ClientTickEvents.START_CLIENT_TICK.register { mc -> poll(mc) }
    }

    private fun poll(mc: Minecraft) {
        val window = mc.window
        // A handler may register or unregister combos; the concurrent map lets this loop go on.
        for ((combo, handler) in hotkeys) {
            val down = mc.screen == null && isDown(window, combo)
            if (!down) held.remove(combo)
            else if (held.add(combo)) handler()
        }
    }

    private fun isDown(window: Window, combo: KeyCombo): Boolean =
        InputConstants.isKeyDown(window, combo.key) &&
            combo.ctrl == either(window, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL) &&
            combo.shift == either(window, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT) &&
            combo.alt == either(window, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT)

    private fun either(window: Window, left: Int, right: Int): Boolean =
        InputConstants.isKeyDown(window, left) || InputConstants.isKeyDown(window, right)
}
