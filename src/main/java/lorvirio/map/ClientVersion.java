/*
 * Reports the client's lorvirio_map version to the server. register adds the hello payload for
 * client-to-server use and hooks two triggers: joining a world, and the server registering the
 * hello channel. Both triggers call send, which only sends once ClientPlayNetworking reports the
 * channel can be sent on. A join that happens before the server announces the channel is therefore
 * picked up by the REGISTER event.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** 向伺服端回報 client 的 lorvirio_map mod 版本（由 Fabric Loader 讀取 mod metadata）。 */
public final class ClientVersion {
    private ClientVersion() {}

    /** C2S：client 回報自己的 mod 版本（內容為 "v1\n" + version()）。 */
    public record HelloPayload(String text) implements class_8710 {
        public static final class_8710.class_9154<HelloPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "hello"));
        /**
         * Encodes the text as raw UTF-8 bytes with no length prefix, and decodes by reading every
         * remaining readable byte.
         */
        public static final class_9139<class_2540, HelloPayload> CODEC =
                class_9139.method_56437(
                        (class_2540 buf, HelloPayload p) -> buf.method_52983(p.text().getBytes(StandardCharsets.UTF_8)),
                        (class_2540 buf) -> { byte[] b = new byte[buf.readableBytes()]; buf.method_52979(b); return new HelloPayload(new String(b, StandardCharsets.UTF_8)); });
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    public static String version() {
        // Returns "?" when no mod container has the id lorvirio_map.
        return FabricLoader.getInstance().getModContainer("lorvirio_map")
                .map(m -> m.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    /** 註冊 HelloPayload，並在加入世界時與伺服端註冊 hello 頻道時送出版本。 */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(HelloPayload.TYPE, HelloPayload.CODEC);
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> send());
        // Only the hello channel's id triggers a send; other channel registrations are ignored.
        C2SPlayChannelEvents.REGISTER.register((h, s, c, ch) -> { if (ch.contains(HelloPayload.TYPE.comp_2242())) send(); });
    }

    private static void send() {
        // The body is "v1", a newline, then the version string, or "?".
        if (ClientPlayNetworking.canSend(HelloPayload.TYPE))
            ClientPlayNetworking.send(new HelloPayload("v1\n" + version()));
    }

}
