// Stands in for the game's item stack: item, count and damage.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("air")), 0);
    private final Item item;
    private int count;
    private int damage;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? EMPTY.item : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMaxStackSize() {
        return item.maxStackSize;
    }

    public boolean isEmpty() {
        return this == EMPTY || count <= 0 || item == EMPTY.item;
    }

    /**
     * Always the item's plain name here. The game's version gives the custom name when the stack
     * has one.
     */
    public Component getHoverName() {
        return Component.literal(getItem().name);
    }

    public boolean isDamageableItem() {
        return item.maxDamage > 0;
    }

    public int getMaxDamage() {
        return item.maxDamage;
    }

    public int getDamageValue() {
        return damage;
    }
}
