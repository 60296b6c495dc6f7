// Stand-in for Minecraft's TextureSetup (class_11231): only the empty setup exists here.
package net.minecraft;

public final class class_11231 {
    private static final class_11231 EMPTY = new class_11231();

    public static class_11231 method_70899() {
        return EMPTY;
    }
}
