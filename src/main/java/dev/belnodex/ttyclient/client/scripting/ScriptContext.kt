/*
 * Holds the state of one running Lua script and runs its code as Lua coroutines on the client
 * thread. Event calls look up handlers by lowercased name and start each in a fresh coroutine.
 * When a coroutine yields, advance resumes it later through ScriptEngine, after any delay that
 * waitMs queued just before the yield. Intervals, a JSON key-value store, HUD text, held keys and
 * spawned shell processes are tracked here so that stop can end them all. start must be called
 * before any event runs, because invokeEvent, invokeCancellable and the interval code do nothing
 * while running is false.
 */
package dev.belnodex.ttyclient.client.scripting

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.config.ConfigManager
import dev.belnodex.ttyclient.mixin.accessors.KeyMappingAccessor
import net.minecraft.client.KeyMapping
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.jse.JsePlatform
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ScriptContext(
    val file: File,
    val type: ScriptType
) {
    val basename: String get() = file.name
    val globals: Globals = JsePlatform.standardGlobals()
    /**
     * Handler lists keyed by lowercased event name; copy-on-write lists let a handler register
     * another handler while its list is being iterated.
     */
    private val handlers = ConcurrentHashMap<String, CopyOnWriteArrayList<LuaValue>>()
    val startedAt: Instant = Instant.now()
    /**
     * timeoutTask is cancelled without interrupting in stop, so a timeout action that has already
     * begun still finishes.
     */
    var timeoutSeconds: Long? = null
    var timeoutTask: ScheduledFuture<*>? = null
    @Volatile var running: Boolean = false
        private set
    /**
     * Tick counts added through addTickInterval; values of zero or less are never stored.
     */
    private val tickIntervals = CopyOnWriteArraySet<Long>()
    var lastHealth: Double? = null
    var wasDead: Boolean = false
    var lastInventoryState: Map<Int, Pair<String, Int>>? = null
    var lastEffectState: Set<String>? = null

    fun start() {
        running = true
        stopRequested.set(false)
    }

    fun stop() {
        // Returns early only when the script is already stopped and a stop was requested, so a
        // second call does no cleanup twice.
        if (!running && stopRequested.get()) return
        try {
            // Stop handlers run before running is cleared, since invokeEvent skips every handler
            // once running is false.
            invokeEvent("stop")
        } catch (e: Throwable) {
            MainClient.LOGGER.warn("Error in stop handler for script '$basename'", e)
        }

        running = false
        stopRequested.set(true)

        // The store is written only when storeSet changed it since the last load or save.
        if (storeDirty.get()) {
            persistStore()
        }

        for (process in spawnedProcesses) {
            try {
                if (process.isAlive) process.destroyForcibly()
            } catch (e: Throwable) {
                MainClient.LOGGER.warn("Failed to kill process for script '$basename'", e)
            }
        }
        spawnedProcesses.clear()

        // Clearing handlers makes keepAlive false unless tick intervals remain.
        handlers.clear()
        timeoutTask?.cancel(false)
        timeoutTask = null
        // Flags are set to false rather than removed, so timers already armed see the false flag
        // in fireInterval and do not rearm.
        for (id in intervalActive.keys) intervalActive[id] = false
        intervalFns.clear()
        // Only keys this script pressed are released, so keys the player holds are left alone.
        releaseAllInputKeys()
        input.reset()
        huds.clear()
        moduleCache.clear()

        // The interrupt wakes a thread sleeping in directSleep; that loop also stops on the stop
        // flag.
        scriptThread?.interrupt()
        scriptThread = null
    }

    /**
     * A press also adds one click to the key's click count, so it registers as a click as well as
     * a held key.
     */
    fun pressInputKey(key: KeyMapping, down: Boolean) {
        if (down) {
            pressedInputKeys.add(key)
            key.setDown(true)
            clickInputKey(key)
        } else {
            pressedInputKeys.remove(key)
            key.setDown(false)
        }
    }

    /**
     * Goes through the mixin accessor; if that fails, the error is logged and the key stays down.
     */
    private fun clickInputKey(key: KeyMapping) {
        try {
            val accessor = key as KeyMappingAccessor
            accessor.setClickCount(accessor.clickCount + 1)
        } catch (e: Throwable) {
            MainClient.LOGGER.error("Script '$basename' failed to register input click", e)
        }
    }

    fun isInputKeyPressed(key: KeyMapping): Boolean = pressedInputKeys.contains(key)

    fun releaseAllInputKeys() {
        for (key in pressedInputKeys) key.setDown(false)
        pressedInputKeys.clear()
    }

    /**
     * Names are lowercased, so "Tick" and "tick" share one list; registering the same function
     * twice runs it twice.
     */
    fun registerHandler(action: String, handler: LuaValue) {
        val key = action.lowercase()
        handlers.getOrPut(key) { CopyOnWriteArrayList() }.add(handler)
    }

    /**
     * Handler lists are never removed one by one, so a present key means at least one handler was
     * registered since the last stop.
     */
    fun hasHandler(action: String): Boolean {
        val key = action.lowercase()
        return handlers.containsKey(key)
    }

    /**
     * True while any handler, any active interval or any tick interval remains.
     */
    fun keepAlive(): Boolean {
        return handlers.isNotEmpty() || intervalActive.values.any { it } || tickIntervals.isNotEmpty()
    }

    fun invokeEvent(action: String, vararg args: LuaValue) {
        val key = action.lowercase()
        val list = handlers[key] ?: return
        // Checked after the lookup, so nothing runs before start or after stop.
        if (!running) return
        for (handler in list) {
            try {
                startCoroutine(handler, args)
            } catch (e: LuaError) {
                MainClient.LOGGER.error("Script '$basename' handler '$action' failed: ${e.message}", e)
                fireErrorEvent(e)
            } catch (e: Throwable) {
                MainClient.LOGGER.error("Script '$basename' handler '$action' crashed: ${e.message}", e)
                fireErrorEvent(e)
            }
        }
    }

    /**
     * Error handlers are called directly with the message, or "Unknown error" when it is null,
     * rather than in a coroutine; their own failures are only logged.
     */
    private fun fireErrorEvent(error: Throwable) {
        try {
            val errorHandlers = handlers["error"] ?: return
            val errorMsg = LuaValue.valueOf(error.message ?: "Unknown error")
            for (handler in errorHandlers) {
                try { handler.call(errorMsg) } catch (e: Throwable) {
                    MainClient.LOGGER.error("Error in error handler for script '$basename'", e)
                }
            }
        } catch (e: Throwable) {
            MainClient.LOGGER.error("Failed to fire onError event for script '$basename'", e)
        }
    }

    /**
     * Handlers signal cancellation by setting the Lua global cancelled to true. Only what a
     * handler sets before its first yield is seen, because the rest of it runs later on a
     * scheduled resume.
     */
    fun invokeCancellable(action: String, vararg args: LuaValue): Boolean {
        val key = action.lowercase()
        val list = handlers[key] ?: return false
        if (!running) return false
        // Reset first so a value left over from an earlier event cannot cancel this one.
        globals.set("cancelled", LuaValue.FALSE)
        for (handler in list) {
            try {
                startCoroutine(handler, args)
            } catch (e: LuaError) {
                MainClient.LOGGER.error("Script '$basename' handler '$action' failed: ${e.message}", e)
                fireErrorEvent(e)
            } catch (e: Throwable) {
                MainClient.LOGGER.error("Script '$basename' handler '$action' crashed: ${e.message}", e)
                fireErrorEvent(e)
            }
        }
        // Read and then reset to false, so a later event starts clean.
        val cancelled = globals.get("cancelled").toboolean()
        globals.set("cancelled", LuaValue.FALSE)
        return cancelled
    }

    fun getTickIntervals(): Set<Long> = tickIntervals.toSet()

    /**
     * Runs main synchronously on the calling thread and hands onDone either null or the thrown
     * error; it is not wrapped in a coroutine.
     */
    fun runMain(main: LuaValue, onDone: (Throwable?) -> Unit) {
        try {
            main.invoke()
            onDone(null)
        } catch (t: Throwable) {
            onDone(t)
        }
    }

    /**
     * With no arguments the coroutine is resumed with NONE, so the handler sees no parameters
     * instead of one nil.
     */
    private fun startCoroutine(handler: LuaValue, args: Array<out LuaValue>) {
        val co = coroutineCreate().call(handler)
        if (args.isEmpty()) advance(co, LuaValue.NONE)
        else advance(co, LuaValue.varargsOf(args))
    }

    /**
     * Runs the coroutine until it finishes, fails or yields. On a yield it takes the delay at the
     * head of pendingWait and schedules the next resume; for example, waitMs(500) queues 500 and
     * yields, so this schedules advance 500 ms later.
     */
    private fun advance(co: LuaValue, args: Varargs) {
        val resumed = coroutineResume().invoke(co, args)
        val status = coroutineStatus().call(co).tojstring()
        // The first value from resume is false when the coroutine raised an error, and the second
        // value is the message.
        if (!resumed.arg1().toboolean()) {
            val errorMsg = if (resumed.narg() > 1) resumed.arg(2).tojstring() else "unknown error"
            MainClient.LOGGER.error("Script '$basename' coroutine failed: $errorMsg")
            ScriptEngine.reportError(basename, "Coroutine error: $errorMsg")
            // resume returns a handler's error instead of throwing it, so the error handlers are
            // called from here.
            fireErrorEvent(LuaError(errorMsg))
            return
        }
        when (status) {
            "dead" -> return
            "suspended" -> {
                // When stopping, the queued delay is dropped and the coroutine is never resumed
                // again.
                if (!running || stopRequested.get()) {
                    pendingWait.poll()
                    return
                }
                // -1 means the yield did not come from waitMs, so the coroutine resumes on the
                // next scheduled run with zero delay.
                val wait = pendingWait.poll() ?: -1L
                if (wait >= 0) {
                    ScriptEngine.scheduleOnClient(wait) { advance(co, LuaValue.NONE) }
                } else {
                    ScriptEngine.scheduleOnClient(0) { advance(co, LuaValue.NONE) }
                }
            }
            else -> MainClient.LOGGER.warn("Script '$basename': unexpected coroutine status '$status'")
        }
    }

    @Volatile var scriptThread: Thread? = null
    private val stopRequested = AtomicBoolean(false)

    /**
     * The delay is queued before the yield so that advance, which runs right after the yield
     * returns control, finds it.
     */
    fun waitMs(ms: Long) {
        pendingWait.add(ms)
        try {
            globals.get("coroutine").get("yield").call()
        } catch (_: Throwable) {
            // Yield failed (not inside a coroutine): block the current thread instead
            pendingWait.poll()
            if (stopRequested.get()) throw LuaError("script stopped")
            directSleep(ms)
        }
    }

    /**
     * Sleeps in slices of at most 50 ms so that a stop is noticed within about 50 ms. For example,
     * 120 ms sleeps 50, 50 and then 20. A negative value returns at once, and an interrupt
     * restores the flag and ends the wait early. A stopped script ends here with "script stopped",
     * as in waitMs.
     */
    fun directSleep(ms: Long) {
        val end = System.currentTimeMillis() + ms.coerceAtLeast(0)
        while (running && !stopRequested.get()) {
            val remaining = end - System.currentTimeMillis()
            if (remaining <= 0) break
            try {
                Thread.sleep(remaining.coerceAtMost(50))
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }
        if (stopRequested.get()) throw LuaError("script stopped")
    }
    private val pendingWait = ConcurrentLinkedQueue<Long>()

    /**
     * Zero or negative tick counts are ignored.
     */
    fun addTickInterval(n: Long) {
        if (n > 0) tickIntervals.add(n)
    }

    /**
     * Ids start at 1 and increase with each interval; cleared ids are not reused.
     */
    private var intervalSeq: Long = 0
    private val intervalFns = ConcurrentHashMap<Long, LuaValue>()
    private val intervalActive = ConcurrentHashMap<Long, Boolean>()

    /**
     * The delay is at least 1 ms, so scheduleInterval(0, fn) repeats every 1 ms of timer time; the
     * returned id is what clearInterval takes.
     */
    fun scheduleInterval(ms: Long, fn: LuaValue): Long {
        val id = ++intervalSeq
        intervalFns[id] = fn
        intervalActive[id] = true
        armInterval(id, ms.coerceAtLeast(1))
        return id
    }

    /**
     * A run that is already queued checks the flag and returns without calling fn.
     */
    fun clearInterval(id: Long) {
        intervalActive[id] = false
        intervalFns.remove(id)
    }

    /**
     * The timer thread only waits; the call is handed to the client thread so Lua code never runs
     * on the timer thread.
     */
    private fun armInterval(id: Long, ms: Long) {
        if (!running || intervalActive[id] != true) return
        ScriptEngine.timeoutExec().schedule({
            ScriptEngine.scheduleOnClient(0) {
                fireInterval(id, ms)
            }
        }, ms, TimeUnit.MILLISECONDS)
    }

    /**
     * Each run rearms itself after fn starts, even if fn throws, so an error does not end the
     * interval; only clearInterval or stop does.
     */
    private fun fireInterval(id: Long, ms: Long) {
        if (!running || intervalActive[id] != true) return
        val fn = intervalFns[id]
        if (fn != null) {
            try {
                startCoroutine(fn, emptyArray())
            } catch (e: Throwable) {
                MainClient.LOGGER.error("Script '$basename' interval #$id failed: ${e.message}", e)
            }
        }
        // The next delay is counted from this run, so the period is ms plus the time until the
        // client thread picks up the task.
        armInterval(id, ms)
    }

    private val moduleCache = ConcurrentHashMap<String, LuaValue>()

    /**
     * Names are trimmed, so " util " and "util" share one cache entry.
     */
    fun requireModule(name: String): LuaValue {
        val key = name.trim()
        moduleCache[key]?.let { return it }
        val base = File(ConfigManager.baseDir, "scripts/lib")
        // For "util" it tries scripts/lib/util.lua, then scripts/lib/util/init.lua.
        val candidates = listOf(File(base, "$key.lua"), File(base, "$key/init.lua"))
        val file = candidates.firstOrNull { it.isFile }
            ?: throw LuaError("module '$key' not found in ${base.absolutePath}")
        val chunk = globals.loadfile(file.absolutePath)
        val result = chunk.invoke().arg1()
        // A nil or false result is returned but not cached, so the module file runs again on the
        // next require.
        if (!result.isnil() && result != LuaValue.FALSE) {
            moduleCache[key] = result
        }
        return result
    }

    private val storeGson = Gson()
    private val storeMap = ConcurrentHashMap<String, Any>()
    private var storeDirty = AtomicBoolean(false)
    /**
     * Subclass token that carries the generic map type into Gson at runtime.
     */
    private class StoreMapType : TypeToken<ConcurrentHashMap<String, Any>>()

    /**
     * Merges the saved values into the map; a missing file does nothing, and a parse error is
     * logged and leaves the map as it was. Gson reads JSON numbers into this map as Double.
     */
    fun loadStore() {
        val path = storePath()
        if (!path.isFile) return
        try {
            val map = storeGson.fromJson<ConcurrentHashMap<String, Any>>(path.readText(), StoreMapType().type)
            storeMap.putAll(map)
        } catch (e: Throwable) {
            MainClient.LOGGER.error("Script '$basename' failed to load store: ${e.message}", e)
        }
    }

    fun storeGet(key: String): Any? = storeMap[key]

    /**
     * Setting null deletes the key. Changes reach disk only through persistStore in stop.
     */
    fun storeSet(key: String, value: Any?) {
        if (value == null) storeMap.remove(key) else storeMap[key] = value
        storeDirty.set(true)
    }

    fun storeAll(): Map<String, Any> = storeMap.toMap()

    /**
     * For a script file named farm.lua this is scripts/.store/farm.json under the config base
     * directory.
     */
    fun storePath(): File = File(ConfigManager.baseDir, "scripts/.store/${basename.removeSuffix(".lua")}.json")

    /**
     * The dirty flag is cleared only after a successful write, so a failed write is tried again on
     * the next stop.
     */
    private fun persistStore() {
        val path = storePath()
        try {
            path.parentFile.mkdirs()
            path.writeText(storeGson.toJson(storeMap))
            storeDirty.set(false)
        } catch (e: Throwable) {
            MainClient.LOGGER.error("Script '$basename' failed to persist store: ${e.message}", e)
        }
    }

    val input = ScriptInput()
    private val huds = CopyOnWriteArrayList<HudEntry>()
    /**
     * Keys currently held down by this script, so that release affects only them.
     */
    private val pressedInputKeys: ConcurrentHashMap.KeySetView<KeyMapping, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * The default color has all bits set, which as ARGB is opaque white.
     */
    fun addHud(text: String, x: Int, y: Int, color: Int = 0xFFFFFFFF.toInt()) {
        huds.add(HudEntry(text, x, y, color))
    }

    fun getHuds(): List<HudEntry> = huds.toList()
    fun clearHud() { huds.clear() }

    /**
     * Processes still alive at stop are killed forcibly.
     */
    private val spawnedProcesses = ConcurrentHashMap.newKeySet<Process>()

    data class ShellResult(
        val stdout: String,
        val stderr: String,
        val exitCode: Int,
        val ok: Boolean,
        val error: String?
    )

    /**
     * Runs cmd through the system shell and blocks the caller until it exits or timeoutMs passes.
     * Exceptions while starting or waiting become a result with exit code -1 and ok false.
     */
    fun executeShellCommand(cmd: String, timeoutMs: Long = 30000L): ShellResult {
        try {
            val os = System.getProperty("os.name").lowercase()
            // Any os.name containing "win" uses cmd.exe; every other system uses bash.
            val pb = if (os.contains("win")) {
                ProcessBuilder("cmd.exe", "/c", cmd)
            } else {
                ProcessBuilder("/bin/bash", "-c", cmd)
            }
            pb.redirectErrorStream(false)

            val process = pb.start()
            spawnedProcesses.add(process)

            // StringBuffer, since the reader threads may still append while a timeout reads them.
            val stdout = StringBuffer()
            val stderr = StringBuffer()

            val stdoutThread = Thread {
                process.inputStream.bufferedReader().use { reader ->
                    reader.forEachLine { stdout.append(it).append("\n") }
                }
            }
            val stderrThread = Thread {
                process.errorStream.bufferedReader().use { reader ->
                    reader.forEachLine { stderr.append(it).append("\n") }
                }
            }

            stdoutThread.start()
            stderrThread.start()

            // Output is read on separate threads, so a command that fills a pipe buffer cannot
            // block this wait.
            val completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!completed) {
                process.destroyForcibly()
                spawnedProcesses.remove(process)
                return ShellResult(
                    stdout.toString(),
                    stderr.toString(),
                    -1,
                    false,
                    "Command timed out after ${timeoutMs}ms"
                )
            }

            // Reader threads get up to a second each to drain what the process wrote before it
            // exited.
            stdoutThread.join(1000)
            stderrThread.join(1000)

            val exitCode = process.exitValue()
            spawnedProcesses.removeIf { !it.isAlive }

            // ok is true only for exit code 0, and trailing newlines are trimmed here but not in
            // the timeout result.
            return ShellResult(
                stdout.toString().trimEnd(),
                stderr.toString().trimEnd(),
                exitCode,
                exitCode == 0,
                null
            )
        } catch (e: Exception) {
            MainClient.LOGGER.error("Script '$basename' shell command failed: ${e.message}", e)
            return ShellResult("", "", -1, false, e.message ?: "Unknown error")
        }
    }

    /**
     * These are looked up in globals on every call, so the scripts' current coroutine table is the
     * one used.
     */
    private fun coroutineCreate(): LuaValue = globals.get("coroutine").get("create")
    private fun coroutineResume(): LuaValue = globals.get("coroutine").get("resume")
    private fun coroutineStatus(): LuaValue = globals.get("coroutine").get("status")
}
