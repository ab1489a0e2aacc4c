// Stands in for the game's player inventory: 36 slots (0-8 the hotbar) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    private volatile int selectedSlot;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public synchronized ItemStack getItem(int slot) {
        return items[slot];
    }

    public synchronized void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    /** Fills stacks of the same item first, then empty slots, as the game does; false when something is left. */
    public synchronized boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
                ItemStack slot = items[i];
                if (pass == 0 ? slot.isEmpty() || slot.getItem() != stack.getItem() : !slot.isEmpty()) continue;
                if (slot.isEmpty()) items[i] = slot = new ItemStack(stack.getItem(), 0);
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - slot.getCount());
                slot.setCount(slot.getCount() + moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        return stack.isEmpty();
    }

    public int getSelectedSlot() {
        return selectedSlot;
    }

    public void setSelectedSlot(int slot) {
        selectedSlot = slot;
    }

    public ItemStack getSelectedItem() {
        return getItem(selectedSlot);
    }
}
