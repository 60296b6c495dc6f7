/*
 * Runs one game client with the mod loaded in its own folder and lets tests drive it with text
 * commands through exec. Tests then read back the overlay text, chat, the strings a frame drew,
 * the settings file and the HUD arrow's direction from frame pixels. Settings lines are written
 * before the client is built, so the mod reads them at load. close stops the client before waiting
 * for the settings writer thread, so a pending write reaches disk before the next game or check.
 */
package net.renrivo.angelanchor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.client.main.Main;

/** The stand-in game with the mod loaded from fabric.mod.json, driven by the start command's commands. */
final class Game implements AutoCloseable {
    final Main main;
    final class_310 client;
    final Path dir;

    /** Starts in a game folder, with these lines as the saved settings when any are given. */
    Game(Path dir, boolean modMenu, String... settings) throws Exception {
        this.dir = dir;
        // No lines means no file is written here, so a reused folder keeps the settings an earlier
        // game saved.
        if (settings.length > 0) {
            Files.createDirectories(dir.resolve("config"));
            Files.write(dir.resolve("config/angelanchor.properties"), List.of(settings));
        }
        main = new Main(dir, modMenu);
        client = main.client;
    }

    Game(Path dir, String... settings) throws Exception {
        this(dir, true, settings);
    }

    Game run(String... commands) throws IOException {
        for (String command : commands) main.exec(command);
        return this;
    }

    AngelAnchorClient mod() {
        return AngelAnchorClient.get();
    }

    String overlay() {
        // Null while no overlay message is set.
        return client.field_1705.overlay == null ? null : client.field_1705.overlay.getString();
    }

    List<String> chat() {
        return client.field_1705.method_1743().messages.stream().map(class_2561::getString).toList();
    }

    /** The strings drawn by the last of n frames. */
    List<String> texts(int frames) {
        return texts(main.frame(frames));
    }

    static List<String> texts(class_332 frame) {
        // Keeps what lies between the first quote and the last character, so a drawn line such as
        // [text] 12 10 "6 m" gives 6 m.
        return frame.texts.stream().map(t -> t.substring(t.indexOf('"') + 1, t.length() - 1)).toList();
    }

    /** Opens the settings screen through Mod Menu and waits out its 140 ms intro. */
    Game menu() throws Exception {
        run("modmenu");
        // The extra 20 ms lets the clicks that follow hit the settled layout.
        Thread.sleep(160);
        return this;
    }

    Game click(int x, int y) throws IOException {
        return run("click " + x + " " + y, "unclick " + x + " " + y);
    }

    String settingsFile() throws IOException {
        Path file = dir.resolve("config/angelanchor.properties");
        // An empty string when the mod has not written the file yet.
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /** Direction of the accent-coloured arrow round the screen centre: 0 up, + clockwise. */
    static double arrowAngle(BufferedImage image, int accent) {
        double sx = 0, sy = 0;
        int n = 0;
        // Scans a 120-pixel square round 640,360 and keeps only accent pixels within 58 pixels of
        // that point, so the same colour elsewhere on screen is ignored.
        for (int y = 300; y < 420; y++) {
            for (int x = 580; x < 700; x++) {
                if (image.getRGB(x, y) == accent && Math.hypot(x - 640, y - 360) < 58) {
                    sx += x - 640;
                    sy += y - 360;
                    n++;
                }
            }
        }
        // The mean offset gives the bearing: atan2(x, -y) is 0 straight up and 90 to the right,
        // since y grows downward. A mean offset of (-10,-6) gives about -59. The result is NaN
        // when no accent pixel is found.
        return n == 0 ? Double.NaN : Math.toDegrees(Math.atan2(sx, -sy));
    }

    /** Waits until the settings writer has no write pending. */
    static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Joins every live thread with that name and returns at once when none is running.
            if (t.getName().equals("AngelAnchor-config")) t.join();
        }
    }

    @Override
    public void close() throws Exception {
        // Stopping first means any write the stop itself starts is also waited for.
        main.stop();
        settle();
    }
}
