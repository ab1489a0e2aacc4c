/*
 * Keeps one ordered registry of client modules and drives their lifecycle. init stores the modules
 * and ties each config path to a reload callback; loadAll and registerAll walk the list in
 * insertion order and log and skip any module that throws. postToggle runs a module's enable or
 * disable hook, then posts a toggle event.
 */
package dev.belnodex.ttyclient.client.manager

import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.config.ConfigManager
import dev.belnodex.ttyclient.client.event.ConfigReloadedEvent
import dev.belnodex.ttyclient.client.event.EventBus
import dev.belnodex.ttyclient.client.event.ModuleToggleEvent
import dev.belnodex.ttyclient.client.modules.ClientModule

object ModuleManager {
    private val modules = mutableListOf<ClientModule>()

    /**
     * Each call appends, so passing a module again lists it twice and adds another reload
     * callback.
     */
    fun init(vararg mods: ClientModule) {
        modules.addAll(mods)
        mods.forEach { mod ->
            ConfigManager.onReload(mod.configPath) {
                // Reloading happens before the event is posted, so listeners read the new values;
                // exceptions here are not caught by this code.
                mod.load()
                EventBus.post(ConfigReloadedEvent(mod.configPath))
            }
        }
    }

    fun loadAll() {
        modules.forEach {
            try {
                it.load()
            } catch (t: Throwable) {
                MainClient.LOGGER.error("Failed to load module '${it.id}'", t)
            }
        }
    }

    fun registerAll() {
        modules.forEach {
            try {
                it.register()
            } catch (t: Throwable) {
                MainClient.LOGGER.error("Failed to register module '${it.id}'", t)
            }
        }
    }

    /**
     * Returns the first match in insertion order, or null; "Fly" and "fly" find the same module.
     */
    fun get(id: String) = modules.find { it.id.equals(id, ignoreCase = true) }

    /**
     * A fresh copy, so callers cannot change the registry through it.
     */
    val all get() = modules.toList()

    /**
     * Runs the module's enable/disable hook and notifies listeners of the toggle.
     *
     * Lifecycle order:
     *   onEnable()/onDisable() → ModuleToggleEvent posted
     */
    fun postToggle(module: ClientModule, enabled: Boolean) {
        try {
            if (enabled) module.onEnable() else module.onDisable()
        } catch (t: Throwable) {
            MainClient.LOGGER.error(
                "Failed to ${if (enabled) "enable" else "disable"} module '${module.id}'", t
            )
        }
        // Posted even when the hook threw.
        EventBus.post(ModuleToggleEvent(module, enabled))
    }
}
