/*
 * Draws a HUD pointer toward the current target block, either as an arrow circling the crosshair
 * or as a panel at the top centre, driven each frame by render. render decides whether the pointer
 * is live and moves a fade value toward 1 or 0. From the player's eye and feet it computes the
 * horizontal angle, distance and height difference to the last target, smooths the angle with an
 * exponential spring and fills one shared View, which it passes to drawCrosshair or drawPanel.
 * Both draw methods take their label strings from texts, which caches them in one static Texts
 * instance keyed on the values they depend on.
 */
package net.renrivo.angelanchor;

import net.renrivo.angelanchor.gui.AnchorScreen;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_746;
import net.minecraft.class_9779;

/**
 * HUD-указатель на цель: стрелка вокруг прицела или панель сверху. Состояние между
 * кадрами — сглаженный угол (пружина) и затухание.
 */
public final class AnchorHud {

    /** Всё, что рисуется в кадре. */
    public static final class View {
        /** Угол цели к взгляду, градусы, 0° = прямо вперёд, + = вправо. */
        public double angleDeg;
        /**
         * Distance in blocks from the eye to the target's centre column at half a block above its
         * base.
         */
        public double dist;
        /** Разница высот, блоков; + = цель выше ног. */
        public int dy;
        /**
         * Set when the target is within 1.2 blocks horizontally and at least 2 blocks above or
         * below; the draw methods then show an up/down triangle instead of the angled arrow.
         */
        public boolean vertical;
        /**
         * render sets this to inRadius() minus one, never below 0.
         */
        public int others;
        /**
         * Fade level 0..1 passed to Raster.withAlpha for every drawn colour.
         */
        public float alpha = 1f;
        /**
         * Sine wave in 0..1 while within 4.5 blocks, else 0; the draw methods pass 0.35 times it
         * to Raster.mix with white.
         */
        public float pulse = 0f;
    }

    /**
     * One View is reused every frame, so nothing is allocated per frame.
     */
    private final View view = new View();

    /**
     * NaN means no angle shown yet, so the first frame after a full fade snaps to the target angle
     * instead of springing from an old one.
     */
    private double shownAngle = Double.NaN;
    /**
     * 0 before the first frame, when a 16 ms frame is assumed.
     */
    private long lastFrameNs;
    /**
     * Moves by frame/0.15 each frame, so a full fade in or out takes 0.15 s.
     */
    private float fade; // 0..1
    /** Последняя виденная цель — на время затухания держим её в кадре. */
    private long lastTarget = Long.MIN_VALUE;
    /**
     * Packed block position the geometry uses; Long.MIN_VALUE means no target seen yet, and
     * nothing is drawn.
     */
    private long fadeTarget = Long.MIN_VALUE;

    public void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        AngelAnchorClient a = AngelAnchorClient.get();
        AnchorConfig cfg = a.config();

        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1 s so a hitch doesn't make the fade or spring jump;
        // e.g. a 250 ms gap counts as 0.1.
        float frame = lastFrameNs == 0 ? 0.016f : Math.min(0.1f, (now - lastFrameNs) / 1_000_000_000f);
        lastFrameNs = now;

        class_746 p = mc.field_1724;
        // Not live when the mod is inactive, there is no player or world, field_1842 is set,
        // AnchorScreen is open, or the target reports none; any of these starts the fade-out.
        boolean live = a.active() && p != null && mc.field_1687 != null
                && !mc.field_1690.field_1842
                && !(mc.field_1755 instanceof AnchorScreen)
                && a.target().has();

        if (live) {
            lastTarget = a.target().target();
            fadeTarget = lastTarget;
        }
        float dir = live ? 1f : -1f;
        fade = class_3532.method_15363(fade + (dir * frame) / 0.15f, 0f, 1f);
        // No drawing when fully faded, when no target was ever seen, or without a player;
        // shownAngle resets only on a full fade.
        if (fade <= 0f || fadeTarget == Long.MIN_VALUE || p == null) {
            if (fade <= 0f) shownAngle = Double.NaN;
            return;
        }

        // Геометрия считается от последней цели — она держится и во время затухания.
        float td = delta.method_60637(false);
        class_243 eye = p.method_5836(td);
        long target = fadeTarget;
        // cx, cy and cz come from target through three class_2338 calls; x and z get +0.5 for the
        // block centre, y stays at the base.
        double cx = class_2338.method_10061(target) + 0.5, cy = class_2338.method_10071(target), cz = class_2338.method_10083(target) + 0.5;
        double hdx = cx - eye.field_1352, hdz = cz - eye.field_1350;
        double vHorizontal = Math.sqrt(hdx * hdx + hdz * hdz);
        // Разница высот — от блока под ногами.
        int feetBlock = (int) Math.floor(p.method_30950(td).field_1351 + 0.001);
        int blockDy = (int) Math.floor(cy) - feetBlock;
        // Vertical part runs from the eye to the block's middle, e.g. eye at 65.62 and base at 64
        // give 1.12.
        double dist = Math.sqrt(hdx * hdx + hdz * hdz + Math.pow((cy + 0.5) - eye.field_1351, 2));
        double rel = relativeAngle(hdx, hdz, p.method_5705(td));

        // Rough precision snaps before smoothing, e.g. 100° becomes 90° and 113° becomes 135°.
        if (cfg.precision == AnchorConfig.PRECISION_ROUGH) rel = Math.round(rel / 45.0) * 45.0;
        // Пружина по кратчайшей дуге; при расхождении больше 90° — жёстче.
        if (Double.isNaN(shownAngle)) shownAngle = rel;
        // diff passes through the same method_15338 call relativeAngle uses for its [-180, 180)
        // result, so moving from 170° to -170° is a 20° step, not 340°.
        double diff = class_3532.method_15338(rel - shownAngle);
        int stiffness = (Math.abs(diff) > 90) ? 30 : 18; // больше = подкручивает быстрее
        // k depends on frame time, not frame count: at 16 ms and stiffness 18, k is about 0.25, so
        // a quarter of the gap closes that frame.
        double k = 1.0 - Math.exp(-frame * stiffness);
        shownAngle = class_3532.method_15338(shownAngle + diff * k);

        view.angleDeg = shownAngle;
        view.dist = dist;
        view.dy = blockDy;
        view.vertical = vHorizontal < 1.2 && Math.abs(blockDy) >= 2;
        view.others = Math.max(0, a.target().inRadius() - 1);
        view.alpha = fade;
        // 7 rad/s is about 1.1 pulses per second.
        view.pulse = dist < 4.5 ? (float) (0.5 + 0.5 * Math.sin(now / 1_000_000_000.0 * 7.0)) : 0f;

        int sw = g.method_51421(), sh = g.method_51443();
        // Shape positions are multiplied by this factor before Raster.draw, so shapes are placed
        // in screen pixels while text stays in GUI units.
        int guiScale = Math.max(1, mc.method_22683().method_4495());
        if (cfg.style == AnchorConfig.STYLE_PANEL) {
            drawPanel(g, mc.field_1772, guiScale, sw / 2f, 6, view, cfg);
        } else {
            drawCrosshair(g, mc.field_1772, guiScale, sw / 2f, sh / 2f, view, cfg);
        }
    }

    /** Угол направления на точку (dx, dz) относительно поворота головы, градусы в [-180, 180). */
    public static double relativeAngle(double dx, double dz, float yaw) {
        // atan2(-dx, dz) gives the heading with 0° along +z and 90° toward -x, the same convention
        // as yaw, so subtracting yaw gives the turn; e.g. a target along +z with yaw 0 gives 0°.
        return class_3532.method_15338(Math.toDegrees(Math.atan2(-dx, dz)) - yaw);
    }

    /**
     * A single static instance shared by both draw methods; each cache miss overwrites its
     * strings.
     */
    static final class Texts {
        // Ключ состояния: строки зависят только от этих полей, пересобираем их лишь при
        // смене дистанции/высоты/кучки/языка, а не каждый кадр.
        long key = Long.MIN_VALUE;
        String dist, heightShort, more, moreSpaced, panelTitle, panelLine2;
        int heightSign;
    }

    private static final Texts TEXTS = new Texts();

    static Texts texts(View v, AnchorConfig cfg) {
        boolean rough = cfg.precision == AnchorConfig.PRECISION_ROUGH;
        // -1 stands for near: rough rounds to multiples of 5 and calls under 6 near, exact rounds
        // to whole blocks and calls under 2.5 near; e.g. 23.4 shows as 25 rough, 23 exact.
        int d = rough
                ? (v.dist < 6 ? -1 : (int) (Math.round(v.dist / 5) * 5))
                : (v.dist < 2.5 ? -1 : (int) Math.round(v.dist));
        // +1 or -1 once |dy| reaches 2 in exact mode or 3 in rough mode, else 0.
        int hs = v.dy >= (rough ? 3 : 2) ? 1 : v.dy <= -(rough ? 3 : 2) ? -1 : 0;
        // Язык в ключе — тумблер языка мгновенно пересобирает строки.
        long key = (L.isRussian() ? 1L : 0L)
                | ((rough ? 1L : 0L) << 1)
                | ((long) (hs + 1) << 2)
                | ((long) (d & 0xFFFF) << 4)
                | ((long) Math.min(Math.abs(v.dy), 0xFFF) << 20)
                | ((long) Math.min(v.others, 0xFFFF) << 32);
        Texts t = TEXTS;
        if (t.key == key) return t;
        t.key = key;
        t.heightSign = hs;

        t.dist = d < 0 ? L.t("angelanchor.hud.near")
                : L.f(rough ? "angelanchor.hud.dist_rough" : "angelanchor.hud.dist", d);
        // Empty when level, a word in rough mode, the bare block count in exact mode.
        t.heightShort = hs == 0 ? ""
                : rough ? L.t(hs > 0 ? "angelanchor.hud.above_short" : "angelanchor.hud.below_short")
                : Integer.toString(Math.abs(v.dy));
        t.more = v.others > 0 ? L.f("angelanchor.hud.more", v.others) : "";
        t.moreSpaced = t.more.isEmpty() ? "" : "  " + t.more;

        t.panelTitle = L.f("angelanchor.hud.panel_title", t.dist);
        String dy = hs == 0 ? L.t("angelanchor.hud.level")
                : rough ? L.t(hs > 0 ? "angelanchor.hud.above_you" : "angelanchor.hud.below_you")
                : L.f(hs > 0 ? "angelanchor.hud.above" : "angelanchor.hud.below", Math.abs(v.dy));
        // The others count is appended only when there are other targets.
        t.panelLine2 = v.others > 0 ? dy + "  ·  " + t.more : dy;
        return t;
    }

    /**
     * Places the pointer on a ring of radius 21*scale around (cx, cy), then a centred label below
     * it.
     */
    public static void drawCrosshair(class_332 g, class_327 font, int guiScale, float cx, float cy, View v, AnchorConfig cfg) {
        float s = cfg.scale / 100f;
        // Вблизи цели акцент пульсирует в сторону белого.
        int gem = Raster.withAlpha(Raster.mix(cfg.accent, 0xFFFFFFFF, v.pulse * 0.35f), v.alpha);
        // Each shape is drawn twice, the shadow offset one guiScale down and right, then the
        // accent over it.
        int shadow = Raster.withAlpha(0x90000000, v.alpha);

        float radius = 21 * s;
        float headSize = 5.5f * s;
        Raster.beginPixels(g, guiScale);
        if (v.vertical) {
            // Цель почти над или под игроком: стрелка вверх/вниз над или под прицелом.
            float dir = v.dy > 0 ? -1 : 1;
            float tx = cx, ty = cy + dir * radius;
            int[] arc = Raster.shape(Raster.TRIANGLE, headSize * guiScale * 0.9f, dir > 0 ? Math.PI : 0.0);
            int px = Math.round(tx * guiScale), py = Math.round(ty * guiScale);
            Raster.draw(g, arc, px + guiScale, py + guiScale, shadow);
            Raster.draw(g, arc, px, py, gem);
        } else {
            double rad = Math.toRadians(v.angleDeg);
            // Стрелка на окружности вокруг прицела: 0° — вверх, 90° — вправо.
            float tx = cx + (float) Math.sin(rad) * radius;
            float ty = cy - (float) Math.cos(rad) * radius;
            int[] arrow = Raster.shape(Raster.ARROW, headSize * guiScale, rad);
            int px = Math.round(tx * guiScale), py = Math.round(ty * guiScale);
            Raster.draw(g, arrow, px + guiScale, py + guiScale, shadow);
            Raster.draw(g, arrow, px, py, gem);
        }
        Raster.endPixels(g);

        Texts t = texts(v, cfg);
        String distanceText = t.dist;
        int hs = t.heightSign;
        String heightSpan = t.heightShort;
        String moreText = t.moreSpaced;

        float textScale = Math.max(0.75f, s * 0.90f);
        int textColor = Raster.withAlpha(0xFFFFFFFF, v.alpha);
        int more = Raster.withAlpha(0xFFB4B4BE, v.alpha);

        // Label layout in font units: distance, then only when hs is nonzero a 4-unit gap and an
        // 8-unit arrow slot, then height and others text; e.g. widths 30 and 12 with an arrow give
        // 54.
        int arrowSlot = hs != 0 ? 8 : 0;
        int w1 = font.method_1727(distanceText);
        int w2 = heightSpan.isEmpty() ? 0 : font.method_1727(heightSpan);
        int w3 = moreText.isEmpty() ? 0 : font.method_1727(moreText);
        int gap = hs != 0 ? 4 : 0;
        float labelWidth = w1 + gap + arrowSlot + w2 + w3;
        float labelX = cx - labelWidth * textScale / 2f;
        // Below the ring's bottom edge, past the arrow head and 5*scale more.
        float labelY = cy + radius + headSize + 5 * s;

        // Inside this matrix the x offsets above are in unscaled font units.
        g.method_51448().pushMatrix();
        g.method_51448().translate(labelX, labelY);
        g.method_51448().scale(textScale, textScale);
        g.method_25303(font, distanceText, 0, 0, textColor);
        float x1 = w1 + gap;
        if (hs != 0) {
            g.method_25303(font, heightSpan, (int) (x1 + arrowSlot), 0, textColor);
        }
        if (!moreText.isEmpty()) {
            g.method_25303(font, moreText, (int) (x1 + arrowSlot + w2), 0, more);
        }
        g.method_51448().popMatrix();

        // Стрелка высоты живёт в своём слоте между дистанцией и высотой.
        if (hs != 0) {
            // The slot starts at x1 and +3 sets the triangle centre within it; textScale converts
            // back to GUI units because this pass runs outside the scaled matrix.
            float ax = labelX + (x1 + 3) * textScale; // центр слота стрелки
            float ay = labelY + 3.5f * textScale;
            Raster.beginPixels(g, guiScale);
            // Rotation 0 for a higher target and π for a lower one, as in the vertical pointer.
            int[] arr = Raster.shape(Raster.TRIANGLE, 3.2f * textScale * guiScale, hs > 0 ? 0.0 : Math.PI);
            int px = Math.round(ax * guiScale), py = Math.round(ay * guiScale);
            Raster.draw(g, arr, px + guiScale, py + guiScale, shadow);
            Raster.draw(g, arr, px, py, gem);
            Raster.endPixels(g);
        }
    }

    public static void drawPanel(class_332 g, class_327 font, int guiScale, float cx, float top, View v, AnchorConfig cfg) {
        float s = cfg.scale / 100f;
        int gem = Raster.withAlpha(Raster.mix(cfg.accent, 0xFFFFFFFF, v.pulse * 0.35f), v.alpha);

        Texts t = texts(v, cfg);
        int textWidth = Math.max(font.method_1727(t.panelTitle), font.method_1727(t.panelLine2));
        float h = 26, iconBox = 22, pad = 4;
        // Width from the wider text line: 4 pad, 22 icon box, 6 gap, text, 4 pad and 2 more, all
        // later multiplied by scale and centred on cx.
        float panelWidth = pad + iconBox + 6 + textWidth + pad + 2;
        float ox = cx - panelWidth * s / 2f;

        g.method_51448().pushMatrix();
        g.method_51448().translate(ox, top);
        g.method_51448().scale(s, s);
        int pw = Math.round(panelWidth), ph = Math.round(h);
        int rim = Raster.withAlpha(0xD0141418, v.alpha);
        // The three rim calls leave out the four corner cells; the fourth lays an 85% accent strip
        // along the bottom row from x 2 to pw-2.
        g.method_25294(1, 0, pw - 1, ph, rim);
        g.method_25294(0, 1, 1, ph - 1, rim);
        g.method_25294(pw - 1, 1, pw, ph - 1, rim);
        g.method_25294(2, ph - 1, pw - 2, ph, Raster.withAlpha(gem, 0.85f));

        // Text starts after pad, icon box and gap: 4 + 22 + 6 = 32.
        int tx = Math.round(pad + iconBox + 6);
        g.method_25303(font, t.panelTitle, tx, 4, Raster.withAlpha(0xFFFFFFFF, v.alpha));
        g.method_25303(font, t.panelLine2, tx, 14, Raster.withAlpha(0xFFB4B4BE, v.alpha));
        g.method_51448().popMatrix();

        // Иконка рисуется в экранных пикселях поверх панели: круг с ободком и тот же
        // указатель, что у прицела.
        float icx = ox + (pad + iconBox / 2) * s;
        float icy = top + h / 2f * s;
        Raster.beginPixels(g, guiScale);
        int pxx = Math.round(icx * guiScale), pxy = Math.round(icy * guiScale);
        // A disc with a 1.2-unit smaller disc on top leaves a ring; the pointer inside matches the
        // crosshair one, a triangle when vertical.
        Raster.draw(g, Raster.shape(Raster.CIRCLE, (iconBox / 2) * s * guiScale, 0.0), pxx, pxy, Raster.withAlpha(0xFF2A2A31, v.alpha));
        Raster.draw(g, Raster.shape(Raster.CIRCLE, (iconBox / 2 - 1.2f) * s * guiScale, 0.0), pxx, pxy, Raster.withAlpha(0xFF101014, v.alpha));
        Raster.draw(g, v.vertical
                        ? Raster.shape(Raster.TRIANGLE, 6 * s * guiScale, v.dy > 0 ? 0.0 : Math.PI)
                        : Raster.shape(Raster.ARROW, 7.5f * s * guiScale, Math.toRadians(v.angleDeg)),
                pxx, pxy, gem);
        Raster.endPixels(g);
    }
}
