// Stands in for the game's client world: dimension, difficulty, game time, weather and blocks by position
// (a flat world: stone below y 60, dirt to 62, grass at 63, air above, changed blocks kept).
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel {
    private final ResourceKey dimension = new ResourceKey(Identifier.parse("overworld"));
    private final Map<BlockPos, BlockState> changed = new ConcurrentHashMap<>();
    private volatile Difficulty difficulty = Difficulty.NORMAL;
    private volatile long gameTime;
    private volatile boolean raining;
    private volatile boolean thundering;

    public ResourceKey dimension() {
        return dimension;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = changed.get(pos);
        if (state != null) return state;
        int y = pos.getY();
        String id = y < 60 ? "stone" : y < 63 ? "dirt" : y == 63 ? "grass_block" : "air";
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)).defaultBlockState();
    }

    public void setBlock(BlockPos pos, BlockState state) {
        changed.put(pos, state);
    }

    public boolean isAir(BlockPos pos) {
        return BuiltInRegistries.BLOCK.getKey(getBlockState(pos).getBlock()).getPath().equals("air");
    }

    /** The stand-in has no speakers: it prints what it plays. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        System.out.println("[SOUND] " + sound.location() + " volume=" + volume + " pitch=" + pitch);
    }

    public void tick() {
        // Only this tick and setGameTime move the game time here; in the game the client world's
        // time is also set from the server's time updates.
        gameTime++;
    }
}
