/*
 * Runs each animation job end to end through Host, which boots the client with
 * player_animation_library and runs text commands such as spawn, tick, render, hold, click, sent
 * and payloadhex, returning their printed output. All tests share the one client booted in boot.
 * Each test therefore undoes its own changes: it removes spawned walkers, clears slot 0 with
 * minecraft:air and rebinds keys it moved. Helpers read results back: layerActive and bone query
 * the avatar animation manager, bufferCount reads per-render-type counters, and hex builds raw
 * skillanim payload bytes. Assertions then check layers, bone values, pixels, overlay text and
 * sent packets.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import net.minecraft.*;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One test per animation job (31-38), driven through the host runner with player-animation-library loaded. */
class AnimJobsTest {
    /**
     * Set once in boot and read by every test and helper, including the Walker constructor.
     */
    static class_310 mc;

    @BeforeAll
    static void boot() {
        // Runs once for the whole class, so every test sees the state the earlier tests left
        // behind.
        Host.boot("player_animation_library");
        mc = Host.main.mc;
        Host.run("render");   // places the camera at the local player
    }

    /** A remote player the "server" moves by a fixed step each tick (the stand-in has no physics). */
    static final class Walker extends class_745 {
        /**
         * These are the per-tick steps added in method_5773 after the base tick. Tests change them
         * between tick batches to stage walking, sprinting, stopping, rising and falling.
         */
        double vx, vy;
        Walker(String name) { super(mc.field_1687, name, null); }
        @Override public void method_5773() {
            super.method_5773();
            method_5814(method_23317() + vx, method_23318() + vy, method_23321());
        }
    }

    /**
     * Builds a skillanim payload as hex: the UUID's two 64-bit halves as 16 hex digits each, most
     * significant first, then the UTF-8 bytes of the text with no length prefix. For example,
     * halves 1 and 2 with text A give 0000000000000001, 0000000000000002 and 41 joined together.
     */
    static String hex(UUID id, String text) {
        return String.format("%016x%016x", id.getMostSignificantBits(), id.getLeastSignificantBits())
                + HexFormat.of().formatHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Tells whether the given layer is playing on this avatar; tests use it to tell the skill
     * layer from the emote layer.
     */
    static boolean layerActive(class_11890 a, class_2960 layer) {
        return AvatarAnimManager.of(a).get(layer).isActive();
    }

    /**
     * Samples the whole pose at partial tick 1 and returns the bone with this name; an unknown
     * name fails with the name as the message. Every call samples afresh, so values taken before
     * and after tick commands can be compared.
     */
    static PlayerAnimBone bone(class_11890 a, String name) {
        for (PlayerAnimBone b : AvatarAnimManager.of(a).pose(1f, false)) if (b.getName().equals(name)) return b;
        throw new AssertionError(name);
    }

    /**
     * Returns a copy, so a value taken before a render stays as it was; a type not yet seen gives
     * two zeros. Tests compare index 1 before and after one render.
     */
    static int[] bufferCount(String type) {
        int[] c = mc.method_22940().method_23000().counts.get(type);
        return c == null ? new int[2] : c.clone();
    }

    // 31
    @Test
    void skillAnimationFromPayloadAndCommand() {
        // Caster is found in the world's player list by name so its UUID can go into the payload.
        Host.run("spawn player 3 70 3 Caster");
        class_11890 caster = (class_11890) mc.field_1687.method_18456().stream()
                .filter(p -> p.method_5477().getString().equals("Caster")).findFirst().orElseThrow();
        assertFalse(layerActive(caster, SkillAnimations.LAYER));
        // The move name goes in upper case here, while the chat command below uses lower case. The
        // following tick turns the skill layer on.
        Host.run("payloadhex skillanim " + hex(caster.method_5667(), "AXIS_PROBE"), "tick");
        assertTrue(layerActive(caster, SkillAnimations.LAYER));

        // The /fpanim command plays a move on the local player and reports whether the animation
        // file exists; an unknown move reports failure instead.
        String out = Host.run("say /fpanim axis_probe");
        assertTrue(out.contains("[fpanim] axis_probe：動作檔有，播放成功"), out);
        assertTrue(layerActive(mc.field_1724, SkillAnimations.LAYER));
        out = Host.run("say /fpanim no_such_move");
        assertTrue(out.contains("no_such_move：動作檔沒有，播放失敗"), out);
    }

    // 32
    @Test
    void emoteWheelPlaysSendsCancelsAndStops() throws Exception {
        // Captures packets on lorvirio:emote and drains the sent log, so each later sent call
        // shows only what was sent since the last one.
        Host.run("serve lorvirio:emote", "sent");
        int w = mc.method_22683().method_4486(), h = mc.method_22683().method_4502();
        // Wheel geometry as the test expects it: the centre sits 8 above the middle, and r is 35%
        // of the smaller of 0.66 times the height and 230. For a height of 480, 316.8 is capped to
        // 230, which gives r = 80.
        int cx = w / 2, cy = h / 2 - 8, r = (int) (Math.min(h * 0.66f, 230) * 0.35f);

        // Holding the key for two ticks opens the wheel on page 1 of 4, and one scroll step down
        // at the centre moves it to page 2.
        Host.run("hold b", "tick", "tick");
        assertTrue(Host.run("screen").contains("EmoteWheelScreen"));
        String drawn = Host.run("render");
        assertTrue(drawn.contains("揮手") && drawn.contains("放開 B 播放") && drawn.contains("（1/4）"), drawn);
        drawn = Host.run("scroll " + cx + " " + cy + " -1", "render");
        assertTrue(drawn.contains("嘆氣") && drawn.contains("（2/4）"), drawn);
        Host.run("click " + cx + " " + (cy - r), "release b");            // top slot of page 2: sigh
        // Releasing B confirms the clicked slot: the screen closes, the emote is sent and plays
        // locally, and the overlay names it.
        assertEquals("screen none\n", Host.run("screen"));
        assertEquals("sent lorvirio:emote sigh\n", Host.run("sent"));
        assertTrue(layerActive(mc.field_1724, Emotes.LAYER));
        assertTrue(mc.field_1705.overlayMessage.getString().contains("正在做：§e嘆氣"));

        Host.run("hold b", "tick", "tick", "click " + cx + " " + cy, "release b");   // centre cancels
        assertEquals("sent lorvirio:emote stop\n", Host.run("sent"));
        assertEquals("false/true", Emotes.debugState(mc.field_1724));             // fading into emote_end

        // Button 2 at the centre opens the editor instead. Escape and clearing the screen leave
        // nothing open for the next step.
        Host.run("hold b", "tick", "tick", "click " + cx + " " + cy + " 2", "release b");
        assertTrue(Host.run("screen").contains("EmoteEditorScreen"));
        Host.run("key escape", "tick");
        mc.method_1507(null);

        // unlock state from the server: a locked emote is refused and nothing is sent
        Host.run("payload emote_unlock {\"playMin\":90,\"locked\":{\"wave\":120}}");
        Thread.sleep(520);
        // With 90 minutes played and wave locked at 120, the refusal shows 2 hours needed against
        // 1.5 played, and nothing is sent.
        Emotes.request("wave");
        assertEquals("§c揮手 尚未解鎖：§7遊玩 2 小時解鎖（目前 1.5 小時）", mc.field_1705.overlayMessage.getString());
        assertEquals("", Host.run("sent"));

        // auto stop: a held pose ends once the player walks away
        Emotes.request("sit");
        assertEquals("sent lorvirio:emote sit\n", Host.run("sent"));
        // After 4 ticks the sit pose is held, and both halves of debugState are true.
        Host.run("tick 4");
        assertEquals("true/true", Emotes.debugState(mc.field_1724));
        class_746 p = mc.field_1724;
        // A move of one unit ends the held pose on the next tick. It keeps fading, and 12 ticks
        // later both flags are false.
        Host.run("tp " + (p.method_23317() + 1) + " " + p.method_23318() + " " + p.method_23321(), "tick");
        assertEquals("false/true", Emotes.debugState(mc.field_1724));
        Host.run("tick 12");
        assertEquals("false/false", Emotes.debugState(mc.field_1724));
        // An empty unlock payload clears every lock, so later tests find no locked emote.
        Host.run("payload emote_unlock {}");

        // bound to a mouse button, letting the button go confirms too
        FpMapClient.emoteKey.method_1422(class_3675.method_15981("key.mouse.4"));
        class_304.method_1426();
        Host.run("hold key.mouse.4", "tick", "tick");
        assertTrue(Host.run("screen").contains("EmoteWheelScreen"));
        // Letting go of the mouse button closes the wheel, just as releasing B does.
        assertEquals("screen none\n", Host.run("release key.mouse.4", "screen"));
        FpMapClient.emoteKey.method_1422(class_3675.method_15981("key.keyboard.b"));
        class_304.method_1426();
    }

    // 33
    @Test
    void locomotionFollowsWalkSprintStopAndJump() {
        class_746 me = mc.field_1724;
        Walker w = new Walker("Walker");
        // Places the walker beside the local player, offset by 2 in two coordinates, then lets 20
        // ticks pass so it settles before it moves.
        w.method_5808(me.method_23317() + 2, me.method_23318(), me.method_23321() + 2, 0, 0);
        mc.field_1687.addEntity(w);
        Host.run("tick 20");

        w.vx = 0.1;
        // Twelve ticks at 0.1 per tick bring it to walking pace. Two right-leg samples taken 3
        // ticks apart must then differ in rotX.
        Host.run("tick 12");
        PlayerAnimBone a = bone(w, "right_leg");
        Host.run("tick 3");
        PlayerAnimBone b = bone(w, "right_leg");
        assertNotEquals(a.rotX, b.rotX, 1e-4);                      // legs swing while walking
        float walkBend = bone(w, "right_arm").bend;

        // At 0.3 per tick with the sprint flag on, the right elbow bend must rise more than 0.3
        // above the walking bend within 10 ticks.
        w.vx = 0.3; w.sprinting = true;
        Host.run("tick 10");
        assertTrue(bone(w, "right_arm").bend > walkBend + 0.3f);  // elbows bend when sprinting
        float runBody = bone(w, "body").rotX;

        // Dropping to zero speed at once starts the brake, and within 2 ticks the body rotX falls
        // by more than 0.2.
        w.vx = 0; w.sprinting = false;
        Host.run("tick 2");
        assertTrue(bone(w, "body").rotX < runBody - 0.2f);        // sudden stop: body leans back

        // Fifteen ticks let the brake finish before the jump. A 0.4 upward step then tucks the
        // leg, giving more bend and a lower rotX than when standing.
        Host.run("tick 15");
        PlayerAnimBone stand = bone(w, "right_leg");
        w.onGround = false; w.vy = 0.4;
        Host.run("tick 2");
        PlayerAnimBone up = bone(w, "right_leg");
        assertTrue(up.bend > stand.bend + 0.5f && up.rotX < stand.rotX - 0.1f);  // tucked leg in the air
        // The walker falls for 3 ticks, then lands. One tick after touchdown, body positionY must
        // be more than 0.5 lower than before.
        w.vy = -0.6;
        Host.run("tick 3");
        w.vy = 0; w.onGround = true;
        float before = bone(w, "body").positionY;
        Host.run("tick");
        assertTrue(bone(w, "body").positionY < before - 0.5f);    // landing squat
        mc.field_1687.removeEntity(w);
    }

    // 34
    @Test
    void thirdPersonWeaponPlaysActionAndHidesItems() {
        // The tick lets FrostHand pick up the held iron sword, whose weapon data has the blueprint
        // sword_iron.
        Host.run("give 0 minecraft:iron_sword", "tick");
        class_746 me = mc.field_1724;
        assertTrue(FrostHand.ready());
        assertEquals("sword_iron", FrostHand.FROST.blueprint);
        assertTrue(FrostHand.hideHandItem(me, me.method_6047()));
        assertFalse(FrostHand.hideHandItem(me, class_1799.parse("minecraft:bread", 1, null)));

        // This payload for the local player carries the wpn_sword_iron_ prefix and starts attack_1
        // at once, without a tick.
        Host.run("payloadhex skillanim " + hex(me.method_5667(), "wpn_sword_iron_attack_1"));
        FrostHand.St s = FrostHand.sample(me, 0f);
        assertEquals("attack_1", s.action);
        // Channel 12 of the sampled frame is compared across ticks to show that the action
        // animates.
        float arm0 = s.cur[12];
        Host.run("tick 3");
        assertNotEquals(arm0, FrostHand.sample(me, 0f).cur[12], 1e-4);
        Host.run("tick 6");
        // Nine ticks in, the action still runs. The 10th tick ends it, and sampling then returns
        // the idle clip.
        assertEquals("attack_1", FrostHand.active(me).action);
        Host.run("tick");
        assertNull(FrostHand.active(me).action);                  // 0.5 s = 10 ticks
        assertEquals("idle", FrostHand.sample(me, 0f).curAn.name);
        mc.field_1690.method_31043(class_5498.field_26665);      // third person: the sword layer draws the mesh
        Host.run("render");
        // The render queue must hold a draw keyed by the sword texture. The view is switched back
        // to first person afterwards.
        assertTrue(((SubmitNodeStorage) mc.field_1773.method_72910()).counts.keySet().stream()
                .anyMatch(k -> k.contains("lorvirio:textures/hand/sword_iron.png")));
        mc.field_1690.method_31043(class_5498.field_26664);

        // hideMeg is true for a class_8113.class_8122 whose item_model sits under sword_iron/, and
        // false for the same sword without that component.
        class_8113.class_8122 meg = new class_8113.class_8122(mc.field_1687,
                class_1799.parse("minecraft:iron_sword", 1, "{\"item_model\":\"lorvirio:sword_iron/blade\"}"));
        assertTrue(FrostHand.hideMeg(meg));
        assertFalse(FrostHand.hideMeg(new class_8113.class_8122(mc.field_1687, class_1799.parse("minecraft:iron_sword", 1, null))));
        // Clears slot 0 and waits 10 ticks so the weapon state has faded before the next test.
        Host.run("give 0 minecraft:air", "tick 10");
    }

    // 35
    @Test
    void firstPersonWeaponHandCameraHitAndTelegraphs() throws Exception {
        // Fills FrostFpArms.VANILLA through reflection for both model variants, where i == 1
        // builds the second. Each entry holds the right arm, right sleeve, left arm and left
        // sleeve as Parts, so renderHand finds bend state on every part it reads.
        Field vf = FrostFpArms.class.getDeclaredField("VANILLA");
        vf.setAccessible(true);
        class_630[][] vanilla = (class_630[][]) vf.get(null);
        for (int i = 0; i < 2; i++) {
            class_630 root = class_5607.method_32110(class_591.method_32028(class_5605.field_27715, i == 1), 64, 64).method_32109();
            class_630 r = root.method_32086("right_arm"), l = root.method_32086("left_arm");
            vanilla[i] = new class_630[]{bendable(r), bendable(r.method_32086("right_sleeve")), bendable(l), bendable(l.method_32086("left_sleeve"))};
        }
        Host.run("give 0 minecraft:iron_sword", "tick");
        class_746 me = mc.field_1724;
        SubmitNodeStorage out = new SubmitNodeStorage();
        // With the sword held and no action playing, renderHand reports true, submits geometry at
        // index 1 and leaves camPush null.
        assertTrue(FrostFp.renderHand(new class_4587(), out, 0xF000F0, 0f));
        assertTrue(out.total()[1] > 0);
        assertNull(FrostFp.camPush(0f));

        // This is the render-type key of the white outline. One render with no action counts the
        // reach ring alone.
        String fan = "method_75988+outline(" + FrostFp.WHITE + ")";
        int before = bufferCount(fan)[1];
        Host.run("render");
        int reachOnly = bufferCount(fan)[1] - before;
        assertTrue(reachOnly > 0);
        // Two ticks into attack_1, the camera push is nonzero and at most 0.15 long, and one
        // render draws exactly twice the outline count.
        Host.run("payloadhex skillanim " + hex(me.method_5667(), "wpn_sword_iron_attack_1"), "tick 2");
        class_243 push = FrostFp.camPush(0f);
        assertNotNull(push);
        assertTrue(push.method_1022(new class_243(0, 0, 0)) > 0 && push.method_1022(new class_243(0, 0, 0)) <= 0.15 + 1e-6);
        before = bufferCount(fan)[1];
        Host.run("render");
        assertEquals(2 * reachOnly, bufferCount(fan)[1] - before);   // reach ring plus the attack fan

        // Probe pixel for the hit marker: 6 left of and 5 above the centre in scaled units, times
        // s in image pixels. A 427 by 240 scaled screen at s = 2 gives (414, 230).
        int w = mc.method_22683().method_4486(), h = mc.method_22683().method_4502(), s = mc.method_22683().method_4495();
        int px = (w / 2 - 6) * s, py = (h / 2 - 5) * s;
        Host.run("render");
        int plain = mc.method_22683().image.getRGB(px, py);
        FrostFp.onDamage(me.method_5628(), 12345);                       // someone else's hit: ignored
        Host.run("render");
        assertEquals(plain, mc.method_22683().image.getRGB(px, py));
        Matrix4f id = new Matrix4f();
        class_4587 ps = new class_4587();
        // With no own hit yet, applyShake leaves the pose stack at identity.
        FrostFp.applyShake(ps, 0f);
        assertEquals(id, ps.method_23760().method_23761());
        int sounds = me.sounds.size();
        // With the local player's id as the second argument, onDamage counts as its own hit. The
        // probe pixel turns white, one sound is added, and applyShake at 0.5 moves the stack away
        // from identity.
        FrostFp.onDamage(12345, me.method_5628());
        Host.run("render");
        assertEquals(0xFFFFFF, mc.method_22683().image.getRGB(px, py) & 0xFFFFFF);  // hit marker
        assertEquals(sounds + 1, me.sounds.size());
        FrostFp.applyShake(ps, 0.5f);
        assertNotEquals(id, ps.method_23760().method_23761());
        Host.run("give 0 minecraft:air", "tick 20");
    }

    // 36
    @Test
    void eatingFirstPersonThirdPersonAndCrumbs() throws Exception {
        // Swaps the model's arm and sleeve fields, declared in class_572 and class_591, for
        // bendable copies, so the eating pose has bend state to write into.
        class_591 model = mc.method_1561().method_74405(mc.field_1724).method_4038();
        bendArms(model, class_572.class, "field_3401", "field_27433");
        bendArms(model, class_591.class, "field_3486", "field_3484");
        // The bread carries eat_style hand in its custom data. replacesCrumbs is true for this
        // stack and false for plain bread.
        Host.run("give 0 minecraft:bread 4 {\"custom_data\":{\"PublicBukkitValues\":{\"esplayerdata:eat_style\":\"hand\"}}}", "tick 5");
        class_746 me = mc.field_1724;
        PlayerAnimBone idle = bone(me, "right_arm");
        assertFalse(Eating.drawFirstPerson(me));
        assertTrue(Eating.replacesCrumbs(me.method_6047()));
        assertFalse(Eating.replacesCrumbs(class_1799.parse("minecraft:bread", 1, null)));

        // After 3 ticks of holding use, eating runs in the HAND style. The first-person hands draw
        // and already submit at index 0, and the third-person right arm changes from idle.
        Host.run("hold key.mouse.right", "tick 3");            // the use key starts eating
        assertEquals(Eating.Style.HAND, Eating.eating(me));
        assertTrue(Eating.drawFirstPerson(me));
        SubmitNodeStorage early = new SubmitNodeStorage();
        Eating.renderHand(me, new class_4587(), early, 0xF000F0, 0f);
        assertTrue(early.total()[0] > 0);
        assertNotEquals(idle.toString(), bone(me, "right_arm").toString());   // third-person eat layer

        Host.run("tick 7");                                   // first bite: crumbs fall
        SubmitNodeStorage withCrumbs = new SubmitNodeStorage();
        Eating.renderHand(me, new class_4587(), withCrumbs, 0xF000F0, 0f);
        // More submissions at index 0 than in the early render mean that crumbs were added.
        assertTrue(withCrumbs.total()[0] > early.total()[0], withCrumbs.counts + " vs " + early.counts);

        // Once the slot is cleared, eating is null, yet drawFirstPerson stays true until 5 more
        // ticks have passed.
        Host.run("give 0 minecraft:air", "tick 30");
        assertNull(Eating.eating(me));
        assertTrue(Eating.drawFirstPerson(me));               // the hands ease out for 4 ticks
        Host.run("tick 5");
        assertFalse(Eating.drawFirstPerson(me));
        Host.run("release key.mouse.right");
    }

    /** A model part with the bend state the mixin would add. */
    static final class Part extends class_630 implements BendPart {
        /**
         * These fields store what the BendPart setters receive. ankY stays NaN until an ankle is
         * set, and cubes is the same list handed to the super constructor.
         */
        float center, alpha, ankY = Float.NaN, ank;
        final List<class_630.class_628> cubes;
        Part(List<class_630.class_628> cubes) { super(cubes, Map.of()); this.cubes = cubes; }
        public void lorvirio$setBend(float c, float a) { center = c; alpha = a; }
        public float lorvirio$bendAlpha() { return alpha; }
        public void lorvirio$setAnk(float y, float a) { ankY = y; ank = a; }
        public float lorvirio$bendCenter() { return center; }
        public List<class_630.class_628> lorvirio$cubes() { return cubes; }
    }

    /** What the bend mixin does to every ModelPart, done to the parts a first-person arm render reads. */
    @SuppressWarnings("unchecked")
    static Part bendable(class_630 p) throws Exception {
        // Reads field_3663 from the source part and builds a Part on that same list. The copy
        // shares its cubes but has no children.
        Field f = class_630.class.getDeclaredField("field_3663");
        f.setAccessible(true);
        return new Part((List<class_630.class_628>) f.get(p));
    }

    /**
     * Replaces each named field declared in the class in, on owner, with a bendable copy of its
     * current value. Each field must hold a class_630.
     */
    static void bendArms(Object owner, Class<?> in, String... names) throws Exception {
        for (String n : names) {
            Field f = in.getDeclaredField(n);
            f.setAccessible(true);
            f.set(owner, bendable((class_630) f.get(owner)));
        }
    }

    // 37 (the SmoothPlayerAnimations half is AnimSpaTest)
    @Test
    void bentLimbsAndPoseGuard() {
        Part leg = new Part(List.of());
        // Sets the bend center to 6, the ankle amount to 0.3 and the alpha used below as the bent
        // state.
        BendPart.leg(leg, 1.2f, 0.3f);
        assertEquals(6f, leg.center);
        assertEquals(0.3f, leg.ank);
        // One cube is baked around the leg center and LEG_ANK_Y, then emitted straight and at the
        // leg's alpha; each vertex comes out as three floats.
        BendMesh.Baked mesh = BendMesh.bake(List.of(new class_630.class_628(0, 0, -2, 0, -2, 4, 12, 4, 0, false, 64, 64)),
                leg.center, BendMesh.LEG_ANK_Y);
        float[] straight = emit(mesh, 0f), bent = emit(mesh, leg.alpha);
        assertEquals(straight.length, bent.length);
        float maxTop = 0, maxFoot = 0;
        // Vertices whose straight y is under 0.25 are the hip end, and those over 0.5 the foot
        // end. Each is measured by its summed y and z shift between the two emits.
        for (int i = 0; i < straight.length; i += 3) {
            float d = Math.abs(straight[i + 2] - bent[i + 2]) + Math.abs(straight[i + 1] - bent[i + 1]);
            if (straight[i + 1] < 0.25f) maxTop = Math.max(maxTop, d); else if (straight[i + 1] > 0.5f) maxFoot = Math.max(maxFoot, d);
        }
        assertTrue(maxTop < 1e-4 && maxFoot > 0.15f, maxTop + " " + maxFoot);   // hip stays, shin swings

        // A NaN rotation is repaired: part returns true, zeroes it, clears the bend alpha and sets
        // ankY back to NaN. A second call finds nothing to fix.
        leg.field_3654 = Float.NaN;
        assertTrue(PoseGuard.part(leg, "test"));
        assertEquals(0f, leg.field_3654);
        assertEquals(0f, leg.alpha);
        assertTrue(Float.isNaN(leg.ankY));
        assertFalse(PoseGuard.part(leg, "test"));
        // matrix accepts a scale of 2 and rejects 64 and 0. finite checks only count values from
        // start, and fails when that range runs past the array.
        assertTrue(PoseGuard.matrix(new Matrix4f().scale(2), "m"));
        assertFalse(PoseGuard.matrix(new Matrix4f().scale(64), "m"));
        assertFalse(PoseGuard.matrix(new Matrix4f().scale(0), "m"));
        assertFalse(PoseGuard.finite(new float[]{1, Float.NaN}, 0, 2));
        assertTrue(PoseGuard.finite(new float[]{1, Float.NaN}, 0, 1));
        assertFalse(PoseGuard.finite(new float[]{1}, 0, 2));
        // safe caps a large bend at MAX_BEND and turns infinity into 0. shaderArmor is true for a
        // mythicarmors item_model and false for another namespace.
        assertEquals(BendMesh.MAX_BEND, BendMesh.safe(9f));
        assertEquals(0f, BendMesh.safe(Float.POSITIVE_INFINITY));
        assertTrue(BendMesh.shaderArmor(class_1799.parse("minecraft:iron_sword", 1, "{\"item_model\":\"mythicarmors:x\"}")));
        assertFalse(BendMesh.shaderArmor(class_1799.parse("minecraft:iron_sword", 1, "{\"item_model\":\"other:x\"}")));
    }

    /**
     * Collects only what BendMesh.emit passes to method_22912, as a flat array of three floats per
     * vertex. Every other callback returns this and keeps nothing.
     */
    static float[] emit(BendMesh.Baked mesh, float alpha) {
        List<Float> v = new java.util.ArrayList<>();
        class_4588 vc = new class_4588() {
            public class_4588 method_22912(float x, float y, float z) { v.add(x); v.add(y); v.add(z); return this; }
            public class_4588 method_39415(int argb) { return this; }
            public class_4588 method_22913(float u, float vv) { return this; }
            public class_4588 method_22922(int o) { return this; }
            public class_4588 method_60803(int l) { return this; }
            public class_4588 method_22914(float x, float y, float z) { return this; }
        };
        // Emits with an identity pose, so two calls with different alpha differ only by the bend.
        BendMesh.emit(mesh, new class_4587().method_23760(), vc, 0, 0, -1, alpha, 0f);
        float[] out = new float[v.size()];
        for (int i = 0; i < out.length; i++) out[i] = v.get(i);
        return out;
    }

    // 38
    @Test
    void contactShadowUnderPlayers() {
        class_746 me = mc.field_1724;
        // Index 1 of this type's counter is compared around a single render.
        String type = "method_76010(lorvirio:textures/misc/contact_shadow.png)";
        Walker w = new Walker("Shadowed");
        // The walker stands 3 away. Only its shadow is counted, which gives 12 at index 1.
        w.method_5808(me.method_23317() + 3, me.method_23318(), me.method_23321(), 0, 0);
        mc.field_1687.addEntity(w);
        int before = bufferCount(type)[1];
        Host.run("render");
        int standing = bufferCount(type)[1] - before;
        assertEquals(12, standing);                      // body plus two footprints (first person skips the viewer)

        // Lifted 5 and marked off the ground, the walker gets no shadow draws at all.
        w.onGround = false;
        w.method_5808(w.method_23317(), w.method_23318() + 5, w.method_23321(), 0, 0);
        before = bufferCount(type)[1];
        Host.run("render");
        assertEquals(0, bufferCount(type)[1] - before);  // too high above the ground
        mc.field_1687.removeEntity(w);
    }
}
