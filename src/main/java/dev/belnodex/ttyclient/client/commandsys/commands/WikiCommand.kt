/*
 * Opens WikiScreen at the page named by the first argument, or "Home" when none is given. The
 * refresh flag runs WikiManager.refresh first. Argument suggestions come from the subUrl of each
 * known wiki page.
 */
package dev.belnodex.ttyclient.client.commandsys.commands

import dev.belnodex.ttyclient.client.commandsys.Command
import dev.belnodex.ttyclient.client.commandsys.CommandContext
import dev.belnodex.ttyclient.client.commandsys.CommandManager
import dev.belnodex.ttyclient.client.wiki.WikiManager
import dev.belnodex.ttyclient.client.wiki.WikiScreen

/**
 * Opens the in-game wiki viewer.
 */
class WikiCommand : Command(
    name = "wiki",
    aliases = listOf("w"),
    description = "Open the in-game wiki viewer",
) {

    override val supportedFlags = listOf("refresh")

    override fun getArgSuggestions(parts: List<String>, partial: String): List<String> {
        return if (parts.isEmpty()) {
            // Prefix match ignores case on both sides, and results are sorted. For example,
            // partial "HO" keeps "Home".
            WikiManager.pages.map { it.subUrl }
                .filter { it.lowercase().startsWith(partial.lowercase()) }
                .sorted()
        } else {
            emptyList()
        }
    }

    override fun execute(ctx: CommandContext) {
        val page = ctx.args.getOrNull(0) ?: "Home"
        if (ctx.hasFlag("refresh")) WikiManager.refresh()
        // The refresh has already run before this call, so the screen is built from the updated
        // pages.
        CommandManager.client.execute {
            CommandManager.client.gui.setScreen(WikiScreen(initialPage = page))
        }
    }
}
