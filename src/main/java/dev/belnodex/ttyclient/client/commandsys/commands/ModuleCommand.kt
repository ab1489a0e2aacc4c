package dev.belnodex.ttyclient.client.commandsys.commands

import dev.belnodex.ttyclient.client.commandsys.Command
import dev.belnodex.ttyclient.client.commandsys.CommandContext
import dev.belnodex.ttyclient.client.commandsys.CommandManager
import dev.belnodex.ttyclient.client.manager.ModuleManager
import dev.belnodex.ttyclient.client.modules.ClientModule

/**
 * `module <list|toggle|trigger> [name]` - list the client's modules, switch one on or off, or run
 * its action. Scripts reach toggle and trigger through `tty.module`.
 */
class ModuleCommand : Command(
    name = "module",
    description = "List, toggle and trigger client modules",
    usage = "${CommandManager.prefix}module <list|toggle|trigger> [module]",
) {

    private val actions = listOf("list", "toggle", "trigger")

    override fun getArgSuggestions(parts: List<String>, partial: String): List<String> {
        if (parts.isEmpty()) return actions.filter { it.startsWith(partial.lowercase()) }
        // Module names only for the second argument of toggle and trigger.
        if (parts.size > 1 || parts[0].lowercase() !in listOf("toggle", "trigger")) return emptyList()
        return ModuleManager.all.map { it.id }.filter { it.startsWith(partial, ignoreCase = true) }
    }

    override fun execute(ctx: CommandContext) {
        when (ctx.args.getOrNull(0)?.lowercase()) {
            "list" -> {
                CommandManager.reply("§c·» §7§7Modules:")
                for (m in ModuleManager.all) CommandManager.reply(" §7▸ §f${m.id} ${state(m)}")
            }
            "toggle" -> withModule(ctx) {
                it.toggle()
                CommandManager.reply("§c·» §7§7Module §f${it.id} §7is now ${state(it)}§7.")
            }
            "trigger" -> withModule(ctx) {
                it.trigger()
                CommandManager.reply("§c·» §7§7Triggered §f${it.id}§7.")
            }
            else -> CommandManager.reply("§c·» §7§cUsage: §f$usage")
        }
    }

    private fun state(m: ClientModule) = if (m.enabled) "§aenabled" else "§cdisabled"

    /** Runs [action] on the module named by the second argument, or says why it can't. */
    private fun withModule(ctx: CommandContext, action: (ClientModule) -> Unit) {
        val name = ctx.args.getOrNull(1) ?: return CommandManager.reply("§c·» §7§cUsage: §f$usage")
        val module = ModuleManager.get(name)
            ?: return CommandManager.reply(
                "§c·» §7§cNo module §f$name§c. §7Use §f${CommandManager.prefix}module list §7to see them."
            )
        action(module)
    }
}
