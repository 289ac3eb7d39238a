// Stand-in for Fabric API's internals (the host runner's side of the Fabric replacement): not the real thing.
package net.fabricmc.fabric.impl;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.buffer.Unpooled;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.minecraft.*;

public final class HostBridge {
    private HostBridge() {}

    // ---- networking ----
    public static final Map<class_2960, ClientPlayNetworking.PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    /** Channels the server accepts (canSend); forgotten on DISCONNECT. */
    public static final Set<class_2960> SERVER_CHANNELS = new LinkedHashSet<>();
    public static final List<Sent> SENT = new ArrayList<>();
    public static final PacketSender SENDER = new PacketSender() {};

    /** One C2S payload handed to the connection: its channel and encoded body. */
    public record Sent(class_2960 channel, byte[] body) {}

    private record NetContext(class_310 client, class_746 player) implements ClientPlayNetworking.Context {}

    /** An S2C payload arrives: decoded by the codec registered for its id, handed to its receiver
     *  (on the calling thread, which is the client thread). False when no codec or receiver. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean deliver(class_2960 id, byte[] body) {
        var codec = PayloadTypeRegistry.playS2C().codec(id);
        ClientPlayNetworking.PlayPayloadHandler handler = RECEIVERS.get(id);
        if (codec == null || handler == null) return false;
        class_8710 payload = codec.decode(new class_2540(Unpooled.wrappedBuffer(body)));
        class_310 mc = class_310.method_1551();
        handler.receive(payload, new NetContext(mc, mc == null ? null : mc.field_1724));
        return true;
    }

    /** The C2S payloads sent since the last call, oldest first. */
    public static List<Sent> drainSent() {
        List<Sent> out = List.copyOf(SENT);
        SENT.clear();
        return out;
    }

    /** The server announces the channels it accepts: canSend turns true, REGISTER fires. */
    public static void announce(List<class_2960> channels) {
        SERVER_CHANNELS.addAll(channels);
        class_310 mc = class_310.method_1551();
        C2SPlayChannelEvents.REGISTER.invoker().onChannelRegister(mc.method_1562(), SENDER, mc, List.copyOf(channels));
    }

    // ---- client commands ----
    private static CommandDispatcher<FabricClientCommandSource> commands;

    /** A fresh dispatcher filled by ClientCommandRegistrationCallback (done on each JOIN). */
    public static void rebuildCommands() {
        commands = new CommandDispatcher<>();
        // Listeners get null for the registry access here, whereas Fabric API passes a real
        // command registry access.
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, null);
    }

    /** Feedback and errors go to the chat (red for errors). */
    public static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {
        @Override public void sendFeedback(class_2561 message) {
            class_310.method_1551().field_1705.method_1743().method_1812(message);
        }

        @Override public void sendError(class_2561 message) {
            sendFeedback(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
        }
    };

    /** Runs a typed command line (without the slash); null on success, else the error message. */
    public static String runCommand(String line) {
        if (commands == null) rebuildCommands();
        try {
            commands.execute(line, SOURCE);
            return null;
        } catch (CommandSyntaxException e) {
            return e.getMessage();
        }
    }

    // ---- HUD ----
    /** An element with the ones attached before and after it. */
    public static final class HudNode {
        final HudElement element;
        public final List<HudNode> before = new CopyOnWriteArrayList<>(), after = new CopyOnWriteArrayList<>();

        HudNode(HudElement element) { this.element = element; }

        void render(class_332 g, class_9779 t) {
            for (HudNode n : before) n.render(g, t);
            element.render(g, t);
            for (HudNode n : after) n.render(g, t);
        }
    }

    private static final Map<class_2960, HudNode> HUD = new HashMap<>();
    /** Root whose after-list holds the vanilla placeholders in vanilla order, then addLast ones. */
    public static final HudNode HUD_ROOT = new HudNode((g, t) -> {});

    static {
        for (class_2960 id : List.of(VanillaHudElements.CROSSHAIR, VanillaHudElements.HOTBAR, VanillaHudElements.BOSS_BAR))
            HUD_ROOT.after.add(newHudNode(id, (g, t) -> {}));
    }

    public static HudNode hudNode(class_2960 id) {
        HudNode n = HUD.get(id);
        if (n == null) throw new IllegalArgumentException("No HUD element with id " + id);
        return n;
    }

    public static HudNode newHudNode(class_2960 id, HudElement element) {
        HudNode n = new HudNode(Objects.requireNonNull(element));
        if (HUD.putIfAbsent(id, n) != null) throw new IllegalArgumentException("HUD element " + id + " already exists");
        return n;
    }

    /** Draws every HUD element in order. */
    public static void renderHud(class_332 g, class_9779 tickCounter) { HUD_ROOT.render(g, tickCounter); }

    // ---- world rendering ----
    public record WorldContext(class_4587 matrices, class_4597 consumers) implements WorldRenderContext {}

    /** Fires AFTER_ENTITIES with these matrices and consumers. */
    public static void afterEntities(class_4587 matrices, class_4597 consumers) {
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldContext(matrices, consumers));
    }

    // ---- screens ----
    /** One screen's events and the widgets the mod added through Screens.getButtons. */
    public static final class ScreenHooks {
        public final Event<ScreenEvents.BeforeRender> beforeRender = new Event<>(ls -> (s, g, x, y, d) -> {
            for (var l : ls) l.beforeRender(s, g, x, y, d);
        });
        public final Event<ScreenEvents.AfterRender> afterRender = new Event<>(ls -> (s, g, x, y, d) -> {
            for (var l : ls) l.afterRender(s, g, x, y, d);
        });
        public final Event<ScreenKeyboardEvents.AllowKeyPress> allowKeyPress = new Event<>(ls -> (s, k) -> {
            for (var l : ls) if (!l.allowKeyPress(s, k)) return false;
            return true;
        });
        public final Event<ScreenKeyboardEvents.AfterKeyPress> afterKeyPress = new Event<>(ls -> (s, k) -> {
            for (var l : ls) l.afterKeyPress(s, k);
        });
        public final Event<ScreenMouseEvents.AllowMouseClick> allowMouseClick = new Event<>(ls -> (s, c) -> {
            for (var l : ls) if (!l.allowMouseClick(s, c)) return false;
            return true;
        });
        public final Event<ScreenMouseEvents.AllowMouseRelease> allowMouseRelease = new Event<>(ls -> (s, c) -> {
            for (var l : ls) if (!l.allowMouseRelease(s, c)) return false;
            return true;
        });
    }

    private static final Map<class_437, ScreenHooks> SCREENS = new WeakHashMap<>();

    public static ScreenHooks screen(class_437 screen) { return SCREENS.computeIfAbsent(screen, s -> new ScreenHooks()); }

    public static void resetScreen(class_437 screen) { SCREENS.put(screen, new ScreenHooks()); }

    // ---- living-entity feature layers ----
    /** Runs the registration callback for one renderer; each layer the mod registers is added to it. */
    public static void addFeatureLayers(class_1299<?> type, class_922<?, ?, ?> renderer, class_5617.class_5618 context) {
        LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker()
                .registerRenderers(type, renderer, layer -> addLayer(renderer, layer), context);
    }

    @SuppressWarnings("unchecked")
    private static <S extends class_10426, M extends class_572<S>> void addLayer(class_922<?, S, M> r, class_3887<?, ?> layer) {
        r.method_4046((class_3887<S, M>) layer);
    }

    // ---- built-in resource packs ----
    /** A registered pack: its id, its classpath root and activation type. */
    public record Pack(String id, String root, ResourcePackActivationType activation) {}

    public static final List<Pack> PACKS = new ArrayList<>();

    /** Makes the pack available; DEFAULT_ENABLED and ALWAYS_ENABLED ones are also selected. */
    public static void addPack(class_3283 repo, Pack pack) {
        repo.builtin.put(pack.id(), pack.root());
        // Here ALWAYS_ENABLED packs are only selected, not marked required as Fabric API does.
        if (pack.activation() != ResourcePackActivationType.NORMAL) repo.method_49427(pack.id());
    }

    /** For a pack repository made after the packs were registered. */
    public static void addPacks(class_3283 repo) { for (Pack p : PACKS) addPack(repo, p); }
}
