// Stands in for the game's resource key (here: the level's dimension key).
package net.minecraft.resources;

public record ResourceKey(Identifier identifier) {
}
