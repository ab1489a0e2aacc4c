// Stands in for the game's options: key bindings and option values, saved to and loaded from options.txt
// in the game directory ("key:value" lines, as the game writes them).
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyUp = new KeyMapping(GLFW.GLFW_KEY_W);
    public final KeyMapping keyLeft = new KeyMapping(GLFW.GLFW_KEY_A);
    public final KeyMapping keyDown = new KeyMapping(GLFW.GLFW_KEY_S);
    public final KeyMapping keyRight = new KeyMapping(GLFW.GLFW_KEY_D);
    public final KeyMapping keyJump = new KeyMapping(GLFW.GLFW_KEY_SPACE);
    public final KeyMapping keyShift = new KeyMapping(GLFW.GLFW_KEY_LEFT_SHIFT);
    public final KeyMapping keySprint = new KeyMapping(GLFW.GLFW_KEY_LEFT_CONTROL);
    public final KeyMapping keyChat = new KeyMapping(GLFW.GLFW_KEY_T);
    // Bound to the mouse buttons, which reach them through the console's :mouse.
    public final KeyMapping keyAttack = new KeyMapping(GLFW.GLFW_KEY_UNKNOWN);
    public final KeyMapping keyUse = new KeyMapping(GLFW.GLFW_KEY_UNKNOWN);

    private final Map<String, OptionInstance<?>> byKey = new LinkedHashMap<>();
    private final OptionInstance<Integer> fov = add("fov", 70, Integer::valueOf);
    private final OptionInstance<Double> gamma = add("gamma", 0.5, Double::valueOf);
    private final OptionInstance<Integer> renderDistance = add("renderDistance", 12, Integer::valueOf);
    private final OptionInstance<Integer> simulationDistance = add("simulationDistance", 12, Integer::valueOf);
    private final OptionInstance<Integer> framerateLimit = add("maxFps", 120, Integer::valueOf);
    private final OptionInstance<Boolean> enableVsync = add("enableVsync", true, Boolean::valueOf);
    private final OptionInstance<Boolean> bobView = add("bobView", true, Boolean::valueOf);
    /**
     * Kept by enum name here, so "particles:ALL" is written and read; the game's options.txt holds
     * a number for this setting, which ParticleStatus.valueOf rejects, so such a line keeps the
     * default.
     */
    private final OptionInstance<ParticleStatus> particles = add("particles", ParticleStatus.ALL, ParticleStatus::valueOf);
    private final OptionInstance<Integer> guiScale = add("guiScale", 0, Integer::valueOf);
    private final OptionInstance<Boolean> showSubtitles = add("showSubtitles", false, Boolean::valueOf);
    private final OptionInstance<Double> sensitivity = add("mouseSensitivity", 0.5, Double::valueOf);
    private final OptionInstance<Boolean> autoJump = add("autoJump", false, Boolean::valueOf);
    private final OptionInstance<Boolean> toggleSprint = add("toggleSprint", false, Boolean::valueOf);
    private final OptionInstance<Boolean> toggleCrouch = add("toggleCrouch", false, Boolean::valueOf);
    private final Map<SoundSource, OptionInstance<Double>> volumes = new EnumMap<>(SoundSource.class);
    private final File optionsFile;

    public Options(File gameDirectory) {
        for (SoundSource source : SoundSource.values()) {
            volumes.put(source, add("soundCategory_" + source.getName(), 1.0, Double::valueOf));
        }
        optionsFile = new File(gameDirectory, "options.txt");
        load();
    }

    private <T> OptionInstance<T> add(String key, T initial, Function<String, T> parser) {
        OptionInstance<T> option = new OptionInstance<>(initial, parser);
        byKey.put(key, option);
        return option;
    }

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Boolean> showSubtitles() { return showSubtitles; }
    public OptionInstance<Double> sensitivity() { return sensitivity; }
    public OptionInstance<Boolean> autoJump() { return autoJump; }
    public OptionInstance<Boolean> toggleSprint() { return toggleSprint; }
    public OptionInstance<Boolean> toggleCrouch() { return toggleCrouch; }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return volumes.get(source);
    }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.get(source).get().floatValue();
    }

    public File getFile() {
        return optionsFile;
    }

    /**
     * Writes only the option values, one "key:value" line each, in the order add registered them;
     * the game also writes a version line and the key binding lines, and it logs a failed write
     * rather than throwing.
     */
    public void save() {
        List<String> lines = new ArrayList<>();
        byKey.forEach((key, option) -> lines.add(key + ":" + option.get()));
        try {
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save options", e);
        }
    }

    /** Lines with an unknown key or a value that does not parse are skipped, as the game skips them. */
    public void load() {
        if (!optionsFile.exists()) return;
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                OptionInstance<?> option = colon < 0 ? null : byKey.get(line.substring(0, colon));
                if (option == null) continue;
                try {
                    option.parse(line.substring(colon + 1));
                } catch (IllegalArgumentException skipped) {
                    // keeps the current value
                }
            }
        } catch (IOException e) {
            // The game logs a failed read and keeps its defaults, while this stub throws.
            throw new UncheckedIOException("Failed to load options", e);
        }
    }
}
