package dev.belnodex.ttyclient.client.modules

import dev.belnodex.ttyclient.client.manager.ModuleManager

/**
 * A feature that can be switched on and off, with its own config file at [configPath] (relative to
 * the client's folder). [ModuleManager] loads, registers and reloads it.
 */
abstract class ClientModule(val id: String, val configPath: String) {
    /** Kept in the module's config, so a reload of the file sets it back to what the file says. */
    abstract var enabled: Boolean

    /** Reads the module's config file. */
    abstract fun load()

    /** The module's own action, run by `module trigger <id>`. */
    abstract fun trigger()

    /** Hooks a module may leave out. */
    open fun register() {}
    open fun onEnable() {}
    open fun onDisable() {}

    fun toggle() {
        enabled = !enabled
        ModuleManager.postToggle(this, enabled)
    }
}
