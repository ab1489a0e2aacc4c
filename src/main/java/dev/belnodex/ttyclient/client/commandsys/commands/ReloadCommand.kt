/*
 * Turns a chat argument into one or more reload steps. Each step reloads a manager and then posts
 * a ConfigReloadedEvent for every config path it touched, so listeners can react. With no argument
 * the target is "all". An unknown target gets an error reply and nothing reloads. For "all" each
 * step runs once, and the theme is loaded directly rather than through reloadTheme, which would
 * load the config a second time.
 */
package dev.belnodex.ttyclient.client.commandsys.commands

import dev.belnodex.ttyclient.client.commandsys.Command
import dev.belnodex.ttyclient.client.commandsys.CommandContext
import dev.belnodex.ttyclient.client.commandsys.CommandManager
import dev.belnodex.ttyclient.client.config.ConfigManager
import dev.belnodex.ttyclient.client.event.ConfigReloadedEvent
import dev.belnodex.ttyclient.client.event.EventBus
import dev.belnodex.ttyclient.client.manager.KeybindManager
import dev.belnodex.ttyclient.client.manager.ModuleManager
import dev.belnodex.ttyclient.client.ui.Theme
import dev.belnodex.ttyclient.client.wiki.WikiManager

/**
 * Reloads various parts of the client, such as configs, themes, modules, and keybinds.
 */
class ReloadCommand : Command(
    name = "reload",
    aliases = listOf("rl"),
    description = "Reload configs, theme, modules, keybinds and wiki",
    usage = "${CommandManager.prefix}reload [all|config|theme|modules|keybinds|wiki]",
) {

    /**
     * This list is both the validation set and the suggestion source, so a new target must be
     * added here and as a branch in execute.
     */
    private val targets = listOf("all", "config", "theme", "modules", "keybinds", "wiki")

    override fun getArgSuggestions(parts: List<String>, partial: String): List<String> {
        // Suggestions are offered only for the first argument position.
        if (parts.isNotEmpty()) return emptyList()
        return targets.filter { it.startsWith(partial.lowercase()) }
    }


    override fun execute(ctx: CommandContext) {
        // Matching ignores case, so "Config" runs the "config" branch.
        val target = ctx.args.getOrNull(0)?.lowercase() ?: "all"

        if (target !in targets) {
            CommandManager.reply("§c·» §7§cUnknown reload target: §f$target§c. §7Use §f$usage")
            return
        }

        when (target) {
            // Each part once: reloadConfig already posts the theme's event.
            "all"      -> { reloadConfig(); Theme.loadFromConfig(); reloadModules(); reloadKeybinds(); reloadWiki() }
            "config"   -> { reloadConfig() }
            "theme"    -> { reloadTheme() }
            "modules"  -> { reloadModules() }
            "keybinds" -> { reloadKeybinds() }
            "wiki"     -> { reloadWiki() }
        }

        // The reply is sent only after every step returns. If a manager throws, this line is never
        // reached.
        CommandManager.reply("§c·» §7§aReloaded §f$target§a.")
    }

    private fun reloadConfig() {
        ConfigManager.load()
        postReload("config/general.jsonc", "config/theme.jsonc")
    }

    private fun reloadTheme() {
        // Reloads the whole config, not only the theme file, before rebuilding the theme.
        ConfigManager.load()
        Theme.loadFromConfig()
        postReload("config/theme.jsonc")
    }

    private fun reloadModules() {
        ModuleManager.loadAll()
        // Fires one event per module, using each module's own configPath, only after loadAll has
        // finished.
        ModuleManager.all.forEach { postReload(it.configPath) }
    }

    private fun reloadKeybinds() {
        KeybindManager.load()
        postReload("config/keybinds.jsonc")
    }

    private fun reloadWiki() {
        // The wiki step posts no ConfigReloadedEvent.
        WikiManager.refresh()
    }

    private fun postReload(vararg paths: String) {
        paths.forEach { EventBus.post(ConfigReloadedEvent(it)) }
    }
}
