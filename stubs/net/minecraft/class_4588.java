// Stand-in for Minecraft's VertexConsumer (class_4588): the 2D vertex and colour calls.
package net.minecraft;

import org.joml.Matrix3x2f;

public interface class_4588 {
    class_4588 method_70815(Matrix3x2f pose, float x, float y);

    class_4588 method_39415(int argb);
}
