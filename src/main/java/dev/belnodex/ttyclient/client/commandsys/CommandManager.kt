package dev.belnodex.ttyclient.client.commandsys

import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.config.ConfigManager
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

/** The registry of client commands: parsing, running, completing, and replying in chat. */
object CommandManager {
    /** Read on each use, so a reloaded general config takes effect at once. */
    val prefix: String get() = ConfigManager.general.prefix

    val client: Minecraft get() = Minecraft.getInstance()

    private val commands = mutableListOf<Command>()

    fun register(vararg cmds: Command) {
        commands.addAll(cmds)
    }

    /** By name or alias, case ignored. */
    fun getCommand(nameOrAlias: String): Command? = commands.find { cmd ->
        cmd.name.equals(nameOrAlias, ignoreCase = true) || cmd.aliases.any { it.equals(nameOrAlias, ignoreCase = true) }
    }

    /** Splits a typed line (with or without the prefix) into name, arguments and `--flags`. */
    fun parse(line: String): CommandContext {
        val raw = line.removePrefix(prefix).trim()
        val words = raw.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val (flags, args) = words.drop(1).partition { isFlag(it) }
        return CommandContext(words.firstOrNull() ?: "", raw, args, flags.map { it.substring(2).lowercase() }.toSet())
    }

    private fun isFlag(word: String) = word.startsWith("--") && word.length > 2

    /** Runs a line typed in chat; every outcome but success is answered in chat. */
    fun execute(line: String) {
        val ctx = parse(line)
        val cmd = getCommand(ctx.name)
        if (cmd == null) {
            reply("§c·» §7§cUnknown command: §f${ctx.name}§c.")
            return
        }
        // Without a player there is no permission level to go by, so only level 0 commands run.
        val level = client.player?.permissionLevel ?: 0
        if (level < cmd.minPermission) {
            reply("§c·» §7§cYou need permission level §f${cmd.minPermission} §cto use §f${cmd.name}§c (you have §f$level§c).")
            return
        }
        try {
            cmd.execute(ctx)
        } catch (t: Throwable) {
            MainClient.LOGGER.error("Command '${cmd.name}' failed", t)
            reply("§c·» §7§cCommand §f${cmd.name} §cfailed: §7${t.message ?: t.javaClass.simpleName}")
        }
    }

    /**
     * Completions for the last word of a prefixed [line]: command names and aliases for the first
     * word, then the command's argument suggestions and its `--flags`.
     */
    fun complete(line: String): List<String> {
        if (!line.startsWith(prefix)) return emptyList()
        val words = line.removePrefix(prefix).split(' ')
        val partial = words.last()
        if (words.size == 1) {
            return commands.flatMap { listOf(it.name) + it.aliases }.filter { it.startsWith(partial, ignoreCase = true) }
        }
        val cmd = getCommand(words[0]) ?: return emptyList()
        val parts = words.subList(1, words.size - 1).filter { it.isNotEmpty() && !isFlag(it) }
        val flags = cmd.supportedFlags.map { "--$it" }.filter { it.startsWith(partial, ignoreCase = true) }
        return (cmd.getArgSuggestions(parts, partial) + flags).distinct()
    }

    /** Each line becomes one client-side chat message (never sent to the server). */
    fun reply(vararg lines: String) {
        lines.forEach { client.gui.hud.chat.addClientSystemMessage(Component.literal(it)) }
    }

    // Same JVM signature as the vararg form (String[]), hence the name.
    @JvmName("replyArray")
    fun reply(lines: Array<String>) = reply(*lines)
}
