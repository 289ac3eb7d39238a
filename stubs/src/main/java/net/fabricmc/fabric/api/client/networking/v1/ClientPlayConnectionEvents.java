// Stand-in for Fabric API's ClientPlayConnectionEvents: not the real thing.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.HostBridge;
import net.minecraft.class_310;
import net.minecraft.class_634;

/** JOIN first rebuilds the client command tree; DISCONNECT first forgets the server's channels. */
public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    /**
     * Fabric API's JOIN and DISCONNECT invokers only call the listeners, but these two also do
     * host work first, each time they are invoked.
     */
    public static final Event<Join> JOIN = new Event<>(ls -> (handler, sender, client) -> {
        HostBridge.rebuildCommands();
        for (Join l : ls) l.onPlayReady(handler, sender, client);
    });
    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (handler, client) -> {
        HostBridge.SERVER_CHANNELS.clear();
        for (Disconnect l : ls) l.onPlayDisconnect(handler, client);
    });

    @FunctionalInterface
    public interface Join {
        void onPlayReady(class_634 handler, PacketSender sender, class_310 client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(class_634 handler, class_310 client);
    }
}
