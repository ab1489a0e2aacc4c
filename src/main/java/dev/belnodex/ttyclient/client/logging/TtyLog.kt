package dev.belnodex.ttyclient.client.logging

import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.config.ConfigManager
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.layout.PatternLayout
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque

/**
 * Client-wide log visibility:
 *
 *  * installs a root [Log4J appender][AbstractAppender] so that every line logged
 *    through the root logger is also captured into an in-memory ring buffer, and —
 *    when live mode is on — queued for the local client chat, flushed a few lines
 *    per client tick;
 *  * provides [recordCrash], which appends a timestamped stack trace to
 *    `logs/errors.log` under [ConfigManager.baseDir].
 */
object TtyLog {

    /**
     * The appender drops any line containing this marker, and every chat-bound line carries it, so
     * chat lines that get logged again are not captured a second time.
     */
    private val sentinel = "[TTYLOG]"

    /**
     * The oldest lines are dropped beyond this many.
     */
    private const val bufferSize = 2000

    /**
     * Chat output is rate-limited; a burst of 100 lines drains over 5 ticks.
     */
    private const val linesPerTick = 20

    /** When set, log lines are also pushed into the client chat. */
    @Volatile
    var live: Boolean = false

    private val buffer = ArrayDeque<String>()

    private val bufferLock = Any()

    private val pending = ArrayDeque<String>()

    private val pendingLock = Any()

    private val timestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Install the appender and the live→chat drain tick. */
    fun install() {
        installLiveAppender()
        ClientTickEvents.END_CLIENT_TICK.register { drainPendingToChat() }
    }

    /** Snapshot of the most recent [n] buffered log lines (a bounded ring buffer). */
    fun lastLines(n: Int): List<String> = synchronized(bufferLock) { buffer.toList().takeLast(n) }

    /**
     * Wire a Log4j2 [AbstractAppender] onto the root logger. Any failure (for example
     * the active context not being a Log4j-Core one) is logged and otherwise ignored.
     */
    private fun installLiveAppender() {
        try {
            val context = LogManager.getContext(false) as LoggerContext
            val config = context.configuration
            val layout = PatternLayout.newBuilder()
                .withPattern("%d{HH:mm:ss} [%t/%level] %c: %msg%n")
                .build()
            val appender = object : AbstractAppender("TTYClientLiveLog", null, layout, true, null) {
                override fun append(event: LogEvent) {
                    val s = layout.toSerializable(event).toString()
                    val raw = s.trimEnd('\n', '\r', ' ')
                    // Lines that are blank after trimming the layout's newline are ignored.
                    if (raw.isEmpty() || raw.contains(sentinel)) return
                    synchronized(bufferLock) {
                        buffer.addLast(raw)
                        while (buffer.size > bufferSize) buffer.removeFirst()
                    }
                    // Lines are queued for chat only while live mode is on; earlier lines stay in
                    // the buffer only.
                    if (live) {
                        synchronized(pendingLock) { pending.addLast("$sentinel ${event.level} $raw") }
                    }
                }
            }
            appender.start()
            config.addAppender(appender)
            val loggerConfig = config.getLoggerConfig("")
            // Null level and filter attach the appender for every level the root logger passes.
            loggerConfig.addAppender(appender, null, null)
            // Without this, existing loggers keep the old configuration and never reach the new
            // appender.
            context.updateLoggers()
        } catch (t: Throwable) {
            MainClient.LOGGER.error("TtyLog: could not install live log appender", t)
        }
    }

    /** Push up to [linesPerTick] pending log lines into the local client chat. */
    private fun drainPendingToChat() {
        val batch: List<String> = synchronized(pendingLock) {
            // Returns from drainPendingToChat itself, not just the lock block.
            if (pending.isEmpty()) return
            val take = minOf(pending.size, linesPerTick)
            List(take) { pending.removeFirst() }
        }
        // Chat messages are added after the lock is released, so appender threads are not blocked
        // by chat work.
        val mc = Minecraft.getInstance()
        for (line in batch) {
            mc.gui.hud.chat.addClientSystemMessage(Component.literal(line))
        }
    }

    /** Record a fatal/uncaught [throwable] on [thread] into the client-side error log. */
    fun recordCrash(thread: Thread, throwable: Throwable) {
        // Logged before the file write, so the trace is kept even if writing fails.
        MainClient.LOGGER.error("Uncaught exception on thread '{}'", thread.name, throwable)
        try {
            val file = File(File(ConfigManager.baseDir, "logs"), "errors.log")
            file.parentFile?.mkdirs()
            val sw = StringWriter()
            throwable.printStackTrace(PrintWriter(sw))
            file.appendText("[${LocalDateTime.now().format(timestamp)}] Uncaught on '${thread.name}': $sw")
        } catch (t: Throwable) {
            MainClient.LOGGER.error("TtyLog: could not write crash record", t)
        }
    }
}
