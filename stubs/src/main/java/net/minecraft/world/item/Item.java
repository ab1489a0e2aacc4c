// Stands in for the game's item type (its id is its key in BuiltInRegistries.ITEM).
package net.minecraft.world.item;

public class Item {
    final String name;
    final int maxStackSize;
    final int maxDamage;

    public Item(String name, int maxStackSize, int maxDamage) {
        this.name = name;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
    }
}
