/*
 * Plays skill animations that the server announces on the caster, through a PlayerAnimLib
 * controller layer registered at priority 1600. onSkill routes each message to emotes, to
 * FrostHand, to a single clip, or to an air clip whose land clip waits in PENDING. tick then polls
 * each waiting caster and plays the land clip once it stands on the ground. play is the shared
 * path: it stops any emote and fades the clip in over two ticks. While active, the controller
 * turns the body to face the head and blends the legs back toward walking by ground speed.
 */
package lorvirio.map;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.easing.EasingType;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/**
 * 技能動作：伺服器通報「誰、放了哪個技能」，客戶端在施放者身上播對應動作。
 *
 * <p>播放對應：
 * <ul>
 *   <li>單一動作 {@code <id>}：直接播。</li>
 *   <li>一對 {@code <id>_air} + {@code <id>_land}：先播 air，等施放者落地才播 land。</li>
 * </ul>
 *
 * <p>套用走 PlayerAnimLib 的 {@code replaceAnimationWithFade}。找不到的動作就跳過。
 */
final class SkillAnimations {

    private SkillAnimations() {
    }

    /** 技能動作圖層。 */
    static final class_2960 LAYER = class_2960.method_60655("lorvirio", "skill");
    private static final int PRIORITY = 1600;

    /** 落地等待：至少過幾 tick 才判落地，超過最長 tick 就放棄。 */
    private static final int MIN_AIR_TICKS = 4;
    /**
     * The counter is checked after it is incremented, so a land clip with no ground contact is
     * dropped on the 61st tick.
     */
    private static final int MAX_AIR_TICKS = 60;
    private static final int FADE_IN_TICKS = 2;

    /**
     * Keyed by caster UUID; a newer air skill from the same caster overwrites the entry.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** 等落地中的 air 動作：落地後要播的 land 動作，以及已等了幾 tick。 */
    private record Pending(class_2960 land, int[] ticks) {
    }

    static void register() {
        // 圖層預設就是停止；動作由 onSkill 播放。
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, PRIORITY, avatar ->
                new PlayerAnimationController(avatar, (controller, state, setter) -> PlayState.STOP) {
                    // Stays 1 until the first setupAnim stores the frame's partial tick for
                    // get3DTransform.
                    private float partialTick = 1.0f;

                    @Override
                    public void setupAnim(AnimationData data) {
                        partialTick = data.getPartialTick();
                        // 播技能時（沒騎乘、沒睡覺）身體朝向跟著頭
                        if (isActive() && this.avatar != null && !this.avatar.method_5765() && !this.avatar.method_6113()) {
                            // Copies the head yaw fields into the body yaw fields so that the
                            // torso faces where the caster looks.
                            this.avatar.field_6283 = this.avatar.field_6241;
                            this.avatar.field_6220 = this.avatar.field_6259;
                        }
                        super.setupAnim(data);
                    }

                    /**
                     * 技能動作播放中，站地移動時把腿骨按移動程度
                     * f = clamp((速度 - 0.04) / 0.22, 0, 1) 帶回走路動畫，腿的彎曲也跟著 f。
                     */
                    @Override
                    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
                        if (!isActive() || this.avatar == null) return super.get3DTransform(bone);
                        String name = bone.getName();
                        boolean isLeg = "right_leg".equals(name) || "left_leg".equals(name);
                        // Captured before super runs, these are the bone values before the skill
                        // pose is applied; the blend moves back toward them.
                        float locoRotX = bone.rotX, locoRotY = bone.rotY,
                                locoRotZ = bone.rotZ, locoBend = bone.bend;
                        PlayerAnimBone out = super.get3DTransform(bone);
                        if (isLeg) {
                            float speed = this.avatar.method_24828()
                                    ? this.avatar.field_42108.method_48570(partialTick) : 0f;
                            // Example: speed 0.15 gives (0.15 − 0.04) / 0.22 = 0.5, a half blend;
                            // 0.04 or less keeps the full skill pose, and 0.26 or more gives back
                            // the walking pose. Off the ground, speed counts as 0.
                            float f = class_3532.method_15363((speed - 0.04f) / 0.22f, 0f, 1f);
                            if (f > 0f) {
                                out.rotX = class_3532.method_16439(f, out.rotX, locoRotX);
                                out.rotY = class_3532.method_16439(f, out.rotY, locoRotY);
                                out.rotZ = class_3532.method_16439(f, out.rotZ, locoRotZ);
                                out.bend = class_3532.method_16439(f, out.bend, locoBend);
                            }
                        }
                        return out;
                    }
                });
        PayloadTypeRegistry.playS2C().register(SkillAnimPayload.TYPE, SkillAnimPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(SkillAnimPayload.TYPE,
                (payload, ctx) -> onSkill(payload.caster(), payload.skillId()));

        ClientTickEvents.END_CLIENT_TICK.register(SkillAnimations::tick);

        // 除錯指令：/fpanim <動畫名>，在自己身上播一次。
        // 回饋說明動作檔有沒有載入、播放是否成功。
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("fpanim")
                        .then(ClientCommandManager.argument("animation", StringArgumentType.word())
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "animation");
                                    class_310 mc = class_310.method_1551();
                                    boolean exists = PlayerAnimResources.hasAnimation(id(name));
                                    // Short-circuits, so play runs only when there is a local
                                    // player and the clip exists.
                                    boolean ok = mc.field_1724 != null && exists && play(mc.field_1724, id(name));
                                    ctx.getSource().sendFeedback(
                                            class_2561.method_43470("[fpanim] " + name + "：動作檔"
                                                    + (exists ? "有" : "沒有") + "，播放"
                                                    + (ok ? "成功" : "失敗") + "（已載入 lorvirio 動作 "
                                                    + PlayerAnimResources.getModAnimations("lorvirio").size() + " 個）"));
                                    // The command result is 1 on success and 0 otherwise.
                                    return ok ? 1 : 0;
                                }))));
    }

    /**
     * 收到技能事件 → 在施放者身上播放對應動作。
     */
    static void onSkill(UUID caster, String skillId) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_1297 entity = mc.field_1687.method_18470(caster);
        if (!(entity instanceof class_11890 avatar)) {
            FpMapClient.LOG.info("[skillanim] 收到 {}，但附近找不到施放者 {}", skillId, caster);
            return;
        }
        // Lowercased with the root locale, so clip lookup does not depend on the system language.
        String base = skillId.toLowerCase(Locale.ROOT);
        // emote_ 前綴交給表情處理。
        if (base.startsWith("emote_")) {
            Emotes.onRemote(avatar, base.substring("emote_".length()));
            return;
        }
        // 霜王巨劍手持版由 FrostHand 接手。
        if (FrostHand.onMessage(avatar, base) || FrostHand.onOtherSkill(avatar)) {
            FpMapClient.LOG.info("[skillanim] {} → 霜王巨劍手持版", skillId);
            return;
        }

        class_2960 air = id(base + "_air"), land = id(base + "_land");
        // The pair path needs both halves; a lone _air or _land clip falls through to the
        // single-clip check.
        if (PlayerAnimResources.hasAnimation(air) && PlayerAnimResources.hasAnimation(land)) {
            // 空中技能：先播 air，等落地再播 land。新施放會蓋掉上一個等落地中的。
            boolean ok = play(avatar, air);
            // The entry is stored even if play fails, so the land clip can still play on landing.
            PENDING.put(caster, new Pending(land, new int[]{0}));
            FpMapClient.LOG.info("[skillanim] {} → 播 {}（{}），等落地",
                    skillId, air, ok ? "成功" : "失敗");
        } else if (PlayerAnimResources.hasAnimation(id(base))) {
            // A single clip cancels any land clip still waiting for this caster; the unmatched
            // case below leaves it in place.
            PENDING.remove(caster);
            boolean ok = play(avatar, id(base));
            FpMapClient.LOG.info("[skillanim] {} → 播 {}（{}）", skillId, id(base),
                    ok ? "成功" : "失敗");
        } else {
            FpMapClient.LOG.info("[skillanim] 收到 {}，沒有對應動作檔", skillId);
        }
    }

    static boolean play(class_11890 avatar, class_2960 animation) {
        Emotes.stop(avatar);      // 播技能動作前先停掉表情
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(avatar, LAYER);
        // Any other layer type, or no layer, reports failure without playing.
        if (layer instanceof PlayerAnimationController controller) {
            var fade = AbstractFadeModifier.standardFadeIn(FADE_IN_TICKS, EasingType.EASE_OUT_SINE);
            return controller.replaceAnimationWithFade(fade, animation, true);
        }
        return false;
    }

    private static void tick(class_310 client) {
        // When nothing waits, the world check is skipped.
        if (PENDING.isEmpty()) return;
        if (client.field_1687 == null) {
            PENDING.clear();
            return;
        }
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> e = it.next();
            // Record components are final, so the count lives in an int array and is raised in
            // place; the first tick after onSkill makes it 1.
            int t = ++e.getValue().ticks()[0];
            class_1297 entity = client.field_1687.method_18470(e.getKey());
            // 實體消失或等太久就清掉；落地用是否站地判定。
            if (!(entity instanceof class_11890 avatar) || t > MAX_AIR_TICKS) {
                it.remove();
                continue;
            }
            // Ground contact before tick 4 is ignored, so a caster standing when the cast starts
            // gets four ticks of the air clip before the land clip.
            if (t >= MIN_AIR_TICKS && entity.method_24828()) {
                boolean ok = play(avatar, e.getValue().land());
                FpMapClient.LOG.info("[skillanim] 落地（{} tick）→ 播 {}（{}）",
                        t, e.getValue().land(), ok ? "成功" : "失敗");
                it.remove();
            }
        }
    }

    static class_2960 id(String path) {
        // Every clip id uses the lorvirio namespace.
        return class_2960.method_60655("lorvirio", path);
    }
}
