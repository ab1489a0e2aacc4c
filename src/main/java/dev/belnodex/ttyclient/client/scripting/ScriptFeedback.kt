/*
 * Wraps a message with a script tag and basename and sends it through CommandManager.reply; info
 * and error differ only in formatting codes.
 */
package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.commandsys.CommandManager

internal object ScriptFeedback {
    fun info(basename: String, msg: String) = CommandManager.reply("§c·» §7§7[Script] §a$basename§7: §f$msg")
    fun error(basename: String, msg: String) = CommandManager.reply("§c·» §7§c[Script] §f$basename§c: §7$msg")
}
