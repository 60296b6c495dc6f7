// Stand-in for Minecraft's ScreenRect (class_8030): a rectangle in GUI coordinates.
package net.minecraft;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public record class_8030(int x, int y, int width, int height) {
    /** Bounding box of the four corners after the transform. */
    public class_8030 method_71523(Matrix3x2f pose) {
        Vector2f a = pose.transformPosition(x, y, new Vector2f());
        Vector2f b = pose.transformPosition(x + width, y + height, new Vector2f());
        Vector2f c = pose.transformPosition(x + width, y, new Vector2f());
        Vector2f d = pose.transformPosition(x, y + height, new Vector2f());
        int x1 = (int) Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)));
        int y1 = (int) Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
        int x2 = (int) Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)));
        int y2 = (int) Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
        return new class_8030(x1, y1, x2 - x1, y2 - y1);
    }

    /** The overlap, or null when there is none. */
    public class_8030 method_49701(class_8030 other) {
        int x1 = Math.max(x, other.x), y1 = Math.max(y, other.y);
        int x2 = Math.min(x + width, other.x + other.width), y2 = Math.min(y + height, other.y + other.height);
        return x2 > x1 && y2 > y1 ? new class_8030(x1, y1, x2 - x1, y2 - y1) : null;
    }
}
