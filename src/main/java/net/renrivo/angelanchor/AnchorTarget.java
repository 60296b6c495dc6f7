package net.renrivo.angelanchor;

import net.minecraft.class_2338;
import net.minecraft.class_638;

/**
 * Nearest-anchor target selection with hysteresis, plus detection of a target
 * that vanished close to the player.
 */
public final class AnchorTarget {
	/**
	 * The current target is kept unless it is more than this many blocks farther
	 * than the nearest candidate.
	 */
	private static final double SWITCH_MARGIN = 1.5;

	/** Sentinel for "no target". */
	public static final long NONE = Long.MIN_VALUE;

	private long target = NONE;
	private int inRadius;
	private boolean justCollected;

	public long target() { return target; }

	public boolean has() { return target != NONE; }

	/**
	 * True once after {@link #update} dropped a target that was gone while the
	 * player was within 7 blocks of it; cleared on read.
	 */
	public boolean consumeCollected() {
		boolean c = justCollected;
		justCollected = false;
		return c;
	}

	/** Anchors inside the radius at the last update. */
	public int inRadius() { return inRadius; }

	/** Drop the current target. */
	public void clear() {
		target = NONE;
		inRadius = 0;
		justCollected = false;
	}

	/**
	 * Re-evaluate selection. Call every tick.
	 *
	 * @param scanner current cache
	 * @param world   for the cached-chunk staleness test (null = trust cache)
	 * @param px,py,pz player position
	 * @param radius  search radius in blocks
	 */
	public void update(AnchorScanner scanner, class_638 world,
		double px, double py, double pz, int radius) {
		// Drop the current target if its anchor is gone; gone close by counts as collected.
		long cur = target;
		// 1e9 is only a filler; with no target it is never compared.
		double curDist = cur == NONE ? 1e9 : dist2(cur, px, py, pz);
		if (cur != NONE) {
			if (!scanner.stillThere(world, cur)) {
				// 49 is 7² in squared blocks.
				if (curDist < 49.0) justCollected = true; // within 7 blocks
				cur = NONE;
			}
		}
		// Nearest in radius, capped at 50 blocks like the scanner.
		radius = Math.min(radius, 50);
		double radius2 = (double) radius * radius;
		long best = NONE;
		double bestD2 = Double.MAX_VALUE;
		int inRange = 0;
		// Walks every cached position each tick.
		for (var it = scanner.positions().iterator(); it.hasNext(); ) {
			long pos = it.nextLong();
			double d2 = dist2(pos, px, py, pz);
			if (d2 > radius2) continue;
			inRange++;
			if (d2 < bestD2) {
				bestD2 = d2;
				best = pos;
			}
		}
		inRadius = inRange;

		// Example: current at 5.0 blocks, nearest at 4.0: 5.0 ≤ 5.5, so the current is kept.
		// Nearest at 3.4: 5.0 > 4.9, so it switches. The current must also still be in radius.
		if (cur != NONE && curDist <= radius2 && best != NONE
				&& best != cur
				&& Math.sqrt(curDist) <= Math.sqrt(bestD2) + SWITCH_MARGIN) {
			best = cur; // hysteresis: keep the old one
		}
		// With no anchor in radius this is NONE, even if the old target still exists farther out.
		target = best;
	}

	static double dist2(long pos, double px, double py, double pz) {
		// block centre: + 0.5 each axis
		double x = class_2338.method_10061(pos) + 0.5 - px;
		double y = class_2338.method_10071(pos) + 0.5 - py;
		double z = class_2338.method_10083(pos) + 0.5 - pz;
		return x * x + y * y + z * z;
	}
}
