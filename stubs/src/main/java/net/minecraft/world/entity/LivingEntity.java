// Stands in for the game's living entity: health, armour and status effects.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private volatile float health = getMaxHealth();
    private int armorValue;

    public LivingEntity(EntityType type) {
        super(type);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    /**
     * Fixed here; the game reads the max-health attribute.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public int getArmorValue() {
        return armorValue;
    }

    public synchronized Collection<MobEffectInstance> getActiveEffects() {
        return java.util.List.copyOf(effects.values());
    }

    public synchronized void addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect().value(), effect);
    }

    public synchronized void removeEffect(MobEffect effect) {
        effects.remove(effect);
    }

    public synchronized void removeAllEffects() {
        effects.clear();
    }

    /** One game tick: effects run down and drop off when their time is up. */
    @Override
    public synchronized void tick() {
        super.tick();
        // Effects only count down. Unlike the game, regeneration, poison and the like never change
        // health here.
        effects.values().removeIf(e -> !e.tick());
    }
}
