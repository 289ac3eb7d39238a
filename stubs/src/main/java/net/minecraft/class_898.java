// Stand-in for Minecraft 1.21.10's EntityRenderDispatcher (intermediary class_898): not the real thing.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_898 {
    /** Host side: the player renderers by model ("wide", "slim"); Fabric's layer registration adds to them. */
    public final Map<String, class_1007<class_742>> players = new LinkedHashMap<>();

    public class_898() {
        players.put("wide", new class_1007<>(false));
        players.put("slim", new class_1007<>(true));
    }

    /** getPlayerRenderer: by the skin's model type. */
    public class_1007<class_742> method_74405(class_742 p) {
        boolean slim = p.method_52814().comp_1629().name().toUpperCase(java.util.Locale.ROOT).contains("SLIM");
        return players.get(slim ? "slim" : "wide");
    }

    /** shouldRender: the entity's box is in the frustum. */
    public <E extends class_1297> boolean method_3950(E e, class_4604 frustum, double cx, double cy, double cz) {
        // Only the bounding box against the frustum decides, and a null frustum lets everything
        // through; the camera coordinates are ignored, whereas the game asks the entity's own
        // renderer, which also weighs view distance.
        return frustum == null || frustum.method_23093(e.method_5829());
    }

    /** Host side (extractEntity): a render state for {@code e} seen from {@code cam}. */
    public class_10017 extract(class_1297 e, class_243 cam, float partial) {
        class_10017 s;
        if (e instanceof class_742 p) {
            s = method_74405(p).extract(p, partial);
        } else {
            s = new class_10017();
            class_243 at = e.method_30950(partial);
            s.field_53325 = at.field_1352;
            s.field_53326 = at.field_1351;
            s.field_53327 = at.field_1350;
        }
        s.field_58171 = e.method_5864();
        s.field_53332 = new class_243(s.field_53325, s.field_53326, s.field_53327).method_1025(cam);
        int b = e.method_73183() instanceof class_638 level ? level.method_22339(e.method_24515()) : 15;
        s.field_61820 = b << 20 | b << 4;
        return s;
    }

    /** submit: players through their renderer; other entities count as one empty submit. */
    public void method_72976(class_10017 s, class_12075 cam, double x, double y, double z, class_4587 ps, class_11659 out) {
        ps.method_22903();
        ps.method_22904(x, y, z);
        if (s instanceof class_10055 a) players.get(a.slim ? "slim" : "wide").submit(a, ps, out);
        else out.method_73483(ps, new class_1921("entity " + s.field_58171, null), (pose, vc) -> {});
        ps.method_22909();
    }
}
