// Stands in for the game's status effect type (its id is its key in BuiltInRegistries.MOB_EFFECT).
package net.minecraft.world.effect;

public class MobEffect {
}
