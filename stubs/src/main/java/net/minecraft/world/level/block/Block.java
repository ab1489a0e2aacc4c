// Stands in for the game's block type (its id is its key in BuiltInRegistries.BLOCK).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
