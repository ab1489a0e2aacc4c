package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.config.ConfigManager
import dev.belnodex.ttyclient.mixin.accessors.ClientInputAccessor
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.player.ClientInput
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.player.Input
import net.minecraft.world.phys.Vec2
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

object ScriptEngine {

    private val HEADER_REGEX = Regex("""^--\s*tty,\s*type=(\w+)""")

    private val scriptDir: File get() = File(ConfigManager.baseDir, "scripts")

    private const val RUN_TIMEOUT_SECONDS = 5L * 60
    const val MAX_TIMEOUT_SECONDS = 24L * 3600

    internal val contexts = ConcurrentHashMap<String, ScriptContext>()

    @Volatile
    internal var rootCtx: ScriptContext? = null

    private val timeoutExecutor: ScheduledExecutorService =
        Executors.newScheduledThreadPool(1) { r -> Thread(r, "TTYClient-ScriptTimeout").apply { isDaemon = true } }

    @Volatile private var isShuttingDown = false

    internal val forcedInput: MutableSet<KeyMapping> = ConcurrentHashMap.newKeySet()

    data class WalkJob(
        val flagName: String,
        val dirX: Double,
        val dirZ: Double,
        val startX: Double,
        val startZ: Double,
        val blocks: Double
    )

    private val walkJobs = ConcurrentHashMap<ScriptContext, WalkJob>()

    fun startWalk(ctx: ScriptContext, flagName: String, dirX: Double, dirZ: Double, blocks: Double) {
        // Without a client or player nothing happens, and no flag is set.
        val mc = this.mc ?: return
        val player = mc.player ?: return
        setInputFlag(ctx, flagName, true)
        // Distance is measured from the position at this call. A walk this one replaces lets go of its key.
        walkJobs.put(ctx, WalkJob(flagName, dirX, dirZ, player.position().x, player.position().z, blocks))
            ?.let { if (it.flagName != flagName) setInputFlag(ctx, it.flagName, false) }
    }

    private fun setInputFlag(ctx: ScriptContext, name: String, down: Boolean) {
        when (name) {
            "forward" -> ctx.input.forward = down
            "backward" -> ctx.input.backward = down
            "left" -> ctx.input.left = down
            "right" -> ctx.input.right = down
        }
    }

    private val DEFAULT_HELLOWORLD = """
        -- tty, type=run
        -- Demo: Notifies "Hello World!" and logs it to the in-game chat once.
        
        tty.alert("Sample Lua Script", "Hello World!")
        tty.log("Hello World!")
    """.trimIndent()

    private val DEFAULT_AUTOGG = """
        -- tty, type=watch
        -- Demo: Replies "gg" whenever someone says "gg" or "ggs".
        
        local me = tostring(player.getName() or ""):lower()
        
        tty.on("chat", function(msg)
            if me ~= "" and msg:lower():find(me, 1, true) then return end
            
            for token in msg:lower():gmatch("[%w_]+") do
                if token == "gg" or token == "ggs" then
                    tty.wait(700)
                    player.sendChat("gg")
                    return
                end
            end
        end)
    """.trimIndent()

    private val DEFAULT_ROOT_SCRIPT = """
        -- tty.lua
        -- Root script, executes automatically at client startup.
        --
        -- Load shared modules with require() (scripts/lib/*.lua) and auto-start other scripts with runScript("name").
        -- Top-level code runs immediately at boot. Use the tty.on("join", function) event to do something each time you join a server.
        
        tty.log("TTYClient booted.")
        
        -- Auto-start a regular script at boot (uncomment to enable):
        -- runScript("autogg")
        
        -- Run something whenever the player joins a server:
        -- tty.on("join", function()
        --     tty.log("Joined a server")
        -- end)
    """.trimIndent()

    fun init() {
        // Defaults are written only when the scripts folder did not exist yet, so a default the
        // user deletes later is not recreated.
        val freshDir = !scriptDir.exists()
        scriptDir.mkdirs()
        if (freshDir) ensureDefaults()
        installInputTick()
        scheduleRootBoot()
    }

    private fun installInputTick() {
        ClientTickEvents.START_CLIENT_TICK.register(ClientTickEvents.StartTick { client ->
            val player = client.player ?: return@StartTick
            val combined = ScriptInput()
            for (ctx in contexts.values) if (ctx.running) combined.merge(ctx.input)
            rootCtx?.let { if (it.running) combined.merge(it.input) }

            // When no running script wants input, only the keys scripts had forced are released
            // and the rest of the tick is skipped.
            if (!combined.any()) {
                releaseForcedInput()
                return@StartTick
            }

            val o = client.options
            o.keyUp.setDown(combined.forward)
            o.keyDown.setDown(combined.backward)
            o.keyLeft.setDown(combined.left)
            o.keyRight.setDown(combined.right)
            o.keyJump.setDown(combined.jump)
            o.keyShift.setDown(combined.sneak)
            o.keySprint.setDown(combined.sprint)
            // Every movement key is added and then the unpressed ones are removed, so forcedInput
            // ends up holding only the keys scripts currently hold down.
            forcedInput += o.keyUp; forcedInput += o.keyDown; forcedInput += o.keyLeft; forcedInput += o.keyRight
            forcedInput += o.keyJump; forcedInput += o.keyShift; forcedInput += o.keySprint
            if (!combined.forward) forcedInput -= o.keyUp
            if (!combined.backward) forcedInput -= o.keyDown
            if (!combined.left) forcedInput -= o.keyLeft
            if (!combined.right) forcedInput -= o.keyRight
            if (!combined.jump) forcedInput -= o.keyJump
            if (!combined.sneak) forcedInput -= o.keyShift
            if (!combined.sprint) forcedInput -= o.keySprint

            player.input.keyPresses =
                Input(combined.forward, combined.backward, combined.left, combined.right, combined.jump, combined.sneak, combined.sprint)

            // Both or neither pressed gives 0. Forward plus left gives (1, 1), which normalizes to
            // about (0.707, 0.707), so diagonal movement is no faster.
            fun ax(p: Boolean, n: Boolean) = if (p == n) 0f else if (p) 1f else -1f
            val v = Vec2(ax(combined.left, combined.right), ax(combined.forward, combined.backward)).normalized()
            setMoveVectorRaw(player.input, v)

            // Sprint is only forced on here; dropping the sprint flag does not clear isSprinting.
            if (combined.sprint) player.isSprinting = true
            processWalks(player)
        })
    }

    private fun processWalks(player: LocalPlayer) {
        if (walkJobs.isEmpty()) return
        // A snapshot is iterated because entries are removed inside the loop.
        for ((ctx, job) in walkJobs.toList()) {
            if (!ctx.running) {
                walkJobs.remove(ctx)
                setInputFlag(ctx, job.flagName, false)
                continue
            }
            val pos = player.position()
            // Distance covered along the walk direction since the start position
            val proj = (pos.x - job.startX) * job.dirX + (pos.z - job.startZ) * job.dirZ
            // Example: with direction (1, 0), a start x of 10 and blocks 5, standing at x 15.2
            // gives proj 5.2 and ends the walk. Moving against the direction makes proj negative,
            // so the walk continues. proj is in blocks only when (dirX, dirZ) has length 1.
            if (proj >= job.blocks) {
                walkJobs.remove(ctx)
                setInputFlag(ctx, job.flagName, false)
            } else {
                // The flag is set again every tick, so the walk keeps moving even if the script
                // cleared that flag in the meantime.
                setInputFlag(ctx, job.flagName, true)
            }
        }
    }

    /**
     * Any exception from getInstance() yields null.
     */
    private val mc: Minecraft?
        get() = runCatching { Minecraft.getInstance() }.getOrNull()

    private fun releaseForcedInput() {
        for (kb in forcedInput) kb.setDown(false)
        forcedInput.clear()
    }

    internal fun setMoveVectorRaw(input: ClientInput, v: Vec2) {
        try {
            (input as ClientInputAccessor).setMoveVector(v)
        } catch (t: Throwable) {
            MainClient.LOGGER.error("Failed to set ClientInput moveVector via accessor", t)
        }
    }

    private fun scheduleRootBoot() {
        // The root script lives in the base dir, outside scriptDir, so visibleScripts never lists
        // it.
        val rootFile = File(ConfigManager.baseDir, "tty.lua")
        if (!rootFile.exists()) {
            try {
                rootFile.writeText(DEFAULT_ROOT_SCRIPT)
                MainClient.LOGGER.info("ScriptEngine: Generated ${rootFile.name}")
            } catch (e: Exception) {
                MainClient.LOGGER.error("ScriptEngine: Failed to write ${rootFile.name}", e)
            }
        }

        // Loads the root script once, on the first client tick
        ClientTickEvents.END_CLIENT_TICK.register(object : ClientTickEvents.EndTick {
            private var booted = false

            override fun onEndTick(client: Minecraft) {
                // The listener stays registered but returns at once after the first tick.
                if (booted) return
                booted = true
                loadRootScript(rootFile)
            }
        })
    }

    private fun loadRootScript(rootFile: File) {
        val ctx = ScriptContext(rootFile, ScriptType.RUN)
        // The root script has no timeout and is never in contexts, so stop() and stopAll() do not
        // touch it; only shutdownRoot() stops it.
        ctx.timeoutSeconds = null
        ctx.loadStore()
        TtyApi.install(ctx)
        // Only the root context gets runScript, and it is set after TtyApi.install.
        ctx.globals.set("runScript", object : OneArgFunction() {
            override fun call(name: LuaValue): LuaValue = LuaValue.valueOf(runScript(name.checkjstring()))
        })
        try {
            val chunk = ctx.globals.loadfile(rootFile.absolutePath)
            // The root chunk runs on the tick thread before start(). rootCtx is set only if it did
            // not throw, and long top-level code stalls that tick.
            chunk.invoke()
            ctx.start()
            ctx.invokeEvent("onBoot")
            rootCtx = ctx
            ScriptFeedback.info(ctx.basename, "Root script loaded.")
        } catch (t: Throwable) {
            MainClient.LOGGER.error("Script root '${ctx.basename}' crashed at boot", t)
            ScriptFeedback.error(ctx.basename, "Root script crashed: ${t.message}")
        }
    }

    private fun shutdownRoot() {
        rootCtx?.let {
            if (it.running) it.invokeEvent("shutdown")
            it.stop()
        }
        rootCtx = null
    }

    private fun ensureDefaults() {
        writeDefaultIfMissing("helloworld.lua", DEFAULT_HELLOWORLD)
        writeDefaultIfMissing("autogg.lua", DEFAULT_AUTOGG)
    }

    private fun writeDefaultIfMissing(name: String, content: String) {
        val target = File(scriptDir, name)
        if (target.exists()) return
        try {
            target.writeText(content)
            MainClient.LOGGER.info("ScriptEngine: Generated default script '${name}'")
        } catch (e: Exception) {
            MainClient.LOGGER.error("ScriptEngine: Failed to write default script '${name}'", e)
        }
    }

    fun shutdown() {
        // The flag is set before teardown so that callbacks firing during shutdown post nothing to
        // the client.
        isShuttingDown = true
        stopAll()
        shutdownRoot()
        timeoutExecutor.shutdownNow()
    }

    fun dir(): File = scriptDir
    fun timeoutExec(): ScheduledExecutorService = timeoutExecutor

    /**
     * A negative delay is clamped to 0 and the action runs on the client thread. After shutdown
     * the schedule is rejected and silently dropped.
     */
    fun scheduleOnClient(delayMs: Long, action: () -> Unit) {
        if (isShuttingDown || timeoutExecutor.isShutdown) return
        try {
            timeoutExecutor.schedule({
                // Checked again because shutdown can begin between scheduling and firing.
                if (!isShuttingDown) Minecraft.getInstance().execute { action() }
            }, delayMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
        }
    }

    fun reportError(basename: String, msg: String) = ScriptFeedback.error(basename, msg)

    fun scriptTypeOf(file: File): ScriptType? {
        if (!file.isFile) return null
        // An unreadable or empty file gives "", which never matches, so it is not treated as a
        // script. A valid header looks like "-- tty, type=run"; the type is case-insensitive but
        // "tty" is not.
        val first = takeFirstLineOrNull(file)?.trim().orEmpty()
        val m = HEADER_REGEX.find(first) ?: return null
        return when (m.groupValues[1].lowercase()) {
            "run" -> ScriptType.RUN
            "watch" -> ScriptType.WATCH
            else -> null
        }
    }

    fun visibleScripts(): List<File> =
        scriptDir.listFiles()?.filter { scriptTypeOf(it) != null }
            ?.sortedBy { it.name.lowercase() } ?: emptyList()

    fun runningScripts(): List<ScriptContext> = contexts.values.toList()

    val rootContext: ScriptContext? get() = rootCtx

    fun isRunning(basename: String): Boolean = contexts.containsKey(basenameKey(basename))

    fun runScript(relative: String): Boolean = runScript(resolveFile(relative), null)

    fun runScript(relative: String, timeoutSeconds: Long?): Boolean =
        runScript(resolveFile(relative), timeoutSeconds)

    fun runScript(file: File, timeoutSeconds: Long? = null): Boolean {
        val type = scriptTypeOf(file) ?: return false
        val basename = file.name
        // Any running instance with the same basename is stopped first, so starting a script again
        // replaces it rather than running it twice.
        stop(basename)

        val ctx = ScriptContext(file, type)
        // A positive value is used as is and 0 means no timeout. Null or a negative value falls
        // back to 300 s for RUN and no timeout for WATCH.
        ctx.timeoutSeconds =
            if (timeoutSeconds != null && timeoutSeconds > 0) timeoutSeconds
            else if (timeoutSeconds != null && timeoutSeconds == 0L) null
            else if (type == ScriptType.RUN) RUN_TIMEOUT_SECONDS
            else null

        ctx.loadStore()
        TtyApi.install(ctx)

        val chunk = try {
            ctx.globals.loadfile(file.absolutePath)
        } catch (t: Throwable) {
            ScriptFeedback.error(basename, "Parse error: ${t.message}")
            MainClient.LOGGER.error("Script parse error for '$basename'", t)
            return false
        }

        // The key is lowercased and always ends in ".lua", so "AutoGG" and "autogg.lua" share one
        // entry.
        val key = basenameKey(basename)
        contexts[key] = ctx
        ctx.start()

        val timeout = ctx.timeoutSeconds
        if (timeout != null) {
            ctx.timeoutTask = timeoutExecutor.schedule({
                // Removing this context's own entry acts as a claim: whichever of timeout, crash,
                // finish or stop removes it first is the only one that stops and reports; a copy
                // started again under the same name keeps its entry.
                if (contexts.remove(key, ctx)) {
                    ctx.stop()
                    ScriptFeedback.info(basename, "Killed by timeout (${formatTimeout(timeout)}).")
                }
            }, timeout, TimeUnit.SECONDS)
        }

        ScriptFeedback.info(basename, "Started (${type.name.lowercase()}${if (timeout != null) ", timeout ${formatTimeout(timeout)}" else ""}).")

        val thread = Thread({
            try {
                ctx.globals.set("__SCRIPT_NAME", LuaValue.valueOf(basename))
                ctx.runMain(chunk) { error ->
                    when {
                        error != null -> {
                            if (contexts.remove(key, ctx)) {
                                ctx.stop()
                                ScriptFeedback.error(basename, "Crashed while running: ${error.message}")
                                MainClient.LOGGER.error("Script '$basename' crashed", error)
                            }
                        }
                        // A main chunk that returns without error ends the script unless
                        // ctx.keepAlive() reports true.
                        !ctx.keepAlive() && contexts.remove(key, ctx) -> {
                            ctx.stop()
                            ScriptFeedback.info(basename, "Finished.")
                        }
                    }
                }
            } catch (t: Throwable) {
                if (contexts.remove(key, ctx)) {
                    ctx.stop()
                    ScriptFeedback.error(basename, "Crashed while running: ${t.message}")
                    MainClient.LOGGER.error("Script '$basename' crashed", t)
                }
            }
        }, "TTYClient-Script-$basename")
        // This is a daemon thread, so a script still running does not keep the JVM alive at exit.
        thread.isDaemon = true
        ctx.scriptThread = thread
        thread.start()

        return true
    }

    /**
     * Examples: 45 gives "45s", 90 gives "1m 30s", 300 gives "5m". Hours are not split, so 86400
     * gives "1440m".
     */
    private fun formatTimeout(seconds: Long): String {
        if (seconds < 60) return "${seconds}s"
        val m = seconds / 60
        val s = seconds % 60
        return if (s == 0L) "${m}m" else "${m}m ${s}s"
    }

    private fun resolveFile(relative: String): File {
        // "autogg" becomes "autogg.lua". Only the last path segment is kept, so "lib/x" resolves
        // to "x.lua" directly in scriptDir.
        val clean = relative.trim().let { if (it.endsWith(".lua")) it else "$it.lua" }
        if (clean.contains('/') || clean.contains('\\')) {
            val name = clean.substringAfterLast('/').substringAfterLast('\\')
            return File(scriptDir, name)
        }
        return File(scriptDir, clean)
    }

    fun stop(relative: String): Boolean {
        // The path is stripped and the name normalized the same way runScript builds its key, so
        // both forms match.
        val key = basenameKey(relative.substringAfterLast('/').substringAfterLast('\\'))
        val ctx = contexts.remove(key) ?: return false
        // Dropping the walk job keeps processWalks from pressing its flag again.
        walkJobs.remove(ctx)
        ctx.stop()
        ScriptFeedback.info(ctx.basename, "Stopped.")
        return true
    }

    fun stopAll() {
        // The keys are copied first because stop() removes from contexts.
        for (name in contexts.keys.toList()) stop(name)
    }

    fun renderHud(context: GuiGraphicsExtractor) {
        val mc = Minecraft.getInstance()
        val font = mc.font
        
        for (ctx in contexts.values.toList()) {
            if (!ctx.running) continue
            for (e in ctx.getHuds()) {
                try {
                    context.text(font, e.text, e.x, e.y, e.color, true)
                } catch (t: Throwable) {
                    MainClient.LOGGER.error("Script '${ctx.basename}' hud render failed: ${t.message}", t)
                }
            }
        }
        
        rootCtx?.let { root ->
            if (root.running) {
                for (e in root.getHuds()) {
                    try {
                        context.text(font, e.text, e.x, e.y, e.color, true)
                    } catch (t: Throwable) {
                        MainClient.LOGGER.error("Script '${root.basename}' hud render failed: ${t.message}", t)
                    }
                }
            }
        }
    }

    private fun basenameKey(basename: String): String {
        val lower = basename.lowercase()
        return if (lower.endsWith(".lua")) lower else "$lower.lua"
    }

    private fun takeFirstLineOrNull(file: File): String? = try {
        file.bufferedReader().use { it.readLine() }
    } catch (_: Exception) { null }
}
