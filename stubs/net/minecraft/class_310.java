// Stand-in for Minecraft's MinecraftClient (class_310): the client's state, not the game itself.
package net.minecraft;

import java.nio.file.Path;

public class class_310 {
    private static class_310 instance;

    public final Path gameDir;
    public final class_315 field_1690;
    public final class_329 field_1705 = new class_329();
    public final class_327 field_1772 = new class_327();
    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    /** The play connection and the server list entry; null outside a server. */
    public class_634 connection;
    public class_642 serverEntry;
    private final class_1076 languageManager = new class_1076();
    private final class_1041 window = new class_1041();

    public class_310(Path gameDir) {
        instance = this;
        this.gameDir = gameDir;
        this.field_1690 = new class_315(gameDir.resolve("options.txt"));
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_634 method_1562() {
        return connection;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public class_1076 method_1526() {
        return languageManager;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** Opens a screen sized to the GUI, or goes back to the game with null. */
    public void method_1507(class_437 screen) {
        // Null stays null here and the old screen gets no removed() call, unlike the game, which
        // opens the title screen when there is no world.
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, window.width / window.method_4495(), window.height / window.method_4495());
        }
        System.out.println("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
    }
}
