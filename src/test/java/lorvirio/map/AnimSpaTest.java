/*
 * Checks that a forced SmoothPlayerAnimations detection makes the mod's gait stand down. The
 * detection property is set before the host boots with the player animation library. The conflict
 * notice must then appear once per world, and the locomotion layer must stay inactive even while
 * the player moves.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 37's SmoothPlayerAnimations half: detection forced with -Dfpmap.fakespa before boot. */
class AnimSpaTest {
    @BeforeAll
    static void boot() {
        // Host boots only once per JVM, so the property has to be in place before that first boot
        // or it is never seen.
        System.setProperty("fpmap.fakespa", "true");
        Host.boot("player_animation_library");
    }

    @Test
    void gaitYieldsToSmoothPlayerAnimationsWithOneNotice() {
        String notice = "偵測到 SmoothPlayerAnimations，已關閉無職鑄途的走路動作以免衝突";
        // The notice is absent in the first 30 ticks, appears within the next 12 and then does not
        // repeat, so it is printed exactly once.
        assertFalse(Host.run("tick 30").contains(notice));
        String out = Host.run("tick 12");
        assertTrue(out.contains(notice), out);
        assertFalse(Host.run("tick 60").contains(notice));
        var me = Host.main.mc.field_1724;
        // A 3-block teleport plus five ticks is movement that would start a walk animation if the
        // layer were still in use.
        Host.run("tp " + (me.method_23317() + 3) + " " + me.method_23318() + " " + me.method_23321(), "tick 5");
        assertFalse(AvatarAnimManager.of(me).get(Locomotion.LAYER).isActive());

        out = Host.run("disconnect", "tick", "join", "tick 45");               // a new world: told again
        assertTrue(out.contains(notice), out);
    }
}
