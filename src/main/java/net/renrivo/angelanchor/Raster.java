package net.renrivo.angelanchor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Arrays;

import net.minecraft.class_11246;
import net.minecraft.class_332;
import net.minecraft.class_8030;

/**
 * Anti-aliased shapes drawn as horizontal spans.
 * <p>
 * Every shape is rasterized into horizontal spans (x, y, length, alpha) by 4x
 * supersampled scanlines and cached per (kind, angle, size).
 * <p>
 * When the render state can be reached, the spans of a shape are submitted as one
 * batched element; otherwise each span is drawn as a plain fill.
 */
public final class Raster {
    public static final int ARROW = 0;
    public static final int TRIANGLE = 1;
    public static final int CIRCLE = 2;
    public static final int CHEVRON_THIN = 3;

    private static final int SUB = 4; // vertical supersampling per pixel row
    private static final int ANGLE_STEPS = 720; // 0.5 degree steps

    private static final int CACHE_MAX = 600;
    /**
     * Access-ordered map used as an LRU: a hit moves to the end and the oldest entry is evicted
     * from the front.
     */
    private static final Long2ObjectLinkedOpenHashMap<int[]> CACHE = new Long2ObjectLinkedOpenHashMap<>(CACHE_MAX + 1);

    // Batching needs class_332's private render-state field and scissor stack. Both can
    // vanish in any update; if either is missing, drawing falls back to plain fills.
    private static final java.lang.invoke.MethodHandle STATE = findStateGetter();
    private static final java.lang.invoke.MethodHandle[] SCISSOR = findScissorGetters();
    /**
     * Cleared for good after the first batched draw that throws, so the failure is logged once.
     */
    private static boolean batched = STATE != null && SCISSOR != null;

    private Raster() {
    }

    /**
     * Spans for a shape: packed ints, 4 per span - x, y (relative to the shape's
     * centre), width, coverage alpha 0..255. It is combined with the color's alpha at
     * draw time.
     *
     * @param size radius in pixels
     * @param angle rotation in radians
     */
    public static int[] shape(int kind, float size, double angle) {
        // Size is keyed in quarter pixels, e.g. 10.3 becomes 41 quarters and is drawn as 10.25.
        int sizeQuarters = Math.max(1, Math.round(size * 4f));
        // Angle snaps to 0.5 degree steps in 0..719. For example, pi/2 gives 180 and -pi/2 gives
        // 540.
        int angleStep = Math.floorMod(Math.round(angle / (2 * Math.PI) * ANGLE_STEPS), ANGLE_STEPS);
        if (kind == CIRCLE) {
            angleStep = 0; // the disc is rotation-invariant
        }
        // Packing keeps fields apart while angleStep < 2^24 and sizeQuarters < 2^24.
        long key = ((long) kind << 48) | ((long) angleStep << 24) | sizeQuarters;
        int[] hit = CACHE.getAndMoveToLast(key);
        if (hit != null) {
            return hit;
        }
        float[][] poly = polygon(kind, sizeQuarters / 4f, angleStep * 2 * Math.PI / ANGLE_STEPS);
        int[] spans = rasterize(poly[0], poly[1]);
        CACHE.putAndMoveToLast(key, spans);
        if (CACHE.size() > CACHE_MAX) {
            CACHE.removeFirst();
        }
        return spans;
    }

    // Polygons have their tip towards negative y before rotation. Circles get more
    // points the bigger they are so a big disc stays smooth.
    private static float[][] polygon(int kind, float size, double angle) {
        float[] bx;
        float[] by;
        switch (kind) {
            case TRIANGLE -> {
                bx = new float[] {0, 1.0f, -1.0f};
                by = new float[] {-0.9f, 0.85f, 0.85f};
            }
            case CHEVRON_THIN -> {
                bx = new float[] {0, 0.85f, 0, -0.85f};
                by = new float[] {-1.0f, 0.75f, 0.2f, 0.75f};
            }
            case ARROW -> {
                bx = new float[] {0, 0.78f, 0, -0.78f};
                by = new float[] {-1.0f, 0.90f, 0.45f, 0.90f};
            }
            default -> { // circle
                // For example, radius 10 gives 30 points. The count is clamped to 16..96.
                int points = Math.max(16, Math.min(96, (int) (size * 3f)));
                bx = new float[points];
                by = new float[points];
                for (int i = 0; i < points; i++) {
                    double a = i * Math.PI * 2 / points;
                    bx[i] = (float) Math.cos(a);
                    by[i] = (float) Math.sin(a);
                }
            }
        }
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float[] x = new float[bx.length];
        float[] y = new float[bx.length];
        for (int i = 0; i < bx.length; i++) {
            x[i] = (bx[i] * cos - by[i] * sin) * size;
            y[i] = (bx[i] * sin + by[i] * cos) * size;
        }
        return new float[][] {x, y};
    }

    // Even-odd scanline fill for convex and concave polygons: SUB scanlines per pixel
    // row, coverage accumulated per pixel column. Coverage is quantized to 16 alpha
    // levels so equal neighbours merge into one run.
    static int[] rasterize(float[] px, float[] py) {
        int vertices = px.length;
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 0; i < vertices; i++) {
            minX = Math.min(minX, px[i]);
            maxX = Math.max(maxX, px[i]);
            minY = Math.min(minY, py[i]);
            maxY = Math.max(maxY, py[i]);
        }
        int x0 = (int) Math.floor(minX);
        int x1 = (int) Math.ceil(maxX);
        int y0 = (int) Math.floor(minY);
        int y1 = (int) Math.ceil(maxY);
        // One extra column because the right edge pixel floor(maxX) may still receive partial
        // coverage.
        int width = x1 - x0 + 1;
        float[] coverage = new float[width];
        float[] crossings = new float[vertices];
        int[] out = new int[64];
        int used = 0;
        // Row y covers [y, y+1). Rows run up to ceil(maxY) - 1, so the bottom edge is included.
        for (int y = y0; y < y1; y++) {
            Arrays.fill(coverage, 0);
            boolean drew = false;
            for (int s = 0; s < SUB; s++) {
                // Samples sit at the centres of SUB equal slices of the row: y+0.125, +0.375,
                // +0.625 and +0.875.
                float scanY = y + (s + 0.5f) / SUB;
                int count = 0;
                // Crossings of this scanline with every edge (j, i).
                for (int i = 0, j = vertices - 1; i < vertices; j = i++) {
                    float ay = py[j];
                    float by = py[i];
                    // Half-open test, so a vertex lying exactly on the scanline counts for one
                    // edge only and crossings stay paired.
                    if ((ay <= scanY && by > scanY) || (by <= scanY && ay > scanY)) {
                        crossings[count++] = px[j] + (scanY - ay) * (px[i] - px[j]) / (by - ay);
                    }
                }
                if (count < 2) {
                    continue;
                }
                Arrays.sort(crossings, 0, count);
                // Sorted crossings pair up as inside intervals. This is the even-odd rule.
                for (int k = 0; k + 1 < count; k += 2) {
                    float left = crossings[k];
                    float right = crossings[k + 1];
                    if (right <= left) {
                        continue; // zero-width pair
                    }
                    drew = true;
                    int leftPixel = (int) Math.floor(left);
                    int rightPixel = (int) Math.floor(right);
                    if (rightPixel < x0) {
                        continue;
                    }
                    // Clamped so a crossing rounded just left of the box cannot index below zero.
                    if (leftPixel < x0) {
                        left = x0;
                        leftPixel = x0;
                    }
                    if (leftPixel == rightPixel) {
                        // Each sub-scanline adds at most 1/SUB per column, so a fully covered
                        // pixel sums to 1.0.
                        coverage[leftPixel - x0] += (right - left) / SUB;
                    } else {
                        coverage[leftPixel - x0] += (leftPixel + 1 - left) / SUB;
                        for (int i = leftPixel + 1; i < rightPixel; i++) {
                            coverage[i - x0] += 1f / SUB;
                        }
                        if (rightPixel - x0 < width) {
                            coverage[rightPixel - x0] += (right - rightPixel) / SUB;
                        }
                    }
                }
            }
            if (!drew) {
                continue;
            }
            int x = 0;
            while (x < width) {
                // Quantized to 0..15. Coverage 0.5 gives round(7.5) = 8.
                int alpha = Math.round(Math.min(1f, coverage[x]) * 15);
                if (alpha == 0) {
                    x++;
                    continue;
                }
                int rightEdge = x + 1;
                while (rightEdge < width && Math.round(Math.min(1f, coverage[rightEdge]) * 15) == alpha) {
                    rightEdge++;
                }
                if (used + 4 > out.length) {
                    out = Arrays.copyOf(out, out.length * 2);
                }
                out[used++] = x0 + x;
                out[used++] = y;
                out[used++] = rightEdge - x;
                // 15 * 17 = 255. The level 8 from above becomes 136.
                out[used++] = alpha * 17; // 0..255, applied along with the color's alpha
                x = rightEdge;
            }
        }
        // Trimmed so the cached array holds exactly 4 ints per span.
        return Arrays.copyOf(out, used);
    }

    /**
     * Draws a shape offset by (x, y). Emits one batched vanilla element when possible,
     * plain fills otherwise.
     */
    public static void draw(class_332 gfx, int[] spans, int x, int y, int argb) {
        // Colors with alpha 0..2 are skipped entirely. The same cut-off applies per span below.
        if (spans.length == 0 || (argb >>> 24) <= 2) {
            return;
        }
        if (batched) {
            try {
                var state = (class_11246) STATE.invoke(gfx);
                class_8030 scissor = currentScissor(gfx);
                var element = ShapeElement.create(gfx.method_51448(), spans, x, y, argb, scissor);
                if (element != null) {
                    state.method_70919(element);
                }
                return;
            } catch (Throwable t) {
                // Falls through to plain fills for this call and every later one.
                batched = false;
                AngelAnchorClient.LOG.warn("[AngelAnchor] batched drawing unavailable, using simple drawing: {}", t.toString());
            }
        }
        drawWithFills(gfx, spans, x, y, argb);
    }

    /** Fallback path: one filled rectangle per span. */
    static void drawWithFills(class_332 gfx, int[] spans, int x, int y, int argb) {
        int baseAlpha = argb >>> 24;
        int rgb = argb & 0x00FFFFFF;
        for (int i = 0; i < spans.length; i += 4) {
            // For example, color alpha 200 and coverage 136 give 106.
            int a = baseAlpha * spans[i + 3] / 255;
            if (a <= 2) {
                continue;
            }
            int left = x + spans[i];
            int top = y + spans[i + 1];
            gfx.method_25294(left, top, left + spans[i + 2], top + 1, (a << 24) | rgb);
        }
    }

    private static class_8030 currentScissor(class_332 gfx) throws Throwable {
        if (SCISSOR == null) {
            return null;
        }
        Object scissorState = SCISSOR[0].invoke(gfx);
        if (scissorState == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        java.util.Deque<class_8030> stack = (java.util.Deque<class_8030>) SCISSOR[1].invoke(scissorState);
        // The last element of the deque is taken as the active scissor. An empty deque gives null,
        // meaning no clipping.
        return stack == null ? null : stack.peekLast();
    }

    /** Getter for class_332's render-state field, or null if it cannot be found. */
    private static java.lang.invoke.MethodHandle findStateGetter() {
        try {
            for (java.lang.reflect.Field field : class_332.class.getDeclaredFields()) {
                if (field.getType() == class_11246.class) {
                    field.setAccessible(true);
                    return java.lang.invoke.MethodHandles.lookup().unreflectGetter(field);
                }
            }
        } catch (Throwable t) {
            AngelAnchorClient.LOG.warn("[AngelAnchor] no batched drawing: {}", t.toString());
        }
        return null;
    }

    /** class_332 -> its nested scissor holder -> that holder's scissor deque. */
    private static java.lang.invoke.MethodHandle[] findScissorGetters() {
        try {
            for (java.lang.reflect.Field holder : class_332.class.getDeclaredFields()) {
                Class<?> holderType = holder.getType();
                // Only fields whose type is a class nested in class_332 are considered. The first
                // one holding a Deque field is used.
                if (holderType.getDeclaringClass() != class_332.class) {
                    continue; // only classes nested in class_332
                }
                for (java.lang.reflect.Field stack : holderType.getDeclaredFields()) {
                    if (stack.getType() == java.util.Deque.class) {
                        holder.setAccessible(true);
                        stack.setAccessible(true);
                        return new java.lang.invoke.MethodHandle[] {
                                java.lang.invoke.MethodHandles.lookup().unreflectGetter(holder),
                                java.lang.invoke.MethodHandles.lookup().unreflectGetter(stack)
                        };
                    }
                }
            }
        } catch (Throwable t) {
            AngelAnchorClient.LOG.warn("[AngelAnchor] scissor lookup failed: {}", t.toString());
        }
        return null;
    }

    /**
     * Scales the pose down by the given factor and returns it. Everything between
     * begin and end must be expressed in device pixels.
     */
    public static int beginPixels(class_332 gfx, int scale) {
        // Must be paired with endPixels, which pops this matrix.
        gfx.method_51448().pushMatrix();
        gfx.method_51448().scale(1f / scale, 1f / scale);
        return scale;
    }

    public static void endPixels(class_332 gfx) {
        gfx.method_51448().popMatrix();
    }

    public static int withAlpha(int argb, float alpha) {
        // Scales the existing alpha; it does not replace it. Alpha 0x80 with 0.5 gives 0x40.
        int a = Math.round(((argb >>> 24) * Math.max(0f, Math.min(1f, alpha))));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    public static int mix(int c1, int c2, float t) {
        // Linear per channel including alpha. t is clamped, so 0 gives c1 and 1 gives c2.
        t = Math.max(0f, Math.min(1f, t));
        int a = Math.round((c1 >>> 24 & 0xFF) * (1 - t) + (c2 >>> 24 & 0xFF) * t);
        int r = Math.round((c1 >> 16 & 0xFF) * (1 - t) + (c2 >> 16 & 0xFF) * t);
        int g = Math.round((c1 >> 8 & 0xFF) * (1 - t) + (c2 >> 8 & 0xFF) * t);
        int b = Math.round((c1 & 0xFF) * (1 - t) + (c2 & 0xFF) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
