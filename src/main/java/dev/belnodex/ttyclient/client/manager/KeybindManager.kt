package dev.belnodex.ttyclient.client.manager

import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.commandsys.CommandManager
import dev.belnodex.ttyclient.client.config.ConfigManager
import dev.belnodex.ttyclient.client.config.configs.KeybindsConfig
import dev.belnodex.ttyclient.client.manager.HotkeyManager.KeyCombo
import org.lwjgl.glfw.GLFW

/**
 * Combo text such as "Ctrl+Shift+K" and the binds of `config/keybinds.jsonc`, each of which runs a
 * client command when its combo is pressed.
 */
object KeybindManager {
    /** The combos registered by the last [load], dropped again on the next one. */
    private val bound = mutableListOf<KeyCombo>()

    private val namedKeys = mapOf(
        "space" to GLFW.GLFW_KEY_SPACE,
        "enter" to GLFW.GLFW_KEY_ENTER,
        "tab" to GLFW.GLFW_KEY_TAB,
        "escape" to GLFW.GLFW_KEY_ESCAPE,
        "backspace" to GLFW.GLFW_KEY_BACKSPACE,
        "delete" to GLFW.GLFW_KEY_DELETE,
        "up" to GLFW.GLFW_KEY_UP,
        "down" to GLFW.GLFW_KEY_DOWN,
        "left" to GLFW.GLFW_KEY_LEFT,
        "right" to GLFW.GLFW_KEY_RIGHT,
    )

    /**
     * Parts are split on "+", case ignored: any of ctrl, shift, alt, and exactly one key (a letter,
     * a digit, F1-F12 or a name in [namedKeys]). Returns null for an unknown part, two keys, or no key.
     */
    fun parseCombo(text: String): KeyCombo? {
        var ctrl = false
        var shift = false
        var alt = false
        var key: Int? = null
        for (part in text.split('+').map { it.trim().lowercase() }) {
            when (part) {
                "ctrl" -> ctrl = true
                "shift" -> shift = true
                "alt" -> alt = true
                else -> {
                    if (key != null) return null
                    key = keyCode(part) ?: return null
                }
            }
        }
        return KeyCombo(key ?: return null, ctrl, shift, alt)
    }

    /** GLFW numbers letters, digits and F1-F12 in order, so they are offsets from the first. */
    private fun keyCode(name: String): Int? = when {
        name.length == 1 && name[0] in 'a'..'z' -> GLFW.GLFW_KEY_A + (name[0] - 'a')
        name.length == 1 && name[0] in '0'..'9' -> GLFW.GLFW_KEY_0 + (name[0] - '0')
        name.matches(Regex("f([1-9]|1[0-2])")) -> GLFW.GLFW_KEY_F1 + name.substring(1).toInt() - 1
        else -> namedKeys[name]
    }

    /**
     * Registers every bind of the keybinds config with [HotkeyManager]. The previous set is dropped
     * first, so a bind removed from the file stops working on reload.
     */
    fun load() {
        // Read from disk here, so `reload keybinds` picks up edits to the file.
        ConfigManager.keybinds = ConfigManager.loadFile("config/keybinds.jsonc", KeybindsConfig::class.java)
        bound.forEach { HotkeyManager.unregisterHotkey(it) }
        bound.clear()
        for ((text, command) in ConfigManager.keybinds.binds) {
            val combo = parseCombo(text)
            if (combo == null) {
                MainClient.LOGGER.warn("Unknown key combo '$text' in config/keybinds.jsonc")
                continue
            }
            // The command is run as if typed, so the bind goes through the same parsing and checks.
            HotkeyManager.registerHotkey(combo) { CommandManager.execute(CommandManager.prefix + command) }
            bound.add(combo)
        }
    }
}
