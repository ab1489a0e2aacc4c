// Stands in for the game's 2D vector (the move vector: x = left impulse, y = forward impulse).
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 normalized() {
        float length = (float) Math.sqrt(x * x + y * y);
        return length < 1.0E-4F ? ZERO : new Vec2(x / length, y / length);
    }
}
