package dev.belnodex.ttyclient.client.commandsys.commands

import dev.belnodex.ttyclient.client.commandsys.Command
import dev.belnodex.ttyclient.client.commandsys.CommandContext
import dev.belnodex.ttyclient.client.commandsys.CommandManager
import dev.belnodex.ttyclient.client.scripting.ScriptEngine
import java.time.Duration
import java.time.Instant

/**
 * `script <run|list|running|stop> ...` - introspect and control local Lua
 * scripts (files with a `type=run` or `type=watch` header).
 *
 *   `script run <name>`          - start a (visible) tty script by name.
 *   `script list`                - list available tty scripts + their state.
 *   `script running`             - list scripts that are currently alive.
 *   `script stop <name|all>`     - stop a running script (by file name).
 *
 * Tab completion shows subcommand names, then script names where relevant.
 */
class ScriptCommand : Command(
    name = "script",
    aliases = listOf("scripts"),
    description = "Run, list and manage Lua scripts",
    usage = "${CommandManager.prefix}script <run|list|running|stop> [script]",
) {

    private val actions = listOf("run", "list", "running", "stop")

    override val supportedFlags: List<String> =
        listOf("timeout")

    override fun getArgSuggestions(parts: List<String>, partial: String): List<String> {
        // No subcommand yet -> offer the action words.
        if (parts.isEmpty()) {
            return actions.filter { it.startsWith(partial.lowercase()) }
        }
        // `run` and `stop` can both take (visible) script names.
        if (parts[0] != "run" && parts[0] != "stop") return emptyList()
        val names = ScriptEngine.visibleScripts().map { it.name }
        // `stop` also accepts "all", which is always offered first.
        return if (parts[0] == "stop") {
            // "all" is not filtered by the partial input, so it stays in the list whatever has
            // been typed.
            listOf("all") + names.filter { it.startsWith(partial.lowercase()) }
        } else {
            names.filter { it.startsWith(partial.lowercase()) }
        }
    }

    override fun execute(ctx: CommandContext) {
        when (ctx.args.getOrNull(0)?.lowercase()) {
            "run" -> {
                // A missing script name shows the usage text rather than an error.
                val target = ctx.args.getOrNull(1) ?: return showUsage()
                val timeout = parseTimeout(ctx)
                // parseTimeout returns null both when the flag is absent and when its value is
                // bad, so the flag check tells them apart and a bad value stops the run instead of
                // starting it with no limit.
                if (timeout == null && ctx.hasFlag("timeout")) return  // error already reported
                if (!ScriptEngine.runScript(target, timeout)) {
                    CommandManager.reply(
                        "§c·» §7§cNo visible script §f$target§c. §7Use §f${CommandManager.prefix}script list §7to see available scripts."
                    )
                }
            }
            "list" -> listScripts()
            "stop" -> {
                val target = ctx.args.getOrNull(1) ?: return showUsage()
                // "all" matches in any case, so a script named "all" cannot be stopped on its own.
                if (target.equals("all", ignoreCase = true)) ScriptEngine.stopAll()
                else if (!ScriptEngine.stop(target)) {
                    CommandManager.reply("§c·» §7§cScript §f$target §cis not running.")
                }
            }
            "running" -> listRunning()
            else -> showUsage()
        }
    }

    /** Parses `--timeout <seconds>` if present. Returns null when absent OR
     *  invalid (invalid -> error reported here). */
    private fun parseTimeout(ctx: CommandContext): Long? {
        if (!ctx.hasFlag("timeout")) return null
        // The timeout value is read from the third positional argument, after the action and the
        // script name, not from the flag itself.
        val raw = ctx.args.getOrNull(2)?.toLongOrNull()
        if (raw == null) {
            CommandManager.reply(
                "§c·» §7§c--timeout expects a value in seconds (e.g. ${CommandManager.prefix}script run x --timeout 300)."
            )
            return null
        }
        // Values are clamped rather than rejected, e.g. -5 becomes 0 (no limit) and 100000 becomes
        // 86400.
        return raw.coerceIn(0L, ScriptEngine.MAX_TIMEOUT_SECONDS) // 0 = no limit, otherwise clamp to 24h
    }

    /** The `list` subcommand — shows every visible tty script + its state. */
    private fun listScripts() {
        val scripts = ScriptEngine.visibleScripts()
        if (scripts.isEmpty()) {
            CommandManager.reply(
                "§c·» §7§7No tty scripts found. §7Put files with a §f-- tty, type=watch|run §7header into §f${ScriptEngine.dir()}"
            )
            return
        }
        CommandManager.reply("§c·» §7§7Scripts in §f${ScriptEngine.dir()}:")
        for (f in scripts) {
            // Scripts whose type cannot be determined are listed as "?" instead of being skipped.
            val type = ScriptEngine.scriptTypeOf(f)?.name?.lowercase() ?: "?"
            val running = if (ScriptEngine.isRunning(f.name)) "§7[RUNNING]" else ""
            CommandManager.reply(" §7▸ §f${f.name}§8 ($type) $running")
        }
        CommandManager.reply(" §7Use §f${CommandManager.prefix}script running §7for live state.")
    }

    /** The `running` subcommand — shows currently-alive scripts. */
    private fun listRunning() {
        val running = ScriptEngine.runningScripts()
        if (running.isEmpty()) {
            CommandManager.reply("§c·» §7§7No scripts are currently running.")
            return
        }
        CommandManager.reply("§c·» §7§7Running scripts (${running.size}):")
        for (ctx in running) {
            // Uptime is truncated to whole seconds.
            val uptime = Duration.between(ctx.startedAt, Instant.now()).toSeconds()
            val timeInfo = ctx.timeoutSeconds?.let { timeout ->
                val left = (timeout - uptime).coerceAtLeast(0L)
                " §8Δt ${left}s"
            } ?: ""
            CommandManager.reply(" §7→ §f${ctx.basename} §7§7<§a${ctx.type.name.lowercase()}$timeInfo>§7")
        }
        CommandManager.reply(" §7Stop with §f${CommandManager.prefix}script stop < file>")
    }

    private fun showUsage() {
        CommandManager.reply(
            "§c·» §7§cUsage: §f$usage",
            " §7▸ §crun §8<script> §8[--timeout <sec>]§8 - §7start a tty script (0-86400s, 0 = no limit)",
            " §7▸ §clist §8- §7list visible scripts in ${ScriptEngine.dir()}",
            " §7▸ §crunning §8- §7show currently running scripts",
            " §7▸ §cstop §8<script|all>§8 - §7stop running script(s)",
        )
    }
}
