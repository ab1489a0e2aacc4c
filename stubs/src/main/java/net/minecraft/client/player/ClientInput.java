// Stands in for the game's ClientInput together with its keyboard subclass: each tick it reads the movement
// keys into keyPresses and the move vector. ClientInputAccessor is added by Mixin at load time in the game;
// the stand-in implements it directly.
package net.minecraft.client.player;

import dev.belnodex.ttyclient.mixin.accessors.ClientInputAccessor;
import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput implements ClientInputAccessor {
    public Input keyPresses = Input.EMPTY;
    protected Vec2 moveVector = Vec2.ZERO;

    public Vec2 getMoveVector() {
        return moveVector;
    }

    @Override
    public void setMoveVector(Vec2 moveVec) {
        moveVector = moveVec;
    }

    public void tick(Options o) {
        keyPresses = new Input(o.keyUp.isDown(), o.keyDown.isDown(), o.keyLeft.isDown(), o.keyRight.isDown(),
                o.keyJump.isDown(), o.keyShift.isDown(), o.keySprint.isDown());
        moveVector = new Vec2(impulse(keyPresses.left(), keyPresses.right()),
                impulse(keyPresses.forward(), keyPresses.backward())).normalized();
    }

    private static float impulse(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
    }
}
