// Stand-in for Minecraft's WorldChunk (class_2818): 24 sections from Y -64.
package net.minecraft;

public class class_2818 {
    /**
     * Fixed at 24 sections from Y -64, unlike the game, where the world's height limits set both.
     */
    private static final int BOTTOM_Y = -64;

    private final class_1923 pos;
    private final class_2826[] sections = new class_2826[24];

    public class_2818(class_1923 pos) {
        this.pos = pos;
        for (int i = 0; i < sections.length; i++) sections[i] = new class_2826();
    }

    public class_1923 method_12004() {
        return pos;
    }

    public class_2826[] method_12006() {
        return sections;
    }

    public int method_31607() {
        return BOTTOM_Y;
    }

    private int section(int y) {
        int index = (y - BOTTOM_Y) >> 4;
        return index >= 0 && index < sections.length ? index : -1;
    }

    class_2680 state(int x, int y, int z) {
        int index = section(y);
        return index < 0 ? class_2826.AIR : sections[index].method_12254(x & 15, y & 15, z & 15);
    }

    void set(int x, int y, int z, class_2680 state) {
        int index = section(y);
        if (index < 0) throw new IllegalArgumentException("Y " + y + " is outside the world");
        sections[index].set(x & 15, y & 15, z & 15, state);
    }
}
