/*
 * Exercises each player-facing feature end to end. A game starts in a temporary folder, commands
 * such as join, set, tick, press and click drive it, and results are read from the mod's state,
 * the overlay, chat, drawn frames and written files. Click and scroll coordinates are fixed screen
 * points of the settings menu, so moving a widget breaks these tests. Several tests start a second
 * game in the same folder to check what the first one saved.
 */
package net.renrivo.angelanchor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.terraformersmc.modmenu.gui.ModsScreen;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.renrivo.angelanchor.gui.AnchorScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job of the mod, driven through the stand-in game as a player would. */
class JobsTest {
    /**
     * A fresh folder per test, so saved settings and options never carry over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void loadRegistersKeysHooksAndLogs() throws Exception {
        // Error output is redirected before the game starts, so the load line printed during
        // construction lands in the buffer. It is restored straight after construction, and again
        // in finally in case construction throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try (Game g = new Game(dir)) {
            System.setErr(err);
            assertTrue(log.toString().contains("[AngelAnchor] 1.2.0 loaded"));
            class_304 toggle = g.mod().toggleKey, menu = g.mod().menuKey;
            assertEquals("J", toggle.method_16007().getString());
            assertTrue(menu.method_1415());
            assertEquals(class_2960.method_60655("angelanchor", "main"), toggle.category.comp_4879());
            assertEquals(toggle.category, menu.category);
            assertTrue(List.of(g.client.field_1690.field_1839).containsAll(List.of(toggle, menu)));
            for (Event<?> event : List.of(ClientChunkEvents.CHUNK_LOAD, ClientChunkEvents.CHUNK_UNLOAD,
                    ClientTickEvents.END_CLIENT_TICK, ClientReceiveMessageEvents.ALLOW_GAME,
                    ClientLifecycleEvents.CLIENT_STOPPING)) {
                // Each of these events must have exactly one listener, so a doubled registration
                // fails here.
                assertEquals(1, event.listeners().size());
            }
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void greetsOncePerVersionAndSaysWhereTheSettingsAre() throws Exception {
        String prefix = "[AngelAnchor] ";
        try (Game g = new Game(dir)) {
            // A leave and a second join in the same session must not greet again; exactly one
            // message is expected.
            g.run("join", "tick 3", "leave", "join", "tick");
            assertEquals(List.of(prefix + L.f("angelanchor.chat.hello", 50) + "J" + L.t("angelanchor.chat.hello_tail")),
                    g.chat());
        }
        // This game uses the same folder as the first one, which saved the version it greeted, so
        // nothing is said this time.
        try (Game g = new Game(dir)) {
            assertTrue(g.run("join", "tick").chat().isEmpty());
        }
        // A fresh folder whose saved version is older gets the update message instead of the
        // greeting.
        try (Game g = new Game(dir.resolve("old"), false, "seenVersion=1.1.0")) {
            assertEquals(List.of(prefix + L.f("angelanchor.chat.updated", "1.2.0")), g.run("join", "tick").chat());
        }
        // Without Mod Menu the greeting ends with the controls tail instead of the usual one.
        try (Game g = new Game(dir.resolve("plain"), false)) {
            assertTrue(g.run("join", "tick").chat().get(0).endsWith("J" + L.t("angelanchor.chat.hello_tail_controls")));
        }
    }

    @Test
    void scansLoadedChunksAndForgetsUnloadedOnesAndOldWorlds() throws Exception {
        try (Game g = new Game(dir)) {
            AnchorScanner scanner = g.mod().scanner();
            // The anchor at z 100 lies beyond the scan's reach, so only the one at 5,64,3 is
            // found.
            g.run("join", "set 5 64 3 respawn_anchor", "set 5 64 100 respawn_anchor", "tick 2");
            assertEquals(Set.of(class_2338.method_10064(5, 64, 3)), scanner.positions());
            // Teleporting far unloads the old chunks, and their anchors are dropped at once.
            g.run("tp 400 64 0");
            assertEquals(0, scanner.count());
            // Eight ticks give the scanner time for a pass over the newly loaded chunks.
            g.run("set 405 64 2 respawn_anchor", "tick 8");
            assertEquals(Set.of(class_2338.method_10064(405, 64, 2)), scanner.positions());
            g.run("tp 0.5 64 0.5", "tick 8");
            assertTrue(scanner.positions().contains(class_2338.method_10064(5, 64, 3)));
            // Joining again counts as a new world, so every known position is forgotten.
            g.run("join", "tick");
            assertEquals(0, scanner.count());
        }
    }

    @Test
    void pointsTheArrowAtTheNearestAnchorWithDistanceAndOthers() throws Exception {
        try (Game g = new Game(dir)) {
            g.run("join", "set 5 64 3 respawn_anchor", "set -20 64 0 respawn_anchor", "tick 5");
            assertEquals(class_2338.method_10064(5, 64, 3), g.mod().target().target());
            class_332 frame = g.main.frame(12);
            // The nearer anchor is 5 and 3 blocks off on the two axes, about 5.8 away, and shows
            // as 6. The other anchor is only counted, on a line indented by two spaces.
            assertEquals(List.of(L.f("angelanchor.hud.dist", 6), "  " + L.f("angelanchor.hud.more", 1)), Game.texts(frame));
            // 5 blocks east and 3 south of a player facing south: ahead and to the left.
            assertEquals(-59, Game.arrowAngle(frame.image, g.mod().config().accent), 6);
        }
    }

    @Test
    void panelStyleShowsTitleAndHeightAtTheTop() throws Exception {
        try (Game g = new Game(dir, "style=1")) {
            g.run("join", "set 5 64 3 respawn_anchor", "tick 5");
            List<String> drawn = g.main.frame(12).texts;
            assertEquals(2, drawn.size());
            // The x position is left open because it depends on text width; the title sits at y 10
            // and the height line at y 20.
            assertTrue(drawn.get(0).matches("\\[text] \\d+ 10 \"" + L.f("angelanchor.hud.panel_title", L.f("angelanchor.hud.dist", 6)) + "\""));
            // An anchor at the player's own height reads as level.
            assertTrue(drawn.get(1).endsWith(" 20 \"" + L.t("angelanchor.hud.level") + "\""));
        }
    }

    @Test
    void roughPrecisionSnapsDirectionDistanceAndHeight() throws Exception {
        try (Game g = new Game(dir, "precision=1")) {
            g.run("join", "set 20 68 8 respawn_anchor", "tick 5");
            class_332 frame = g.main.frame(12);
            // At rough precision a true distance of about 21 shows as 20, and a rise of 4 blocks
            // shows only as above.
            assertEquals(List.of(L.f("angelanchor.hud.dist_rough", 20), L.t("angelanchor.hud.above_short")), Game.texts(frame));
            // The true bearing, -68 degrees, snaps to the nearest of 8 directions.
            assertEquals(-90, Game.arrowAngle(frame.image, g.mod().config().accent), 6);
            // The anchor at 3,64,2 falls inside the rough near zone, so only the near label is
            // drawn; 25 ticks let the rescan find it.
            g.run("set 20 68 8 air", "set 3 64 2 respawn_anchor", "tick 25");
            assertEquals(List.of(L.t("angelanchor.hud.near")), g.texts(1));
        }
    }

    @Test
    void toggleKeyFlipsTheFinderAndReportsTheCount() throws Exception {
        try (Game g = new Game(dir)) {
            g.run("join", "set 5 64 3 respawn_anchor", "tick 5", "press j", "release j", "tick 3");
            assertEquals(L.t("angelanchor.msg.finder") + L.t("angelanchor.msg.off"), g.overlay());
            // Turning the finder off clears both the target and the scanner's positions, not just
            // the HUD.
            assertFalse(g.mod().target().has());
            assertEquals(0, g.mod().scanner().count());
            // The write happens on the settings thread, so the file is checked only after that
            // thread finishes.
            Game.settle();
            assertTrue(g.settingsFile().contains("enabled=false"));
            g.run("press j", "release j", "tick 25");
            // Turning the finder on again reports how many anchors the rescan found, and 25 ticks
            // give it time to finish.
            assertEquals(L.f("angelanchor.msg.count", 50) + "1", g.overlay());
            // Removing the only anchor and toggling off and on gives the none-found message
            // instead of a count.
            g.run("set 5 64 3 air", "press j", "release j", "tick", "press j", "release j", "tick 25");
            assertEquals(L.f("angelanchor.msg.none", 50), g.overlay());
        }
    }

    @Test
    void reportsAnAnchorCollectedCloseByWithNoneLeft() throws Exception {
        try (Game g = new Game(dir)) {
            // The targeted anchor, 3 blocks away, is removed, which counts as collected.
            g.run("join", "set 3 64 0 respawn_anchor", "tick 5", "set 3 64 0 air", "tick");
            assertEquals(L.t("angelanchor.msg.collected"), g.overlay());
            assertFalse(g.mod().target().has());
        }
    }

    @Test
    void serverOptOutSwitchesTheModOffUntilANewConnection() throws Exception {
        try (Game g = new Game(dir)) {
            // The plain tag in chat switches the mod off for this connection.
            g.run("join", "set 5 64 3 respawn_anchor", "tick 5", "chat Fair play: AngelAnchor:OFF");
            assertEquals(L.t("angelanchor.msg.server_off"), g.overlay());
            // A message with the hidden marker is kept out of chat, so only the greeting and the
            // plain-tag message remain. The toggle key also leaves the saved enabled flag on.
            g.run("tick", "chat " + AngelAnchorClient.OPT_OUT_HIDDEN, "press j", "release j", "tick");
            assertEquals(2, g.chat().size());
            assertEquals("Fair play: AngelAnchor:OFF", g.chat().get(1));
            assertTrue(g.mod().config().enabled);
            assertFalse(g.mod().target().has());
            // While blocked, the settings menu shows the server card.
            assertTrue(Game.texts(g.menu().main.frame(1)).contains(L.t("angelanchor.menu.card_server_off")));
            // Two escapes close the settings screen and then the mod list. A new connection
            // without the marker makes the mod active again.
            g.run("press escape", "press escape", "leave", "join", "tick 5");
            assertTrue(g.mod().active());
            // The marker inside the join message blocks the mod right away.
            g.run("leave", "join Welcome " + AngelAnchorClient.OPT_OUT_HIDDEN, "tick");
            assertTrue(g.mod().serverBlocked());
        }
    }

    @Test
    void menuKeyOpensAndClosesTheScreenWithHoldMode() throws Exception {
        // Binds the menu key to K in options.txt before launch, because the game reads that file
        // at start.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("options.txt"), "key_key.angelanchor.menu:key.keyboard.k\n");
        try (Game g = new Game(dir)) {
            g.run("join", "tick", "press k", "release k", "tick");
            assertInstanceOf(AnchorScreen.class, g.client.field_1755);
            assertFalse(g.client.field_1755.method_25421());
            g.run("press k", "release k", "tick");
            assertNull(g.client.field_1755);
            // Opened while held: a repeat press leaves it open, release and press again closes it.
            g.run("press k", "tick", "press k");
            assertNotNull(g.client.field_1755);
            g.run("release k", "press k", "release k", "tick");
            assertNull(g.client.field_1755);
            // Escape closes the screen as well.
            g.run("press k", "release k", "tick", "press escape");
            assertNull(g.client.field_1755);
        }
    }

    @Test
    void settingsMenuChangesEverySettingAndPreviewsIt() throws Exception {
        try (Game g = new Game(dir)) {
            AnchorConfig c = g.mod().config();
            // Each click is a press and release at one point; the list asserted below is what the
            // whole sequence must leave.
            g.run("join", "tick").menu().click(472, 44).click(286, 120).click(286, 138).click(307, 180).click(200, 70);
            // The drag sets the radius to 30, and one scroll step down leaves the scale at 95.
            g.run("click 330 120", "drag 421 120", "unclick 421 120", "scroll 216 155 -1");
            assertEquals(List.of("ru", 1, 1, AnchorConfig.PALETTE[8], false, 30, 95),
                    List.of(c.lang, c.style, c.precision, c.accent, c.enabled, c.radius, c.scale));
            String drawn = String.join(" ", g.texts(1));
            // The HUD preview redraws at once with the new panel style and rough precision.
            assertTrue(drawn.contains(L.f("angelanchor.hud.panel_title", L.f("angelanchor.hud.dist_rough", 25))));
            assertTrue(drawn.contains(L.t("angelanchor.hint.scale")));
            // The reset button restores the display and search settings but keeps language, accent
            // and the seen version.
            g.click(160, 314);
            assertTrue(c.isDefaultDisplayAndSearch());
            assertEquals(List.of("ru", AnchorConfig.PALETTE[8], "1.2.0"), List.of(c.lang, c.accent, c.seenVersion));
        }
    }

    @Test
    void rebindsAKeyFromTheMenuAndWritesTheOptions() throws Exception {
        try (Game g = new Game(dir)) {
            // Clicking the toggle key's button starts capture, and the next key pressed becomes
            // the binding.
            g.run("join", "tick").menu().click(456, 162).run("press k", "release k");
            assertEquals("K", g.mod().toggleKey.method_16007().getString());
            // The new binding is saved to options.txt straight away.
            assertTrue(Files.readString(dir.resolve("options.txt")).contains("key_key.angelanchor.toggle:key.keyboard.k"));
            // Two escapes leave the menu and the mod list; K then toggles the finder.
            g.run("press escape", "press escape", "press k", "release k", "tick");
            assertEquals(L.t("angelanchor.msg.finder") + L.t("angelanchor.msg.off"), g.overlay());
        }
    }

    @Test
    void modMenuButtonOpensTheScreenAndDoneReturnsThere() throws Exception {
        try (Game g = new Game(dir)) {
            g.menu();
            assertInstanceOf(AnchorScreen.class, g.client.field_1755);
            // Done returns to the mod list the screen was opened from.
            g.click(454, 314);
            assertInstanceOf(ModsScreen.class, g.client.field_1755);
        }
    }

    @Test
    void settingsFileSurvivesRestartsClampsAndWritesLate() throws Exception {
        // A radius of 80 is over the limit and clamps to 50, and an unreadable scale falls back to
        // 100.
        try (Game g = new Game(dir, "radius=80", "scale=abc", "style=1", "enabled=false")) {
            AnchorConfig c = g.mod().config();
            assertEquals(List.of(50, 100, 1, false), List.of(c.radius, c.scale, c.style, c.enabled));
            g.menu();
            // Three scroll steps 200 ms apart take the radius from 50 down to 35.
            for (int i = 0; i < 3; i++) {
                g.run("scroll 330 120 -1");
                Thread.sleep(200);
            }
            // The write lags behind the changes, so 35 is not on disk yet.
            assertFalse(g.settingsFile().contains("radius=35"));
            Game.settle();
            assertTrue(g.settingsFile().contains("radius=35"));
            g.run("scroll 330 120 -1");
            // Stopping the game writes the pending change at once, with no settle needed.
            g.main.stop();
            assertTrue(g.settingsFile().contains("radius=30"));
        }
        // A new game in the same folder reads back what the first one saved.
        try (Game g = new Game(dir)) {
            AnchorConfig c = g.mod().config();
            assertEquals(List.of(30, 1, false), List.of(c.radius, c.style, c.enabled));
        }
    }

    @Test
    void speaksEnglishOrRussianAndHasEveryKeyInBoth() throws Exception {
        try (Game g = new Game(dir)) {
            g.run("join", "set 5 64 3 respawn_anchor", "tick 5");
            // English is the default, and the greeting is the first chat line.
            assertTrue(g.chat().get(0).startsWith("[AngelAnchor] Thanks for installing!"));
            assertEquals(List.of("6 m"), g.texts(12));
            // Russian, Belarusian and Kazakh game languages all get the Russian texts, while
            // German falls back to English.
            for (String code : List.of("ru_ru", "be_by", "kk_kz")) {
                assertEquals(List.of("6 м"), g.run("lang " + code).texts(1));
            }
            assertEquals(List.of("6 m"), g.run("lang de_de").texts(1));
            // The click at 500,44 picks English in the menu, which takes precedence over the
            // game's Russian.
            List<String> menu = g.run("lang ru_ru").menu().click(500, 44).texts(1);
            assertEquals("Done", menu.get(menu.size() - 1));
        }
        // The category key is added by hand because the pattern below does not match it.
        Set<String> used = new TreeSet<>(Set.of("key.category.angelanchor.main"));
        // Collects every quoted key of the mod's families from the main sources. The path is
        // relative to the working folder, so the test must run from the project root.
        Pattern key = Pattern.compile("\"((angelanchor\\.(msg|chat|hud|menu|hint)|key\\.angelanchor)\\.[a-z_]+)\"");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                for (Matcher m = key.matcher(Files.readString(file)); m.find(); ) used.add(m.group(1));
            }
        }
        // Both dictionaries must hold exactly the used keys, with none missing and none unused.
        assertEquals(used, new TreeSet<>(L.dictionary(false).keySet()));
        assertEquals(used, new TreeSet<>(L.dictionary(true).keySet()));
    }
}
