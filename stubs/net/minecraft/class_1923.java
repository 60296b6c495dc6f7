// Stand-in for Minecraft's ChunkPos (class_1923): chunk coordinates, packed x low and z high.
package net.minecraft;

public class class_1923 {
    public final int x;
    public final int z;

    public class_1923(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public long method_8324() {
        return method_8331(x, z);
    }

    public static long method_8331(int x, int z) {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }

    public static int method_8325(long packed) {
        return (int) packed;
    }

    public static int method_8332(long packed) {
        return (int) (packed >>> 32);
    }
}
