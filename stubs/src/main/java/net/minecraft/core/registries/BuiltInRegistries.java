// Stands in for the game's built-in registries, holding a handful of the game's entries with their ids.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /**
     * Unknown ids give null from these registries. In the game, ITEM and BLOCK give air and
     * ENTITY_TYPE gives pig.
     */
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>();
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>();
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();

    static {
        ITEM.register("air", new Item("Air", 64, 0));
        ITEM.register("stone", new Item("Stone", 64, 0));
        ITEM.register("dirt", new Item("Dirt", 64, 0));
        ITEM.register("oak_log", new Item("Oak Log", 64, 0));
        ITEM.register("torch", new Item("Torch", 64, 0));
        ITEM.register("bread", new Item("Bread", 64, 0));
        ITEM.register("diamond", new Item("Diamond", 64, 0));
        ITEM.register("iron_pickaxe", new Item("Iron Pickaxe", 1, 250));
        ITEM.register("diamond_sword", new Item("Diamond Sword", 1, 1561));
        for (String id : new String[] {"air", "stone", "dirt", "grass_block", "oak_log", "diamond_ore", "water"}) {
            BLOCK.register(id, new Block());
        }
        ENTITY_TYPE.register("player", new EntityType("Player", true));
        ENTITY_TYPE.register("zombie", new EntityType("Zombie", true));
        ENTITY_TYPE.register("cow", new EntityType("Cow", true));
        ENTITY_TYPE.register("villager", new EntityType("Villager", true));
        ENTITY_TYPE.register("item", new EntityType("Item", false));
        ENTITY_TYPE.register("arrow", new EntityType("Arrow", false));
        for (String id : new String[] {"speed", "slowness", "haste", "strength", "regeneration", "poison", "night_vision"}) {
            MOB_EFFECT.register(id, new MobEffect());
        }
        for (String id : new String[] {"entity.player.levelup", "entity.experience_orb.pickup", "block.chest.open",
                "block.note_block.pling", "ui.button.click"}) {
            SOUND_EVENT.register(id, new SoundEvent(Identifier.parse(id)));
        }
    }
}
