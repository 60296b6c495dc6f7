// Stand-in for Minecraft's Window (class_1041): a fixed 1280x720 window at GUI scale 2.
package net.minecraft;

public final class class_1041 {
    public final int width = 1280;
    public final int height = 720;

    public int method_4495() {
        return 2;
    }
}
