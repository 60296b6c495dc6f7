// Stand-in for Minecraft's BlockPos (class_2338): block coordinates, packed as 26 bits x, 26 bits z, 12 bits y.
package net.minecraft;

/**
 * Unlike BlockPos, extends no Vec3i and has no y getter.
 */
public class class_2338 {
    final int x;
    final int y;
    final int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    public static class_2338 method_10092(long packed) {
        return new class_2338(method_10061(packed), method_10071(packed), method_10083(packed));
    }

    public static int method_10061(long packed) {
        return (int) (packed >> 38);
    }

    public static int method_10071(long packed) {
        return (int) (packed << 52 >> 52);
    }

    public static int method_10083(long packed) {
        return (int) (packed << 26 >> 38);
    }

    public int method_10263() {
        return x;
    }

    public int method_10260() {
        return z;
    }
}
