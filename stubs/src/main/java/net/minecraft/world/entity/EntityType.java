// Stands in for the game's entity type (its id is its key in BuiltInRegistries.ENTITY_TYPE).
package net.minecraft.world.entity;

public class EntityType {
    final String description;
    final boolean living;

    public EntityType(String description, boolean living) {
        this.description = description;
        this.living = living;
    }

    /** A new entity of this type: a LivingEntity for living types, as the game makes them. */
    public Entity create() {
        return living ? new LivingEntity(this) : new Entity(this);
    }
}
