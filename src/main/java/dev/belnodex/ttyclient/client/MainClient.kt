package dev.belnodex.ttyclient.client

import dev.belnodex.ttyclient.client.commandsys.CommandManager
import dev.belnodex.ttyclient.client.commandsys.commands.LogCommand
import dev.belnodex.ttyclient.client.commandsys.commands.ModuleCommand
import dev.belnodex.ttyclient.client.commandsys.commands.OptionsCommand
import dev.belnodex.ttyclient.client.commandsys.commands.ReloadCommand
import dev.belnodex.ttyclient.client.commandsys.commands.ScriptCommand
import dev.belnodex.ttyclient.client.commandsys.commands.WikiCommand
import dev.belnodex.ttyclient.client.config.ConfigManager
import dev.belnodex.ttyclient.client.hud.elements.TimeElement
import dev.belnodex.ttyclient.client.logging.TtyLog
import dev.belnodex.ttyclient.client.manager.HotkeyManager
import dev.belnodex.ttyclient.client.manager.KeybindManager
import dev.belnodex.ttyclient.client.manager.ModuleManager
import dev.belnodex.ttyclient.client.modules.notifications.NotificationManager
import dev.belnodex.ttyclient.client.modules.notifications.NotificationsModule
import dev.belnodex.ttyclient.client.scripting.ScriptEngine
import dev.belnodex.ttyclient.client.scripting.ScriptEventDispatcher
import dev.belnodex.ttyclient.client.ui.Theme
import dev.belnodex.ttyclient.client.wiki.WikiManager
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ChatScreen
import org.lwjgl.glfw.GLFW
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The client entry point (fabric.mod.json): loads the configs and joins the parts together. */
object MainClient : ClientModInitializer {
    val LOGGER: Logger = LoggerFactory.getLogger("TTYClient")

    /** Kept equal to the version in fabric.mod.json. */
    const val VERSION = "1.0.0"

    private val clock = TimeElement { ConfigManager.timeHud }

    override fun onInitializeClient() {
        // Configs first: the commands' usage texts read the prefix when they are built.
        ConfigManager.load()
        Theme.loadFromConfig()
        TtyLog.install()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable -> TtyLog.recordCrash(thread, throwable) }

        CommandManager.register(LogCommand(), ScriptCommand(), ReloadCommand(), WikiCommand(), OptionsCommand(), ModuleCommand())
        // A prefixed line is a client command and never reaches the server; anything else goes
        // out unless a script cancels it.
        ClientSendMessageEvents.ALLOW_CHAT.register { message ->
            if (message.startsWith(CommandManager.prefix)) {
                CommandManager.execute(message)
                false
            } else {
                !ScriptEventDispatcher.dispatchSendChat(message)
            }
        }
        ClientSendMessageEvents.ALLOW_COMMAND.register { command -> !ScriptEventDispatcher.dispatchSendCommand(command) }
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            if (screen is ChatScreen) {
                ScreenKeyboardEvents.allowKeyPress(screen).register { _, event ->
                    // Tab on a prefixed line is ours; on other lines the game completes as usual.
                    if (event.key() != GLFW.GLFW_KEY_TAB || !screen.input.value.startsWith(CommandManager.prefix)) {
                        true
                    } else {
                        tabComplete(screen.input)
                        false
                    }
                }
            }
        }

        HotkeyManager.init()
        KeybindManager.load()

        ModuleManager.init(NotificationsModule)
        ModuleManager.loadAll()
        ModuleManager.registerAll()

        ScriptEngine.init()
        ScriptEventDispatcher.init()
        WikiManager.init()

        HudRenderCallback.EVENT.register { ctx, _ ->
            ScriptEngine.renderHud(ctx)
            clock.render(ctx)
            NotificationManager.render(ctx)
        }
        ClientLifecycleEvents.CLIENT_STOPPING.register { ScriptEngine.shutdown() }

        LOGGER.info("TTYClient $VERSION initialized")
    }

    /**
     * Fills in the word being typed from the matches that begin with it: with the only one and a
     * space, or with what they share. The matches are listed in chat as a shell does when there are
     * several or none fits; a `<placeholder>` is only listed, and without a fit the line stays.
     */
    private fun tabComplete(input: EditBox) {
        val line = input.value
        val matches = CommandManager.complete(line)
        if (matches.isEmpty()) return
        val head = if (' ' in line) line.substring(0, line.lastIndexOf(' ') + 1) else CommandManager.prefix
        val word = line.substring(head.length)
        val fits = matches.filter { it.startsWith(word, ignoreCase = true) && !it.startsWith("<") }
        if (fits.size == 1) {
            input.value = head + fits[0] + " "
        } else if (fits.isNotEmpty()) {
            input.value = head + fits.reduce { a, b -> a.commonPrefixWith(b, ignoreCase = true) }
        }
        if (matches.size > 1 || fits.isEmpty()) CommandManager.reply("§8" + matches.joinToString("  "))
    }
}
