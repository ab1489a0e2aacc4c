// Stands in for the game's client: the singleton with its client thread (20 ticks a second, a frame drawn after
// each tick), task queue, options, player, level, font, GUI, crosshair target, connection and keyboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static volatile Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public volatile MultiPlayerGameMode gameMode;
    public volatile Screen screen;
    public volatile HitResult hitResult = new HitResult(HitResult.Type.MISS);
    public volatile Entity crosshairPickEntity;
    // The pointer position and what the last frame drew (HUD, open screen), for the console.
    public volatile double mouseX;
    public volatile double mouseY;
    public volatile List<String> lastHudFrame = List.of();
    public volatile List<String> lastScreenFrame = List.of();
    private final Window window = new Window();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile ClientPacketListener connection;
    private volatile ServerData currentServer;
    private volatile int fps;
    private int frames;
    private long fpsSecond;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        options = new Options(gameDirectory);
        thread = new Thread(this::run, "Render thread");
        // A daemon, so a test JVM that never sends :quit can still end.
        thread.setDaemon(true);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Starts the client thread: the mod's entry points first (no world yet, as in the game), then the world, then ticks. */
    public void start(Runnable init) {
        tasks.add(init);
        tasks.add(() -> {
            player = new LocalPlayer("Player", new ClientPacketListener());
            player.setPos(0.5, 64.0, 0.5);
            level = new ClientLevel();
            gameMode = new MultiPlayerGameMode();
        });
        thread.start();
    }

    /** Queued tasks run between ticks; a tick is due every 50 ms (late ticks are not caught up). */
    private void run() {
        long nextTick = 0;
        while (running) {
            long wait = nextTick - System.nanoTime();
            try {
                Runnable task = player == null ? tasks.take() : wait > 0 ? tasks.poll(wait, TimeUnit.NANOSECONDS) : null;
                if (task != null) {
                    runTask(task);
                    continue;
                }
            } catch (InterruptedException e) {
                return;
            }
            nextTick = Math.max(nextTick, System.nanoTime()) + 50_000_000L;
            runTask(this::tick);
            runTask(this::render);
        }
    }

    /** The game reports what a task throws and goes on; the stand-in hands it to the thread's crash handler. */
    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
        }
    }

    private void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (screen == null) handleKeybinds();
        player.tick();
        level.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    private void handleKeybinds() {
        while (options.keyChat.consumeClick()) gui.setScreen(new ChatScreen(""));
        // An attack hurts the living entity under the crosshair by a fist's 1 point; use has nothing to act on,
        // its clicks are used up as in the game.
        while (options.keyAttack.consumeClick()) {
            if (crosshairPickEntity instanceof LivingEntity target) target.setHealth(target.getHealth() - 1.0F);
        }
        while (options.keyUse.consumeClick()) {
            // nothing to use
        }
    }

    private void render() {
        GuiGraphicsExtractor hud = new GuiGraphicsExtractor();
        gui.render(hud, DeltaTracker.ONE);
        lastHudFrame = hud.ops();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Screen shown = screen;
        if (shown != null) shown.extractRenderState(graphics, (int) mouseX, (int) mouseY, 1.0F);
        lastScreenFrame = graphics.ops();
        frames++;
        long second = System.nanoTime() / 1_000_000_000L;
        if (second != fpsSecond) {
            fps = frames;
            frames = 0;
            fpsSecond = second;
        }
    }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Ends the client: CLIENT_STOPPING, then the client thread stops. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        running = false;
    }

    /** Joins a server: the connection is up and JOIN fires, as once the game's connection reaches play. */
    public void connect(ServerData server) {
        disconnect();
        currentServer = server;
        connection = player.connection;
        connection.getOnlinePlayers().add(new PlayerInfo(player.getGameProfile(), 0));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {
        }, this);
    }

    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection.getOnlinePlayers().clear();
        connection = null;
        currentServer = null;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public Window getWindow() {
        return window;
    }

    public int getFps() {
        return fps;
    }
}
