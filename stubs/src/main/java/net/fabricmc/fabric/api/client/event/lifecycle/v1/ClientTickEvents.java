// Stands in for the Fabric API's client tick events, fired by the stand-in client at the start and end of each tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = new Event<>(ls -> client -> {
        for (StartTick l : ls) l.onStartTick(client);
    });
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(ls -> client -> {
        for (EndTick l : ls) l.onEndTick(client);
    });

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
