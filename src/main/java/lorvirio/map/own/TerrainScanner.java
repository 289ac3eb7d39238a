package lorvirio.map.own;

import lorvirio.map.FpMapClient;

import java.util.Iterator;
import java.util.LinkedHashSet;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3620;
import net.minecraft.class_638;
import net.minecraft.class_9848;

/** Paints explored terrain into map tiles: surface colours from queued chunks and a sweep around the player, and
 *  a cave slice when one is active. Work is budgeted to a few chunks per tick. */
final class TerrainScanner {
	private static final int WALL = 0xFF1C1612;

	/**
	 * A set ignores chunks that are enqueued again, and LinkedHashSet keeps insertion order, so
	 * the nearest chunks from requeueLoaded come out first.
	 */
	private final LinkedHashSet<Long> queue = new LinkedHashSet<>(); // packed chunk positions awaiting a surface scan
	private int ringIndex;
	private int caveIndex;

	void enqueue(class_1923 pos) {
		queue.add(pos.method_8324());
	}

	void clear() {
		queue.clear();
	}

	void tick(class_310 mc, TileStore store, String mapKey, boolean surface, String caveKey, int caveTopY) {
		class_638 level = mc.field_1687;
		if (level == null || mc.field_1724 == null || mapKey == null) {
			return;
		}
		// power saver scans fewer queued chunks per tick
		boolean eco = FpMapClient.config().mapScanMode == 0;

		// A backlog over 64 chunks raises the budget to 6 (eco) or 12. Otherwise it is 2 or 4.
		int budget = queue.size() > 64 ? (eco ? 6 : 12) : (eco ? 2 : 4);
		if (surface) {
			Iterator<Long> it = queue.iterator();
			while (budget > 0 && it.hasNext()) {
				long p = it.next();
				// The entry is removed before the load check, so a chunk that is not loaded is
				// dropped, not retried. It costs no budget.
				it.remove();
				class_2818 chunk = level.method_2935().method_2857(class_1923.method_8325(p), class_1923.method_8332(p),
						class_2806.field_12803, false);
				if (chunk == null) {
					continue;
				}
				scanSurface(level, chunk, store, mapKey);
				budget--;
			}
			// background sweep: every second tick one chunk of the 7x7 ring around the player is rescanned, so
			// terrain changes get picked up
			if (budget > 0 && mc.field_1724.field_6012 % 2 == 0) {
				int r = 3;
				int side = r * 2 + 1;
				int i = ringIndex++ % (side * side);
				int cx = mc.field_1724.method_31476().field_9181 + i % side - r;
				int cz = mc.field_1724.method_31476().field_9180 + i / side - r;
				class_2818 chunk = level.method_2935().method_2857(cx, cz, class_2806.field_12803, false);
				if (chunk != null) {
					scanSurface(level, chunk, store, mapKey);
				}
			}
		} else {
			// While the surface is not scanned, queued chunks are discarded rather than painted
			// later.
			queue.clear();
		}

		if (caveKey != null) {
			int r = 4;
			int side = r * 2 + 1;
			// two chunks per tick from the 9x9 ring around the player
			for (int n = 0; n < 2; n++) {
				int i = caveIndex++ % (side * side);
				int cx = mc.field_1724.method_31476().field_9181 + i % side - r;
				int cz = mc.field_1724.method_31476().field_9180 + i / side - r;
				class_2818 chunk = level.method_2935().method_2857(cx, cz, class_2806.field_12803, false);
				if (chunk != null) {
					scanCave(level, chunk, store, caveKey, caveTopY);
				}
			}
		}
	}

	/** Scans the 3x3 chunks around the player into the cave slice at once. */
	void primeCave(class_310 mc, TileStore store, String caveKey, int caveTopY) {
		if (mc.field_1687 == null || mc.field_1724 == null) {
			return;
		}
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				class_2818 chunk = mc.field_1687.method_2935().method_2857(
						mc.field_1724.method_31476().field_9181 + dx, mc.field_1724.method_31476().field_9180 + dz,
						class_2806.field_12803, false);
				if (chunk != null) {
					scanCave(mc.field_1687, chunk, store, caveKey, caveTopY);
				}
			}
		}
	}

	/** Colours the surface like Minecraft map items: land is shaded by its height against the block to the north,
	 *  water by its depth. North neighbours come from the rim of the adjacent chunk when it is loaded. */
	private static void scanSurface(class_638 level, class_2818 chunk, TileStore store, String mapKey) {
		int baseX = chunk.method_12004().method_8326();
		int baseZ = chunk.method_12004().method_8328();
		// A tile covers 256 blocks (16x16 chunks). floorDiv and floorMod handle negative
		// coordinates: x = -16 gives tile -1 and offset 240.
		TileStore.Tile tile = store.get(mapKey, Math.floorDiv(baseX, TileStore.SIZE), Math.floorDiv(baseZ, TileStore.SIZE), true);
		int ox = Math.floorMod(baseX, TileStore.SIZE);
		int oz = Math.floorMod(baseZ, TileStore.SIZE);
		class_2338.class_2339 pos = new class_2338.class_2339();
		int minY = level.method_31607();

		// MIN_VALUE marks an unloaded north chunk. Those columns in row 0 get the level shade.
		int[] northH = new int[16];
		class_2818 north = level.method_2935().method_2857(chunk.method_12004().field_9181,
				chunk.method_12004().field_9180 - 1, class_2806.field_12803, false);
		for (int x = 0; x < 16; x++) {
			northH[x] = north != null
					? north.method_12005(class_2902.class_2903.field_13202, x, 15)
					: Integer.MIN_VALUE;
		}

		class_2680 state;
		class_3620 mc;
		boolean changed = false;
		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				int h = chunk.method_12005(class_2902.class_2903.field_13202, x, z);
				int y = h;
				// walk down past blocks without a map colour
				do {
					pos.method_10103(baseX + x, y, baseZ + z);
					state = chunk.method_8320(pos);
					mc = state.method_26205(level, pos);
					y--;
				} while (mc == class_3620.field_16008 && y > minY);

				int argb;
				if (mc == class_3620.field_16008) {
					// 0 leaves the pixel fully transparent when no coloured block was found.
					argb = 0;
				} else if (!state.method_26227().method_15769() && mc == class_3620.field_16019) {
					// count fluid blocks below the surface, up to 12, to shade by depth
					int depth = 0;
					// Starts one below the surface fluid, so depth counts the fluid beneath it.
					int wy = y;
					while (wy > minY && depth < 12) {
						pos.method_33098(wy);
						if (!chunk.method_8320(pos).method_26227().method_15769()) {
							depth++;
							wy--;
						} else {
							break;
						}
					}
					// Odd (x+z) cells add 0.2, which gives a checkerboard. For example, depth 3 on
					// an odd cell gives 0.5, which is the middle shade, and depth 10 on an odd
					// cell gives 1.2, the deepest.
					double f = depth * 0.1 + ((x + z) & 1) * 0.2;
					class_3620.class_6594 b = f < 0.5 ? class_3620.class_6594.field_34761
							: (f > 0.9 ? class_3620.class_6594.field_34759 : class_3620.class_6594.field_34760);
					argb = mc.method_15820(b);
				} else {
					int nh = z > 0
							? chunk.method_12005(class_2902.class_2903.field_13202, x, z - 1)
							: northH[x];
					// A column at the same height as its north neighbour, or with an unknown
					// neighbour, gets field_34760. A higher column gets field_34761 and a lower
					// one gets field_34759.
					class_3620.class_6594 b = (nh == Integer.MIN_VALUE || nh == h) ? class_3620.class_6594.field_34760
							: (h > nh ? class_3620.class_6594.field_34761 : class_3620.class_6594.field_34759);
					argb = mc.method_15820(b);
				}

				// Only changed pixels are written, so a rescan of unchanged terrain does not mark
				// the tile dirty.
				if (tile.img.method_61940(ox + x, oz + z) != argb) {
					tile.img.method_61941(ox + x, oz + z, argb);
					changed = true;
				}
			}
		}
		if (changed) {
			store.markDirty(tile);
		}
	}

	/** Cave slice paint: each column walks down from the slice top (at most 24 blocks) to the first coloured block
	 *  below open space, shaded by its depth under the slice; fluids get a blue tint. Columns without such a block
	 *  get the wall colour. */
	private static void scanCave(class_638 level, class_2818 chunk, TileStore store, String caveKey, int topY) {
		int baseX = chunk.method_12004().method_8326();
		int baseZ = chunk.method_12004().method_8328();
		TileStore.Tile tile = store.get(caveKey, Math.floorDiv(baseX, TileStore.SIZE), Math.floorDiv(baseZ, TileStore.SIZE), true);
		int ox = Math.floorMod(baseX, TileStore.SIZE);
		int oz = Math.floorMod(baseZ, TileStore.SIZE);
		class_2338.class_2339 pos = new class_2338.class_2339();
		// At most 25 blocks are checked per column, from topY down to topY - 24.
		int minY = Math.max(level.method_31607(), topY - 24);
		boolean changed = false;
		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				int argb = WALL;
				boolean airAbove = false;
				for (int y = topY; y >= minY; y--) {
					pos.method_10103(baseX + x, y, baseZ + z);
					class_2680 s = chunk.method_8320(pos);
					boolean open = s.method_26220(level, pos).method_1110() && s.method_26227().method_15769();
					if (open) {
						airAbove = true;
						continue;
					}
					// A column that is solid all the way down keeps WALL.
					if (!airAbove) {
						continue; // solid from the slice top down: no open space yet
					}
					class_3620 mc = s.method_26205(level, pos);
					if (mc == class_3620.field_16008) {
						continue; // block without a map colour: keep walking down
					}
					// Example with top 16: a floor at y 14 gives 0, at y 8 gives 6, and at y 4
					// gives 10.
					int below = (topY - 2) - y;
					class_3620.class_6594 b = below <= 1 ? class_3620.class_6594.field_34761
							: (below <= 4 ? class_3620.class_6594.field_34760
							: (below <= 10 ? class_3620.class_6594.field_34759 : class_3620.class_6594.field_34762));
					argb = mc.method_15820(b);
					if (!s.method_26227().method_15769()) {
						argb = class_9848.method_61319(0.35f, argb, 0xFF3F6FA8);
					}
					break;
				}
				if (tile.img.method_61940(ox + x, oz + z) != argb) {
					tile.img.method_61941(ox + x, oz + z, argb);
					changed = true;
				}
			}
		}
		if (changed) {
			store.markDirty(tile);
		}
	}

}
