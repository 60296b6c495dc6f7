package net.renrivo.angelanchor;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.class_1923;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2960;
import net.minecraft.class_638;
import net.minecraft.class_7923;

/**
 * Finds loaded respawn anchors by scanning chunk sections.
 *
 * <p>Newly loaded chunks within reach are queued and scanned first; a
 * nearest-first spiral sweep then rechecks every chunk within the radius,
 * pausing a few ticks between full passes. Each tick works until its time
 * budget is spent, but always scans at least four chunks per stage.
 */
public final class AnchorScanner {
	/** Spiral extent in chunks on each axis. */
	private static final int MAX_CHUNK_R = 4;
	/** Concentric (dx, dz, gap²) triples, nearest ring first. */
	private static final int[] SPIRAL;

	static {
		// Sized for the full (2R+1)² square, 81 offsets; only those with gap² ≤ 16 are kept, and n
		// counts them.
		long[] packed = new long[(2 * MAX_CHUNK_R + 1) * (2 * MAX_CHUNK_R + 1)];
		int n = 0;
		for (int dx = -MAX_CHUNK_R; dx <= MAX_CHUNK_R; dx++) {
			for (int dz = -MAX_CHUNK_R; dz <= MAX_CHUNK_R; dz++) {
				int gap2 = gap2(dx, dz);
				// gap² sits in the high 32 bits, so sorting the longs orders by gap first. dx and
				// dz are shifted by 64 into one byte each so they stay non-negative, and ties
				// break by dx, then dz. The corners (±4,±4) give gap² 18 and are left out; (4,3)
				// gives 9+4 = 13 and is kept.
				if (gap2 <= 16) packed[n++] = (long) gap2 << 32 | (dx + 64) << 8 | (dz + 64);
			}
		}
		long[] sorted = Arrays.copyOf(packed, n);
		Arrays.sort(sorted); // nearest ring first
		SPIRAL = new int[n * 3];
		for (int i = 0; i < n; i++) {
			// Reverses the +64 shift from packing.
			SPIRAL[i * 3] = (int) (sorted[i] >> 8 & 0xFF) - 64; // dx
			SPIRAL[i * 3 + 1] = (int) (sorted[i] & 0xFF) - 64; // dz
			SPIRAL[i * 3 + 2] = (int) (sorted[i] >>> 32); // gap²
		}
	}

	/**
	 * Squared gap, in whole chunks, between the player's chunk and the chunk at
	 * offset (dx,dz). 0 for the player's own chunk and its direct neighbours.
	 */
	static int gap2(int dx, int dz) {
		// Examples: gap2(3,-2) = 2²+1² = 5; gap2(1,1) = 0.
		int ox = Math.max(0, Math.abs(dx) - 1);
		int oz = Math.max(0, Math.abs(dz) - 1);
		return ox * ox + oz * oz;
	}

	/** Whether the chunk at offset (dx,dz) may lie within the block radius. */
	static boolean inReach(int dx, int dz, int radiusBlocks) {
		// min block distance to the chunk = gap to its edges ( * 16 blocks)
		return gap2(dx, dz) * 256 <= radiusBlocks * radiusBlocks;
	}

	/**
	 * byChunk maps a chunk key to that chunk's anchor positions, and all is their union. Every
	 * change here updates both, and byChunk never keeps an empty set.
	 */
	private final Long2ObjectOpenHashMap<LongOpenHashSet> byChunk = new Long2ObjectOpenHashMap<>();
	private final LongOpenHashSet all = new LongOpenHashSet();
	/** Freshly-loaded chunks awaiting scan. */
	private final LongArrayFIFOQueue pending = new LongArrayFIFOQueue();
	/**
	 * Mirrors pending, so a chunk loaded twice before its scan is queued only once.
	 */
	private final LongOpenHashSet pendingSet = new LongOpenHashSet();

	/** The respawn anchor block, resolved by id. */
	private class_2248 anchorBlock;

	/** Resolve the anchor block once, by id. */
	private boolean ensureBlock() {
		if (anchorBlock != null) return true;
		class_2248 b = class_7923.field_41175.method_63535(class_2960.method_60656("respawn_anchor"));
		// Until the block resolves, this returns false and tick retries on every later call.
		if (b == null || b == class_7923.field_41175.method_63535(class_7923.field_41175.method_10137())) return false;
		anchorBlock = b;
		// Also serves as the palette test, so sections without an anchor are
		// skipped without decoding their blocks.
		isAnchor = s -> s.method_26204() == b;
		return true;
	}

	/** The anchor test, for loaded-world checks. */
	public boolean isAnchor(class_2680 s) {
		// Matches nothing until ensureBlock succeeds.
		return isAnchor.test(s);
	}

	/** Anchor test; matches nothing until the block is resolved. */
	private Predicate<class_2680> isAnchor = s -> false;

	/** The world the cache belongs to. */
	private class_638 world;

	/** Forget all found anchors and start over with a fresh pass. */
	public void reset() {
		// tickCounter is not reset. With nextPassTick at 0, the next tick may start a pass at
		// once.
		byChunk.clear();
		all.clear();
		pending.clear();
		pendingSet.clear();
		sweepIdx = 0;
		passes = 0;
		nextPassTick = 0;
		// The first lastPassNs after a reset is measured from here.
		passStartNs = System.nanoTime();
	}

	/** Spiral-walk cursor for the full sweep; wraps after each full pass. */
	private int sweepIdx;

	/** Ticks counted, for spacing out full passes. */
	private int tickCounter;

	/** Tick before which no new full pass starts. */
	private int nextPassTick;

	/**
	 * Ticks of pause between the end of one full pass and the start of the next.
	 */
	private static final int PASS_INTERVAL = 4;

	/** Section-Y range worth decoding: within the radius above and below the player. */
	private int minSecY = Integer.MIN_VALUE, maxSecY = Integer.MAX_VALUE;

	/**
	 * Completed full passes; callers only compare it to zero.
	 */
	private int passes;

	/** Wall-clock duration of the last completed full pass. */
	private long lastPassNs;
	/** nanoTime at the last sweep boundary, for next pass duration. */
	private long passStartNs;

	public int count() {
		return all.size();
	}

	public LongOpenHashSet positions() {
		// This is the live set. Changing it from outside would break its agreement with byChunk.
		return all;
	}

	public boolean firstPassDone() {
		return passes > 0;
	}

	public long lastPassMillis() {
		return lastPassNs / 1_000_000L;
	}

	/** Whether newly loaded chunks are queued for scanning. */
	public boolean active = true;

	// ---- Chunk stream ----

	public void onChunkLoad(class_638 level, class_2818 chunk) {
		// Loads for any world other than the adopted one are ignored. While inactive, the sweep
		// picks chunks up later instead.
		if (!active || level != world || chunk == null) return;
		long key = chunk.method_12004().method_8324();
		if (pendingSet.add(key)) pending.enqueue(key);
	}

	public void onChunkUnload(class_638 level, class_2818 chunk) {
		// Unloads apply even while inactive, so no positions are kept for unloaded chunks.
		if (level != world || chunk == null) return;
		drop(chunk.method_12004().method_8324());
	}

	private void drop(long key) {
		LongOpenHashSet old = byChunk.remove(key);
		if (old != null) all.removeAll(old);
	}

	/**
	 * @param world        current world (null when not in a world)
	 * @param budgetNs     how much wall-clock this is allowed to consume this tick
	 */
	public void tick(class_638 world, int pcx, int pcz, double playerY, int radiusBlocks, long budgetNs) {
		// Any world change, to or from null included, clears the whole cache.
		if (world != this.world) {
			this.world = world;
			reset();
		}
		if (world == null || !ensureBlock()) return;
		tickCounter++;
		// At 50 blocks, in-reach offsets need gap² ≤ 2500/256, i.e. ≤ 9. So (4,0) is swept and
		// (4,2), with gap² 10, is not. The spiral's cut at 16 covers this.
		radiusBlocks = Math.min(radiusBlocks, 50);
		long deadline = System.nanoTime() + budgetNs;
		// Section band worth decoding: the radius above and below the player.
		minSecY = (int) Math.floor((playerY - radiusBlocks) / 16.0);
		// Example: eye Y 70 and radius 50 give sections floor(20/16)=1 to floor(120/16)=7. floor,
		// not a cast, so Y -60 maps to -4.
		maxSecY = (int) Math.floor((playerY + radiusBlocks) / 16.0);
		// Radius 50 gives 4; radius 20 gives 2.
		int ringLimit = radiusBlocks / 16 + 1;
		final int spiralLen = SPIRAL.length / 3;

		// 1. Newly-loaded chunks first.
		int scannedThisTick = 0;
		// At least four chunks are scanned even past the deadline, so a tiny budget still makes
		// progress.
		while (!pending.isEmpty() && (scannedThisTick < 4 || System.nanoTime() < deadline)) {
			long key = pending.dequeueLong();
			pendingSet.remove(key);
			int cx = class_1923.method_8325(key), cz = class_1923.method_8332(key);
			// Dropped without a scan. Anchors cached earlier for it stay until pruneFar or unload.
			if (!inReach(cx - pcx, cz - pcz, radiusBlocks)) continue; // walked away already
			scanChunk(world, cx, cz, key);
			scannedThisTick++;
		}
		// A new full pass starts only once the pause after the last one is over.
		boolean needSweep = sweepIdx != 0 || tickCounter >= nextPassTick;
		if (needSweep) {
		// 2. Nearest-first spiral sweep, capped at ring R.
		int swept = 0;
		while (swept < 4 || System.nanoTime() < deadline) {
			// SPIRAL is sorted by gap², so the first entry beyond reach means every later entry is
			// beyond reach too.
			if (sweepIdx >= spiralLen || SPIRAL[sweepIdx * 3 + 2] * 256 > radiusBlocks * radiusBlocks) {
				sweepIdx = 0; // full pass done: restart
				passes++;
				nextPassTick = tickCounter + PASS_INTERVAL;
				long now = System.nanoTime();
				lastPassNs = now - passStartNs;
				passStartNs = now;
				// Radius 50 gives a limit of 5: chunks with dx²+dz² > 25 are forgotten, while the
				// farthest swept offset, (4,3), gives 25 and is kept.
				pruneFar(pcx, pcz, ringLimit + 1);
				break;
			}
			// Offsets apply to this tick's player chunk, so after moving mid-pass the rest of the
			// pass follows the new centre.
			int cx = pcx + SPIRAL[sweepIdx * 3], cz = pcz + SPIRAL[sweepIdx * 3 + 1];
			sweepIdx++;
			scanChunk(world, cx, cz, class_1923.method_8331(cx, cz));
			swept++;
		}
		}
	}

	private void scanChunk(class_638 world, int cx, int cz, long key) {
		class_2818 chunk = world.method_8398().method_21730(cx, cz);
		// A missing or placeholder chunk loses its cached anchors.
		if (chunk == null || isFake(chunk)) {
			drop(key);
			return;
		}
		class_2826[] sections = chunk.method_12006();
		// The arithmetic shift floors, e.g. bottom Y -64 gives section -4.
		int minSection = chunk.method_31607() >> 4;
		// Block origin of the chunk.
		int originX = cx << 4, originZ = cz << 4;
		LongOpenHashSet found = null;
		Predicate<class_2680> anchorTest = isAnchor;
		// Clips the band to existing sections. A band wholly outside gives lo > hi and no reads.
		// Anchors outside the band are thus dropped on every rescan.
		int lo = Math.max(0, minSecY - minSection);
		int hi = Math.min(sections.length - 1, maxSecY - minSection);
		for (int si = lo; si <= hi; si++) {
			// + binds tighter than <<, so this is (minSection + si) * 16.
			found = scanSection(sections[si], anchorTest, originX, minSection + si << 4, originZ, found);
		}
		// Reconcile against the previous set for this chunk.
		LongOpenHashSet old = byChunk.get(key);
		if (found == null) {
			if (old != null) {
				byChunk.remove(key);
				all.removeAll(old);
			}
			return;
		}
		if (old != null) {
			// An unchanged set leaves all untouched.
			if (old.equals(found)) return;
			// Remove before add, so positions in both the old and new set end up present.
			all.removeAll(old);
		}
		byChunk.put(key, found);
		all.addAll(found);
	}

	/**
	 * Collect the anchor positions of one section into {@code found}, created on
	 * first hit. Empty sections and sections whose palette holds no anchor are
	 * skipped without reading their blocks.
	 */
	static LongOpenHashSet scanSection(class_2826 section,
		Predicate<class_2680> anchorTest,
		int originX, int originY, int originZ, LongOpenHashSet found) {
		if (section == null || section.method_38292() || !section.method_19523(anchorTest)) return found;
		for (int y = 0; y < 16; y++) {
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					if (anchorTest.test(section.method_12254(x, y, z))) {
						// Created lazily so chunks without anchors allocate nothing and return
						// null.
						if (found == null) found = new LongOpenHashSet();
						found.add(class_2338.method_10064(originX + x, originY + y, originZ + z));
					}
				}
			}
		}
		return found;
	}

	/**
	 * Placeholder chunks from other mods are not scanned. The class is matched by
	 * name suffix so no compile-time dependency on those mods is needed.
	 */
	private static boolean isFake(class_2818 chunk) {
		Class<?> c = chunk.getClass();
		// The plain chunk class never counts, only subclasses.
		return c != class_2818.class && c.getName().endsWith("FakeChunk");
	}

	/** Forget anchors in chunks farther than the given chunk distance. */
	private void pruneFar(int pcx, int pcz, int ringPlusMargin) {
		int lim = ringPlusMargin * ringPlusMargin;
		// fastIterator with it.remove() allows removal during iteration.
		var it = byChunk.long2ObjectEntrySet().fastIterator();
		while (it.hasNext()) {
			var e = it.next();
			long key = e.getLongKey();
			int dx = class_1923.method_8325(key) - pcx;
			int dz = class_1923.method_8332(key) - pcz;
			if (dx * dx + dz * dz > lim) {
				all.removeAll(e.getValue());
				it.remove();
			}
		}
	}

	/**
	 * Whether a cached position still holds an anchor. Reads the loaded chunk
	 * directly and forgets the position if the anchor is gone.
	 */
	public boolean stillThere(class_638 world, long pos) {
		// Positions not in the cache are reported gone without reading the world.
		if (!all.contains(pos)) return false;
		if (world == null) return true; // no world: trust the cache
		class_2338 bp = class_2338.method_10092(pos);
		class_2818 chunk =
			world.method_8398().method_21730(bp.method_10263() >> 4, bp.method_10260() >> 4);
		if (chunk == null) return true; // chunk not loaded: can't know, trust
		if (isAnchor.test(world.method_8320(bp))) return true;
		long ck = class_1923.method_8331(bp.method_10263() >> 4, bp.method_10260() >> 4);
		LongOpenHashSet s = byChunk.get(ck);
		if (s != null) {
			s.remove(pos);
			// Keeps byChunk free of empty sets.
			if (s.isEmpty()) byChunk.remove(ck);
		}
		all.remove(pos);
		return false;
	}
}
