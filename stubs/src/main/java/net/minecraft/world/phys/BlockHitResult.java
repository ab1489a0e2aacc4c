// Stands in for the game's crosshair target on a block.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;

    public BlockHitResult(BlockPos blockPos) {
        super(Type.BLOCK);
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
