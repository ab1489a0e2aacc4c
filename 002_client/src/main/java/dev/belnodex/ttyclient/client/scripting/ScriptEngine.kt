package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.config.ConfigManager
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
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Client-side script manager. Discovers Lua scripts under [dir] (the `scripts`
 * folder inside the config base directory), reads their leading header line,
 * and runs the configured mode:
 *
 *  - `watch`: stays alive, listening to events/hooks until it is stopped.
 *  - `run`  : executes its top-level code then stops on its own, unless it
 *             keeps itself alive.
 *
 * The root script `tty.lua` is never started via [runScript]; it is auto-loaded
 * (see [loadRootScript]) and has no timeout.
 *
 * `run` scripts are killed by a timeout (default 300s unless another one is given).
 */
object ScriptEngine {

    /**
     * Keyed by basenameKey, so "Foo" and "foo.lua" share one entry. Removing an entry is what
     * claims a script: timeout, crash, finish and stop each act only if their remove returns
     * non-null, so a script is stopped and reported once.
     */
    internal val contexts = ConcurrentHashMap<String, ScriptContext>()
    // The auto-loaded root script, or null while it is not loaded.
    internal var rootCtx: ScriptContext? = null
    private val HEADER_REGEX = Regex("""^--\s*tty,\s*type=(\w+)""")

    /** Default kill-timeout for `run` scripts. */
    private const val RUN_TIMEOUT_SECONDS = 300L

    /** Max allowed script timeout: 24 hours. */
    const val MAX_TIMEOUT_SECONDS = 86400L

    /* ---------- executors ---------- */

    private val timeoutExecutor: ScheduledExecutorService = Executors.newScheduledThreadPool(1) { r ->
        Thread(r, "TTYClient-ScriptTimeout").apply { isDaemon = true }
    }
    /**
     * The only thread for top-level script code. A run chunk that loops keeps it busy, so
     * top-level code of scripts started later waits behind it. Daemon threads here and in the
     * timeout pool don't hold the JVM open at exit.
     */
    private val scriptExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "TTYClient-ScriptMain").apply { isDaemon = true }
    }

    /* ---------- input plumbing ---------- */

    /** Keys currently forced DOWN by script input; released when no script holds input anymore. */
    internal val forcedInput: ConcurrentHashMap.KeySetView<KeyMapping, Boolean> = ConcurrentHashMap.newKeySet()

    /** Active walk jobs: context -> which hold-flag to release when the distance is reached. */
    private val walkJobs = ConcurrentHashMap<ScriptContext, WalkJob>()

    private val scriptDir: File get() = File(ConfigManager.baseDir, "scripts")

    /**
     * Any exception from getInstance becomes null, so callers return instead of throwing.
     */
    private val mc: Minecraft? get() = runCatching { Minecraft.getInstance() }.getOrNull()

    fun init() {
        // A freshly created scripts dir means this is a first install: seed the
        // default example scripts. On later startups an existing dir is left
        // untouched, so user edits to these files are kept.
        val fresh = !scriptDir.exists()
        scriptDir.mkdirs()
        if (fresh) ensureDefaults()
        installInputTick()
        scheduleRootBoot()
    }

    /** Holds the given input flag until the player has moved [blocks] along (dirX, dirZ). */
    fun startWalk(ctx: ScriptContext, flagName: String, dirX: Double, dirZ: Double, blocks: Double) {
        // Without a player the walk is silently not started.
        val p = mc?.player ?: return
        setInputFlag(ctx, flagName, true)
        // One walk per context: a new call replaces that context's job, with the start taken from
        // the current position.
        walkJobs[ctx] = WalkJob(flagName, dirX, dirZ, p.position().x, p.position().z, blocks)
    }

    /* =========================== input plumbing =========================== */

    /**
     * Per-client-tick: applies the first running script's active [ScriptInput]
     * to the real keybinds, the player's key presses and the [ClientInput] move vector.
     * The script value overrides the actual keys.
     */
    private fun installInputTick() {
        ClientTickEvents.START_CLIENT_TICK.register(ClientTickEvents.StartTick { client ->
            val player = client.player ?: return@StartTick
            // Prefer any running script's active input; fall back to the root script's.
            var src: ScriptInput? = null
            // Only one script's input is applied per tick. ConcurrentHashMap iteration order is
            // unspecified, so with several active scripts the winner is arbitrary. The root script
            // counts only when no registered script has any flag set.
            for (ctx in contexts.values) if (ctx.running && ctx.input.any()) { src = ctx.input; break }
            if (src == null) rootCtx?.let { if (it.running) it.input?.let { u -> if (u.any()) src = u } }
            val su = src
            if (su == null) {
                // Releases forced keys and clears the set, so each key is released once.
                releaseForcedInput()
                return@StartTick
            }

            val options = client.options
            // setDown runs with false too, so a flag a script clears releases the key in the same
            // tick, even if the player is physically holding it.
            options.keyUp.setDown(su.forward)
            options.keyDown.setDown(su.backward)
            options.keyLeft.setDown(su.left)
            options.keyRight.setDown(su.right)
            options.keyJump.setDown(su.jump)
            options.keyShift.setDown(su.sneak)
            options.keySprint.setDown(su.sprint)

            // Every key is added and the unheld ones removed below, leaving exactly the keys
            // forced down this tick.
            forcedInput.add(options.keyUp); forcedInput.add(options.keyDown)
            forcedInput.add(options.keyLeft); forcedInput.add(options.keyRight)
            forcedInput.add(options.keyJump); forcedInput.add(options.keyShift)
            forcedInput.add(options.keySprint)
            // Only keys that are actually held stay tracked for release.
            if (!su.forward) forcedInput.remove(options.keyUp)
            if (!su.backward) forcedInput.remove(options.keyDown)
            if (!su.left) forcedInput.remove(options.keyLeft)
            if (!su.right) forcedInput.remove(options.keyRight)
            if (!su.jump) forcedInput.remove(options.keyJump)
            if (!su.sneak) forcedInput.remove(options.keyShift)
            if (!su.sprint) forcedInput.remove(options.keySprint)

            val inp = Input(su.forward, su.backward, su.left, su.right, su.jump, su.sneak, su.sprint)
            player.input.keyPresses = inp

            // Move vector: per-axis full input, normalized by length
            // so diagonal movement doesn't exceed 1.0.
            fun axis(p: Boolean, n: Boolean) = if (p == n) 0f else if (p) 1f else -1f
            // x is left-positive and y forward-positive, and opposite keys cancel to 0.
            // Forward+left gives (1, 1), which normalizes to about (0.707, 0.707).
            val vec = Vec2(axis(su.left, su.right), axis(su.forward, su.backward)).normalized()
            setMoveVectorRaw(player.input, vec)

            // Sprint input: keep the player actually sprinting while it is held.
            if (su.sprint) player.setSprinting(true)

            // Distance-bounded walks: stop a hold once the player has travelled N blocks.
            processWalks(player)
        })

    }

    private fun processWalks(player: LocalPlayer) {
        if (walkJobs.isEmpty()) return
        for ((ctx, job) in walkJobs.toList()) {
            // A walk whose script is no longer running is dropped and its flag cleared.
            if (!ctx.running) { walkJobs.remove(ctx); setInputFlag(ctx, job.flagName, false); continue }
            val pos = player.position()
            // Distance is the displacement projected on (dirX, dirZ), which counts as blocks only
            // for a unit direction. With dir (0, 1), start z=10 and current z=13.5 this gives 3.5.
            // Moving the opposite way makes it negative.
            val projected = (pos.x - job.startX) * job.dirX + (pos.z - job.startZ) * job.dirZ
            if (projected >= job.blocks) {
                walkJobs.remove(ctx)
                setInputFlag(ctx, job.flagName, false)
            } else {
                // The flag is set again every tick, so a script clearing it mid-walk gets it back
                // until the distance is reached.
                setInputFlag(ctx, job.flagName, true)
            }
        }
    }

    data class WalkJob(
        val flagName: String,   // Input flag: "forward" | "left" | "right" | "backward"
        val dirX: Double,
        val dirZ: Double,
        val startX: Double,
        val startZ: Double,
        val blocks: Double,
    )

    /** Sets one ScriptInput movement bit; `flagName`: "forward" | "left" | "right" | "backward". */
    private fun setInputFlag(ctx: ScriptContext, flagName: String, down: Boolean) {
        /**
         * Unknown flag names are ignored.
         */
        when (flagName) {
            "forward" -> ctx.input.forward = down
            "left" -> ctx.input.left = down
            "right" -> ctx.input.right = down
            "backward" -> ctx.input.backward = down
        }
    }

    private fun releaseForcedInput() {
        for (kb in forcedInput) kb.setDown(false)
        forcedInput.clear()
    }

    /** Sets [ClientInput]'s private `moveVector` via reflection. */
    private fun setMoveVectorRaw(input: ClientInput, vec: Vec2) {
        try {
            // Looked up on every call, i.e. every tick. A failure is logged each time but doesn't
            // stop the rest of the tick handler.
            val f = ClientInput::class.java.getDeclaredField("moveVector")
            f.isAccessible = true
            f.set(input, vec)
        } catch (t: Throwable) {
            MainClient.LOGGER.error("Failed to set ClientInput moveVector via reflection", t)
        }
    }

    /* =========================== discovery / listing =========================== */

    fun dir(): File = scriptDir

    fun timeoutExec(): ScheduledExecutorService = timeoutExecutor

    /** Runs [action] on the client thread after [delayMs] milliseconds. */
    fun scheduleOnClient(delayMs: Long, action: () -> Unit) {
        // Waits on the timeout thread, then hops to the client thread. Negative delays run as soon
        // as possible.
        timeoutExecutor.schedule(Runnable {
            Minecraft.getInstance().execute { action() }
        }, delayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }

    /** Visible (header-detected) scripts, sorted by name. */
    fun visibleScripts(): List<File> =
        (scriptDir.listFiles() ?: emptyArray())
            .filter { scriptTypeOf(it) != null }
            .sortedBy { it.name }

    /** Currently running/loaded scripts. */
    fun runningScripts(): List<ScriptContext> = contexts.values.toList()

    /**
     * Case-insensitive with an optional ".lua", but path separators are not stripped here.
     */
    fun isRunning(basename: String): Boolean = contexts.containsKey(basenameKey(basename))

    /* =========================== lifecycle =========================== */

    /** Runs `name.lua`. Returns false if the script isn't valid. Restarts it if already loaded. */
    fun runScript(relative: String): Boolean = runScript(resolveFile(relative), null)

    /**
     * Runs `name.lua` with an explicit kill-timeout in seconds. `null` = mode default
     * ([RUN_TIMEOUT_SECONDS] for `run`, none for `watch`); `0` = no timeout even for `run`;
     * anything else overrides the default.
     */
    fun runScript(relative: String, timeoutSeconds: Long?): Boolean = runScript(resolveFile(relative), timeoutSeconds)

    /** Resolves a script name/path to a file directly under [dir] (any `/`/`\` parts are stripped). */
    private fun resolveFile(relative: String): File {
        val rel = relative.trim().let { if (it.endsWith(".lua")) it else "$it.lua" }
        // Only the last path segment is kept, so "lib/x" resolves to scripts/x.lua.
        val name = if ('/' in rel || '\\' in rel) rel.substringAfterLast('/').substringAfterLast('\\') else rel
        return File(scriptDir, name)
    }

    fun runScript(file: File, timeoutSeconds: Long? = null): Boolean {
        val type = scriptTypeOf(file) ?: return false
        val basename = file.name

        stop(basename) // idempotent restart

        // A negative timeout matches neither explicit branch and falls back to the mode default.
        val ctx = ScriptContext(file, type).apply { this.timeoutSeconds = when {
            timeoutSeconds != null && timeoutSeconds > 0 -> timeoutSeconds  // explicit override
            timeoutSeconds != null && timeoutSeconds == 0L -> null          // explicit: never kill
            type == ScriptType.RUN -> RUN_TIMEOUT_SECONDS                   // default for run
            else -> null                                                    // default for watch
        } }
        ctx.loadStore()
        TtyApi.install(ctx)

        // The chunk is parsed before the context is registered, so a syntax error never leaves an
        // entry in contexts. The old instance was already stopped above.
        val chunkFn = try {
            ctx.globals.loadfile(file.absolutePath)
        } catch (e: Throwable) {
            ScriptFeedback.error(basename, "Parse error: ${e.message}")
            MainClient.LOGGER.error("Script parse error for '$basename'", e)
            return false
        }

        val key = basenameKey(basename)
        contexts[key] = ctx
        ctx.start()

        // Arm the timeout (it only acts if the script is still registered).
        val timeoutSec = ctx.timeoutSeconds
        // Only run scripts arm a kill timer.
        if (timeoutSec != null && type == ScriptType.RUN) {
            ctx.timeoutTask = timeoutExecutor.schedule(Runnable {
                if (contexts.remove(basenameKey(basename)) != null) {
                    ctx.stop()
                    ScriptFeedback.info(basename, "Killed by timeout (${formatTimeout(timeoutSec)}).")
                }
            }, timeoutSec, TimeUnit.SECONDS)
        }

        ScriptFeedback.info(basename, "Started (${type.name.lowercase(Locale.ROOT)}${if (timeoutSec != null) ", timeout ${formatTimeout(timeoutSec)}" else ""}).")

        // Execute top-level code off the client thread (chunk may loop in run mode).
        scriptExecutor.execute {
            try {
                ctx.globals.set("__SCRIPT_NAME", LuaValue.valueOf(basename))
                ctx.runMain(chunkFn) { err ->
                    if (err != null) {
                        // Only the path that still owns the entry stops and reports. A concurrent
                        // stop or timeout has already done both.
                        if (contexts.remove(key) != null) {
                            ctx.stop()
                            ScriptFeedback.error(basename, "Crashed while running: ${err.message}")
                            MainClient.LOGGER.error("Script '$basename' crashed", err)
                        }
                    } else if (contexts.containsKey(key) && !ctx.keepAlive()) {
                        contexts.remove(key)
                        ctx.stop()
                        ScriptFeedback.info(basename, "Finished.")
                    }
                }
            } catch (t: Throwable) {
                if (contexts.remove(key) != null) {
                    ctx.stop()
                    ScriptFeedback.error(basename, "Crashed while running: ${t.message}")
                    MainClient.LOGGER.error("Script '$basename' crashed", t)
                }
            }
        }
        return true
    }

    /**
     * 45 gives "45s", 120 gives "2m", 90 gives "1m 30s", and the 86400 maximum gives "1440m".
     */
    private fun formatTimeout(seconds: Long): String = when {
        seconds < 60 -> "${seconds}s"
        seconds % 60 == 0L -> "${seconds / 60}m"
        else -> "${seconds / 60}m ${seconds % 60}s"
    }

    fun stop(relative: String): Boolean {
        // Directory parts are stripped and the match ignores case, so "sub/AutoGG" stops
        // autogg.lua.
        val key = basenameKey(relative.substringAfterLast('/').substringAfterLast('\\'))
        val ctx = contexts.remove(key) ?: return false
        ctx.stop()
        ScriptFeedback.info(ctx.basename, "Stopped.")
        return true
    }

    fun stopAll() {
        // Iterates a snapshot because stop removes keys.
        for (key in contexts.keys.toList()) stop(key)
    }

    /** Draws the HUD text entries of every running script. */
    fun renderHud(context: GuiGraphicsExtractor) {
        val mc = Minecraft.getInstance()
        val font = mc.font
        for (ctx in contexts.values.toList()) {
            if (!ctx.running) continue
            for (t in ctx.huds) {
                try {
                    // Opaque red (ARGB) with shadow. toInt() is needed because the literal exceeds
                    // Int range.
                    context.text(font, t.text, t.x, t.y, 0xFFFF0000.toInt(), true)
                } catch (t2: Throwable) {
                    // per-script isolation: a failing hud entry must never crash the game
                    MainClient.LOGGER.error("Script '${ctx.basename}' hud render failed: ${t2.message}", t2)
                }
            }
        }
    }

    fun shutdown() {
        stopAll()
        shutdownRoot()
        timeoutExecutor.shutdownNow()
    }

    /* =========================== default scripts =========================== */

    private val DEFAULT_HELLOWORLD = """
-- tty, type=run
-- Demo: Notifies "Hello World!" and logs it to the in-game chat once.

tty.alert("Sample Lua Script", "Hello World!")
tty.log("Hello World!")
    """.trimIndent()

    private val DEFAULT_AUTOGG = """
-- tty, type=watch
-- Demo: Replies "gg" whenever someone says "gg" or "ggs".

local me = tostring(player.name() or ""):lower()

tty.on("chat", function(msg)
    if me ~= "" and msg:lower():find(me, 1, true) then return end
    
    for token in msg:lower():gmatch("[%w_]+") do
        if token == "gg" or token == "ggs" then
            tty.wait(700)
            tty.sendChat("gg")
            return
        end
    end
end)
    """.trimIndent()

    /* =========================== root script (tty.lua) =========================== */

    private val DEFAULT_ROOT_SCRIPT = """
-- tty.lua
-- Root script, executes automatically at client startup.
--
-- Load shared modules with require() (scripts/lib/*.lua) and auto-start other scripts with runScript("name").
--
-- Events:
--   top-level code -> runs immediately at boot (onBoot)
--   tty.onJoin(function) -> runs each time you join a server

tty.log("TTYClient booted.")

-- Auto-start a regular script at boot (uncomment to enable):
-- runScript("autogg")

-- Run something whenever the player joins a server:
-- tty.onJoin(function()
--     tty.log("Joined a server")
-- end)
    """.trimIndent()

    /** Writes the default `tty.lua` if missing and defers loading it until the client GUI exists. */
    private fun scheduleRootBoot() {
        val rootFile = File(ConfigManager.baseDir, "tty.lua")
        if (!rootFile.exists()) {
            try {
                rootFile.writeText(DEFAULT_ROOT_SCRIPT)
                MainClient.LOGGER.info("ScriptEngine: Generated " + rootFile.name)
            } catch (e: Exception) {
                MainClient.LOGGER.error("ScriptEngine: Failed to write " + rootFile.name, e)
            }
        }
        
        // Load on the first end-tick where the client GUI exists.
        ClientTickEvents.END_CLIENT_TICK.register(object : ClientTickEvents.EndTick {
            var done = false
            override fun onEndTick(client: Minecraft) {
                // One-shot. The listener stays registered but returns at once after the first
                // load.
                if (done || client.gui == null) return
                done = true
                loadRootScript(rootFile)
            }
        })
    }

    private fun loadRootScript(rootFile: File) {
        // The root context is never put in contexts, so stop, stopAll and isRunning never see it.
        // Only shutdownRoot stops it.
        val ctx = ScriptContext(rootFile, ScriptType.RUN).apply { timeoutSeconds = null }
        ctx.loadStore()
        TtyApi.install(ctx)

        // This global exists only in the root script. It returns nothing to Lua, and failures are
        // reported under the root's name.
        ctx.globals.set("runScript", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                val target = arg.tojstring()
                val success = runScript(target)
                if (!success) {
                    ScriptFeedback.error(ctx.basename, "runScript failed for '${arg.tojstring()}'")
                }
                return LuaValue.NONE
            }
        })

        try {
            // Boot synchronously: load and execute the main body on the calling (client) thread,
            // unlike scripts started via `runScript`.
            ctx.globals.loadfile(rootFile.absolutePath).invoke()
            ctx.start()
            ctx.invokeEvent("onBoot")
            rootCtx = ctx
            ScriptFeedback.info(ctx.basename, "Root script loaded.")
        } catch (t: Throwable) {
            MainClient.LOGGER.error("Script root '${ctx.basename}' crashed at boot", t)
            ScriptFeedback.error(ctx.basename, "Root script crashed: ${t.message}")
        }
    }

    /** Fires `onJoin` on the running root script. */
    fun fireRootJoin() {
        rootCtx?.let { if (it.running) it.invokeEvent("onJoin") }
    }

    private fun shutdownRoot() {
        rootCtx?.stop()
        rootCtx = null
    }

    /** Fills in the shipped example scripts, but only on a fresh startup when
     *  the scripts folder did not exist yet, and only for scripts missing from the
     *  folder (existing ones - including any user edits - are left untouched).
     *  Called once by [init] before any script is discovered. */
    private fun ensureDefaults() {
        writeDefaultIfMissing("helloworld.lua", DEFAULT_HELLOWORLD)
        writeDefaultIfMissing("autogg.lua", DEFAULT_AUTOGG)
    }

    private fun writeDefaultIfMissing(name: String, content: String) {
        val target = File(scriptDir, name)
        // Existing files are never overwritten.
        if (target.exists()) return
        try {
            target.writeText(content)
            MainClient.LOGGER.info("ScriptEngine: Generated default script '$name'")
        } catch (e: Exception) {
            MainClient.LOGGER.error("ScriptEngine: Failed to write default script '$name'", e)
        }
    }

    /* =========================== internals =========================== */

    private fun basenameKey(basename: String): String {
        // "AutoGG.LUA" becomes "autogg.lua", and "Foo" becomes "foo.lua".
        val lc = basename.lowercase(Locale.ROOT)
        return if (lc.endsWith(".lua")) lc else "$lc.lua"
    }

    /**
     * An empty file yields null from readLine, and a read error also yields null. Either way the
     * file has no type.
     */
    private fun takeFirstLineOrNull(file: File): String? = try {
        file.bufferedReader().use { it.readLine() }
    } catch (e: Exception) {
        null
    }

    /** Mode from the leading `-- tty, type=...` header, or null. */
    fun scriptTypeOf(file: File): ScriptType? {
        if (!file.isFile) return null
        // Only the first line counts, with surrounding whitespace trimmed. The "tty" prefix is
        // case-sensitive, but the type word is lowercased below, so "type=RUN" works.
        val firstLine = takeFirstLineOrNull(file)?.trim().orEmpty()
        val match = HEADER_REGEX.find(firstLine) ?: return null
        return when (match.groupValues[1].lowercase(Locale.ROOT)) {
            "watch" -> ScriptType.WATCH
            "run" -> ScriptType.RUN
            else -> null
        }
    }
}
