package lorvirio.map.own;

import lorvirio.map.DevCorner;
import lorvirio.map.DevOwnMap;
import lorvirio.map.FpMapClient;
import lorvirio.map.FpMapConfig;

import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_1923;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_642;

/** Entry point of the self-drawn map: keybinds, chunk scanning, the full map screen and the cave slice. */
public final class OwnMap {
	/**
	 * Shared with the HUD and map screen; cleared on disconnect and by the clear actions.
	 */
	public static final TileStore TILES = new TileStore();
	private static final TerrainScanner SCANNER = new TerrainScanner();

	static class_304 mapKey;
	static class_304 zoomInKey;
	static class_304 zoomOutKey;

	/**
	 * Starts as UNKNOWN and is reset to it on disconnect, so currentMapKey falls back to the
	 * per-dimension key until the server sends map info.
	 */
	private static MapInfo info = MapInfo.UNKNOWN;
	private static Object lastLevel;
	/**
	 * Counts ticks since the level last changed; currentMapKey waits for 100 of them before
	 * guessing a per-dimension key.
	 */
	private static int levelTicks;
	/**
	 * Used as a directory name under rootDir. Set on join, and reset does not touch it.
	 */
	private static String serverId = "unknown";

	// cave slicer: top of the slice + hysteresis vote
	private static int caveTopY = Integer.MIN_VALUE;
	/**
	 * Number of consecutive cave checks that disagreed with the current slice state. It returns to
	 * 0 on agreement and after each switch.
	 */
	private static int caveVotes;
	// zoom forced by the zone context; -1 follows the user's setting
	private static int zoomOverride = -1;
	/**
	 * inCombat reports true for 5000 ms after this stamp.
	 */
	private static long lastCombatMs;

	private OwnMap() {
	}

	/** Gives unbound map keys their default back, unless another minimap is active or the default key is taken. */
	public static boolean restoreDefaultKeys(class_310 client) {
		if (MinimapSwitch.otherMap()) {
			return false;
		}
		boolean changed = false;
		class_304[] keys = {mapKey, zoomInKey, zoomOutKey};
		// Parallel to keys: defaults[i] belongs to keys[i] and must match the values register
		// uses.
		int[] defaults = {77, 61, 45};
		for (int i = 0; i < keys.length; i++) {
			class_304 key = keys[i];
			// Null keys are skipped, so this is harmless before register has run.
			if (key != null && key.method_1415()) {
				String def = class_3675.class_307.field_1668.method_1447(defaults[i]).method_1441();
				boolean taken = false;
				for (class_304 other : client.field_1690.field_1839) {
					// debug keys are ignored when checking for a clash
					if (other != key && !other.method_1415() && !other.method_1431().startsWith("key.debug.")
							&& other.method_1428().equals(def)) {
						// A single clash is enough to leave this key as it is.
						taken = true;
						break;
					}
				}
				if (!taken) {
					key.method_1422(class_3675.method_15981(def));
					changed = true;
				}
			}
		}
		// True when at least one key received its default.
		return changed;
	}

	public static void register(class_304.class_11900 category) {
		FpMapConfig cfg = FpMapClient.config();
		boolean otherMap = MinimapSwitch.otherMap();
		// Null means the choice was never made. The first run decides from the other-minimap check
		// and saves it, so later runs keep that choice.
		if (cfg.ownMinimap == null) {
			cfg.ownMinimap = !otherMap;
			cfg.save();
		}
		// with another minimap present the keys start unbound
		int mKey = otherMap ? class_3675.field_16237.method_1444() : 77;
		int inKey = otherMap ? class_3675.field_16237.method_1444() : 61;
		int outKey = otherMap ? class_3675.field_16237.method_1444() : 45;

		mapKey = KeyBindingHelper.registerKeyBinding(
				new class_304("key.lorvirio_map.fullmap", class_3675.class_307.field_1668, mKey, category));
		zoomInKey = KeyBindingHelper.registerKeyBinding(
				new class_304("key.lorvirio_map.zoom_in", class_3675.class_307.field_1668, inKey, category));
		zoomOutKey = KeyBindingHelper.registerKeyBinding(
				new class_304("key.lorvirio_map.zoom_out", class_3675.class_307.field_1668, outKey, category));

		// The payload type has to be registered before a receiver for it.
		PayloadTypeRegistry.playS2C().register(MapInfo.Payload.TYPE, MapInfo.Payload.CODEC);
		ClientPlayNetworking.registerGlobalReceiver(MapInfo.Payload.TYPE,
				(payload, ctx) -> onMapInfo(payload.json()));

		ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> SCANNER.enqueue(chunk.method_12004()));
		ClientTickEvents.END_CLIENT_TICK.register(OwnMap::tick);

		// The server id is set on the client thread, the same thread tick and reset run on.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
			class_642 data = client.method_1558();
			// Locale.ROOT keeps the lowercased directory name independent of the user's locale.
			// Without server data, the name is "local_" plus the safe level name, or
			// "local_world".
			serverId = data != null ? TileStore.safe(data.field_3761.toLowerCase(Locale.ROOT))
					: "local_" + (client.method_1576() != null
					? TileStore.safe(client.method_1576().method_27728().method_150()) : "world");
		}));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(OwnMap::reset));

		// remember when the player last attacked something
		AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
			if (world.method_8608()) {
				lastCombatMs = System.currentTimeMillis();
			}
			return class_1269.field_5811;
		});

		HudElementRegistry.attachElementBefore(VanillaHudElements.BOSS_BAR,
				class_2960.method_60655("lorvirio_map", "own_minimap"), MinimapHud::render);

		DevOwnMap.register();
		DevCorner.register();
	}

	/**
	 * levelTicks and lastLevel are not reset here; tick resets them when the level object changes.
	 */
	private static void reset() {
		TILES.clear();
		SCANNER.clear();
		info = MapInfo.UNKNOWN;
		caveTopY = Integer.MIN_VALUE;
		zoomOverride = -1;
	}

	public static void injectMapInfo(String json) {
		onMapInfo(json);
	}

	private static void onMapInfo(String json) {
		try {
			MapInfo next = MapInfo.parse(json);
			// Both comparisons must happen before info is overwritten.
			boolean zoneChanged = !next.zone().equals(info.zone());
			boolean mapChanged = !next.mapKey().equals(info.mapKey());
			info = next;
			if (mapChanged) {
				// the map under the player changed: the old slice is stale, and the terrain around us has to be
				// rebuilt from loaded chunks
				caveTopY = Integer.MIN_VALUE;
				class_310 mc = class_310.method_1551();
				if (mc.field_1687 != null && mc.field_1724 != null) {
					requeueLoaded(mc);
				}
			}
			// The override is only recomputed on a zone change, so a manual zoom inside a town
			// lasts until the next zone change.
			if (zoneChanged && FpMapClient.config().mmContext) {
				// context override: towns and dungeons get a fixed zoom; anything else follows the user
				boolean townOrDungeon = "town".equals(next.zone()) || next.inDungeon();
				zoomOverride = townOrDungeon ? 6 : -1;
			}
		} catch (Exception e) {
			FpMapClient.LOG.warn("mapinfo \u89e3\u6790\u5931\u6557: {}", json, e);
		}
	}

	/**
	 * Enqueues chunks ring by ring outward from the player, so the insertion-ordered queue scans
	 * the nearest chunks first. With r = 2 that is 1 + 8 + 16 = 25 chunks.
	 */
	private static void requeueLoaded(class_310 mc) {
		int r = mc.field_1690.method_38521();
		class_1923 cp = mc.field_1724.method_31476();
		for (int ring = 0; ring <= r; ring++) {
			for (int dx = -ring; dx <= ring; dx++) {
				for (int dz = -ring; dz <= ring; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
						SCANNER.enqueue(new class_1923(cp.field_9181 + dx, cp.field_9180 + dz));
					}
				}
			}
		}
	}

	private static void tick(class_310 mc) {
		// A new level object restarts the 100-tick wait and drops the slice.
		if (mc.field_1687 != lastLevel) {
			lastLevel = mc.field_1687;
			levelTicks = 0;
			caveTopY = Integer.MIN_VALUE;
			if (mc.field_1687 == null) {
				return;
			}
		}
		if (mc.field_1687 == null || mc.field_1724 == null) {
			return;
		}
		levelTicks++;
		TILES.tick();

		// All queued presses are drained, but a screen opens only when mc.field_1755 is null, so
		// extra presses do nothing.
		while (mapKey.method_1436()) {
			if (mc.field_1755 == null) {
				mc.method_1507(new FullMapScreen());
			}
		}
		while (zoomInKey.method_1436()) {
			zoomBy(1);
		}
		while (zoomOutKey.method_1436()) {
			zoomBy(-1);
		}
		if (mc.field_1724.field_6235 > 0) {
			lastCombatMs = System.currentTimeMillis();
		}

		// The cave check runs every 10 ticks, so a hysteresis switch takes at least 30 ticks.
		if (levelTicks % 10 == 0) {
			updateCave(mc);
		}

		String key = currentMapKey(mc);
		if (key == null) {
			return;
		}
		// no surface scan where the cave slice is forced
		boolean surface = !forcedSlice(mc);
		// A null cave key turns off cave scanning for this tick.
		String cave = caveTopY == Integer.MIN_VALUE ? null : caveKey(key);
		SCANNER.tick(mc, TILES, key, surface, cave, caveTopY);
	}

	private static void zoomBy(int d) {
		FpMapConfig cfg = FpMapClient.config();
		// The step starts from the effective zoom, so it continues from an active override. For
		// example, override 2 with a saved zoom of 5, zoomed in, saves 3. The result is clamped to
		// 0..8.
		int z = Math.max(0, Math.min(8, effectiveZoom() + d));
		// zooming by hand drops the contextual override
		zoomOverride = -1;
		// The config is saved only when the value actually changes.
		if (z != cfg.mmZoom) {
			cfg.mmZoom = z;
			cfg.save();
		}
	}

	/** Dungeons and dimensions with a ceiling always use the cave slice. */
	static boolean forcedSlice(class_310 mc) {
		return info.inDungeon() || (mc.field_1687 != null && mc.field_1687.method_8597().comp_643());
	}

	private static void updateCave(class_310 mc) {
		boolean want;
		if (forcedSlice(mc)) {
			want = true;
		} else if (!FpMapClient.config().mmCaveAuto) {
			want = false;
		} else {
			// covered: no sky view and little sky light at eye level
			class_2338 head = class_2338.method_49637(mc.field_1724.method_23317(), mc.field_1724.method_23320(),
					mc.field_1724.method_23321());
			boolean covered = !mc.field_1687.method_8311(head)
					&& mc.field_1687.method_8314(class_1944.field_9284, head) <= 6;
			boolean inCave = caveTopY != Integer.MIN_VALUE;
			// hysteresis: three checks in a row must disagree before the slice switches on or off
			caveVotes = covered != inCave ? caveVotes + 1 : 0;
			want = caveVotes >= 3 ? covered : inCave;
			if (caveVotes >= 3) {
				caveVotes = 0;
			}
		}
		if (!want) {
			caveTopY = Integer.MIN_VALUE;
			return;
		}
		int y = mc.field_1724.method_31478();
		// the slice top snaps to 4-block steps and stays put while the player is up to 6 blocks below it
		int top = Math.floorDiv(y, 4) * 4 + 4;
		// Keeps the current top while y is in [top - 6, top]. With top 16 that is y 10..16; at y 9
		// the top becomes 12, and at y 17 it becomes 20.
		if (caveTopY != Integer.MIN_VALUE && y >= caveTopY - 6 && y <= caveTopY) {
			top = caveTopY;
		}
		// A new top means a new cave key, so each slice height has its own tile map.
		if (top != caveTopY) {
			caveTopY = top;
			// scan the chunks around the player right away so the new slice shows up immediately
			String key = currentMapKey(mc);
			if (key != null) {
				SCANNER.primeCave(mc, TILES, caveKey(key), caveTopY);
			}
		}
	}

	/** Tile-map key for the cave slice at the current top Y. */
	private static String caveKey(String key) {
		return key + "~cave" + caveTopY;
	}

	/** Which map the player is on: the server's map key first; otherwise a per-dimension key once the level has
	 *  been loaded for 100 ticks. Null = unknown for now, map hidden. */
	static String currentMapKey(class_310 mc) {
		if (info.known()) {
			return info.mapKey();
		}
		if (levelTicks >= 100 && mc.field_1687 != null) {
			return "dim~" + mc.field_1687.method_27983().method_29177().method_12832();
		}
		return null;
	}

	/** Tile-map stem matching what's on screen: current map, cave-storey suffixed when the slicer runs. */
	static String viewKey(class_310 mc) {
		String key = currentMapKey(mc);
		if (key == null) {
			return null;
		}
		return caveTopY == Integer.MIN_VALUE ? key : caveKey(key);
	}

	/** Y of the cave slice, 4 below its top, or MIN_VALUE when not slicing. */
	static int caveY() {
		// Example: top 16 gives 12.
		return caveTopY == Integer.MIN_VALUE ? Integer.MIN_VALUE : caveTopY - 4;
	}

	/** What the view renders with this tick: the contextual override wins over the user's zoom. */
	static int effectiveZoom() {
		return zoomOverride >= 0 ? zoomOverride : FpMapClient.config().mmZoom;
	}

	static boolean inCombat() {
		return System.currentTimeMillis() - lastCombatMs < 5_000;
	}

	public static MapInfo info() {
		return info;
	}

	static Path rootDir() {
		return FabricLoader.getInstance().getGameDir().resolve("lorvirio_map");
	}

	static Path serverDir() {
		return rootDir().resolve(serverId);
	}

	// ---- minimap actions ----

	/** Drops the stored tiles of the map under the player, then rescans from the loaded chunks. */
	public static void clearCurrentMap() {
		class_310 mc = class_310.method_1551();
		String key = currentMapKey(mc);
		if (key != null) {
			TILES.deleteMap(key);
		}
		if (mc.field_1724 != null) {
			requeueLoaded(mc);
		}
	}

	/** Deletes all stored tiles, then rescans from the loaded chunks. */
	public static void clearAllMaps() {
		TILES.deleteAll();
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 != null) {
			requeueLoaded(mc);
		}
	}

	/** Disk usage of the current map and of all maps. */
	public static long[][] diskStats() {
		class_310 mc = class_310.method_1551();
		String key = currentMapKey(mc);
		long[] cur = key == null ? new long[]{0, 0}
				: TileStore.diskUsage(serverDir().resolve(TileStore.safe(key)));
		return new long[][]{cur, TileStore.diskUsage(rootDir())};
	}

	/** Display name of the map key. */
	public static String mapKeyName() {
		// Used before register has created the key.
		return mapKey == null ? "M" : mapKey.method_16007().getString();
	}
}
