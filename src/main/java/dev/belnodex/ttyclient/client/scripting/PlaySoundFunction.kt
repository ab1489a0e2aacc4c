package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.MainClient
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.VarArgFunction

/**
 * tty.playSound("sound_name")                → plays with volume 1.0, pitch 1.0
 * tty.playSound("sound_name", volume)        → plays with volume, pitch 1.0
 * tty.playSound("sound_name", volume, pitch) → plays with volume and pitch
 * 
 * Sound names: Use vanilla sound IDs like:
 *   "minecraft:entity.player.levelup"
 *   "minecraft:block.chest.open"
 *   "minecraft:ui.button.click"
 */
class PlaySoundFunction : VarArgFunction() {
    /**
     * Returns TRUE only when the sound was found and played. It returns FALSE with no player, no
     * level, an unknown id or any exception.
     */
    override fun invoke(args: Varargs): LuaValue {
        val n = args.narg()
        if (n < 1) throw LuaError("tty.playSound expects at least a sound name")
        
        val soundName = args.arg(1).tojstring()
        val volume = if (n >= 2) args.arg(2).tofloat() else 1.0f
        val pitch = if (n >= 3) args.arg(3).tofloat() else 1.0f
        
        // The sound is placed at the player's position, so there is nowhere to play it without a
        // player and a loaded level.
        val player = TtyApi.mc.player ?: return LuaValue.FALSE
        val level = TtyApi.mc.level ?: return LuaValue.FALSE
        
        return try {
            // Search the sound registry for matching sound
            val soundEvent = BuiltInRegistries.SOUND_EVENT.stream()
                .filter { entry: SoundEvent ->
                    val soundId: Identifier? = BuiltInRegistries.SOUND_EVENT.getKey(entry)
                    // This is an exact match on the full id, so "entity.player.levelup" without
                    // the "minecraft:" namespace never matches. Each call scans the whole
                    // registry.
                    soundId?.toString() == soundName
                }
                .findFirst()
                .orElse(null)
            
            if (soundEvent != null) {
                // Plays on this client only. The final false turns off the distance delay.
                level.playLocalSound(
                    player.x, player.y, player.z,
                    soundEvent,
                    SoundSource.PLAYERS,
                    volume, pitch, false
                )
                LuaValue.TRUE
            } else {
                MainClient.LOGGER.warn("Sound '$soundName' not found in registry")
                LuaValue.FALSE
            }
        } catch (e: Exception) {
            MainClient.LOGGER.warn("Failed to play sound '$soundName': ${e.message}")
            LuaValue.FALSE
        }
    }
}
