/*
 * Runs a scripted walkthrough of the custom map when a system property is set, counting client
 * ticks and acting at fixed counts. At each count it changes the map config, injects fake region,
 * marker, zone or detail payloads, opens and steers the full-map and settings screens, or saves a
 * screenshot of the result. register is the only entry and hooks tick to the end of each client
 * tick. tick hands off entirely to DevBakeWaypoints or DevLabels when either of their flags is on.
 * The steps share static state: the tick counter, the zone anchor zx/zz and the config object,
 * which is changed in place.
 */
package lorvirio.map;

import lorvirio.map.own.FullMapScreen;
import lorvirio.map.own.MapAction;
import lorvirio.map.own.OwnMap;
import lorvirio.map.own.SettingsScreen;
import lorvirio.map.own.Waypoints;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_318;

/** 自畫風地圖端到端演練：依 tick 切換設定、注入假資料並截圖（devown_*）。-Dfpmap.devownmap 開啟。 */
public final class DevOwnMap {
    /**
     * Read once, when the class initialises, from the JVM system property; setting the property
     * later in the session has no effect.
     */
    public static final boolean DEV = Boolean.getBoolean("fpmap.devownmap");
    /** demo 用的採集 payload。 */
    private DevOwnMap() {}

    /**
     * Registering nothing when DEV is false means the whole script costs nothing in a normal run;
     * calling it twice would register tick twice and advance the counter two steps per tick.
     */
    public static void register() {
        if (!DEV) return;
        ClientTickEvents.END_CLIENT_TICK.register(DevOwnMap::tick);
    }

    private static int baseY = 0;

    private static final String GATHER_MINE =
            "[{\"f\":\"ore\",\"n\":\"礦石\",\"pct\":40,\"t\":[[4,60],[5,30],[6,10]],\"icon\":\"material:item/crystal_ore_t{t}_common\"},"
            + "{\"f\":\"tree\",\"n\":\"木材\",\"pct\":35,\"t\":[[4,100]],\"icon\":\"material:item/wood_t{t}_{r}\"},"
            + "{\"f\":\"stone\",\"n\":\"石材\",\"pct\":15,\"t\":[[5,100]]},"
            + "{\"f\":\"hide\",\"n\":\"皮革\",\"pct\":10,\"t\":[[4,50],[5,50]]}]";
    private static final String GATHER_PVP =
            "[{\"f\":\"cotton\",\"n\":\"纖維\",\"pct\":60,\"t\":[[5,40],[6,60]]},"
            + "{\"f\":\"stone\",\"n\":\"石材\",\"pct\":40,\"t\":[[5,70],[6,30]]}]";
    private static final String GATHER_FOREST =
            "[{\"f\":\"tree\",\"n\":\"木材\",\"pct\":70,\"t\":[[3,55],[4,45]],\"icon\":\"material:item/wood_t{t}_{r}\"},"
            + "{\"f\":\"hide\",\"n\":\"皮革\",\"pct\":30,\"t\":[[3,30],[4,70]]}]";

    /** 區域資訊 payload（gather 的 t 是 [階,%] 陣列）。 */
    private static final String MI_MINE =
            "{\"v\":1,\"server\":\"wild\",\"world\":\"fptest\",\"region\":\"Meridia\",\"sub\":\"舊礦坑\",\"zone\":\"wild\",\"tier\":5,\"tierMin\":4,"
            + "\"ench\":[1200,250,50],\"enchPvp\":1.0,"
            + "\"gather\":[{\"f\":\"ore\",\"n\":\"礦石\",\"pct\":40,\"t\":[[4,60],[5,30],[6,10]],\"icon\":\"material:item/crystal_ore_t{t}_common\"},"
            + "{\"f\":\"tree\",\"n\":\"木材\",\"pct\":35,\"t\":[[4,100]],\"icon\":\"material:item/wood_t{t}_{r}\"},"
            + "{\"f\":\"stone\",\"n\":\"石材\",\"pct\":15,\"t\":[[5,100]]},"
            + "{\"f\":\"hide\",\"n\":\"皮革\",\"pct\":10,\"t\":[[4,50],[5,50]]}],\"spec\":\"ore\"}";
    private static final String MI_PVP =
            "{\"v\":1,\"server\":\"wild\",\"world\":\"fptest\",\"region\":\"Meridia\",\"sub\":\"競技荒地\",\"zone\":\"pvp\",\"tier\":6,\"tierMin\":5,"
            + "\"ench\":[1800,375,75],\"enchPvp\":1.5,"
            + "\"gather\":[{\"f\":\"cotton\",\"n\":\"纖維\",\"pct\":60,\"t\":[[5,40],[6,60]]},"
            + "{\"f\":\"stone\",\"n\":\"石材\",\"pct\":40,\"t\":[[5,70],[6,30]]}],\"spec\":\"\"}";
    /** 空 zone：沒採集、沒附魔。 */
    private static final String MI_EMPTY =
            "{\"v\":1,\"server\":\"wild\",\"world\":\"fptest\",\"region\":\"Meridia\",\"sub\":\"小溪谷\",\"zone\":\"wild\",\"tier\":3,\"tierMin\":2,"
            + "\"ench\":[],\"enchPvp\":1.0,\"gather\":[],\"spec\":\"\"}";

    /**
     * Each case matches one exact counter value, so each step runs at most once; since ticks is
     * never reset, the script plays once per session and does nothing after 905.
     */
    private static void tick(class_310 mc) {
        // These two checks come before the null check and the counter, so while either other dev
        // mode is on, this script never advances.
        if (DevBakeWaypoints.DEV) { DevBakeWaypoints.tick(mc); return; }
        if (DevLabels.DEV) { DevLabels.tick(mc); return; }
        // Ticks are only counted while both client fields are set, so tick 40 means 40 ticks with
        // a player and world present, not 40 ticks since launch.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        ticks++;
        FpMapConfig cfg = FpMapClient.config();
        switch (ticks) {
            // Later screenshots follow their setup steps by a gap of ticks, so each changed state
            // has been drawn for some frames first; here 200 ticks pass before the first shot at
            // 240.
            case 40 -> { // 進場：設定小地圖 + 白天晴天 + 記錄基準高度
                cfg.ownMinimap = true;
                cfg.mmShape = 0; cfg.mmSize = 4; cfg.mmCorner = 1; cfg.mmRotate = false; cfg.mmZoom = 2;
                baseY = mc.field_1724.method_31478();
                run(mc,
                    "time set day", "weather clear", "gamerule doDaylightCycle false",
                    "effect give @p minecraft:water_breathing infinite 0 true");
                // In MI_MINE the gather shares add to 100 (40+35+15+10), and each t list also adds
                // to 100; for ore, 60+30+10.
                OwnMap.injectMapInfo(MI_MINE);
            }
            case 60 -> {
                // demo 標點：任務目標、未解鎖節點、限時裂隙
                DemoMarkers.spawnAround(mc);
                int px = mc.field_1724.method_31477();
                int py = mc.field_1724.method_31478();
                int pz = mc.field_1724.method_31479();
                // Markers are placed relative to the player: the quest target 300 blocks along +x
                // and 180 along −z. The rift's 754000 ms lifetime is 12 min 34 s from now.
                FpMapClient.apply(List.of(
                        new MarkerData("quest:0", "quest", "objective", "任務目標", 0, 0,
                                "主線 2-2 · 踏入異界", px + 300, py, pz - 180,
                                "minecraft:item/writable_book", null, 0xE8862F, false),
                        new MarkerData("demo-locked", "node", "ore", "礦石", 7, 0, "",
                                px + 12, py, pz - 20, "material:item/crystal_ore_t7_common", "material:item/crystal_ore_t{t}_{r}", Categories.tierColor(7), false, false, 0L, true),
                        new MarkerData("demo-rift", "portal", "rift_portal", "裂隙", 4, 0, "",
                                px - 50, py, pz + 10, "minecraft:block/nether_portal", null,
                                Categories.tierColor(4), false, false, System.currentTimeMillis() + 754000L, false)));
            }
            case 240 -> shot(mc, "devown_1_hud_circle");
            // Switches to square shape, corner 3, size 1 and zoom 4 before the shot at 270.
            case 250 -> { cfg.mmShape = 1; cfg.mmCorner = 3; cfg.mmSize = 1; cfg.mmZoom = 4; }
            case 270 -> shot(mc, "devown_2_square_bottomright");
            // Turns rotation on and sets the player's facing value to 135 so the rotated minimap
            // differs visibly in the shot at 300.
            case 280 -> { cfg.mmShape = 0; cfg.mmCorner = 1; cfg.mmSize = 2; cfg.mmRotate = true; cfg.mmZoom = 2; mc.field_1724.method_36456(135f); }
            case 300 -> shot(mc, "devown_3_rotate");
            case 310 -> { cfg.mmRotate = false;
                           OwnMap.injectMapInfo(MI_PVP); }
            case 330 -> shot(mc, "devown_4_pvp");
            // 洞穴：圍出中空石室，內放石柱、深板岩與水
            case 340 -> {
                // The first fill makes a hollow stone shell 19 blocks wide (−9 to +9), 19 deep and
                // 7 high (−1 to +5) around the player; the others place solid blocks and water
                // inside it.
                run(mc,
                    "execute as @p at @p run fill ~-9 ~-1 ~-9 ~9 ~5 ~9 minecraft:stone hollow",
                    "execute as @p at @p run fill ~-6 ~ ~-6 ~-3 ~4 ~-3 minecraft:stone",
                    "execute as @p at @p run fill ~3 ~ ~-1 ~8 ~4 ~1 minecraft:deepslate",
                    "execute as @p at @p run fill ~-4 ~-1 ~3 ~-1 ~-1 ~6 minecraft:water");
            }
            case 420 -> shot(mc, "devown_5_cave");
            // A dungeon payload carries floor and session but no region, sub or gather, so the
            // shot at 450 shows that layout.
            case 425 -> OwnMap.injectMapInfo("{\"v\":1,\"server\":\"wild\",\"world\":\"fptest\",\"zone\":\"dungeon\",\"tier\":6,\"floor\":2,\"session\":\"dev-1\"}");
            case 450 -> shot(mc, "devown_5b_dungeon");
            case 455 -> OwnMap.injectMapInfo("{\"v\":1,\"server\":\"town\",\"world\":\"fptest\",\"region\":\"Meridia\",\"zone\":\"town\"}");
            // Fills the same 19×7×19 box as case 340 with air, removing the cave before the full
            // map opens.
            case 462 -> run(mc, "execute as @p at @p run fill ~-9 ~-1 ~-9 ~9 ~5 ~9 minecraft:air");
            case 470 -> { mc.method_1507(new FullMapScreen()); }
            // Type checks like this one make a step do nothing if a different screen is open at
            // that tick.
            case 490 -> { if (mc.field_1755 instanceof FullMapScreen f) f.devSelect("demo-"); }
            case 510 -> shot(mc, "devown_6_fullmap");
            // 假回應器提供卡片資料
            case 511 -> {
                // From here, detail and zone requests from MapAction are answered by fakeDetail;
                // case 770 sets the same responder again.
                MapAction.devResponder = DevOwnMap::fakeDetail;
                // Puts Waypoints into dev mode and feeds it a state message reporting 2 of 10
                // used, so the cards can show waypoint state without a server.
                Waypoints.dev = true; Waypoints.devServer("{\"op\":\"state\",\"count\":2,\"limit\":10,\"mtrack\":\"\"}");
                if (mc.field_1755 instanceof FullMapScreen f) f.devSelectId("demo-0");
            }
            case 513 -> shot(mc, "devown_6b_card_node");
            case 514 -> { if (mc.field_1755 instanceof FullMapScreen f) f.devSelectId("demo-21"); }
            case 516 -> shot(mc, "devown_6c_card_boss");
            // 把裂隙設成當前追蹤
            case 517 -> { if (mc.field_1755 instanceof FullMapScreen f) { f.devSelectId("demo-rift"); f.devTrackSelected(); } }
            case 519 -> { shot(mc, "devown_6d_card_rift_tracked"); lorvirio.map.FpMapClient.LOG.info("[devown] 追蹤中：{}", lorvirio.map.FpMapClient.tracked()); }
            case 520 -> mc.method_1507(new SettingsScreen(null, 0));
            case 540 -> shot(mc, "devown_7_settings_map");
            // 9999 is used as a scroll amount larger than the page, to reach the end.
            case 543 -> { if (mc.field_1755 instanceof SettingsScreen s) s.devScroll(9999); } // 捲到底
            case 548 -> shot(mc, "devown_7b_settings_map_bottom");
            case 550 -> { // 藏 3 格 tree + 整類 barrel，開 tree 單格頁
                // Hides tree cells (5,2), (6,3) and (7,4) individually, and the whole barrel
                // category, before opening the tree page.
                cfg.hiddenCells.add(MarkerData.cellKey("node:tree", 5, 2));
                cfg.hiddenCells.add(MarkerData.cellKey("node:tree", 6, 3));
                cfg.hiddenCells.add(MarkerData.cellKey("node:tree", 7, 4));
                cfg.hiddenCategories.add("barrel");
                if (mc.field_1755 instanceof SettingsScreen s) s.devPage(1, "node:tree");
            }
            case 570 -> shot(mc, "devown_8_settings_markers");
            case 573 -> { if (mc.field_1755 instanceof SettingsScreen s) s.devPage(1, "party:member"); }
            case 577 -> shot(mc, "devown_8b_settings_markers_flat");
            case 578 -> { // ore：T5 以上且 r≥2 顯示，其餘藏起
                // Only pairs that Categories.cellExists accepts are touched. For example, t=6 r=3
                // is removed from hidden and shown, while t=5 r=1 and t=4 r=4 are added to hidden.
                for (int t = 1; t <= 8; t++) for (int r = 0; r <= 4; r++) {
                    if (!Categories.cellExists(t, r)) continue;
                    String k = MarkerData.cellKey("node:ore", t, r);
                    if (t >= 5 && r >= 2) cfg.hiddenCells.remove(k); else cfg.hiddenCells.add(k);
                }
                if (mc.field_1755 instanceof SettingsScreen s) s.devPage(1, "node:ore"); }
            case 579 -> shot(mc, "devown_8c_settings_markers_range");
            case 580 -> { if (mc.field_1755 instanceof SettingsScreen s) s.devPage(2, null); }
            case 590 -> shot(mc, "devown_9a_settings_skills");
            case 593 -> { if (mc.field_1755 instanceof SettingsScreen s) s.devCapture(1); }
            case 597 -> shot(mc, "devown_9b_settings_skills_capture");
            case 600 -> { if (mc.field_1755 instanceof SettingsScreen s) s.devPage(3, null); }
            case 605 -> shot(mc, "devown_9c_settings_combat");
            case 606 -> { if (mc.field_1755 instanceof SettingsScreen s) s.devPage(4, null); }
            case 609 -> shot(mc, "devown_9d_settings_ui");
            case 610 -> { // gui 尺寸矩陣：同一場景過 GUI2/1/3/4
                // Closes the settings screen, then sets zoom, payload and GUI scale 2 at size 0.
                // The following steps vary size (0, 2, 4), then GUI scale (1, 3, 4), then the
                // corner.
                mc.method_1507(null); // 關閉畫面回遊戲
                cfg.mmZoom = 4; OwnMap.injectMapInfo("{\"v\":1,\"server\":\"wild\",\"world\":\"fptest\",\"region\":\"Meridia\",\"sub\":\"舊礦坑\",\"zone\":\"wild\"}");
                gui(mc, 2); cfg.mmSize = 0; }
            case 640 -> shot(mc, "devown_s1_size_xs_gui2");
            case 645 -> cfg.mmSize = 2;
            case 660 -> shot(mc, "devown_s2_size_m_gui2");
            case 665 -> cfg.mmSize = 4;
            case 680 -> shot(mc, "devown_s3_size_xl_gui2");
            case 685 -> gui(mc, 1);
            case 700 -> shot(mc, "devown_s4_size_xl_gui1");
            case 705 -> gui(mc, 3);
            case 720 -> shot(mc, "devown_s5_size_xl_gui3");
            case 725 -> gui(mc, 4);
            case 740 -> shot(mc, "devown_s6_size_xl_gui4");
            case 745 -> cfg.mmCorner = 3;
            case 760 -> shot(mc, "devown_s7_size_xl_gui4_bottomright");
            // Restores GUI scale 0. The respawn is called only if the death check is true, and
            // water breathing is given again after it.
            case 765 -> { gui(mc, 0); if (mc.field_1724.method_29504()) mc.field_1724.method_7331();
                          run(mc, "effect give @p minecraft:water_breathing infinite 0 true"); } // 死亡則重生，再補水下呼吸
            // 區域 demo：記下錨點，四個角落輪流截圖
            case 770 -> {
                // zx and zz stay 0 until this step, so any rect built earlier is measured from the
                // world origin. After it, all fake zones sit around where the player stood at this
                // tick.
                MapAction.devResponder = DevOwnMap::fakeDetail; zx = mc.field_1724.method_31477(); zz = mc.field_1724.method_31479();
                cfg.mmShape = 0; cfg.mmSize = 2; cfg.mmCorner = 0;
                OwnMap.injectMapInfo(MI_MINE); }
            case 790 -> shot(mc, "devown_z1_topleft");
            case 792 -> cfg.mmCorner = 2;
            case 805 -> shot(mc, "devown_z2_bottomleft");
            case 807 -> { cfg.mmCorner = 3; OwnMap.injectMapInfo(MI_EMPTY); }
            case 820 -> shot(mc, "devown_z3_bottomright_empty");
            case 822 -> { cfg.mmCorner = 1; OwnMap.injectMapInfo(MI_PVP); }
            case 835 -> shot(mc, "devown_z4_topright_pvp");
            case 837 -> { cfg.mmShape = 1; cfg.mmSize = 4; OwnMap.injectMapInfo(MI_MINE); }
            case 850 -> shot(mc, "devown_z4b_topright_xl_square");
            case 852 -> mc.method_1507(new FullMapScreen());
            // Centres the full map on the anchor at scale 0.75 so all four sub-zones from
            // fakeZones are in view.
            case 856 -> { if (mc.field_1755 instanceof FullMapScreen f) f.devView(zx, zz, 0.75); }
            case 870 -> shot(mc, "devown_z5_fullmap_zones");
            // The centre (+150, −80) and mouse (+110, −80) both fall inside the forest rect, which
            // spans x 80..220 and z −170..10.
            case 872 -> { if (mc.field_1755 instanceof FullMapScreen f) { f.devView(zx + 150, zz - 80, 1.0); f.devMouse(new double[]{zx + 110, zz - 80}); } }
            case 880 -> shot(mc, "devown_z6_fullmap_hover_forest");
            // The centre (−145, +95) and mouse (−190, +140) both fall inside the arena rect, which
            // spans x −230..−60 and z 20..170, marked pvp.
            case 882 -> { if (mc.field_1755 instanceof FullMapScreen f) { f.devView(zx - 145, zz + 95, 1.6); f.devMouse(new double[]{zx - 190, zz + 140}); } }
            case 890 -> shot(mc, "devown_z7_fullmap_hover_pvp");
            // Passing null clears the simulated mouse, so the far view at 0.3 is shot without a
            // hover.
            case 892 -> { if (mc.field_1755 instanceof FullMapScreen f) { f.devMouse(null); f.devView(zx, zz, 0.3); } }
            case 900 -> shot(mc, "devown_z8_fullmap_far");
            case 905 -> { mc.method_1507(null); FpMapClient.LOG.info("[devown] 完成"); }
        }
    }

    /**
     * Written only by case 770 and read by rect and the devView/devMouse steps.
     */
    private static int zx, zz; // 場景錨點（玩家位置）；rect 以此定位

    /** op:detail 假回應；未知 id 回 null。 */
    private static String fakeDetail(String id) {
        // Checked before the timestamp is taken, so zone requests bypass the detail table
        // entirely.
        if ("op:zones".equals(id)) return fakeZones();
        long now = System.currentTimeMillis();
        // The at fields are absolute epoch milliseconds: demo-0's next yield is 83 s ahead, and
        // the rift vanishes 750 s ahead. The response's now field uses the same clock reading.
        String rows = switch (id) {
            case "demo-0" -> "{\"k\":\"品質\",\"v\":\"T4.0 普通\"},{\"k\":\"剩餘\",\"v\":\"2／5 份\"},{\"k\":\"下一份\",\"at\":" + (now + 83000) + ",\"done\":\"即將長出\"},{\"k\":\"採集權\",\"v\":\"已解鎖\",\"c\":\"good\"}";
            case "demo-21" -> "{\"k\":\"血量\",\"v\":\"63%\"},{\"k\":\"正在打\",\"v\":\"3 人\",\"c\":\"accent\"}";
            case "demo-rift" -> "{\"k\":\"階級\",\"v\":\"T4.2\"},{\"k\":\"狀態\",\"v\":\"已有隊伍進入\",\"c\":\"warn\"},{\"k\":\"消失\",\"at\":" + (now + 750000) + ",\"done\":\"即將消失\"}";
            default -> null;
        };
        // Ids without rows, such as demo-locked, produce null rather than an empty detail.
        if (rows == null) return null;
        return "{\"op\":\"detail\",\"id\":\"" + id + "\",\"ok\":true,\"now\":" + now + ",\"rows\":[" + rows + "]}";
    }

    /** 以錨點為基準的矩形座標片段。 */
    private static String rect(int x1, int z1, int x2, int z2) { return "\"x1\":" + (zx + x1) + ",\"z1\":" + (zz + z1) + ",\"x2\":" + (zx + x2) + ",\"z2\":" + (zz + z2); }
    /**
     * Builds one region covering −260..260 by −200..200 around the anchor, with four sub-zones:
     * mine, forest, arena (pvp) and an empty creek. For example, with zx=100 and zz=200, mine's
     * rect(−40,−50,60,40) gives x1 60, z1 150, x2 160, z2 240.
     */
    private static String fakeZones() {
        return "{\"op\":\"zones\",\"world\":\"fptest\",\"regions\":[{\"id\":\"meridia\",\"name\":\"Meridia\",\"tmin\":1,\"tmax\":6,"
                + rect(-260, -200, 260, 200)
                + ",\"ench\":[800,150,30],\"gather\":[{\"f\":\"ore\",\"n\":\"礦石\",\"pct\":40,\"t\":[[4,60],[5,30],[6,10]],\"icon\":\"material:item/crystal_ore_t{t}_common\"},{\"f\":\"tree\",\"n\":\"木材\",\"pct\":35,\"t\":[[4,100]],\"icon\":\"material:item/wood_t{t}_{r}\"},{\"f\":\"stone\",\"n\":\"石材\",\"pct\":15,\"t\":[[5,100]]},{\"f\":\"hide\",\"n\":\"皮革\",\"pct\":10,\"t\":[[4,50],[5,50]]}],"
                + "\"spec\":\"\",\"subs\":["
                + "{\"id\":\"mine\",\"name\":\"舊礦坑\",\"tmin\":4,\"tmax\":5," + rect(-40, -50, 60, 40) + ",\"ench\":[1200,250,50],"
                + "\"gather\":[{\"f\":\"ore\",\"n\":\"礦石\",\"pct\":40,\"t\":[[4,60],[5,30],[6,10]],\"icon\":\"material:item/crystal_ore_t{t}_common\"},{\"f\":\"tree\",\"n\":\"木材\",\"pct\":35,\"t\":[[4,100]],\"icon\":\"material:item/wood_t{t}_{r}\"},{\"f\":\"stone\",\"n\":\"石材\",\"pct\":15,\"t\":[[5,100]]},{\"f\":\"hide\",\"n\":\"皮革\",\"pct\":10,\"t\":[[4,50],[5,50]]}],\"spec\":\"ore\"},"
                + "{\"id\":\"forest\",\"name\":\"蜥蜴人森林\",\"tmin\":3,\"tmax\":4," + rect(80, -170, 220, 10) + ",\"ench\":[900,180,20],"
                + "\"gather\":[{\"f\":\"tree\",\"n\":\"木材\",\"pct\":70,\"t\":[[3,55],[4,45]],\"icon\":\"material:item/wood_t{t}_{r}\"},{\"f\":\"hide\",\"n\":\"皮革\",\"pct\":30,\"t\":[[3,30],[4,70]]}],\"spec\":\"tree\"},"
                + "{\"id\":\"arena\",\"name\":\"競技荒地\",\"tmin\":5,\"tmax\":6," + rect(-230, 20, -60, 170) + ",\"ench\":[1200,250,50],"
                + "\"gather\":[{\"f\":\"cotton\",\"n\":\"纖維\",\"pct\":60,\"t\":[[5,40],[6,60]]},{\"f\":\"stone\",\"n\":\"石材\",\"pct\":40,\"t\":[[5,70],[6,30]]}],\"spec\":\"\",\"pvp\":true},"
                + "{\"id\":\"creek\",\"name\":\"小溪谷\",\"tmin\":2,\"tmax\":3," + rect(-150, -120, -95, -75) + ",\"ench\":[],\"gather\":[],\"spec\":\"\"}]}]}";
    }

    /**
     * Setting the option alone is not enough; the second call rebuilds the window layout so the
     * new scale applies before the next screenshot.
     */
    private static void gui(class_310 mc, int scale) {
        mc.field_1690.method_42474().method_41748(scale); // 設定 GUI 縮放並刷新畫面
        mc.method_15993();
    }

    /** 在整合伺服器執行指令；沒有整合伺服器時略過。 */
    private static void run(class_310 mc, String... cmds) {
        // Without an integrated server, for example on a remote server, commands are silently
        // skipped, so cave and weather steps have no effect there.
        class_1132 s = mc.method_1576(); if (s == null) return;
        // Runs the loop on the server's own executor, so the commands run on its thread in the
        // given order, as the server's command source.
        s.execute(() -> { for (String c : cmds) s.method_3734().method_44252(s.method_3739(), c); });
    }

    /**
     * Starts at 0 and is incremented before the switch, so the first counted tick is 1.
     */
    private static int ticks = 0;
    /**
     * Captures the current framebuffer at scale 1 into name.png under the client's game directory
     * field. The callback logs the resulting message, which may report success or failure.
     */
    private static void shot(class_310 mc, String name) {
        class_318.method_22690(mc.field_1697, name + ".png", mc.method_1522(), 1,
                m -> lorvirio.map.FpMapClient.LOG.info("[devown] {}：{}", name, m.getString()));
    }
}
