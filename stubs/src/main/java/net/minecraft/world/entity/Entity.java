// Stands in for the game's entity: type, id, name, position, rotation and fire.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType type;
    protected UUID uuid = UUID.randomUUID();
    private Component customName;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile float yRot;
    private volatile float xRot;
    private int remainingFireTicks;

    public Entity(EntityType type) {
        this.type = type;
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    /**
     * Gives the bare name here. The game's version also applies team colours and adds a hover
     * event showing the entity.
     */
    public Component getDisplayName() {
        return customName != null ? customName : Component.literal(type.description);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    /** One game tick: fire burns down. */
    public void tick() {
        // Fire only counts down by one here. The game also deals burn damage.
        if (remainingFireTicks > 0) remainingFireTicks--;
    }
}
