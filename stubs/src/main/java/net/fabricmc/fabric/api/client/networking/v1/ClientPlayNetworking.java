// Stand-in for Fabric API's ClientPlayNetworking: not the real thing.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.HostBridge;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** False (and nothing changes) when the id already has a receiver. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return HostBridge.RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    /** True only for channels the server has announced. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        return HostBridge.SERVER_CHANNELS.contains(type.comp_2242());
    }

    /** Encodes through the C2S codec and hands the bytes to the connection. */
    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1562() == null) throw new IllegalStateException("Cannot send packets when not in game!");
        class_2960 id = payload.method_56479().comp_2242();
        var codec = (class_9139<class_2540, class_8710>) PayloadTypeRegistry.playC2S().codec(id);
        if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered for C2S");
        ByteBuf buf = Unpooled.buffer();
        codec.encode(new class_2540(buf), payload);
        // The encoded bytes are queued in HostBridge.SENT for the host to drain; Fabric API would
        // write them to the server connection.
        HostBridge.SENT.add(new HostBridge.Sent(id, ByteBufUtil.getBytes(buf)));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();
    }
}
