// Stands in for the Fabric API's client lifecycle events; CLIENT_STOPPING is fired on :quit.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(ls -> client -> {
        for (ClientStopping l : ls) l.onClientStopping(client);
    });

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
