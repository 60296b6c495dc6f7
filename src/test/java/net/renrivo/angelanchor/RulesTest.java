/*
 * Tests the mod's parts directly rather than through player actions. Covered are settings loading,
 * language file parsing, the chunk scanner, target choice, HUD texts and angles, pixel spans and
 * colours, the opt-out match and the settings menu's widgets. Helpers build a world with anchors
 * and run enough scanner ticks for a full pass, so scanner and target tests need no running game.
 * The config and menu tests start one in a temporary folder.
 */
package net.renrivo.angelanchor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8030;
import net.renrivo.angelanchor.gui.AnchorScreen;
import org.joml.Matrix3x2f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, one group per part. */
class RulesTest {
    /**
     * Blocks are looked up once from the block registry by id and shared by every test.
     */
    private static final class_2248 ANCHOR = class_7923.field_41175.method_63535(class_2960.method_60656("respawn_anchor"));
    private static final class_2248 AIR = class_7923.field_41175.method_63535(class_2960.method_60656("air"));

    /** A world with anchors at these x,y,z triples and the chunks round 0,0 loaded. */
    private static class_638 world(int... xyz) {
        class_638 world = new class_638();
        // Blocks are placed before loadAround, so the anchors already exist when the chunks round
        // 0,0 load.
        for (int i = 0; i < xyz.length; i += 3) world.setBlock(xyz[i], xyz[i + 1], xyz[i + 2], ANCHOR);
        world.loadAround(new class_746(0.5, 64, 0.5, 0));
        return world;
    }

    /** Enough scanner ticks for a new full pass, for a player at eye height 65.62 in chunk 0,0. */
    private static void scan(AnchorScanner scanner, class_638 world) {
        // Six ticks with the same arguments each time; the scanner tests rely on this count being
        // enough for a complete pass.
        for (int i = 0; i < 6; i++) scanner.tick(world, 0, 0, 65.62, 50, 50_000_000L);
    }

    @Test
    void configLoadClampsFallsBackAndNormalises(@TempDir Path dir) throws Exception {
        // Every value is out of range or malformed, to exercise clamping and fallback.
        try (Game g = new Game(dir, "radius=3", "scale=900", "style=x", "precision=-1", "accent=#12345678",
                "lang= RU ", "enabled=yes")) {
            AnchorConfig c = g.mod().config();
            // Radius 3 rises to 10 and scale 900 falls to 200, while style x and precision -1
            // become 0. The accent's alpha byte 0x12 is replaced by FF, and lang is trimmed and
            // lower-cased. enabled=yes reads as false, and an absent seenVersion is empty.
            assertEquals(List.of(10, 200, 0, 0, 0xFF345678, "ru", false, ""),
                    List.of(c.radius, c.scale, c.style, c.precision, c.accent, c.lang, c.enabled, c.seenVersion));
            // Overwrites the file and reloads it directly: an unknown language becomes auto, a bad
            // accent becomes the default, and a missing enabled line means true.
            Files.writeString(dir.resolve("config/angelanchor.properties"), "lang=de\naccent=zz\n");
            c = AnchorConfig.load();
            assertEquals(List.of("auto", AnchorConfig.DEFAULT_ACCENT, true), List.of(c.lang, c.accent, c.enabled));
        }
    }

    @Test
    void languageFilesParseEscapesAndFallBackToTheKey() {
        assertEquals(Map.of("a", "x\n\"Ay/", "b", ""), L.parse(" { \"a\" : \"x\\n\\\"\\u0041y\\/\", \"b\":\"\" } "));
        assertEquals(Map.of(), L.parse("{}"));
        // An object with no closing brace must fail instead of returning what was read.
        assertThrows(RuntimeException.class, () -> L.parse("{\"a\": \"b\""));
        // A missing key gives back the key itself.
        assertEquals("angelanchor.no_such_key", L.t("angelanchor.no_such_key"));
    }

    @Test
    void scannerReachHeightBandUnloadRemovalAndWorldChange() {
        // The three results agree with max(|a|-1,0)² + max(|b|-1,0)²: 2²+1² = 5, then 0, then 3² =
        // 9.
        assertEquals(List.of(5, 0, 9), List.of(AnchorScanner.gap2(3, -2), AnchorScanner.gap2(1, 1), AnchorScanner.gap2(4, 0)));
        // These cases agree with comparing gap2 × 256 against radius²: 9 × 256 = 2304 is under
        // 2500, 10 × 256 = 2560 is over it, and 256 is over 100.
        assertTrue(AnchorScanner.inReach(4, 0, 50));
        assertFalse(AnchorScanner.inReach(4, 2, 50));
        assertFalse(AnchorScanner.inReach(2, 0, 10));
        long high = class_2338.method_10064(5, 100, 3), low = class_2338.method_10064(-5, 64, -3);
        // The anchor at height 140 lies outside the band round eye height 65.62 and is never
        // found, while 100 lies inside it.
        class_638 world = world(5, 100, 3, 6, 140, 3, -5, 64, -3);
        AnchorScanner scanner = new AnchorScanner();
        scan(scanner, world);
        assertEquals(Set.of(high, low), scanner.positions());
        world.setBlock(5, 100, 3, AIR);
        // stillThere finds the block gone, returns false and drops the position.
        assertFalse(scanner.stillThere(world, high));
        assertEquals(Set.of(low), scanner.positions());
        // Chunk -1,-1 holds block -5,-3, so unloading it drops the last anchor; the rescan then
        // finds it again.
        scanner.onChunkUnload(world, world.method_8398().method_21730(-1, -1));
        assertEquals(0, scanner.count());
        scan(scanner, world);
        assertEquals(1, scanner.count());
        // A tick with a different world object clears everything found in the old one.
        scanner.tick(world(), 0, 0, 65.62, 50, 50_000_000L);
        assertEquals(0, scanner.count());
    }

    @Test
    void targetKeepsWithinTheMarginSwitchesDropsAndCollectsOnlyClose() {
        long a = class_2338.method_10064(5, 64, 0), c = class_2338.method_10064(0, 64, -3);
        class_638 world = world(5, 64, 0);
        AnchorScanner scanner = new AnchorScanner();
        AnchorTarget target = new AnchorTarget();
        scan(scanner, world);
        // With the player at 0.5,64.5,0.5 and anchors measured to block centres, distances come
        // out whole: 5 to the first anchor.
        target.update(scanner, world, 0.5, 64.5, 0.5, 50);
        assertEquals(a, target.target());
        world.setBlock(-4, 64, 0, ANCHOR); // 4 blocks away against 5: kept
        scan(scanner, world);
        target.update(scanner, world, 0.5, 64.5, 0.5, 50);
        assertEquals(a, target.target());
        world.setBlock(0, 64, -3, ANCHOR); // 3 blocks away: more than 1.5 nearer
        scan(scanner, world);
        target.update(scanner, world, 0.5, 64.5, 0.5, 50);
        assertEquals(c, target.target());
        // Radius 2 puts every anchor out of range, so the target is dropped.
        target.update(scanner, world, 0.5, 64.5, 0.5, 2);
        assertFalse(target.has());
        target.update(scanner, world, 0.5, 64.5, 0.5, 50);
        world.setBlock(0, 64, -3, AIR);
        // The targeted anchor 3 blocks away disappears, so it counts as collected and the next
        // nearest, 4 away, takes over.
        target.update(scanner, world, 0.5, 64.5, 0.5, 50);
        assertTrue(target.consumeCollected());
        assertEquals(class_2338.method_10064(-4, 64, 0), target.target());
        world.setBlock(-4, 64, 0, AIR); // gone 13 blocks away: not collected
        target.update(scanner, world, 9.5, 64.5, 0.5, 50);
        assertFalse(target.consumeCollected());
    }

    @Test
    void hudAngleRoundingAndHeightThresholds() {
        // With the third argument 0, offset 0,1 is straight ahead at 0, -1,0 turns to 90, and 0,-1
        // gives -180 rather than 180.
        assertEquals(0, AnchorHud.relativeAngle(0, 1, 0), 1e-9);
        assertEquals(List.of(90.0, -180.0), List.of(AnchorHud.relativeAngle(-1, 0, 0), AnchorHud.relativeAngle(0, -1, 0)));
        AnchorConfig exact = new AnchorConfig(), rough = new AnchorConfig();
        rough.precision = AnchorConfig.PRECISION_ROUGH;
        AnchorHud.View v = new AnchorHud.View();
        v.dist = 2.4;
        v.dy = 1;
        AnchorHud.Texts t = AnchorHud.texts(v, exact);
        // Exact: 2.4 blocks is near and a rise of 1 shows no height; 2.6 rounds to 3, and a rise
        // of 2 shows as 2 with sign 1.
        assertEquals(List.of(L.t("angelanchor.hud.near"), 0), List.of(t.dist, t.heightSign));
        v.dist = 2.6;
        v.dy = 2;
        t = AnchorHud.texts(v, exact);
        assertEquals(List.of(L.f("angelanchor.hud.dist", 3), 1, "2"), List.of(t.dist, t.heightSign, t.heightShort));
        v.dist = 5.9;
        // Rough: 5.9 is still near, while 23 rounds to 25 and a drop of 3 shows as below.
        t = AnchorHud.texts(v, rough);
        assertEquals(List.of(L.t("angelanchor.hud.near"), 0), List.of(t.dist, t.heightSign));
        v.dist = 23;
        v.dy = -3;
        v.others = 2;
        t = AnchorHud.texts(v, rough);
        // The panel's second line joins the height phrase and the others count with a middle dot.
        assertEquals(List.of(L.f("angelanchor.hud.dist_rough", 25), -1, L.t("angelanchor.hud.below_short"),
                L.t("angelanchor.hud.below_you") + "  ·  " + L.f("angelanchor.hud.more", 2)),
                List.of(t.dist, t.heightSign, t.heightShort, t.panelLine2));
    }

    @Test
    void rasterCoverageColoursCacheAndElementBounds() {
        // Each span is four ints: x, row, length and coverage from 0 to 255. A 4x4 square fills
        // four full rows.
        assertArrayEquals(new int[] {0, 0, 4, 255, 0, 1, 4, 255, 0, 2, 4, 255, 0, 3, 4, 255},
                Raster.rasterize(new float[] {0, 4, 4, 0}, new float[] {0, 0, 4, 4}));
        // A left edge at 0.5 partly covers pixel 0, then three full pixels follow.
        assertArrayEquals(new int[] {0, 0, 1, 136, 1, 0, 3, 255},
                Raster.rasterize(new float[] {0.5f, 4, 4, 0.5f}, new float[] {0, 0, 1, 1}));
        // withAlpha scales the alpha byte: 0x80 × 0.5 = 0x40.
        assertEquals(0x40FFFFFF, Raster.withAlpha(0x80FFFFFF, 0.5f));
        // mix blends per channel, so at 0.5 black and white give 0x80. A factor of 2 gives pure
        // white, as if clamped.
        assertEquals(0xFF808080, Raster.mix(0xFF000000, 0xFFFFFFFF, 0.5f));
        assertEquals(0xFFFFFFFF, Raster.mix(0xFF000000, 0xFFFFFFFF, 2f));
        // Sizes and angles this close reuse the cached shape object.
        assertSame(Raster.shape(Raster.ARROW, 10f, 0.0), Raster.shape(Raster.ARROW, 10.05f, 0.002));
        Matrix3x2f pose = new Matrix3x2f();
        int[] span = {-3, 2, 6, 255};
        // The span starts 3 left of x 10 and 2 below y 20, so the bounds are 7,22 with width 6 and
        // height 1.
        assertEquals(new class_8030(7, 22, 6, 1), ShapeElement.create(pose, span, 10, 20, -1, null).comp_4274());
        // A clip rectangle ending at x 10 trims the width to 3. A clip that misses the span, or an
        // empty span array, gives null.
        assertEquals(new class_8030(7, 22, 3, 1),
                ShapeElement.create(pose, span, 10, 20, -1, new class_8030(0, 0, 10, 30)).comp_4274());
        assertNull(ShapeElement.create(pose, span, 10, 20, -1, new class_8030(0, 0, 5, 5)));
        assertNull(ShapeElement.create(pose, new int[0], 10, 20, -1, null));
    }

    @Test
    void optOutMatchesTheHiddenMarkerAndThePlainTagInAnyCase() {
        // Either the hidden marker or the plain tag counts, the tag in any letter case, but a
        // space in place of the colon does not.
        assertTrue(AngelAnchorClient.hasOptOut("hi " + AngelAnchorClient.OPT_OUT_HIDDEN));
        assertTrue(AngelAnchorClient.hasOptOut("AngelAnchor:Off please"));
        assertFalse(AngelAnchorClient.hasOptOut("angelanchor off"));
        // The cast picks the text overload, and null text is no opt-out.
        assertFalse(AngelAnchorClient.hasOptOut((class_2561) null));
    }

    @Test
    void menuZonesSlidersAndKeyCapture(@TempDir Path dir) throws Exception {
        try (Game g = new Game(dir)) {
            AnchorConfig c = g.mod().config();
            class_304 toggle = g.mod().toggleKey;
            // 500,44 picks English and 209,180 picks the first accent colour.
            g.run("join", "tick").menu().click(500, 44).click(209, 180);
            assertEquals(List.of("en", AnchorConfig.PALETTE[0]), List.of(c.lang, c.accent));
            // Dragging past the slider's end clamps the radius to 50, and the scale drag sets 115.
            g.run("click 330 120", "drag 600 120", "unclick 600 120", "click 128 160", "drag 200 160", "unclick 200 160");
            assertEquals(List.of(50, 115), List.of(c.radius, c.scale));
            // A click at 346,162 starts no capture, so the following K leaves the binding at J.
            g.click(346, 162).run("press k");
            assertEquals("J", toggle.method_16007().getString());
            // Escape cancels a capture and leaves the screen open.
            g.click(456, 162).run("press escape");
            assertEquals("J", toggle.method_16007().getString());
            assertInstanceOf(AnchorScreen.class, g.client.field_1755);
            // A middle click during capture binds that mouse button.
            g.click(456, 162).run("click 456 162 2");
            assertEquals("Middle Button", toggle.method_16007().getString());
            // Backspace during capture puts the binding in the state the menu key starts in at
            // load.
            g.click(456, 162).run("press backspace");
            assertTrue(toggle.method_1415());
            // W is taken by a game binding, so the menu shows the conflict hint.
            g.click(456, 162).run("press w");
            assertTrue(String.join(" ", g.texts(1)).contains(L.t("angelanchor.hint.key_conflict")));
        }
    }
}
