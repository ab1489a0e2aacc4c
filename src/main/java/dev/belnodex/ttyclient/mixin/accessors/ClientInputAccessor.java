/*
 * Gives other code a setter for the movement vector stored in a ClientInput instance.
 */
package dev.belnodex.ttyclient.mixin.accessors;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientInput.class)
public interface ClientInputAccessor {
    /**
     * Mixin implements this method, assigning the argument directly to the target's moveVector
     * field.
     */
    @Accessor("moveVector")
    void setMoveVector(Vec2 moveVec);
}
