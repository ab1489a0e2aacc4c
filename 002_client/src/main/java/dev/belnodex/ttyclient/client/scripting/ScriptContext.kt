package dev.belnodex.ttyclient.client.scripting

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.config.ConfigManager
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
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class ScriptContext(
    val file: File,
    val type: ScriptType
) {
    val basename: String get() = file.name
    val globals: Globals = JsePlatform.standardGlobals()
    val handlers: MutableMap<String, MutableList<LuaValue>> = mutableMapOf()
    val startedAt: Instant = Instant.now()
    var timeoutSeconds: Long? = null
    var timeoutTask: ScheduledFuture<*>? = null
    var running: Boolean = false
        private set
    val tickIntervals: MutableSet<Long> = mutableSetOf()
    var lastHealth: Double? = null

    private val storeMap: MutableMap<String, Any> = mutableMapOf()
    private var intervalSeq: Long = 0

    private val intervalFns = ConcurrentHashMap<Long, LuaValue>()
    private val intervalActive = ConcurrentHashMap<Long, Boolean>()

    private val moduleCache: MutableMap<String, LuaValue> = mutableMapOf()

    private val pressedInputKeys = ConcurrentHashMap.newKeySet<KeyMapping>()

    val input: ScriptInput = ScriptInput()
    val huds: MutableList<HudEntry> = mutableListOf()

    fun start() { running = true }

    fun stop() {
        running = false
        handlers.clear()
        timeoutTask?.cancel(false)
        timeoutTask = null
        // Marks intervals inactive instead of removing them, so timers already queued see false
        // and do not re-arm.
        intervalActive.keys.forEach { intervalActive[it] = false }
        intervalFns.clear()
        releaseAllInputKeys()
        input.reset()
        huds.clear()
        moduleCache.clear()
    }

    /**
     * Keys are tracked so releaseAllInputKeys releases only keys this script pressed.
     */
    fun pressInputKey(key: KeyMapping, down: Boolean) {
        if (down) {
            pressedInputKeys.add(key)
            key.setDown(true)
        } else {
            pressedInputKeys.remove(key)
            key.setDown(false)
        }
    }

    fun isInputKeyPressed(key: KeyMapping): Boolean = pressedInputKeys.contains(key)

    fun releaseAllInputKeys() {
        pressedInputKeys.forEach { it.setDown(false) }
        pressedInputKeys.clear()
    }

    fun registerHandler(action: String, handler: LuaValue) {
        handlers.getOrPut(action) { mutableListOf() }.add(handler)
    }

    fun hasHandler(action: String): Boolean = handlers.containsKey(action)

    /**
     * A script stays alive while it has event handlers, active intervals or tick intervals.
     */
    fun keepAlive(): Boolean = handlers.isNotEmpty() || intervalActive.values.any { it } || tickIntervals.isNotEmpty()

    fun invokeEvent(action: String, vararg args: LuaValue) {
        val list = handlers[action] ?: return
        if (!running) return
        // Iterates over a copy, so a handler that registers more handlers for the same action does
        // not change the list mid-loop.
        for (handler in list.toList()) {
            try {
                startCoroutine(handler, args)
            } catch (e: LuaError) {
                MainClient.LOGGER.error("Script '$basename' handler '$action' failed: ${e.message}", e)
            } catch (e: Throwable) {
                MainClient.LOGGER.error("Script '$basename' handler '$action' crashed: ${e.message}", e)
            }
        }
    }

    fun runMain(main: LuaValue, onDone: (Throwable?) -> Unit) {
        try {
            main.invoke()
            onDone(null)
        } catch (e: Throwable) {
            onDone(e)
        }
    }

    private fun startCoroutine(handler: LuaValue, args: Array<out LuaValue>) {
        val co = coroutineCreate().call(handler)
        if (args.isEmpty()) {
            advance(co, LuaValue.NONE)
        } else {
            advance(co, LuaValue.varargsOf(Array(args.size) { args[it] }))
        }
    }

    /**
     * Resumes the coroutine, then reads its status: "suspended" means it yielded, "dead" means it
     * finished.
     */
    private fun advance(co: LuaValue, args: Varargs) {
        coroutineResume().invoke(co, args)
        val status = coroutineStatus().call(co).tojstring()
        when (status) {
            "suspended" -> {
                // waitMs queues its delay just before yielding, so the head of the queue belongs
                // to this yield. A plain coroutine.yield leaves the queue empty, giving -1, and
                // the coroutine is resumed at once.
                val wait = pendingWait.poll() ?: -1L
                if (wait >= 0) {
                    ScriptEngine.scheduleOnClient(wait) { advance(co, LuaValue.NONE) }
                } else {
                    advance(co, LuaValue.NONE)
                }
            }
            "dead" -> {}
            else -> MainClient.LOGGER.warn("Script '$basename': unexpected coroutine status '$status'")
        }
    }

    private val pendingWait: ConcurrentLinkedQueue<Long> = ConcurrentLinkedQueue()

    // Yields the current coroutine; outside a coroutine the yield fails and the thread sleeps instead.
    fun waitMs(ms: Long) {
        pendingWait.add(ms)
        try {
            globals.get("coroutine").get("yield").call()
        } catch (e: Throwable) {
            // The yield failed, so the queued delay is removed here to keep it from being taken by
            // a later yield.
            pendingWait.poll()
            directSleep(ms)
        }
    }

    fun directSleep(ms: Long) {
        // Negative delays sleep 0 ms. An interrupt ends the sleep early and re-sets the thread's
        // interrupt flag.
        try { Thread.sleep(ms.coerceAtLeast(0)) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    fun addTickInterval(n: Long) {
        if (n > 0) tickIntervals.add(n)
    }

    fun scheduleInterval(ms: Long, fn: LuaValue): Long {
        val id = ++intervalSeq
        intervalFns[id] = fn
        intervalActive[id] = true
        // Delays below 1 ms become 1 ms. Ids start at 1.
        armInterval(id, ms.coerceAtLeast(1L))
        return id
    }

    fun clearInterval(id: Long) {
        intervalActive[id] = false
        intervalFns.remove(id)
    }

    private fun armInterval(id: Long, ms: Long) {
        // Checked both when arming and when firing, so clearInterval or stop between the two
        // cancels the next run.
        if (!running || intervalActive[id] != true) return
        // The delay runs on the timeout executor, and the callback then moves to the client thread
        // to run the Lua function.
        ScriptEngine.timeoutExec().schedule({
            ScriptEngine.scheduleOnClient(0) { fireInterval(id, ms) }
        }, ms, TimeUnit.MILLISECONDS)
    }

    private fun fireInterval(id: Long, ms: Long) {
        if (!running || intervalActive[id] != true) return
        val fn = intervalFns[id]
        if (fn != null) {
            try { fn.invoke() } catch (e: Throwable) {
                MainClient.LOGGER.error("Script '$basename' interval #$id failed: ${e.message}", e)
            }
        }
        // Re-armed only after the function returns, so each delay counts from the end of the
        // previous run.
        armInterval(id, ms)
    }

    fun requireModule(name: String): LuaValue {
        val key = name.trim()
        moduleCache[key]?.let { return it }
        val sourceDir = File(ConfigManager.baseDir, "scripts/lib")
        // "foo" tries lib/foo.lua first, then lib/foo/init.lua.
        val candidates = arrayOf(
            File(sourceDir, "$key.lua"),
            File(sourceDir, "$key/init.lua")
        )
        val file = candidates.firstOrNull { it.isFile }
            ?: throw LuaError("module '$key' not found in ${sourceDir.absolutePath}")
        val chunk = globals.loadfile(file.absolutePath)
        val result = chunk.invoke().arg1()
        // Only truthy results are cached, so a module returning nothing, nil or false is run again
        // on every require.
        if (result != LuaValue.NONE && result != LuaValue.NIL && result != LuaValue.FALSE) {
            moduleCache[key] = result
        }
        return result
    }

    fun loadStore() {
        val f = storePath()
        if (!f.isFile) return
        try {
            val map: Map<String, Any> = storeGson.fromJson(
                f.readText(),
                object : TypeToken<Map<String, Any>>() {}.type
            )
            // Merges into the current map. On a read or parse error the map is left as it was.
            storeMap.putAll(map)
        } catch (e: Throwable) {
            MainClient.LOGGER.error("Script '$basename' failed to load store: ${e.message}", e)
        }
    }

    fun storeGet(key: String): Any? = storeMap[key]

    fun storeSet(key: String, value: Any?) {
        // A null value deletes the key, and every change rewrites the whole file.
        if (value == null) storeMap.remove(key) else storeMap[key] = value
        persistStore()
    }

    fun storeAll(): Map<String, Any> = storeMap.toMap()

    /**
     * "foo.lua" is stored as scripts/.store/foo.json.
     */
    fun storePath(): File =
        File(ConfigManager.baseDir, "scripts/.store/${basename.removeSuffix(".lua")}.json")

    private fun persistStore() {
        val f = storePath()
        try {
            f.parentFile?.mkdirs()
            f.writeText(storeGson.toJson(storeMap))
        } catch (e: Throwable) {
            MainClient.LOGGER.error("Script '$basename' failed to persist store: ${e.message}", e)
        }
    }

    fun addHud(text: String, x: Int, y: Int) {
        // Only one HUD entry is kept, so each call replaces the previous one.
        huds.clear()
        huds.add(HudEntry(text, x, y))
    }

    fun clearHud() { huds.clear() }

    private fun coroutineCreate(): LuaValue = globals.get("coroutine").get("create")
    private fun coroutineResume(): LuaValue = globals.get("coroutine").get("resume")
    private fun coroutineStatus(): LuaValue = globals.get("coroutine").get("status")

    private val storeGson: Gson = Gson()
}
