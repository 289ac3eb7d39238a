/*
 * Checks the rules the animation jobs rest on by calling their static methods directly. Covered
 * are GaitBend's brake, air and landing state, the skillanim codec and how onSkill routes names,
 * emote locks, slots and auto-stop, HandWeapon parsing and id matching, and FrostHand clip
 * sampling and fades. Host is used only to boot the client, spawn remote players and advance
 * ticks, and each spawned player is removed when its test ends.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonParser;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import io.netty.buffer.Unpooled;
import net.minecraft.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the animation jobs rest on: gait, payload parsing, emote rules, weapon data and playback. */
class AnimRulesTest {
    static class_310 mc;

    @BeforeAll
    static void boot() {
        Host.boot("player_animation_library");
        mc = Host.main.mc;
    }

    /**
     * Spawns at 2, 70, 2 and looks the player up by display name. Names must differ between tests,
     * or the first match is returned.
     */
    static class_745 spawn(String name) {
        Host.run("spawn player 2 70 2 " + name);
        return (class_745) mc.field_1687.method_18456().stream()
                .filter(p -> p.method_5477().getString().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Only speed v and the air flag are set; every other field keeps its default.
     */
    static GaitBend.State state(double v, boolean air) {
        GaitBend.State s = new GaitBend.State();
        s.v = v;
        s.air = air;
        return s;
    }

    @Test
    void gaitBrakeAirLandingAndEdges() {
        // m.vs of 0.25 is the remembered speed. A ground stop from it starts the brake at time 0
        // with strength smooth(0.15, 0.28, 0.25).
        GaitBend.Mem m = new GaitBend.Mem();
        m.vs = 0.25;
        GaitBend.State s = state(0.0, false);
        GaitBend.gaitStep(m, s);
        assertEquals(0.0, s.brT);                                     // the stop tick is exactly 0
        assertEquals(GaitBend.smooth(0.15, 0.28, 0.25), s.brK, 1e-9);
        double k0 = s.brK;
        // Each further standing tick adds 1 to brT and scales brK by 0.9, so the second tick's brK
        // is 0.9 of the first. After nine more ticks, brT rests at BRAKE_LEN and brK at 0.
        s = state(0.0, false);
        GaitBend.gaitStep(m, s);
        assertEquals(1.0, s.brT);
        assertEquals(k0 * 0.9, s.brK, 1e-9);
        for (int i = 0; i < 9; i++) GaitBend.gaitStep(m, s = state(0.0, false));
        assertEquals(GaitBend.BRAKE_LEN, s.brT);
        assertEquals(0.0, s.brK);

        // A stop in the air skips the brake and leaves the stride phase where it was. A remembered
        // speed of 0.1 is below the brake threshold.
        GaitBend.Mem air = new GaitBend.Mem();
        air.vs = 0.25;
        air.ph = 1.0;
        GaitBend.gaitStep(air, s = state(0.0, true));
        assertEquals(GaitBend.BRAKE_LEN, s.brT);                      // no brake in the air
        assertEquals(1.0, s.ph);                                      // and the stride stands still
        GaitBend.Mem slow = new GaitBend.Mem();
        slow.vs = 0.1;
        GaitBend.gaitStep(slow, s = state(0.0, false));
        assertEquals(GaitBend.BRAKE_LEN, s.brT);                      // too slow to brake

        // Sim runs the gait from raw inputs. The input with its fourth flag set starts a jump, the
        // standing inputs after it fall, and the first grounded state has land above 0.
        GaitBend.Sim sim = new GaitBend.Sim(false, 0, 0);
        GaitBend.Input stand = new GaitBend.Input(0, false, false, false, 0, 0, false);
        GaitBend.State j = sim.next(new GaitBend.Input(0, false, false, true, 0, 0, false));
        assertTrue(j.air && j.airK < 0.5);                            // rising
        List<GaitBend.State> seq = new ArrayList<>();
        for (int i = 0; i < 20; i++) seq.add(sim.next(stand));
        assertTrue(seq.stream().anyMatch(x -> x.air && x.airK > 0.5)); // falling
        GaitBend.State landed = seq.stream().filter(x -> !x.air).findFirst().orElseThrow();
        assertTrue(landed.land > 0);
        // Landing lowers part 0's py by more than 0.1 compared with a still pose.
        GaitBend.Pose squat = GaitBend.modPose(landed), still = GaitBend.modPose(state(0, false));
        assertTrue(squat.p[0].py < still.p[0].py - 0.1);
        // rigidLegs zeroes the bend and ankle of parts 5 and 6, even at walking speed.
        GaitBend.State rigid = state(0.2, false);
        rigid.vs = 0.2;
        rigid.rigidLegs = true;
        GaitBend.Pose r = GaitBend.modPose(rigid);
        assertEquals(0.0, r.p[5].bend + r.p[6].bend + r.p[5].ank + r.p[6].ank);

        // smooth is 0 below the lower edge and 1 above the upper, and eases between them. At 0.3,
        // midway between 0.2 and 0.4, it gives 0.5.
        assertEquals(0.0, GaitBend.smooth(0.2, 0.4, 0.1));
        assertEquals(1.0, GaitBend.smooth(0.2, 0.4, 0.5));
        assertEquals(0.5, GaitBend.smooth(0.2, 0.4, 0.3), 1e-9);
        assertEquals(0.0, GaitBend.clamp(-1, 0, 1));
        assertEquals(1.0, GaitBend.clamp(2, 0, 1));
        assertEquals(0.4, GaitBend.clamp(0.4, 0, 1));
    }

    @Test
    void skillAnimPayloadParsingAndRouting() {
        // The wire form is 16 UUID bytes, most significant half first, then the name to the end of
        // the buffer. Exactly 16 bytes decode to an empty name, and 10 bytes throw.
        UUID id = new UUID(0x0123456789abcdefL, 0xfedcba9876543210L);
        class_2540 buf = new class_2540(Unpooled.buffer());
        SkillAnimPayload.CODEC.encode(buf, new SkillAnimPayload(id, "劍_slash"));
        assertEquals(new SkillAnimPayload(id, "劍_slash"), SkillAnimPayload.CODEC.decode(buf));
        assertEquals(new SkillAnimPayload(id, ""),
                SkillAnimPayload.CODEC.decode(new class_2540(Unpooled.wrappedBuffer(new byte[16]).setLong(0, id.getMostSignificantBits()).setLong(8, id.getLeastSignificantBits()))));
        assertThrows(IndexOutOfBoundsException.class,
                () -> SkillAnimPayload.CODEC.decode(new class_2540(Unpooled.wrappedBuffer(new byte[10]))));
        // The host command reports a failed decode as an error line; 4 bytes are too short.
        String out = Host.run("payloadhex skillanim 00112233");
        assertTrue(out.contains("error: java.lang.IndexOutOfBoundsException"), out);

        // An unknown caster is ignored. The EMOTE_ prefix hands the rest of the name to the
        // emotes, so the emote layer plays and the skill layer stays off.
        SkillAnimations.onSkill(UUID.randomUUID(), "axis_probe");     // caster not loaded: nothing
        class_745 c = spawn("Leaper");
        SkillAnimations.onSkill(c.method_5667(), "EMOTE_wave");       // handed to the emotes
        assertTrue(AvatarAnimManager.of(c).get(Emotes.LAYER).isActive());
        assertFalse(AvatarAnimManager.of(c).get(SkillAnimations.LAYER).isActive());
        assertEquals("true/true", Emotes.debugState(c));
        // A skill on a player who is mid-emote stops the emote, which then fades.
        SkillAnimations.onSkill(c.method_5667(), "axis_probe");       // a skill stops the emote
        assertEquals("false/true", Emotes.debugState(c));

        // air/land pair: land waits for the ground, at least 4 ticks
        c.onGround = false;
        // Touchdown comes at tick 15. The layer is still on at tick 25 and off by tick 33, in line
        // with a 16-tick land that starts soon after touchdown.
        SkillAnimations.onSkill(c.method_5667(), "berserk_leap_slam");
        Host.run("tick 15");                                          // air lasts 20 ticks
        c.onGround = true;
        Host.run("tick 10");                                          // land plays now (16 ticks)
        assertTrue(AvatarAnimManager.of(c).get(SkillAnimations.LAYER).isActive());
        Host.run("tick 8");
        assertFalse(AvatarAnimManager.of(c).get(SkillAnimations.LAYER).isActive());
        c.onGround = false;
        // Staying in the air past 60 ticks drops the pending land, so touching down at tick 62
        // plays nothing.
        SkillAnimations.onSkill(c.method_5667(), "berserk_leap_slam");
        Host.run("tick 62");
        c.onGround = true;
        Host.run("tick 2");                                           // given up after 60 ticks
        assertFalse(AvatarAnimManager.of(c).get(SkillAnimations.LAYER).isActive());
        c.onGround = false;
        // A single move during the wait replaces the pair, and the layer is still on 25 ticks
        // later.
        SkillAnimations.onSkill(c.method_5667(), "berserk_leap_slam");
        SkillAnimations.onSkill(c.method_5667(), "axis_probe");       // a single move cancels the wait
        c.onGround = true;
        Host.run("tick 25");                                          // a land (16 ticks) would have ended it
        assertTrue(AvatarAnimManager.of(c).get(SkillAnimations.LAYER).isActive());
        mc.field_1687.removeEntity(c);
    }

    @Test
    void skillLegsKeepTheirBendWhenStandingStill() {
        // With the player standing, the gait adds nothing, so the sampled bend equals the skill's
        // own value.
        class_745 c = spawn("Kneeler");
        SkillAnimations.onSkill(c.method_5667(), "leg_probe");        // right leg rotX -0.9, bend 1.2
        Host.run("tick 10");                                          // faded in
        var leg = AvatarAnimManager.of(c).pose(1f, false).stream().filter(b -> b.getName().equals("right_leg")).findFirst().orElseThrow();
        assertEquals(1.2f, leg.bend, 1e-6);                          // speed 0: f = 0, the skill pose stands
        mc.field_1687.removeEntity(c);
    }

    @Test
    void emoteRules() {
        // isPair is true only for a paired emote's base name. hours gives minutes as hours with at
        // most one decimal: 100 becomes 1.7 and 120 becomes 2.
        assertTrue(Emotes.isPair("hug"));
        assertFalse(Emotes.isPair("hug_offer"));
        assertFalse(Emotes.isPair("nope"));
        assertEquals("2", Emotes.hours(120));
        assertEquals("1.5", Emotes.hours(90));
        assertEquals("1.7", Emotes.hours(100));

        // In a lock, -1 marks a pass-only emote and a positive value the minutes of play needed,
        // so 60 shows as 1h. An update with any bad value, or text that is not JSON, keeps the
        // last good state, and {} clears every lock.
        new EmoteUnlockPayload("{\"playMin\":30,\"locked\":{\"hug\":-1,\"dance\":60}}").apply();
        assertEquals("伺服器通行證限定", Emotes.lockHint("hug"));
        assertEquals("通行證", Emotes.lockShort("hug"));
        assertEquals("1h", Emotes.lockShort("dance"));
        new EmoteUnlockPayload("{\"locked\":{\"wave\":\"x\"}}").apply();   // bad value: whole update dropped
        new EmoteUnlockPayload("not json").apply();
        assertTrue(Emotes.isLocked("hug") && !Emotes.isLocked("wave"));
        new EmoteUnlockPayload("{}").apply();
        assertFalse(Emotes.isLocked("hug"));

        // The config list is merged with the defaults into 32 slots. A default the user already
        // placed, sigh here, leaves its own default slot empty. The 8-entry list is kept, while
        // the 3-entry list falls back to DEFAULT_SLOTS.
        FpMapClient.config().emoteSlots = new ArrayList<>(List.of("sigh", "", "", "", "", "", "", "wave"));
        List<String> s = Emotes.slots();
        assertEquals(32, s.size());
        assertEquals("sigh", s.get(0));
        assertEquals("", s.get(8));                                   // default "sigh" already placed
        assertEquals("shrug", s.get(9));
        FpMapClient.config().emoteSlots = new ArrayList<>(List.of("a", "b", "c"));
        assertEquals(Emotes.DEFAULT_SLOTS, Emotes.slots());

        class_745 a = spawn("Emoter");
        // Unknown names are ignored. roll may move, so a 2-unit shift keeps it playing, while sit
        // ends on movement, but only after its first 3 ticks.
        Emotes.onRemote(a, "nope");
        assertEquals("false/false", Emotes.debugState(a));
        Emotes.onRemote(a, "roll");                                   // parkour may move
        Host.run("tick 4");
        a.method_5814(a.method_23317() + 2, a.method_23318(), a.method_23321());
        Host.run("tick");
        assertEquals("true/true", Emotes.debugState(a));
        Emotes.onRemote(a, "sit");
        Host.run("tick 2");
        a.method_5814(a.method_23317() + 2, a.method_23318(), a.method_23321());
        Host.run("tick");
        assertEquals("true/true", Emotes.debugState(a));              // the first 3 ticks are spared
        Host.run("tick");
        assertEquals("false/true", Emotes.debugState(a));
        // Setting field_6235 to 5 ends think on the next tick.
        Emotes.onRemote(a, "think");
        Host.run("tick 4");
        a.field_6235 = 5;                                             // hurt
        Host.run("tick");
        assertEquals("false/true", Emotes.debugState(a));
        // An unanswered hug_offer lasts 200 ticks and ends on the 201st. stop fades the current
        // emote at once.
        Emotes.onRemote(a, "hug_offer");                              // an unanswered offer expires
        Host.run("tick 200");
        assertEquals("true/true", Emotes.debugState(a));
        Host.run("tick");
        assertEquals("false/true", Emotes.debugState(a));
        Emotes.onRemote(a, "dance");
        Emotes.onRemote(a, "stop");
        assertEquals("false/true", Emotes.debugState(a));             // fading into emote_end
        mc.field_1687.removeEntity(a);
    }

    @Test
    void weaponDataParsingAndMatching() {
        // The payload prefix and the model prefix both come from the name. Matching by suffix
        // works only while itemIdExact is empty.
        HandWeapon w = new HandWeapon("axe_x");
        assertEquals("wpn_axe_x_", w.msgPrefix);
        assertEquals("axe_x/", w.megPrefix);
        w.itemIdSuffix = "_axe";
        assertTrue(w.matchesId("mod:big_axe"));
        assertFalse(w.matchesId("mod:axe_big"));
        w.itemIdExact.add("mod:rune_axe");
        assertFalse(w.matchesId("mod:big_axe"));                      // an exact list turns the suffix off
        assertTrue(w.matchesId("mod:rune_axe"));

        // megFallback matches the listed move and its numbered variants, such as slam_v2, but not
        // slam_vx. megLength strips the same suffix and gives -1 for a move it doesn't know.
        assertFalse(w.megFallback("slam"));
        w.megFallback.add("slam");
        w.megLengths.put("slam", 30);
        assertTrue(w.megFallback("slam_v2"));
        assertFalse(w.megFallback("slam_vx"));
        assertEquals(30, w.megLength("slam_v12"));
        assertEquals(-1, w.megLength("cut"));
        // With no window table, every tick clears. With one, only ticks inside a listed range
        // clear, ends included, for the move or its variants; a null or unlisted move gets false.
        assertTrue(w.fpMegClearAt("cut", 0));                         // no window table: always
        w.fpMegClearWin = java.util.Map.of("slam", new int[][]{{4, 9}});
        assertTrue(w.fpMegClearAt("slam_v1", 4) && w.fpMegClearAt("slam", 9));
        assertFalse(w.fpMegClearAt("slam", 10) || w.fpMegClearAt("cut", 5) || w.fpMegClearAt(null, 5));
        assertNull(w.bridgeOrigin("slam"));

        // Each quad's first value picks its texture by key and is then stripped. Slots follow the
        // order the textures appear in, so key 3 is slot 0 and key 0 is slot 1, and the quad on
        // unknown key 7 is dropped.
        HandWeapon.Mesh m = HandWeapon.mesh(JsonParser.parseString(
                "{\"textures\":{\"3\":\"a:t.png\",\"0\":\"b:t.png\"},\"quads\":[[0,1,2],[3,4,5,6],[7,8]]}").getAsJsonObject());
        assertEquals("a:t.png", m.tex[0].toString());
        assertArrayEquals(new float[]{4, 5, 6}, m.quads[0][0]);       // texture number stripped
        assertArrayEquals(new float[]{1, 2}, m.quads[1][0]);
        assertEquals(1, m.quads[0].length + m.quads[1].length - 1);   // the quad on texture 7 is dropped

        // loadAll finds exactly one bundled weapon, the iron sword. Its range, angle and attack
        // alias come from its data, along with a 6-frame attack_1.
        List<HandWeapon> all = HandWeapon.loadAll();
        assertEquals(1, all.size());
        HandWeapon iron = all.get(0);
        assertTrue(iron.loaded && iron.hasFp && iron.frostFeel);
        assertTrue(iron.matchesId("minecraft:iron_sword"));
        assertEquals(3.5f, iron.swingRange);
        assertEquals(100f, iron.swingAngle);
        assertEquals("attack_1", iron.alias.get("attack"));
        FrostHand.Anim atk = iron.anims.get("attack_1");
        assertEquals(6, atk.n);
        assertEquals(0.8f, iron.sword2Scale);                          // follows swordScale
    }

    @Test
    void weaponActionPlayback() {
        // Reuses the weapon FrostHand already holds, and otherwise loads it.
        HandWeapon w = FrostHand.FROST != null ? FrostHand.FROST : HandWeapon.loadAll().get(0);
        FrostHand.Anim an = w.anims.get("attack_1");
        // Frame k of channel 12 sits at f[64k + 12]. Times past the end hold the last frame, a
        // negative time gives frame 0, and 1.5 dt averages frames 1 and 2.
        float[] out = new float[90], mv = new float[18], end = new float[90];
        FrostHand.frame(an, an.length, end, mv, false);
        FrostHand.frame(an, an.length + 3, out, mv, false);
        assertArrayEquals(end, out);                                   // a one-shot holds its last frame
        FrostHand.frame(an, -1, out, mv, false);
        assertEquals(an.f[12], out[12], 1e-6);
        FrostHand.frame(an, an.dt * 1.5, out, mv, false);
        assertEquals((an.f[64 + 12] + an.f[128 + 12]) / 2, out[12], 1e-5);
        FrostHand.Anim idle = w.anims.get("idle");
        float[] a = new float[90], b = new float[90];
        FrostHand.frame(idle, 0.25, a, mv, false);
        FrostHand.frame(idle, 0.25 + idle.length, b, mv, false);
        assertArrayEquals(a, b, 1e-5f);                                // a loop wraps

        class_745 p = spawn("Swordsman");
        // onMessage claims only names carrying this weapon's prefix. A claimed but unknown move
        // starts nothing, and attack resolves to attack_1 through the alias table.
        assertFalse(FrostHand.onMessage(p, "fireball"));
        assertTrue(FrostHand.onMessage(p, "wpn_sword_iron_unknown")); // ours, but no such move
        assertNull(FrostHand.active(p).action);
        assertTrue(FrostHand.onMessage(p, "wpn_sword_iron_attack"));  // alias
        assertEquals("attack_1", FrostHand.active(p).action);
        // The bridge fade raises fullW by 0.5 per tick, from 0 at partial tick 0 to 1 at tick 2.
        FrostHand.St s = FrostHand.sample(p, 0f);
        assertEquals(0f, s.fullW);                                     // fades in over the bridge
        assertEquals(0.5f, FrostHand.sample(p, 1f).fullW, 1e-6);
        assertEquals(1f, FrostHand.sample(p, 2f).fullW);
        // The player is not holding the weapon, so after the 10-tick action ends the whole state
        // is dropped within 2 ticks.
        assertFalse(FrostHand.onOtherSkill(p));                        // not holding the weapon
        Host.run("tick 9");
        assertEquals("attack_1", FrostHand.active(p).action);
        Host.run("tick");
        assertNull(FrostHand.active(p).action);
        Host.run("tick 2");
        assertNull(FrostHand.active(p));                               // not held: dropped once faded
        mc.field_1687.removeEntity(p);
    }
}
