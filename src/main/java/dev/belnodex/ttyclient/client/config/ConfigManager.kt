package dev.belnodex.ttyclient.client.config

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.config.configs.GeneralConfig
import dev.belnodex.ttyclient.client.config.configs.KeybindsConfig
import dev.belnodex.ttyclient.client.config.configs.ThemeConfig
import dev.belnodex.ttyclient.client.config.configs.hud.TimeHudConfig
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.client.Minecraft

/**
 * The client's folder and its JSONC config files. Each config is a class whose fields hold the
 * defaults and carry [Comment]s; the file is read leniently (comments allowed), merged over the
 * defaults and written back, so new keys appear with their comments, the user's comments stay and
 * keys the class no longer has are kept but marked outdated.
 */
object ConfigManager {
    val baseDir: File get() = File(Minecraft.getInstance().gameDirectory, "ttyclient")

    var general = GeneralConfig()
    var theme = ThemeConfig()
    var keybinds = KeybindsConfig()
    var timeHud = TimeHudConfig()

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val writer = CommentedJsonWriter(gson)

    /** The text each config file last had, as written or read here, by absolute path. */
    private val lastSeen = ConcurrentHashMap<String, String>()
    private val reloadCallbacks = ConcurrentHashMap<String, MutableList<() -> Unit>>()
    private var watcher: Thread? = null

    fun load() {
        general = loadFile("config/general.jsonc", GeneralConfig::class.java)
        theme = loadFile("config/theme.jsonc", ThemeConfig::class.java)
        keybinds = loadFile("config/keybinds.jsonc", KeybindsConfig::class.java)
        timeHud = loadFile("config/hud/time.jsonc", TimeHudConfig::class.java)
    }

    /**
     * Reads [path] (relative to [baseDir]) as [type], writing it back when that adds missing keys or
     * comments. A file that can't be read as [type], or leaves a field null, is left as it is and
     * the defaults are used.
     */
    fun <T : Any> loadFile(path: String, type: Class<T>): T {
        val file = File(baseDir, path)
        val defaults = type.getDeclaredConstructor().newInstance()
        synchronized(lastSeen) {
            var original: String? = null
            try {
                original = if (file.exists()) file.readText() else null
                val user = original?.let { JsonParser.parseString(it) }?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
                val outdated = mutableSetOf<String>()
                val tree = merge(type, gson.toJsonTree(defaults).asJsonObject, user, "", outdated)
                val config = gson.fromJson(tree, type)
                // Gson leaves null where the file has null or an unknown enum name; every field has a default.
                type.declaredFields.firstOrNull { it.trySetAccessible() && it.get(config) == null && it.get(defaults) != null }
                    ?.let { throw IllegalStateException("${it.name} can't be null") }
                val generated = writer.writeTree(type, tree, outdated)
                val text = if (original != null) CommentPreserver.preserveComments(original, generated) else generated
                if (text != original) {
                    file.parentFile.mkdirs()
                    file.writeText(text)
                }
                lastSeen[file.absolutePath] = text
                return config
            } catch (e: Exception) {
                MainClient.LOGGER.error("Could not read config $path, using defaults", e)
                original?.let { lastSeen[file.absolutePath] = it }
                return defaults
            }
        }
    }

    /**
     * The user's values over the defaults. Keys only the user has are kept and their dotted paths
     * added to [outdated]; nested config objects are merged key by key, maps are the user's whole.
     */
    private fun merge(type: Class<*>, defaults: JsonObject, user: JsonObject, path: String, outdated: MutableSet<String>): JsonObject {
        val out = JsonObject()
        for ((key, def) in defaults.entrySet()) {
            val mine = user.get(key)
            val fieldType = type.declaredFields.find { it.name == key }?.type
            out.add(key, when {
                mine == null -> def
                def.isJsonObject && mine.isJsonObject && fieldType != null && !Map::class.java.isAssignableFrom(fieldType) ->
                    merge(fieldType, def.asJsonObject, mine.asJsonObject, "$path$key.", outdated)
                else -> mine
            })
        }
        for ((key, mine) in user.entrySet()) {
            if (defaults.has(key)) continue
            out.add(key, mine)
            outdated.add("$path$key")
        }
        return out
    }

    /**
     * Runs [callback] on the client thread whenever the file at [path] changes on disk. Changes made
     * through [loadFile] don't count, so reading a config doesn't reload it again.
     */
    fun onReload(path: String, callback: () -> Unit) {
        reloadCallbacks.getOrPut(File(baseDir, path).absolutePath) { CopyOnWriteArrayList() }.add(callback)
        synchronized(this) {
            if (watcher == null) watcher = Thread(::watch, "TTYClient config watcher").apply { isDaemon = true; start() }
        }
    }

    /** Polls the watched files' text twice a second. */
    private fun watch() {
        while (true) {
            Thread.sleep(500)
            for ((path, callbacks) in reloadCallbacks) {
                val changed = synchronized(lastSeen) {
                    val file = File(path)
                    val text = if (file.exists()) file.readText() else return@synchronized false
                    val previous = lastSeen.put(path, text)
                    previous != null && previous != text
                }
                if (changed) Minecraft.getInstance().execute { callbacks.forEach { it() } }
            }
        }
    }
}
