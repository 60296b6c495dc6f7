/*
 * Carries the spans of one shape as a single element whose method_70917 writes one coloured quad
 * per span through a copy of the pose. create first measures the bounding box of the spans and
 * maps it through the pose. If a scissor is given, it intersects the box with it and returns null
 * when nothing remains. The resulting box and the scissor are reported back by comp_4274 and
 * comp_4069.
 */
package net.renrivo.angelanchor;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * GUI element holding all spans of one shape, emitted as quads into the GUI's
 * batched draw instead of one fill per span.
 */
final class ShapeElement implements net.minecraft.class_11244 {
    private final Matrix3x2f pose;
    /**
     * Packed as four ints per span: x and y relative to the shape's origin, width, and coverage
     * alpha 0..255.
     */
    private final int[] runs;
    private final int ox;
    private final int oy;
    private final int rgb;
    private final int baseAlpha;
    private final net.minecraft.class_8030 scissor;
    private final net.minecraft.class_8030 bounds;

    private ShapeElement(Matrix3x2f pose, int[] runs, int ox, int oy, int argb,
                         net.minecraft.class_8030 scissor, net.minecraft.class_8030 bounds) {
        this.pose = pose;
        this.runs = runs;
        this.ox = ox;
        this.oy = oy;
        // The colour is split so that each span scales only the alpha by its coverage.
        this.rgb = argb & 0x00FFFFFF;
        this.baseAlpha = argb >>> 24;
        this.scissor = scissor;
        this.bounds = bounds;
    }

    /** The element, or null when the shape is empty or entirely outside the scissor. */
    static ShapeElement create(Matrix3x2fc pose, int[] runs, int x, int y, int argb,
                               net.minecraft.class_8030 scissor) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // The box runs from the leftmost span start to the rightmost span end, and each span is
        // one row tall.
        for (int i = 0; i < runs.length; i += 4) {
            minX = Math.min(minX, runs[i]);
            maxX = Math.max(maxX, runs[i] + runs[i + 2]);
            minY = Math.min(minY, runs[i + 1]);
            maxY = Math.max(maxY, runs[i + 1] + 1);
        }
        // With no spans, minX stays at MAX_VALUE and maxX at MIN_VALUE, so this test detects an
        // empty shape.
        if (minX > maxX) {
            return null;
        }
        // Copies the pose, so the element keeps the transform in effect now even if the caller's
        // matrix changes later.
        Matrix3x2f matrix = new Matrix3x2f(pose);
        net.minecraft.class_8030 bounds = new net.minecraft.class_8030(
                x + minX, y + minY, maxX - minX, maxY - minY).method_71523(matrix);
        if (scissor != null) {
            bounds = scissor.method_49701(bounds);
            if (bounds == null) {
                return null;
            }
        }
        return new ShapeElement(matrix, runs, x, y, argb, scissor, bounds);
    }

    @Override
    public void method_70917(net.minecraft.class_4588 buffer) {
        for (int i = 0; i < runs.length; i += 4) {
            // Coverage scales the base alpha: base 200 with coverage 136 gives 27200 / 255 = 106,
            // and results of 2 or less are skipped.
            int a = baseAlpha * runs[i + 3] / 255;
            if (a <= 2) {
                continue;
            }
            int color = (a << 24) | rgb;
            float x0 = ox + runs[i];
            float y0 = oy + runs[i + 1];
            float x1 = x0 + runs[i + 2];
            float y1 = y0 + 1;
            // Corners go in the order (x0,y0), (x0,y1), (x1,y1), (x1,y0), where y1 is one row
            // below y0.
            buffer.method_70815(pose, x0, y0).method_39415(color);
            buffer.method_70815(pose, x0, y1).method_39415(color);
            buffer.method_70815(pose, x1, y1).method_39415(color);
            buffer.method_70815(pose, x1, y0).method_39415(color);
        }
    }

    @Override
    public RenderPipeline comp_4055() {
        return net.minecraft.class_10799.field_56879;
    }

    @Override
    public net.minecraft.class_11231 comp_4056() {
        return net.minecraft.class_11231.method_70899();
    }

    @Override
    public net.minecraft.class_8030 comp_4069() {
        return scissor;
    }

    /**
     * Returns the box already mapped through the pose and clipped to the scissor in create.
     */
    @Override
    public net.minecraft.class_8030 comp_4274() {
        return bounds;
    }
}
