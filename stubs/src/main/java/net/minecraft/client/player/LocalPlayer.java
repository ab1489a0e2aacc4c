// Stands in for the game's local player: profile, input, connection, food, xp, abilities, inventory,
// permission level and movement (each tick along the move vector turned by the yaw; jumping and falling).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.Vec2;

public class LocalPlayer extends LivingEntity {
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    public int experienceLevel;
    public float experienceProgress;
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private volatile boolean sprinting;
    private volatile int permissionLevel = 4;
    private boolean onGround = true;
    private double yVelocity;

    public LocalPlayer(String name, ClientPacketListener connection) {
        super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("player")));
        // The game's offline id for a name.
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        profile = new GameProfile(uuid, name);
        setCustomName(Component.literal(name));
        this.connection = connection;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isShiftKeyDown() {
        return input.keyPresses.shift();
    }

    public boolean onGround() {
        return onGround;
    }

    public void sendOverlayMessage(Component message) {
        Minecraft.getInstance().gui.setOverlayMessage(message);
    }

    @Override
    public void tick() {
        super.tick();
        input.tick(Minecraft.getInstance().options);
        if (isDeadOrDying()) return;
        Vec2 move = input.getMoveVector();
        // Sprinting needs forward movement, as in the game.
        if (move.y <= 0.0F) sprinting = false;
        // Walking speed is 4.3 blocks a second; sprinting adds 30 %, sneaking leaves 30 %.
        double speed = 0.2158 * (sprinting ? 1.3 : 1.0) * (isShiftKeyDown() ? 0.3 : 1.0);
        // Movement here moves at a constant speed. Unlike the game, there is no acceleration,
        // ground friction or air control.
        double sin = Math.sin(Math.toRadians(getYRot()));
        double cos = Math.cos(Math.toRadians(getYRot()));
        double dx = (move.x * cos - move.y * sin) * speed;
        double dz = (move.y * cos + move.x * sin) * speed;
        double y = getY();
        ClientLevel level = Minecraft.getInstance().level;
        // Unlike the game, abilities.flying plays no part here, so a flying player still jumps and
        // falls.
        if (onGround && input.keyPresses.jump()) {
            yVelocity = 0.42;
            onGround = false;
        } else if (onGround && level.isAir(blockAt(getX(), y - 1, getZ()))) {
            onGround = false;
        }
        // Only the block at the new feet position is checked, and only while falling. Walls and
        // ceilings never stop movement here, unlike the game's collision.
        if (!onGround) {
            // Gravity and drag per tick as in the game; landing on the first solid block on the way down.
            y += yVelocity;
            yVelocity = (yVelocity - 0.08) * 0.98;
            BlockPos feet = blockAt(getX() + dx, y, getZ() + dz);
            if (yVelocity < 0 && !level.isAir(feet)) {
                y = feet.getY() + 1;
                onGround = true;
                yVelocity = 0;
            }
        }
        setPos(getX() + dx, y, getZ() + dz);
    }

    private static BlockPos blockAt(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
