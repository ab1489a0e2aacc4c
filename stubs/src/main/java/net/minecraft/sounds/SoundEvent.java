// Stands in for the game's sound event: the sound's id.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
