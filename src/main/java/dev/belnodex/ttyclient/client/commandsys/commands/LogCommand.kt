/*
 * Implements the log chat command, which prints recent log lines, uploads the log to mclo.gs and
 * replies with a clickable link, or switches the TtyLog.live flag on or off. execute picks the
 * action from the first argument. get and upload both read through readFromLatest. It prefers the
 * game's logs/latest.log and falls back to TtyLog's own recent lines when that file is missing,
 * empty or unreadable. Upload does its network work on a background thread and sends each chat
 * reply back through Minecraft.execute.
 */
package dev.belnodex.ttyclient.client.commandsys.commands

import com.google.gson.Gson
import com.google.gson.JsonParser

import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.commandsys.Command
import dev.belnodex.ttyclient.client.commandsys.CommandContext
import dev.belnodex.ttyclient.client.commandsys.CommandManager
import dev.belnodex.ttyclient.client.logging.TtyLog

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.HoverEvent

class LogCommand : Command(
    name = "log",
    description = "View, upload, or follow the log",
    usage = "${CommandManager.prefix}log <get|upload|show|hide>",
    minPermission = 2,
) {
    /**
     * Suggestions are given only for the first argument, when no parts are complete yet; partial
     * is lowercased first, so "Up" still suggests upload.
     */
    override fun getArgSuggestions(parts: List<String>, partial: String): List<String> =
        if (parts.isEmpty()) listOf("get", "upload", "show", "hide").filter { it.startsWith(partial.lowercase()) }
        else emptyList()

    override fun execute(ctx: CommandContext) {
        // The subcommand is lowercased, so "GET" works; a missing or unknown argument falls
        // through to the usage lines.
        when (ctx.args.getOrNull(0)?.lowercase()) {
            "get" -> get(ctx)
            "upload" -> upload()
            "show" -> {
                CommandManager.reply("§c·» §7§7Live log viewer §aenabled§7. §7New log lines appear in chat. Use §f${CommandManager.prefix}log hide §7to stop.")
                TtyLog.live = true
            }
            "hide" -> {
                CommandManager.reply("§c·» §7§7Live log viewer §cdisabled§7.")
                TtyLog.live = false
            }
            else -> CommandManager.reply(
                "§c·» §7§cUsage: §f${usage}",
                " §7▸ §cget §8[-<n>]§8 - §7show the last n log lines §8(1-1000, default 50)",
                " §7▸ §cupload §8- §7upload the log to mclo.gs and return a link",
                " §7▸ §cshow §8- §7show new log messages live in chat",
                " §7▸ §chide §8- §7hide the live log messages again"
            )
        }
    }

    private val logger = MainClient.LOGGER
    private val gson = Gson()

    private fun get(ctx: CommandContext) {
        // What follows the command name in raw is the arguments
        val rest = ctx.raw.removePrefix(ctx.name).trim()
        // The first run of digits in the arguments is taken and its minus sign dropped, so "-20"
        // gives 20; no digits, or a number too big for Int such as "99999999999", gives 50.
        val requested = Regex("-?\\d+").find(rest)?.value?.trimStart('-')?.toIntOrNull() ?: 50
        // The count is clamped, so 0 becomes 1 and 5000 becomes 1000.
        val n = requested.coerceIn(1, 1000)
        val lines = readFromLatest(n)
        if (lines.isEmpty()) {
            CommandManager.reply("§c·» §7§cNo log lines found. (${logFile().absolutePath})")
            return
        }
        // Each log line is sent as its own chat reply, so up to 1000 messages can be sent.
        lines.forEach { CommandManager.reply("§8[LOG] §7$it") }
    }

    private fun upload() {
        val mc = Minecraft.getInstance()
        CommandManager.reply("§c·» §7§7Uploading log to §fmclo.gs§7...")
        // A new HttpClient is built for each upload; only the connect step has the 10-second
        // limit, and the request itself gets 20 seconds below.
        val client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build()

        // The read and the HTTP call run on a daemon thread, so chat is not blocked while they run
        // and the thread does not keep the JVM alive.
        Thread {
            try {
                val lines = readFromLatest(25000)
                if (lines.isEmpty()) {
                    // Replies from this thread are queued with mc.execute so the chat is only
                    // touched on the client thread.
                    mc.execute { CommandManager.reply("§c·» §7§cLog file not found or empty: ${logFile().absolutePath}") }
                    return@Thread
                }
                val content = lines.joinToString("\n")
                // gson.toJson turns the log text into a quoted, escaped JSON string, so newlines
                // and quotes in log lines keep the body valid.
                val body = """{"content": ${gson.toJson(content)},"source":"TTYClient"}"""

                // The system property ttyclient.uploadUrl overrides the default endpoint.
                val request = HttpRequest.newBuilder(URI.create(System.getProperty("ttyclient.uploadUrl", "https://api.mclo.gs/1/log")))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()

                val response = client.send(request, HttpResponse.BodyHandlers.ofString())
                // A body that is not a JSON object throws here and ends in the catch block below.
                val root = JsonParser.parseString(response.body()).asJsonObject
                val assignedUrl = root.get("url")?.asString

                // Success needs all three: status 200, a true "success" field and a "url" field.
                if (response.statusCode() == 200 && root.get("success")?.asBoolean == true && assignedUrl != null) {
                    val link = Component.literal("§c·» §7§7Log uploaded: ")
                        .append(
                            Component.literal("§f$assignedUrl").withStyle { style ->
                                style
                                    .withColor(0x55FF55)
                                    .withUnderlined(true)
                                    .withClickEvent(ClickEvent.OpenUrl(URI.create(assignedUrl)))
                                    .withHoverEvent(HoverEvent.ShowText(Component.literal(assignedUrl)))
                            }
                        )
                    mc.execute { mc.gui.hud.chat.addClientSystemMessage(link) }
                } else {
                    // The server's "error" text is preferred; without it, the reply shows only the
                    // status code.
                    val err = root.get("error")?.asString ?: "HTTP ${response.statusCode()}"
                    mc.execute { CommandManager.reply("§c·» §7§cUpload failed: §f$err") }
                }
            } catch (e: Exception) {
                logger.error("LogCommand: upload failed", e)
                mc.execute { CommandManager.reply("§c·» §7§cUpload failed: ${e.message}") }
            }
        }.apply {
            isDaemon = true
            name = "TTYClient-LogUpload"
            start()
        }
    }

    private fun logFile(): File =
        File(File(Minecraft.getInstance().gameDirectory, "logs"), "latest.log")

    private fun readFromLatest(n: Int): List<String> {
        val file = logFile()
        val fromFile = if (file.exists() && file.length() > 0) {
            try {
                // The whole file is read into memory, then cut to the last 25000 lines and then to
                // the last n.
                file.toPath().let(Files::readAllLines).takeLast(25000).takeLast(n)
            } catch (e: Exception) {
                logger.error("LogCommand: could not read $file", e)
                null
            }
        } else {
            null
        }
        // null from a missing, empty or unreadable file falls back to TtyLog's lines; a list read
        // from the file is used even when empty.
        return fromFile ?: TtyLog.lastLines(n)
    }
}
