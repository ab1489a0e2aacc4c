/*
 * Exposes client game settings to Lua scripts as a table holding a get function and a set
 * function, both keyed by a case-insensitive option name. Each call fetches the options object
 * from the running client, so no value is cached between calls. get maps a known name to a Lua
 * number, boolean or string and returns nil for an unknown name. set converts the Lua value,
 * writes it, saves the options and returns true; it returns false for an unknown name, an unknown
 * particle level or any exception thrown while converting or writing. Sound volumes pass through a
 * helper that clamps them before writing.
 */
package dev.belnodex.ttyclient.client.scripting.api

import java.util.Locale

import net.minecraft.client.Minecraft
import net.minecraft.client.Options
import net.minecraft.server.level.ParticleStatus
import net.minecraft.sounds.SoundSource

import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.TwoArgFunction

object OptionsApi {

    /**
     * A new table is built on each call; its two functions share no state other than the client's
     * options object.
     */
    fun createTable(): LuaTable = LuaTable().apply {

        set("get", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                val options = Minecraft.getInstance().options
                // Lowercasing with the root locale makes "FOV" and "fov" the same key whatever the
                // system language; checkjstring raises a Lua error for an argument that cannot be
                // read as a string, and get does not catch it.
                return when (arg.checkjstring().lowercase(Locale.ROOT)) {
                    "gui_scale" -> LuaValue.valueOf(options.guiScale().get())
                    "fov" -> LuaValue.valueOf(options.fov().get())
                    "max_fps" -> LuaValue.valueOf(options.framerateLimit().get())
                    "vsync" -> LuaValue.valueOf(options.enableVsync().get())
                    "particles" -> {
                        val status = options.particles().get()
                        // Particles come back as the lowercased text form of the status, so this
                        // key yields a string while every other key yields a number or boolean.
                        LuaValue.valueOf(status.toString().lowercase(Locale.ROOT))
                    }
                    "render_distance" -> LuaValue.valueOf(options.renderDistance().get())
                    "simulation_distance" -> LuaValue.valueOf(options.simulationDistance().get())
                    "gamma" -> LuaValue.valueOf(options.gamma().get())
                    "show_subtitles" -> LuaValue.valueOf(options.showSubtitles().get())

                    "master_volume" -> LuaValue.valueOf(options.getSoundSourceVolume(SoundSource.MASTER).toDouble())
                    "music_volume" -> LuaValue.valueOf(options.getSoundSourceVolume(SoundSource.MUSIC).toDouble())
                    "record_volume" -> LuaValue.valueOf(options.getSoundSourceVolume(SoundSource.RECORDS).toDouble())
                    "weather_volume" -> LuaValue.valueOf(options.getSoundSourceVolume(SoundSource.WEATHER).toDouble())
                    "block_volume" -> LuaValue.valueOf(options.getSoundSourceVolume(SoundSource.BLOCKS).toDouble())
                    "hostile_volume" -> LuaValue.valueOf(options.getSoundSourceVolume(SoundSource.HOSTILE).toDouble())
                    "neutral_volume" -> LuaValue.valueOf(options.getSoundSourceVolume(SoundSource.NEUTRAL).toDouble())
                    "player_volume" -> LuaValue.valueOf(options.getSoundSourceVolume(SoundSource.PLAYERS).toDouble())
                    "ambient_volume" -> LuaValue.valueOf(options.getSoundSourceVolume(SoundSource.AMBIENT).toDouble())
                    "voice_volume" -> LuaValue.valueOf(options.getSoundSourceVolume(SoundSource.VOICE).toDouble())

                    "mouse_sensitivity" -> LuaValue.valueOf(options.sensitivity().get())
                    "sneak_toggle" -> LuaValue.valueOf(options.toggleCrouch().get())
                    "sprint_toggle" -> LuaValue.valueOf(options.toggleSprint().get())
                    "auto_jump" -> LuaValue.valueOf(options.autoJump().get())
                    "view_bobbing" -> LuaValue.valueOf(options.bobView().get())

                    else -> LuaValue.NIL
                }
            }
        })

        set("set", object : TwoArgFunction() {
            override fun call(key: LuaValue, value: LuaValue): LuaValue {
                val options = Minecraft.getInstance().options
                // Reading the key is also inside the try, so a Lua error raised by any check call,
                // whether for the key or the value, becomes a false return instead of reaching the
                // script.
                try {
                    when (key.checkjstring().lowercase(Locale.ROOT)) {
                        "gui_scale" -> {
                            // 0 selects the automatic GUI scale
                            val s = if (value.isstring() && value.checkjstring().equals("auto", ignoreCase = true)) 0 else value.checkint()
                            // For example, set("gui_scale", "AUTO") writes 0 and set("gui_scale",
                            // 3) writes 3; any other string goes to checkint, and the catch below
                            // handles it if it cannot be read as an integer.
                            options.guiScale().set(s)
                        }
                        "fov" -> options.fov().set(value.checkint())
                        "max_fps" -> {
                            // 260 is the slider value that means unlimited
                            val frames = if (value.isstring() && value.checkjstring().equals("unlimited", ignoreCase = true)) 260 else value.checkint()
                            options.framerateLimit().set(frames)
                        }
                        "vsync" -> options.enableVsync().set(value.checkboolean())
                        "particles" -> {
                            // An unrecognised particle level is rejected here rather than by the
                            // catch; the return leaves call entirely, so neither the write nor the
                            // save runs.
                            val status = when (value.checkjstring().lowercase(Locale.ROOT)) {
                                "all" -> ParticleStatus.ALL
                                "decreased" -> ParticleStatus.DECREASED
                                "minimal" -> ParticleStatus.MINIMAL
                                else -> return LuaValue.FALSE
                            }
                            options.particles().set(status)
                        }
                        "render_distance" -> options.renderDistance().set(value.checkint())
                        "simulation_distance" -> options.simulationDistance().set(value.checkint())
                        "gamma" -> options.gamma().set(value.checkdouble())
                        "show_subtitles" -> options.showSubtitles().set(value.checkboolean())

                        "master_volume" -> setSoundVolume(options, SoundSource.MASTER, value.checkdouble())
                        "music_volume" -> setSoundVolume(options, SoundSource.MUSIC, value.checkdouble())
                        "record_volume" -> setSoundVolume(options, SoundSource.RECORDS, value.checkdouble())
                        "weather_volume" -> setSoundVolume(options, SoundSource.WEATHER, value.checkdouble())
                        "block_volume" -> setSoundVolume(options, SoundSource.BLOCKS, value.checkdouble())
                        "hostile_volume" -> setSoundVolume(options, SoundSource.HOSTILE, value.checkdouble())
                        "neutral_volume" -> setSoundVolume(options, SoundSource.NEUTRAL, value.checkdouble())
                        "player_volume" -> setSoundVolume(options, SoundSource.PLAYERS, value.checkdouble())
                        "ambient_volume" -> setSoundVolume(options, SoundSource.AMBIENT, value.checkdouble())
                        "voice_volume" -> setSoundVolume(options, SoundSource.VOICE, value.checkdouble())

                        "mouse_sensitivity" -> options.sensitivity().set(value.checkdouble())
                        "sneak_toggle" -> options.toggleCrouch().set(value.checkboolean())
                        "sprint_toggle" -> options.toggleSprint().set(value.checkboolean())
                        "auto_jump" -> options.autoJump().set(value.checkboolean())
                        "view_bobbing" -> options.bobView().set(value.checkboolean())

                        else -> return LuaValue.FALSE
                    }
                    // Saving runs only after a write succeeded; the early false returns and the
                    // catch all skip it, so a rejected request writes nothing to disk.
                    options.save()
                    return LuaValue.TRUE
                } catch (e: Exception) {
                    // A false result does not tell the script whether the key, the value type or
                    // the write itself failed.
                    return LuaValue.FALSE
                }
            }
        })
    }

    /**
     * Clamps the volume to 0.0 through 1.0 before writing, so 1.5 stores 1.0 and -0.2 stores 0.0;
     * no other setting in set is clamped in this file.
     */
    private fun setSoundVolume(options: Options, source: SoundSource, volume: Double) {
        options.getSoundSourceOptionInstance(source).set(volume.coerceIn(0.0, 1.0))
    }
}
