// Stand-in for Minecraft's GuiRenderState (class_11246): draws each element at once, no batching.
package net.minecraft;

import java.awt.Color;
import java.awt.geom.Path2D;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public class class_11246 {
    private final class_332 target;

    class_11246(class_332 target) {
        this.target = target;
    }

    /** Lets the element emit its quads and paints each one, clipped by its scissor. */
    public void method_70919(class_11244 element) {
        // Only the colour given after the fourth corner is used, and the pipeline and texture
        // setup are ignored, unlike the game, which colours each vertex.
        element.method_70917(new class_4588() {
            private final Path2D.Float quad = new Path2D.Float();
            private int corners;

            @Override
            public class_4588 method_70815(Matrix3x2f pose, float x, float y) {
                Vector2f p = pose.transformPosition(x, y, new Vector2f());
                if (corners++ == 0) quad.moveTo(p.x, p.y);
                else quad.lineTo(p.x, p.y);
                return this;
            }

            @Override
            public class_4588 method_39415(int argb) {
                if (corners == 4) {
                    target.paint(quad, new Color(argb, true), new Matrix3x2f(), element.comp_4069());
                    quad.reset();
                    corners = 0;
                }
                return this;
            }
        });
    }
}
