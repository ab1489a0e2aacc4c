package dev.belnodex.ttyclient.client.commandsys

/**
 * One typed command: [name] is the command word as typed, [raw] the line without the prefix, [args]
 * the words after the name with the `--flag` words taken out into [flags] (lowercased, no dashes).
 */
class CommandContext(val name: String, val raw: String, val args: List<String>, val flags: Set<String>) {
    fun hasFlag(name: String): Boolean = name.lowercase() in flags
}
