package lorvirio.map;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/**
 * Emote wheel opened with the emote key: point at a slot and release the key to play it.
 */
final class EmoteWheelScreen extends class_437 {

    /**
     * Each texture is a 256×256 square drawn scaled to size() × size(), so the radii below stay
     * fractions of TEX.
     */
    static final class_2960 BASE =
            class_2960.method_60655("lorvirio", "textures/gui/emote_wheel_base.png");
    static final class_2960 HOT =
            class_2960.method_60655("lorvirio", "textures/gui/emote_wheel_hot.png");
    static final class_2960 CENTER =
            class_2960.method_60655("lorvirio", "textures/gui/emote_wheel_center.png");
    static final float TEX = 256f;
    /** Outer ring radius as a fraction of the 256×256 textures. */
    static final float R_OUT = 248f / TEX;
    /** Center disc radius; the disc is a dead zone. */
    static final float R_IN = 100f / TEX;

    private static final int GOLD = 0xFFF4B54A;
    private static final int TEXT = 0xFFF4E9D8;
    private static final int MUTED = 0xFFB5A089;
    private static final int DARK = 0xFF2A1406;
    private static final int DIM = 0xFF7D6A57;

    /** Current page, switched with the scroll wheel. */
    static int page = 0;
    /**
     * When set, rendering uses a cursor placed at this angle instead of the mouse.
     */
    static Double devAngle = null;   // fake cursor angle
    /**
     * While true, tick() never confirms on key release, so the wheel stays open.
     */
    static boolean devHold = false;  // keep screen open

    /**
     * -1 means the cursor is in the centre dead zone; confirming then cancels the player's own
     * emote.
     */
    private int selected = -1;
    /**
     * Set by the first confirm, right click or middle click, so confirm() acts at most once per
     * screen.
     */
    private boolean done;

    EmoteWheelScreen() {
        super(class_2561.method_43470("動作輪盤"));
    }

    /** Called from the client tick; opens the wheel when the emote key was pressed. */
    static void openOnKey(class_310 client) {
        var key = FpMapClient.emoteKey;
        if (key == null) return;
        // Drains every queued press so none fires later; the wheel opens only when no screen is
        // open and a player exists.
        while (key.method_1436()) {
            if (client.field_1755 == null && client.field_1724 != null) {
                client.method_1507(new EmoteWheelScreen());
            }
        }
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running behind the wheel.
        return false;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // Alpha 0x40 is 64/255, about 25% black.
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0x40000000);
    }

    private int size() {
        // 66% of the height, capped at 230 px. Height 240 gives 158; height 400 gives 264, which
        // is capped to 230.
        return (int) Math.min(this.field_22790 * 0.66f, 230);
    }

    private int cx() {
        return this.field_22789 / 2;
    }

    private int cy() {
        // Raised 8 px to leave room for the hint rows below the wheel.
        return this.field_22790 / 2 - 8;
    }

    /** Slot 0..7 under the cursor, clockwise from the top, or -1 inside the center disc. */
    private int slotAt(double mx, double my) {
        double dx = mx - cx(), dy = my - cy();
        double dist = Math.sqrt(dx * dx + dy * dy);
        // The dead zone is size/2 × 100/256; at size 230 that is about 45 px.
        if (dist < size() / 2f * R_IN) return -1;
        // shift so that straight up is 0°, then round to the nearest 45° sector
        double deg = Math.toDegrees(Math.atan2(dy, dx)) + 90;
        // atan2 gives -180..180, so after +90 the value is -90..270; this folds it into 0..360.
        // Straight up is atan2(-1, 0) = -90, which becomes 0.
        deg = ((deg % 360) + 360) % 360;
        // Screen y grows downward, so the angle runs clockwise. Cursor to the right gives 90° and
        // slot 2. 350° rounds to 8, which wraps to slot 0.
        return (int) Math.round(deg / 45) % 8;
    }

    /** Emote id in slot i of the current page; empty for an empty slot. */
    private String slotId(int i) {
        var s = Emotes.slots();
        // slots() always returns 32 entries, so page 0..3 with i 0..7 stays in range.
        return s.get(page * Emotes.SLOTS_PER_PAGE + i);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);

        if (devAngle != null) {
            // fake cursor at devAngle, measured clockwise from the top
            mouseX = cx() + (int) (Math.cos(Math.toRadians(devAngle - 90)) * size() * 0.35);
            // 35% of size lies between the dead zone (about 0.195 of size) and the outer ring
            // (about 0.48 of size), so the fake cursor always hits a sector.
            mouseY = cy() + (int) (Math.sin(Math.toRadians(devAngle - 90)) * size() * 0.35);
        }
        // Recomputed every frame; a key-release confirm uses the selection from the last rendered
        // frame.
        selected = slotAt(mouseX, mouseY);
        int s = size();
        int cx = cx(), cy = cy();
        int x0 = cx - s / 2, y0 = cy - s / 2;

        g.method_25302(class_10799.field_56883, BASE, x0, y0, 0, 0, s, s, (int) TEX, (int) TEX, (int) TEX, (int) TEX);

        // Push and pop keep the rotation from reaching the labels drawn later.
        if (selected >= 0) {
            // the highlight texture covers slot 0; rotate it onto the selected sector
            g.method_51448().pushMatrix();
            // The origin is moved to the wheel centre, so the texture is drawn at -s/2 and rotates
            // about the centre.
            g.method_51448().translate(cx, cy);
            g.method_51448().rotate((float) Math.toRadians(selected * 45));
            g.method_25302(class_10799.field_56883, HOT, -s / 2, -s / 2, 0, 0, s, s, (int) TEX, (int) TEX, (int) TEX, (int) TEX);
            g.method_51448().popMatrix();
        }

        // Drawn after the highlight so the hub covers the highlight's inner part.
        g.method_25302(class_10799.field_56883, CENTER, x0, y0, 0, 0, s, s, (int) TEX, (int) TEX, (int) TEX, (int) TEX);

        // labels sit midway between the inner and outer ring radius
        float rText = s / 2f * (R_IN + R_OUT) / 2f;
        for (int i = 0; i < Emotes.SLOTS_PER_PAGE; i++) {
            // Uses the same clockwise-from-top convention as slotAt, so label i sits on sector i.
            double a = Math.toRadians(i * 45 - 90);
            int tx = cx + (int) Math.round(Math.cos(a) * rText);
            int ty = cy + (int) Math.round(Math.sin(a) * rText);
            String id = slotId(i);
            boolean lock = !id.isEmpty() && Emotes.isLocked(id);
            String name = id.isEmpty() ? "（空）"
                    : (lock ? "鎖 " : Emotes.isPair(id) ? "雙人 " : "") + Emotes.nameOf(id);
            // The selected label is dark because it sits on the bright highlight; empty and locked
            // slots stay dim even when selected.
            int color = id.isEmpty() ? DIM : (lock ? DIM : (i == selected ? DARK : TEXT));
            // A shadow is drawn only for unselected, filled, unlocked labels.
            g.method_51433(field_22793, name, tx - field_22793.method_1727(name) / 2, ty - 4, color,
                    i != selected && !id.isEmpty() && !lock);
        }

        // center hub
        String selId = selected < 0 ? "" : slotId(selected);
        boolean selLocked = !selId.isEmpty() && Emotes.isLocked(selId);
        String center = selected < 0 ? "取消" : (selId.isEmpty() ? "（空）" : Emotes.nameOf(selId));
        g.method_51433(field_22793, center, cx - field_22793.method_1727(center) / 2, cy - 9,
                selected < 0 || selLocked ? MUTED : GOLD, true);

        String keyName = FpMapClient.emoteKey == null ? "B" : FpMapClient.emoteKey.method_16007().getString();
        String sub = selected < 0 ? "放開取消"
                : (selLocked ? "尚未解鎖"
                : (Emotes.isPair(selId) ? "找人一起做" : "放開播放"));
        if (selLocked) {
            String need = Emotes.lockHint(selId);
            // The unlock hint goes 14 px above the wheel's top edge.
            g.method_51433(field_22793, need, cx - field_22793.method_1727(need) / 2, cy - s / 2 - 14, 0xFFE07A5F, true);
        }
        g.method_51433(field_22793, sub, cx - field_22793.method_1727(sub) / 2, cy + 4, MUTED, false);

        // control hints under the wheel
        String[] hints = {
                "滑鼠指向 §f選擇", "放開 " + keyName + " §f播放", "右鍵 §f取消",
                "滾輪 §f換頁（" + (page + 1) + "/" + Emotes.PAGES + "）", "中鍵 §f編輯輪盤"
        };
        // The first hint row starts 8 px below the wheel.
        int y = cy + s / 2 + 8;
        // Wrap the hints into as many centered rows as the screen width needs.
        int line = 0;
        int[] widths = new int[hints.length];
        // Chip width is the text width plus 6 px of padding on each side.
        for (int i = 0; i < hints.length; i++) widths[i] = field_22793.method_1727(hints[i]) + 12;
        for (int i = 0; i < hints.length; ) {
            int rowW = 0, j = i;
            while (j < hints.length && rowW + widths[j] + 4 <= this.field_22789 - 16) rowW += widths[j++] + 4;
            if (j == i) j = i + 1; // a single over-wide hint still gets its own row
            // rowW includes one trailing 4 px gap, which is removed before centring.
            int x = cx - (rowW - 4) / 2;
            for (int k = i; k < j; k++) {
                // Rows are 15 px apart and each chip is 13 px tall; the next fill is its 1 px top
                // border.
                g.method_25294(x, y + line * 15, x + widths[k], y + line * 15 + 13, 0xD80E0A08);
                g.method_25294(x, y + line * 15, x + widths[k], y + line * 15 + 1, 0xFF3D2C20);
                g.method_51433(field_22793, "§7" + hints[k], x + 6, y + line * 15 + 3, MUTED, false);
                x += widths[k] + 4;
            }
            i = j;
            line++;
        }
    }

    @Override
    public void method_25393() {
        // Releasing the key confirms; polled from the bound key's real state.
        var key = FpMapClient.emoteKey;
        if (key != null && !devHold) {
            // Only keyboard bindings are polled here; a mouse-bound emote key relies on the
            // release handler.
            var bound = KeyBindingHelper.getBoundKeyOf(key);
            if (bound.method_1442() == class_3675.class_307.field_1668
                    && !class_3675.method_15987(class_310.method_1551().method_22683(), bound.method_1444())) {
                // Both this poll and the release handler can fire for one release; the done flag
                // keeps it to one confirm.
                confirm();
            }
        }
    }

    @Override
    public boolean method_16803(class_11908 event) {
        if (FpMapClient.emoteKey != null && FpMapClient.emoteKey.method_1417(event)) {
            confirm();
            return true;
        }
        return super.method_16803(event);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (FpMapClient.emoteKey != null && FpMapClient.emoteKey.method_1433(event)) {
            confirm();
            return true;
        }
        return super.method_25406(event);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Marking done before closing stops confirm() from running, so right click never stops a
        // running emote.
        if (event.method_74245() == 1) { // right click cancels
            done = true;
            method_25419();
            return true;
        }
        if (event.method_74245() == 2) { // middle click opens the wheel editor
            done = true;
            // The editor opens on the current page; done blocks any later confirm from this
            // screen.
            class_310.method_1551().method_1507(new EmoteEditorScreen(null, page));
            return true;
        }
        if (event.method_74245() == 0) { // left click confirms the slot under the cursor
            // Uses the click position, not the rendered selection, so a fake devAngle cursor does
            // not affect clicks.
            selected = slotAt(event.comp_4798(), event.comp_4799());
            confirm();
            return true;
        }
        return super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // scrolling switches between the pages of the wheel
        if (scrollY != 0) {
            // Scrolling down moves to the next page, with wraparound: from page 0, scrolling up
            // gives floorMod(-1, 4) = 3.
            page = Math.floorMod(page + (scrollY < 0 ? 1 : -1), Emotes.PAGES);
        }
        // The scroll is consumed even when scrollY is 0.
        return true;
    }

    private void confirm() {
        if (done) return;
        done = true;
        int sel = selected;
        method_25419();
        // The centre cancels the player's own emote; an empty slot only closes the wheel.
        if (sel < 0) {
            Emotes.cancelOwn();
        } else if (!slotId(sel).isEmpty()) {
            Emotes.request(slotId(sel));
        }
    }
}
