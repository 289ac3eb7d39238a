// Stand-in for Fabric API's ClientChunkEvents: not the real thing.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_638;

/**
 * Fabric API also has a CHUNK_UNLOAD event; only chunk loading is here.
 */
public final class ClientChunkEvents {
    private ClientChunkEvents() {}

    public static final Event<Load> CHUNK_LOAD = new Event<>(ls -> (world, chunk) -> {
        for (Load l : ls) l.onChunkLoad(world, chunk);
    });

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(class_638 world, class_2818 chunk);
    }
}
