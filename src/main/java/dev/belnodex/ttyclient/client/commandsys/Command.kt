package dev.belnodex.ttyclient.client.commandsys

/**
 * A client command, run by typing [CommandManager.prefix] + [name] (or an alias) in chat. The
 * player's permission level must be at least [minPermission].
 */
abstract class Command(
    val name: String,
    val aliases: List<String> = emptyList(),
    val description: String = "",
    val usage: String = "",
    val minPermission: Int = 0,
) {
    /** Flag names (without "--") offered by tab completion. */
    open val supportedFlags: List<String> = emptyList()

    abstract fun execute(ctx: CommandContext)

    /**
     * Completions for the word being typed ([partial]); [parts] are the arguments before it, the
     * command name and flags left out.
     */
    open fun getArgSuggestions(parts: List<String>, partial: String): List<String> = emptyList()
}
