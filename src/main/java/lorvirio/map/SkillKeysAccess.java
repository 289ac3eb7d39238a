/*
 * Gives the settings screen a small API over SkillKeys for the on/off switch, the profile list and
 * the active profile's slots. Each setter changes the shared Data and calls SkillKeys.save() at
 * once, which writes the file and reports to the server. Slot indexes are 0-based and must be
 * below slotCount(), or the array access throws.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SkillKeys} 對外窄面，供 {@link SkillKeysScreen} 使用。
 *
 * <p>所有變更即存。
 */
public final class SkillKeysAccess {

    /** 修飾旗標，與 SkillKeys.MOD_* 同值。 */
    public static final int MOD_SHIFT = SkillKeys.MOD_SHIFT;
    public static final int MOD_CTRL = SkillKeys.MOD_CTRL;
    public static final int MOD_ALT = SkillKeys.MOD_ALT;

    private SkillKeysAccess() {}

    // ---- 全域 ----

    public static boolean enabled() { return SkillKeys.data().enabled; }

    public static void setEnabled(boolean on) {
        SkillKeys.data().enabled = on;
        SkillKeys.save();
    }

    // ---- 設定集 ----

    public static List<String> profileNames() {
        List<String> out = new ArrayList<>();
        for (SkillKeys.Profile p : SkillKeys.data().profiles) out.add(p.name);
        return out;
    }

    public static int active() {
        // Wrapped the same way as SkillKeys.profile(), so it names the profile actually in use.
        return Math.floorMod(SkillKeys.data().active, SkillKeys.data().profiles.size());
    }

    public static void setActive(int i) {
        // Any int is stored as is; readers wrap it, e.g. 6 with 4 profiles selects index 2.
        SkillKeys.data().active = i;
        SkillKeys.save();
    }

    public static boolean canAdd() { return SkillKeys.data().profiles.size() < SkillKeys.MAX_PROFILES; }

    public static boolean canDelete() { return SkillKeys.data().profiles.size() > 1; }

    /** 複製進行中設定為新增集、立即切換為進行中。 */
    public static void addProfile() {
        SkillKeys.Data d = SkillKeys.data();
        // The name uses the count before adding, e.g. with 2 profiles the copy is named "配置 3".
        // Room is reported separately by canAdd.
        d.profiles.add(SkillKeys.profile().copy("配置 " + (d.profiles.size() + 1)));
        d.active = d.profiles.size() - 1;
        SkillKeys.save();
    }

    public static void deleteActive() {
        SkillKeys.Data d = SkillKeys.data();
        if (d.profiles.size() <= 1) return;
        d.profiles.remove(active());
        // Keeps an earlier neighbour selected, e.g. deleting index 2 of 3 selects 1. Deleting
        // index 0 stays at 0, which is now the former second profile.
        d.active = Math.max(0, d.active - 1);
        SkillKeys.save();
    }

    // ---- 進行中集 ----

    public static boolean bankMode() { return SkillKeys.profile().bankMode; }

    public static void setBankMode(boolean bank) {
        SkillKeys.profile().bankMode = bank;
        SkillKeys.save();
    }

    public static int slotCount() { return SkillKeys.SLOTS; }

    public static String slotName(int i) { return SkillKeys.slotName(SkillKeys.profile(), i); }

    /** 槽位按鍵顯示名。 */
    public static String keyName(int i) { return SkillKeys.displayName(SkillKeys.profile().slots[i]); }

    public static boolean bound(int i) { return SkillKeys.profile().slots[i].bound(); }

    /** 槽位技能名（伺服端上報；未上報為空）。 */
    public static String skillName(int i) {
        String[] n = SkillKeys.names;
        // Guards against null entries, which a fresh names array holds before the server answers.
        return i < n.length && n[i] != null ? n[i] : "";
    }

    /** 重複 / 遮蔽警告（空 = 無）。 */
    public static String warning(int i) {
        SkillKeys.Profile prof = SkillKeys.profile();
        int dup = SkillKeys.duplicateOf(prof, i);
        // duplicateOf is 1-based, hence the -1. A duplicate is reported before any game-key clash.
        if (dup > 0) return "跟" + SkillKeys.slotName(prof, dup - 1) + "同鍵";
        SkillKeys.Bind b = prof.slots[i];
        List<String> blocked = SkillKeys.blocked(b);
        if (blocked.isEmpty()) return "";
        return "會擋掉：" + String.join("、", blocked)
                + (b.mods != 0 ? "（按住組合鍵時）" : "");
    }

    /**
     * 指派槽位按鍵；與同集既有槽位重複時清空那格。
     * @return 若清了別格回傳說明，否則 {@code null}
     */
    public static String assign(int i, int code, boolean mouse, int mods) {
        return put(i, new SkillKeys.Bind(code, mouse, mods));
    }

    /** 清空槽位。 */
    public static void clear(int i) { put(i, new SkillKeys.Bind()); }

    private static String put(int index, SkillKeys.Bind bind) {
        SkillKeys.Profile prof = SkillKeys.profile();
        String msg = null;
        for (int i = 0; i < SkillKeys.SLOTS; i++) {
            // Every other slot with the same bind is cleared. If several were, only the last one
            // is named in the message. Clearing with an unbound bind matches nothing, since same()
            // requires both bound.
            if (i != index && prof.slots[i].same(bind)) {
                prof.slots[i] = new SkillKeys.Bind();
                msg = SkillKeys.slotName(prof, i) + "原本也用這個鍵，已清掉";
            }
        }
        prof.slots[index] = bind;
        SkillKeys.save();
        return msg;
    }

    /** 重置進行中設定集的鍵位（保留設定集名稱）。 */
    public static void resetDefault() {
        SkillKeys.Profile prof = SkillKeys.profile();
        SkillKeys.Profile d = SkillKeys.defaultProfile(prof.name);
        prof.bankMode = d.bankMode;
        // Takes the fresh slots array and mode but keeps the profile's name and its place in the
        // list.
        prof.slots = d.slots;
        SkillKeys.save();
    }

    // ---- 伺服端 ----

    public static void requestNames() { SkillKeys.requestNames(); }

    public static boolean serverSupports() { return SkillKeys.serverSupports(); }
}
