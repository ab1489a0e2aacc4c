// Stands in for the game's start: boots the client with the client entry points named by fabric.mod.json and
// drives it from console lines (stdin): plain lines are typed into chat, lines starting with ":" are verbs.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.lwjgl.glfw.GLFW;

public final class Main {
    private static final Object TICKS = new Object();
    private static final List<Runnable> AFTER_TICK = new ArrayList<>();
    private static volatile Minecraft client;
    private static long ticks;

    /**
     * The game's Main runs the game loop on this thread, while here the client runs on its own
     * thread and this one reads console lines until :quit or end of input, then sends :quit once
     * to stop it.
     */
    public static void main(String[] args) throws Exception {
        File gameDir = new File("run");
        // Only --gameDir is read, with run as the default; the game's Main takes many more options
        // and defaults the directory to the working one.
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) gameDir = new File(args[i + 1]);
        boot(gameDir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals(":quit")) command(line);
        command(":quit");
        System.exit(0);
    }

    /** Starts the client (once): logging into gameDir/logs, the mod's client entry points, the client thread. */
    public static synchronized Minecraft boot(File gameDir) {
        if (client != null) return client;
        gameDir.mkdirs();
        System.setProperty("gameDir", gameDir.getAbsolutePath());
        ((LoggerContext) LogManager.getContext(false)).reconfigure();
        Minecraft mc = new Minecraft(gameDir);
        CompletableFuture<Void> ready = new CompletableFuture<>();
        mc.start(() -> {
            try {
                initEntrypoints();
                // Registered after the mod's listeners, so held console keys are let go once they have seen the tick.
                ClientTickEvents.END_CLIENT_TICK.register(c -> endOfTick());
            } catch (Throwable t) {
                // A failing entry point fails ready here, so join rethrows it; the complete(null)
                // queued after it then changes nothing.
                ready.completeExceptionally(t);
            }
        });
        mc.execute(() -> ready.complete(null));
        ready.join();
        client = mc;
        return mc;
    }

    private static void initEntrypoints() throws Exception {
        Enumeration<URL> mods = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                    // The adapter key of an object entry is ignored: a static INSTANCE field (as a
                    // Kotlin object has) is used if present, else a no-argument constructor.
                    // Fabric Loader instead picks by the entry's language adapter and also accepts
                    // Class::member references.
                    String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    Class<?> type = Class.forName(name);
                    Object instance;
                    try {
                        instance = type.getField("INSTANCE").get(null);
                    } catch (NoSuchFieldException e) {
                        instance = type.getConstructor().newInstance();
                    }
                    ((ClientModInitializer) instance).onInitializeClient();
                }
            }
        }
    }

    private static void endOfTick() {
        List<Runnable> due;
        // The queue is emptied under the lock and run outside it, so actions added while these run
        // wait for the next tick end.
        synchronized (AFTER_TICK) {
            due = new ArrayList<>(AFTER_TICK);
            AFTER_TICK.clear();
        }
        due.forEach(Runnable::run);
        synchronized (TICKS) {
            ticks++;
            TICKS.notifyAll();
        }
    }

    /** One console line; returns once the client thread has handled it. */
    public static void command(String line) {
        try {
            String[] a = line.trim().split("\\s+");
            if (!line.startsWith(":")) {
                onClient(() -> type(line));
                return;
            }
            switch (a[0]) {
                case ":wait" -> Thread.sleep(Long.parseLong(a[1]));
                case ":tick" -> {
                    synchronized (TICKS) {
                        // For example, with ticks at 10, :tick 2 returns once ticks reaches 12;
                        // wait gives up the lock so endOfTick can count.
                        long until = ticks + Long.parseLong(a[1]);
                        while (ticks < until) TICKS.wait();
                    }
                }
                case ":quit" -> onClient(client::stop);
                case ":screen", ":hud" -> {
                    // A frame is drawn after the next tick, before the print, so it shows the current state.
                    command(":tick 1");
                    onClient(() -> handle(a, line));
                }
                case ":key", ":mouse" -> {
                    // :key and :mouse return once the press is let go: at once with a screen open,
                    // else after the next tick end.
                    CountDownLatch released = new CountDownLatch(1);
                    onClient(() -> press(a, released));
                    released.await();
                }
                default -> onClient(() -> handle(a, line));
            }
        } catch (Exception e) {
            // Errors are printed, not thrown, so a bad line, such as a verb missing its argument,
            // leaves the console running; client-thread failures arrive wrapped in
            // CompletionException.
            Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
            System.out.println("[CONSOLE] " + line.trim() + ": " + (cause.getMessage() != null ? cause.getMessage() : cause));
        }
    }

    /**
     * A plain line: typed into the open chat screen; with no screen, chat is opened, the line typed and Enter
     * pressed, so it is sent at once.
     */
    private static void type(String line) {
        Minecraft mc = client;
        if (mc.screen instanceof ChatScreen chat) {
            chat.getInput().setValue(chat.getInput().getValue() + line);
            return;
        }
        if (mc.screen != null) throw new IllegalStateException("a screen is open; close it with :key escape");
        ChatScreen chat = new ChatScreen("");
        mc.gui.setScreen(chat);
        chat.getInput().setValue(line);
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ENTER, true);
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ENTER, false);
    }

    private static void onClient(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        client.execute(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.join();
    }

    /**
     * :key sends the combo's keys (modifiers first); with a screen open they go to it and are let go at once,
     * else they are held through the next tick. :mouse clicks attack or use, or the open screen.
     */
    private static void press(String[] a, CountDownLatch released) {
        Minecraft mc = client;
        if (a[0].equals(":mouse")) {
            boolean attack = a[1].equals("attack");
            if (mc.screen != null) {
                mc.screen.mouseClicked(new MouseButtonEvent(mc.mouseX, mc.mouseY), false);
                released.countDown();
                return;
            }
            KeyMapping mapping = attack ? mc.options.keyAttack : mc.options.keyUse;
            mapping.setDown(true);
            mapping.setClickCount(mapping.getClickCount() + 1);
            afterTick(() -> mapping.setDown(false), released);
            return;
        }
        List<Integer> keys = new ArrayList<>();
        for (String part : a[1].toLowerCase(Locale.ROOT).split("\\+")) {
            switch (part) {
                case "ctrl" -> keys.add(GLFW.GLFW_KEY_LEFT_CONTROL);
                case "shift" -> keys.add(GLFW.GLFW_KEY_LEFT_SHIFT);
                case "alt" -> keys.add(GLFW.GLFW_KEY_LEFT_ALT);
                default -> keys.add(keyCode(part));
            }
        }
        // This is read before pressing, since the keys may open or close a screen themselves.
        boolean toScreen = mc.screen != null;
        for (int key : keys) mc.keyboardHandler.keyPress(key, true);
        Runnable release = () -> {
            for (int key : keys) mc.keyboardHandler.keyPress(key, false);
        };
        if (!toScreen) {
            afterTick(release, released);
            return;
        }
        release.run();
        released.countDown();
    }

    private static void afterTick(Runnable release, CountDownLatch released) {
        synchronized (AFTER_TICK) {
            AFTER_TICK.add(() -> {
                release.run();
                released.countDown();
            });
        }
    }

    /** GLFW codes of printable keys are their (upper case) characters. */
    private static int keyCode(String name) {
        return switch (name) {
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "delete" -> GLFW.GLFW_KEY_DELETE;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            default -> {
                // For example, "a" gives 65, which is GLFW_KEY_A, and "f5" gives GLFW_KEY_F1 + 4.
                if (name.length() == 1) yield Character.toUpperCase(name.charAt(0));
                if (name.matches("f([1-9]|1[0-2])")) yield GLFW.GLFW_KEY_F1 + Integer.parseInt(name.substring(1)) - 1;
                throw new IllegalArgumentException("unknown key " + name);
            }
        };
    }

    private static void handle(String[] a, String line) {
        Minecraft mc = client;
        LocalPlayer p = mc.player;
        ClientLevel level = mc.level;
        switch (a[0]) {
            case ":join" -> mc.connect(new ServerData(a.length > 1 ? a[1] : "localhost", a.length > 1 ? a[1] : "localhost"));
            case ":leave" -> mc.disconnect();
            case ":say" -> {
                Component message = Component.literal("<" + a[1] + "> " + rest(line, 2));
                ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
                mc.gui.hud.chat.addMessage(message);
            }
            case ":click", ":scroll" -> {
                mc.mouseX = Double.parseDouble(a[1]);
                mc.mouseY = Double.parseDouble(a[2]);
                if (mc.screen == null) throw new IllegalStateException("no screen is open");
                if (a[0].equals(":click")) mc.screen.mouseClicked(new MouseButtonEvent(mc.mouseX, mc.mouseY), false);
                else mc.screen.mouseScrolled(mc.mouseX, mc.mouseY, 0.0, Double.parseDouble(a[3]));
            }
            case ":screen" -> {
                Screen screen = mc.screen;
                System.out.println("[SCREEN] " + (screen == null ? "none" : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\""));
                mc.lastScreenFrame.forEach(System.out::println);
            }
            case ":hud" -> {
                System.out.println("[HUD]");
                mc.lastHudFrame.forEach(System.out::println);
            }
            case ":hurt" -> p.setHealth(p.getHealth() - Float.parseFloat(a[1]));
            case ":heal" -> {
                // A dead player is not healed; :respawn restores health.
                if (!p.isDeadOrDying()) p.setHealth(p.getHealth() + Float.parseFloat(a[1]));
            }
            case ":respawn" -> {
                p.setHealth(p.getMaxHealth());
                p.getFoodData().setFoodLevel(20);
                p.getFoodData().setSaturation(5.0F);
                p.removeAllEffects();
                p.setRemainingFireTicks(0);
                p.setPos(0.5, 64.0, 0.5);
            }
            case ":give" -> {
                Item item = lookUp(BuiltInRegistries.ITEM.getValue(Identifier.parse(a[1])), a[1]);
                ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
                if (a.length > 3) p.getInventory().setItem(Integer.parseInt(a[3]), stack);
                else p.getInventory().add(stack);
            }
            case ":effect" -> {
                MobEffect effect = lookUp(BuiltInRegistries.MOB_EFFECT.getValue(Identifier.parse(a[1])), a[1]);
                // The amplifier defaults to 0 and the duration to 600 ticks.
                int amplifier = a.length > 2 ? Integer.parseInt(a[2]) : 0;
                p.addEffect(new MobEffectInstance(Holder.direct(effect), a.length > 3 ? Integer.parseInt(a[3]) : 600, amplifier));
            }
            case ":uneffect" -> p.removeEffect(lookUp(BuiltInRegistries.MOB_EFFECT.getValue(Identifier.parse(a[1])), a[1]));
            case ":look" -> look(a, line);
            case ":set" -> set(a[1], a[2]);
            case ":player" -> System.out.println(String.format(Locale.ROOT,
                    "[PLAYER] name=%s pos=%.2f,%.2f,%.2f yaw=%.1f pitch=%.1f onGround=%s health=%.1f food=%d xp=%d+%.2f"
                            + " gamemode=%s op=%d slot=%d sneaking=%s sprinting=%s effects=%s inventory=%s"
                            + " dimension=%s time=%d rain=%s thunder=%s difficulty=%s server=%s",
                    p.getGameProfile().name(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), p.onGround(),
                    p.getHealth(), p.getFoodData().getFoodLevel(), p.experienceLevel, p.experienceProgress,
                    mc.gameMode.getPlayerMode().name().toLowerCase(Locale.ROOT), p.getPermissionLevel(),
                    p.getInventory().getSelectedSlot(), p.isShiftKeyDown(), p.isSprinting(), effects(p), inventory(p),
                    level.dimension().identifier(), level.getGameTime(), level.isRaining(), level.isThundering(),
                    level.getDifficulty().name().toLowerCase(Locale.ROOT),
                    mc.getCurrentServer() == null ? "none" : mc.getCurrentServer().ip));
            default -> throw new IllegalArgumentException("unknown verb");
        }
    }

    private static void look(String[] a, String line) {
        Minecraft mc = client;
        mc.crosshairPickEntity = null;
        mc.hitResult = new HitResult(HitResult.Type.MISS);
        switch (a[1]) {
            case "block" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                Block block = lookUp(BuiltInRegistries.BLOCK.getValue(Identifier.parse(a[5])), a[5]);
                mc.level.setBlock(pos, block.defaultBlockState());
                mc.hitResult = new BlockHitResult(pos);
            }
            case "entity" -> {
                EntityType type = lookUp(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(a[2])), a[2]);
                Entity entity = type.create();
                if (a.length > 3) entity.setCustomName(Component.literal(rest(line, 3)));
                // Three blocks ahead of the player, along the way it faces.
                double yaw = Math.toRadians(mc.player.getYRot());
                // For example, yaw 0 puts it at z + 3 and yaw 90 at x - 3.
                entity.setPos(mc.player.getX() - 3 * Math.sin(yaw), mc.player.getY(), mc.player.getZ() + 3 * Math.cos(yaw));
                mc.crosshairPickEntity = entity;
                mc.hitResult = new HitResult(HitResult.Type.ENTITY);
            }
            case "none" -> {
                // nothing under the crosshair
            }
            default -> throw new IllegalArgumentException("look block|entity|none");
        }
    }

    private static void set(String what, String value) {
        Minecraft mc = client;
        LocalPlayer p = mc.player;
        // Any value but true, on or 1 turns rain or thunder off.
        boolean on = value.equals("true") || value.equals("on") || value.equals("1");
        switch (what) {
            case "yaw" -> p.setYRot(Float.parseFloat(value));
            case "pitch" -> p.setXRot(Float.parseFloat(value));
            case "time" -> mc.level.setGameTime(Long.parseLong(value));
            case "rain" -> mc.level.setRaining(on);
            case "thunder" -> mc.level.setThundering(on);
            case "difficulty" -> mc.level.setDifficulty(Difficulty.valueOf(value.toUpperCase(Locale.ROOT)));
            case "gamemode" -> {
                GameType mode = GameType.valueOf(value.toUpperCase(Locale.ROOT));
                mc.gameMode.setLocalMode(mode);
                p.getAbilities().flying = mode == GameType.SPECTATOR;
            }
            case "op" -> p.setPermissionLevel(Integer.parseInt(value));
            case "food" -> p.getFoodData().setFoodLevel(Integer.parseInt(value));
            case "xp" -> {
                float xp = Float.parseFloat(value);
                p.experienceLevel = (int) xp;
                // For example, 3.25 gives level 3 and progress 0.25.
                p.experienceProgress = xp - (int) xp;
            }
            default -> throw new IllegalArgumentException("unknown setting " + what);
        }
    }

    private static <T> T lookUp(T value, String id) {
        if (value == null) throw new IllegalArgumentException("unknown id " + id);
        return value;
    }

    /** The text after the first n words of the line. */
    private static String rest(String line, int n) {
        String[] parts = line.trim().split("\\s+", n + 1);
        // For example, ":say Steve hi there" with n of 2 gives "hi there".
        return parts.length > n ? parts[n] : "";
    }

    private static String effects(LocalPlayer p) {
        List<String> out = new ArrayList<>();
        for (MobEffectInstance e : p.getActiveEffects()) {
            out.add(BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()) + "*" + e.getAmplifier() + "/" + e.getDuration());
        }
        return out.toString().replace(" ", "");
    }

    private static String inventory(LocalPlayer p) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (!stack.isEmpty()) out.add(i + ":" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + "*" + stack.getCount());
        }
        return out.toString().replace(" ", "");
    }
}
