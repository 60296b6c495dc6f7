/*
 * Draws a fixed 408×300 settings panel under one uniform scale and routes mouse, scroll and key
 * input back into the shared AnchorConfig and the client's two key bindings. layout must run
 * before render and input, because it sets the scale and panel origin that every coordinate
 * conversion uses. render turns the mouse into panel-local coordinates and renderPanel redraws
 * every widget from the current config each frame. hit maps a local point to one control id, and
 * that id drives hover tinting, the hint text, clicks and scrolling alike. The dragging and
 * capturing fields carry a slider drag or a key capture across separate input calls.
 */
package net.renrivo.angelanchor.gui;

import java.util.ArrayList;
import java.util.List;

import net.renrivo.angelanchor.AnchorConfig;
import net.renrivo.angelanchor.AnchorHud;
import net.renrivo.angelanchor.AngelAnchorClient;
import net.renrivo.angelanchor.L;
import net.renrivo.angelanchor.Raster;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * Settings menu. The whole panel is drawn in GUI pixels under one uniform
 * scale, so mouse input maps back by dividing by that same scale.
 */
public final class AnchorMenu {
    // Layout (GUI px).
    public static final int W = 408;                  // total width
    private static final int HEADER_H = 28;
    private static final int CARD_Y = 32, CARD_H = 28;    // "Anchors display" card
    private static final int COL_Y = 68;                 // row for the two column headings
    private static final int LX = 10,  LW = 186;      // left column: appearance
    private static final int RX = 212, RW = 186;      // right column: search + keys
    private static final int PV_Y = 164;              // preview row
    private static final int PREVIEW_H = 64;
    private static final int HINT_Y = 246, HINT_H = 24;   // one hint band
    private static final int FOOT_Y = 276, FOOT_H = 16;   // buttons + credit
    /**
     * Equals FOOT_Y + FOOT_H + 8, so the footer row ends 8 px above the bottom edge.
     */
    public static final int H = 300;                  // total height

    // Palette.
    private static final int BG       = 0xF41B1B20;   // panel — translucent over any world
    private static final int BORDER   = 0xFF2E2E36;
    private static final int CARD     = 0xFF25252B;   // cards / hint band
    private static final int CTRL     = 0xFF2C2C33;   // segmented / lang / button backs
    private static final int CTRL_HOVER = 0xFF36363F;
    private static final int LINE     = 0xFF34343C;
    private static final int TEXT     = 0xFFECECF1;
    private static final int DIM      = 0xFF9C9CA8;
    private static final int FAINT    = 0xFF6E6E7A;
    private static final int PREVIEW_BG = 0xFF131317;   // preview backdrop
    private static final int WARN     = 0xFFFFA23D;

    /** Paints the menu icon. */
    public interface IconPainter { void paint(class_332 graphics, int x, int y); }
    /** Respawn anchor side texture used as the menu icon. */
    private static final class Icon {
        /**
         * Drawn as a 16×16 image by iconPainter; the field is public and non-final, so another
         * painter can replace it before the header is drawn.
         */
        static final class_2960 ID = class_2960.method_60656("textures/block/respawn_anchor_side4.png");
    }
    public static IconPainter iconPainter = (graphics, x, y) ->
            graphics.method_25290(class_10799.field_56883, Icon.ID, x, y, 0f, 0f, 16, 16, 16, 16);
    private static final class_2561 TITLE = class_2561.method_43470("AngelAnchor").method_27694(style -> style.method_10982(true));

    // Hit-test zones → clicked control id (-1 = none).
    private static final int NONE = -1, LANG_AUTO = 0, LANG_RU = 1, LANG_EN = 2,
            CARD_ID = 3, STYLE_0 = 4, STYLE_1 = 5, PREC_0 = 6, PREC_1 = 7, SCALE = 8, COLOR = 9,
            RADIUS = 10, KEY_TOGGLE = 11, KEY_MENU = 12, PREVIEW = 13, RESET = 14, DONE = 15,
            ROW_STYLE = 16, ROW_PREC = 17, ROW_COLOR = 18;

    private final class_310 client;
    private final class_327 textRenderer;
    private final Runnable onClose;

    private int panelX, panelY;
    private float uiScale = 1f;
    /**
     * Id of the slider being dragged (SCALE or RADIUS), or NONE; while set it overrides hover so
     * the dragged slider stays highlighted even when the pointer leaves its zone.
     */
    private int dragging = NONE;
    /**
     * Id of the key row (KEY_TOGGLE or KEY_MENU) waiting for a key or mouse button, or NONE.
     */
    private int capturing = NONE;
    /**
     * The value 1 is a sentinel set by skipIntro that makes slide() report zero offset at once.
     */
    private long openedNs;        // 0 until the first layout; intro rise sequence
    private long lastFrameNs;
    private float toggleAnim = -1f; // eased enable-toggle knob position (0..1, -1 = uninitialized)
    /**
     * Swatch index under the pointer this frame, or -1; it only adds a hover border and is never
     * written to the config.
     */
    private int hoverColor = NONE;
    private static final int SEG_H = 14;
    private static final int LANG_SEG_W = 28;
    private static final int KEY_W = 104;
    private static final int SWATCH = 10;
    private static final int SWATCH_GAP = 3;
    /**
     * Reused by previewConfig so the preview does not build a new config every frame.
     */
    private AnchorConfig previewCfg;

    public AnchorMenu(class_310 client, class_327 textRenderer, Runnable onClose) {
        this.client = client;
        this.textRenderer = textRenderer;
        this.onClose = onClose;
    }

    private static AnchorConfig cfg() {
        return AngelAnchorClient.get().config();
    }

    /** Fit the panel to the window at a uniform GUI scale. */
    public void layout(int screenW, int screenH) {
        // The smaller of the two ratios wins, with 4 px spare on each side. For a 300×200 screen,
        // (200 - 8) / 300 = 0.64 and (300 - 8) / 408 ≈ 0.716, so fit is 0.64.
        float fit = Math.min((screenH - 8f) / H, (screenW - 8f) / W);
        // The scale never grows past 1 and never shrinks below 0.5, so on very small windows the
        // panel can overflow the screen.
        uiScale = Math.max(0.5f, Math.min(1f, fit));
        // Centering is done in pre-scale units. In the 300×200 example, 300 / 0.64 = 468.75, and
        // (468.75 - 408) / 2 rounds to panelX 30, while panelY comes out as 6.
        panelX = Math.round((screenW / uiScale - W) / 2f);
        panelY = Math.max(4, Math.round((screenH / uiScale - H) / 2f));
        // Only the first layout stamps the open time, so a resize does not restart the intro, and
        // a skipIntro call made earlier (value 1) is kept.
        if (openedNs == 0L) openedNs = System.nanoTime();
    }

    /** Disable the intro. */
    public void skipIntro() {
        openedNs = 1L;
    }

    public boolean isCapturingKey() {
        return capturing != NONE;
    }

    /** Intro: a quick ease-out rise (8 px over 140 ms). */
    private float slide() {
        // Progress runs from 0 to 1 over 140 ms. The cubic ease-out means that at 70 ms t is 0.5,
        // ease is 0.875 and the panel still sits 0.125 × 8 = 1 px low.
        float t = openedNs == 1L ? 1f : Math.min(1f, (System.nanoTime() - openedNs) / 140_000_000f);
        float ease = 1f - (1f - t) * (1f - t) * (1f - t);
        return (1f - ease) * 8f;
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // The left and top edges are inclusive and the right and bottom edges exclusive, so two
        // zones that touch never both claim the same pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Text-language segmented control lives in the header, compact on the right. */
    private int langX() {
        return 314;
    }

    /** Width of the style/precision segmented controls. */
    private static int segW(int colW) {
        return 110;
    }

    private int hit(double mx, double my) {
        // The 84 px strip is three 28 px segments, so (mx - 314) / 28 truncates to 0, 1 or 2.
        // These line up with LANG_AUTO, LANG_RU and LANG_EN.
        if (in(mx, my, langX(), 7, 84, 14)) return LANG_AUTO + (int) ((mx - langX()) / LANG_SEG_W);
        // Checks run top to bottom and the first match wins, so each segmented control is tested
        // before the wider row zone that contains it.
        if (in(mx, my, LX, CARD_Y, RX + RW - LX, CARD_H)) return CARD_ID;
        // Left column — appearance
        int segLX = LX + LW - segW(LW);
        // The segment pair is right-aligned in the 186 px column: it starts at 10 + 186 - 110 =
        // 86, and its midpoint at 141 splits option 0 from option 1.
        if (in(mx, my, segLX, 83, segW(LW), 14))
            return mx < segLX + segW(LW) / 2 ? STYLE_0 : STYLE_1;
        if (in(mx, my, LX, 82, LW, 16)) return ROW_STYLE;
        if (in(mx, my, segLX, 101, segW(LW), 14))
            return mx < segLX + segW(LW) / 2 ? PREC_0 : PREC_1;
        if (in(mx, my, LX, 100, LW, 16)) return ROW_PREC;
        // The slider zones reach 2 px past the column on each side, so a click at the very ends of
        // the track still lands on the slider.
        if (in(mx, my, LX - 2, 118, LW + 4, 24)) return SCALE;
        // Only the swatch strip itself returns COLOR; the rest of that row falls through to
        // ROW_COLOR, which only changes the hint.
        if (in(mx, my, LX + LW - swatchesW(), 145, swatchesW(), 11)) return COLOR;
        if (in(mx, my, LX, 142, LW, 16)) return ROW_COLOR;
        // Right column — search + keys
        if (in(mx, my, RX - 2, 82, RW + 4, 24)) return RADIUS;
        // The whole key row is the zone here; mouseClicked arms capture only when the click falls
        // inside the binding box.
        if (in(mx, my, RX, 124, RW, 16)) return KEY_TOGGLE;
        if (in(mx, my, RX, 142, RW, 16)) return KEY_MENU;
        if (in(mx, my, LX, PV_Y, RX + RW - LX, PREVIEW_H + 12)) return PREVIEW;
        if (in(mx, my, LX, FOOT_Y, 86, FOOT_H)) return RESET;
        if (in(mx, my, RX + RW - 120, FOOT_Y, 120, FOOT_H)) return DONE;
        return NONE;
    }

    private static int swatchesW() {
        // With n palette entries the strip is n × 10 + (n - 1) × 3 px wide, for example 5 × 10 + 4
        // × 3 = 62 for five colors.
        return AnchorConfig.PALETTE.length * SWATCH + (AnchorConfig.PALETTE.length - 1) * SWATCH_GAP;
    }

    private String hintFor(int id) {
        // While a key is being captured, this one hint replaces the hover hint for both key rows.
        if (capturing != NONE) return L.t("angelanchor.hint.key_toggle");
        return switch (id) {
            case LANG_AUTO, LANG_RU, LANG_EN -> L.t("angelanchor.hint.lang");
            case CARD_ID -> L.t("angelanchor.hint.card");
            case STYLE_0, STYLE_1, ROW_STYLE -> L.t("angelanchor.hint.style");
            case PREC_0, PREC_1, ROW_PREC -> L.t("angelanchor.hint.precision");
            case SCALE -> L.t("angelanchor.hint.scale");
            case COLOR, ROW_COLOR -> L.t("angelanchor.hint.color");
            case RADIUS -> L.t("angelanchor.hint.radius");
            case KEY_TOGGLE -> conflicts(AngelAnchorClient.get().toggleKey)
                    ? L.t("angelanchor.hint.key_conflict")
                    : L.t("angelanchor.hint.key_toggle");
            case KEY_MENU -> conflicts(AngelAnchorClient.get().menuKey)
                    ? L.t("angelanchor.hint.key_conflict")
                    : L.t("angelanchor.hint.key_menu");
            case PREVIEW -> L.t("angelanchor.hint.preview");
            case RESET -> L.t("angelanchor.hint.reset");
            case DONE -> L.t("angelanchor.hint.done");
            // With a client but no world loaded, the idle hint says so in place of the generic
            // text.
            default -> client != null && client.field_1687 == null
                    ? L.t("angelanchor.menu.not_in_world") : L.t("angelanchor.hint.default");
        };
    }

    public void render(class_332 graphics, int mouseX, int mouseY) {
        long nowNs = System.nanoTime();
        // The frame delta in seconds, capped at 0.1 so a stalled frame cannot jump the toggle
        // animation. The first frame gets 0, which renderPanel uses to snap the knob into place.
        float dt = lastFrameNs == 0L ? 0f : Math.min(0.1f, (nowNs - lastFrameNs) / 1_000_000_000f);
        lastFrameNs = nowNs;
        float slide = slide();
        double lx = (mouseX / uiScale) - panelX;
        // This is the same conversion as lx() and ly(), so hover while drawing matches hit-testing
        // on click.
        double ly = (mouseY / uiScale) - panelY - slide;

        graphics.method_51448().pushMatrix();
        graphics.method_51448().scale(uiScale, uiScale);
        // Scaling first and then translating means the panel offset and the slide are both in
        // pre-scale units, as the local mouse math above assumes.
        graphics.method_51448().translate(panelX, panelY + slide);
        renderPanel(graphics, lx, ly, dt);
        graphics.method_51448().popMatrix();
    }

    private void renderPanel(class_332 g, double lx, double ly, float dt) {
        AnchorConfig c = cfg();
        int acc = c.accent;
        int hot = dragging != NONE ? dragging : hit(lx, ly);
        // The window's GUI scale, with a floor of 1 and a fallback of 3 when there is no client;
        // the preview multiplies it by uiScale.
        int guiScale = client != null ? Math.max(1, client.method_22683().method_4495()) : 3;

        // Drop shadow: stacked translucent rings behind the panel.
        for (int s = 4; s >= 1; s--)
            roundRect(g, -s, -s + 2, W + 2 * s, H + 2 * s, 2 + s, 0x12000000);
        roundRect(g, -1, -1, W + 2, H + 2, 3, BORDER);
        roundRect(g, 0, 0, W, H, 2, BG);

        g.method_25294(2, 0, W - 2, 1, acc);

        // Header: icon + title + version badge + segmented language switcher.
        iconPainter.paint(g, LX, 6);
        g.method_27535(textRenderer, TITLE, 32, 6, TEXT);
        g.method_51433(textRenderer, L.t("angelanchor.menu.subtitle"), 32, 17, DIM, false);
        String ver = "v" + AngelAnchorClient.VERSION;
        int verW = textRenderer.method_1727(ver) + 8;
        int verX = langX() - 6 - verW;
        g.method_25294(verX, 7, verX + verW, 21, CTRL);
        g.method_51433(textRenderer, ver, verX + 4, 10, FAINT, false);
        String[] labels = {L.t("angelanchor.menu.lang_auto"), "RU", "EN"};
        // Any language value other than "ru" or "en" shows the first (Auto) segment as picked.
        int pickedLang = "ru".equals(c.lang) ? 1 : ("en".equals(c.lang) ? 2 : 0);
        // Subtracting the control's first id turns hot into a segment index only when the pointer
        // is on this control. A different id lands outside 0..2, so no segment gets a hover tint;
        // the style and precision calls below do the same with their own first ids.
        segmented(g, langX(), 7, LANG_SEG_W, labels, pickedLang, hot - LANG_AUTO, acc);

        // Card "Anchors display" — full width, state-tinted bar + status line.
        g.method_25294(LX, CARD_Y, RX + RW, CARD_Y + CARD_H, hot == CARD_ID ? Raster.mix(CARD, 0xFFFFFFFF, 0.03f) : CARD);
        g.method_25294(LX, CARD_Y, LX + 2, CARD_Y + CARD_H, c.enabled ? acc : FAINT);
        g.method_51433(textRenderer, L.t("angelanchor.menu.card"), LX + 10, CARD_Y + 5, TEXT, false);
        g.method_51433(textRenderer, cardStatus(c), LX + 10, CARD_Y + 16,
                c.enabled ? accentText(acc) : DIM, false);
        // Eased enable-toggle knob: slides toward the current state.
        if (toggleAnim < 0f) toggleAnim = c.enabled ? 1f : 0f;
        // Each frame closes a share dt × 18 of the gap to the target state. At 60 fps that share
        // is about 0.3, so the knob covers most of its travel within about ten frames.
        toggleAnim += ((c.enabled ? 1f : 0f) - toggleAnim) * Math.min(1f, dt * 18f);
        // On the first frame dt is 0, and the knob is set straight to the current state rather
        // than animated.
        if (dt == 0f) toggleAnim = c.enabled ? 1f : 0f;
        toggle(g, RX + RW - 34, CARD_Y + 8, toggleAnim, acc);

        // Left column — anchor appearance.
        heading(g, LX, COL_Y, LW, L.t("angelanchor.menu.sec_display"), acc);
        int lsegX = LX + LW - segW(LW);
        label(g, LX, 82, L.t("angelanchor.menu.style"));
        segmented(g, lsegX, 83, segW(LW) / 2,
                new String[]{L.t("angelanchor.menu.style_crosshair"), L.t("angelanchor.menu.style_panel")},
                c.style, hot - STYLE_0, acc);
        label(g, LX, 100, L.t("angelanchor.menu.precision"));
        segmented(g, lsegX, 101, segW(LW) / 2,
                new String[]{L.t("angelanchor.menu.precision_exact"), L.t("angelanchor.menu.precision_rough")},
                c.precision, hot - PREC_0, acc);
        label(g, LX, 118, L.t("angelanchor.menu.scale"));
        valueRight(g, LX + LW, 122, c.scale + "%", acc);
        // Maps scale 60..200 onto 0..1; for example, scale 130 gives (130 - 60) / 140 = 0.5.
        slider(g, LX, 132, LW, (c.scale - 60) / 140f, -1f, hot == SCALE, acc);
        label(g, LX, 142, L.t("angelanchor.menu.color"));
        int swX = LX + LW - swatchesW();
        // Dividing by the 13 px pitch puts the 3 px gap after each swatch into that swatch's
        // index.
        hoverColor = hot == COLOR ? (int) ((lx - swX) / (SWATCH + SWATCH_GAP)) : -1; // hovered swatch index
        for (int i = 0; i < AnchorConfig.PALETTE.length; i++) {
            int sx = swX + i * (SWATCH + SWATCH_GAP), sy = 145;
            int col = AnchorConfig.PALETTE[i];
            // The alpha byte is masked off on both sides, so the selected swatch is the one whose
            // RGB matches the accent. Its white border takes priority over the hover border.
            if ((c.accent & 0xFFFFFF) == (col & 0xFFFFFF)) {
                g.method_25294(sx - 1, sy - 1, sx + 11, sy + 11, 0xFFFFFFFF);
            } else if (i == hoverColor) {
                g.method_25294(sx - 1, sy - 1, sx + 11, sy + 11, FAINT);
            }
            g.method_25294(sx, sy, sx + SWATCH, sy + SWATCH, col);
        }

        // Right column — search radius + hotkeys.
        heading(g, RX, COL_Y, RW, L.t("angelanchor.menu.sec_search"), acc);
        label(g, RX, 82, L.t("angelanchor.menu.radius"));
        valueRight(g, RX + RW, 86, L.f("angelanchor.menu.radius_value", c.radius), acc);
        // Maps radius 10..50 onto 0..1; for example, radius 30 gives 0.5.
        slider(g, RX, 96, RW, (c.radius - 10) / 40f, -1f, hot == RADIUS, acc);
        heading(g, RX, 110, RW, L.t("angelanchor.menu.sec_keys"), acc);
        keyRow(g, 124, L.t("angelanchor.menu.key_toggle"), AngelAnchorClient.get().toggleKey, KEY_TOGGLE, hot, acc);
        keyRow(g, 142, L.t("angelanchor.menu.key_menu"), AngelAnchorClient.get().menuKey, KEY_MENU, hot, acc);

        // Preview — live mock of the HUD.
        heading(g, LX, PV_Y, RX + RW - LX, L.t("angelanchor.menu.sec_preview"), acc);
        drawPreview(g, guiScale, c);

        // Hint band — always reserved height; text wraps to at most 2 lines
        // and centers vertically when one line suffices.
        g.method_25294(LX, HINT_Y, RX + RW, HINT_Y + HINT_H, CARD);
        g.method_25294(LX, HINT_Y, LX + 2, HINT_Y + HINT_H, acc); // accent rule
        // The text is wrapped to the band width minus 16 px of padding and the accent rule, and
        // only the first two lines are drawn.
        List<String> lines = wrap(hintFor(hot), RX + RW - LX - 16);
        // A single line is placed at 8 px down to sit centered in the 24 px band, while two lines
        // start at 3 and 13.
        int hy = lines.size() == 1 ? HINT_Y + 8 : HINT_Y + 3;
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.method_51433(textRenderer, lines.get(i), LX + 8, hy + i * 10, DIM, false);
        }

        // Footer — reset, credit, done.
        button(g, LX, FOOT_Y, 86, L.t("angelanchor.menu.reset"), hot == RESET, false, acc);
        String by = L.t("angelanchor.menu.by");
        // The credit is centered across the whole panel width rather than between the two buttons.
        g.method_51433(textRenderer, by, (W - textRenderer.method_1727(by)) / 2, FOOT_Y + 4, FAINT, false);
        button(g, RX + RW - 120, FOOT_Y, 120, L.t("angelanchor.menu.done"), hot == DONE, true, acc);
    }

    private String cardStatus(AnchorConfig c) {
        // The server-blocked message appears only while the display is enabled; when disabled, the
        // status shows the toggle key instead.
        if (c.enabled && AngelAnchorClient.get().serverBlocked())
            return L.t("angelanchor.menu.card_server_off");
        if (!c.enabled) {
            class_304 toggle = AngelAnchorClient.get().toggleKey;
            // A missing binding and an unbound one are treated the same and give the no-key text.
            boolean bound = toggle != null && !toggle.method_1415();
            if (!bound) return L.t("angelanchor.menu.card_off_nokey");
            return L.f("angelanchor.menu.card_off", toggle.method_16007().getString());
        }
        // The anchor count is shown only while a world is loaded, and otherwise the plain "on"
        // text.
        if (client != null && client.field_1687 != null)
            return L.f("angelanchor.menu.card_on_count",
                    AngelAnchorClient.get().target().inRadius());
        return L.t("angelanchor.menu.card_on");
    }

    // — widgets ————————————————————————————————————————————————————————

    private void label(class_332 g, int x, int y, String s) {
        g.method_51433(textRenderer, s, x, y + 4, TEXT, false);
    }

    /** Right-aligned accent value next to a left-aligned label. */
    private void valueRight(class_332 g, int rightX, int y, String s, int acc) {
        g.method_51433(textRenderer, s, rightX - textRenderer.method_1727(s), y, accentText(acc), false);
    }

    /** Accent subheading + divider line closing a column. */
    private void heading(class_332 g, int x, int y, int colW, String s, int acc) {
        g.method_51433(textRenderer, s, x, y, accentText(acc), false);
        // The divider starts 5 px after the heading text and runs to the column's right edge, 4 px
        // below the text's top.
        g.method_25294(x + textRenderer.method_1727(s) + 5, y + 4, x + colW, y + 5, LINE);
    }

    private void segmented(class_332 g, int x, int y, int segW, String[] items,
                           int selected, int hoverIndex, int acc) {
        // The whole control is one CTRL strip, segW times the item count wide; the selected
        // segment is painted as an inset accent pill, and a hovered segment as an inset lighter
        // block.
        g.method_25294(x, y, x + segW * items.length, y + SEG_H, CTRL);
        for (int i = 0; i < items.length; i++) {
            int bx = x + i * segW;
            if (i == selected) roundRect(g, bx + 1, y + 1, segW - 2, 12, 1, acc);
            else if (i == hoverIndex) g.method_25294(bx + 1, y + 1, bx + segW - 1, y + SEG_H - 1, CTRL_HOVER);
            int w = textRenderer.method_1727(items[i]);
            int fg = i == selected ? 0xFFFFFFFF : (i == hoverIndex ? TEXT : DIM);
            // Each label is centered in its own segment, and the selected label is drawn in white.
            g.method_51433(textRenderer, items[i], bx + (segW - w) / 2, y + 3, fg, i == selected);
        }
    }

    /** Enable toggle: sliding knob, track goes accent when on. */
    private void toggle(class_332 g, int x, int y, float on, int acc) {
        int tw = 24, th = 12;
        roundRect(g, x, y, tw, th, 2, Raster.mix(0xFF3A3A44, acc, on));
        // The knob travels tw - th = 12 px: from x + 1 when off to x + 13 when on, and at on = 0.5
        // it sits at x + 7.
        int knobX = Math.round(x + 1 + on * (tw - th));
        roundRect(g, knobX, y + 1, th - 2, th - 2, 1, Raster.mix(0xFF8A8A96, 0xFFFFFFFF, on));
    }

    /** Track at full column width with an accent fill; knob is a bright pill. */
    private void slider(class_332 g, int x, int y, int colW, float t, float unused, boolean hot, int acc) {
        // The fraction is clamped so a config value outside the slider range still draws the knob
        // on the track.
        t = Math.max(0f, Math.min(1f, t));
        g.method_25294(x, y + 3, x + colW, y + 6, LINE);             // track
        // The fill edge maps 0..1 onto x + 2 .. x + colW - 2, the same 2 px inset that slide(id,
        // lx) uses to turn a click back into a value.
        int fillX = x + Math.round(t * (colW - 4)) + 2;
        g.method_25294(x, y + 3, fillX, y + 6, acc);                 // accent fill
        roundRect(g, fillX - 2, y, 5, 9, 1, hot ? 0xFFFFFFFF : 0xFFD6D6DE);
    }

    /** Label-left / binding-right key row; the binding box is the click target. */
    private void keyRow(class_332 g, int y, String text, class_304 binding,
                        int id, int hoverId, int acc) {
        label(g, RX, y, text);
        // The box starts at 212 + 186 - 104 = 294, the same x that mouseClicked requires (RX + 82)
        // before it arms capture.
        int bx = RX + RW - KEY_W, by = y + 1, bw = KEY_W, bh = 14;
        boolean listening = capturing == id;
        g.method_25294(bx, by, bx + bw, by + bh,
                listening ? Raster.mix(CTRL, acc, 0.30f) : (hoverId == id ? CTRL_HOVER : CTRL));
        String value;
        int fg = TEXT;
        if (listening) {
            value = L.t("angelanchor.menu.key_press");
            fg = accentText(acc);
        } else if (binding == null || binding.method_1415()) {
            value = L.t("angelanchor.menu.key_none");
            fg = DIM;
        } else {
            value = binding.method_16007().getString();
            // The warning color marks a bound key that some other key binding also uses.
            if (conflicts(binding)) fg = WARN;         // two actions on one key
        }
        // Long key names are cut to fit the box with 3 px of padding on each side.
        value = fit(value, bw - 6);
        g.method_51433(textRenderer, value, bx + (bw - textRenderer.method_1727(value)) / 2, by + 3, fg, false);
    }

    private void button(class_332 g, int x, int y, int w, String text, boolean hot, boolean primary, int acc) {
        roundRect(g, x, y, w, 16, 1, primary
                ? (hot ? Raster.mix(acc, 0xFFFFFFFF, 0.12f) : acc) : (hot ? CTRL_HOVER : CTRL));
        int tw = textRenderer.method_1727(text);
        g.method_51433(textRenderer, text, x + (w - tw) / 2, y + 4, primary ? 0xFFFFFFFF : TEXT, primary);
    }

    // — preview canvas ————————————————————————————————————————————————

    private void drawPreview(class_332 g, int guiScale, AnchorConfig c) {
        int lx = LX, y = PV_Y + 12, rx2 = RX + RW, ry = y + PREVIEW_H;
        // gradient backdrop
        g.method_25296(lx, y, rx2, ry, 0xFF1C1724, PREVIEW_BG);
        // Demo compass: slow deterministic sweep.
        double sec = (System.nanoTime() - openedNs) / 1e9;
        AnchorHud.View demo = new AnchorHud.View();
        // The demo angle swings as a sine between -130 and +130 degrees with a period of about 9 s
        // (2π / 0.7), timed from the open stamp.
        demo.angleDeg = Math.sin(sec * 0.7) * 130.0;
        // Rough precision snaps the demo to 45-degree steps, so a raw 100 degrees shows as 90.
        if (c.precision == AnchorConfig.PRECISION_ROUGH) demo.angleDeg = Math.round(demo.angleDeg / 45.0) * 45.0;
        demo.dist = 23;
        demo.dy = 4;
        demo.others = 3;

        // The HUD calls below receive this capped copy, while the style and precision choices are
        // read from the live config.
        AnchorConfig shown = previewConfig(c);
        g.method_44379(lx, y, rx2, ry);
        float cx = (lx + rx2) / 2f;
        if (c.style == AnchorConfig.STYLE_PANEL) {
            // Card is centered vertically in the preview box.
            float shrink = shown.scale / 100f; // panel base height is 26 GUI px
            // At scale 100 the panel is 26 px tall in the 64 px box, so its top sits 19 px below
            // the box top.
            float ph = 26 * shrink;
            // guiScale times uiScale, rounded and never below 1; for example, guiScale 3 at
            // uiScale 0.5 gives 2.
            AnchorHud.drawPanel(g, textRenderer, Math.max(1, Math.round(guiScale * uiScale)),
                    cx, y + (PREVIEW_H - ph) / 2f, demo, shown);
        } else {
            // The crosshair mark sits 4 px plus 26.5 px per 100% of scale below the box top. With
            // the crosshair cap of 87 that is about 27 px, which leaves room for the HUD drawn
            // around it.
            float baseY = y + 4 + 26.5f * (shown.scale / 100f);
            int ix = Math.round(cx), iy = Math.round(baseY);
            // A 9×9 plus-shaped mark, centered on the rounded point, stands in for the game
            // crosshair the HUD is drawn around.
            g.method_25294(ix - 4, iy, ix + 5, iy + 1, 0xFFE6E6E6);
            g.method_25294(ix, iy - 4, ix + 1, iy + 5, 0xFFE6E6E6);
            AnchorHud.drawCrosshair(g, textRenderer, Math.max(1, Math.round(guiScale * uiScale)), cx, baseY, demo, shown);
        }
        g.method_44380();
    }

    /** Copy of c for the preview, with scale capped so it fits the preview box. */
    private AnchorConfig previewConfig(AnchorConfig c) {
        // Only the fields copied below are refreshed on the reused instance; any other field keeps
        // the value from when it was first constructed.
        if (previewCfg == null) previewCfg = new AnchorConfig();
        previewCfg.style = c.style;
        previewCfg.precision = c.precision;
        previewCfg.accent = c.accent;
        previewCfg.lang = c.lang;
        // The cap is 215 for the panel and 87 for the crosshair. Since scale steps stop at 200,
        // only the crosshair cap takes effect from the sliders.
        int cap = c.style == AnchorConfig.STYLE_PANEL ? 215 : 87;
        previewCfg.scale = Math.min(c.scale, cap);
        return previewCfg;
    }

    // — drawing & text helpers ————————————————————————————————————————

    /** Rounded rect: flat core plus trimmed columns on each curving side. */
    private static void roundRect(class_332 g, int x, int y, int w, int h, int r, int color) {
        // Too small a rectangle for its radius, or a radius of 0 or less, is filled square.
        if (r <= 0 || w < r * 2 || h < r * 2) {
            g.method_25294(x, y, x + w, y + h, color);
            return;
        }
        g.method_25294(x + r, y, x + w - r, y + h, color); // flat core
        for (int row = 0; row < r; row++) {
            int d = r - row;
            double dx = Math.sqrt(Math.max(0, (double) r * r - (double) d * d));
            // For r = 2, row 0 has d = 2, dx = 0 and a cut of 2, while row 1 has dx ≈ 1.73 and a
            // cut of 1. The floor of 1 keeps every corner column at least a little rounded.
            int cut = Math.max((int) Math.ceil(r - dx), 1); // at least 1 px trimmed per corner column
            g.method_25294(x + row, y + cut, x + row + 1, y + h - cut, color);
            g.method_25294(x + w - row - 1, y + cut, x + w - row, y + h - cut, color);
        }
    }

    /** The brand accent lifted toward white — for text meant to *read* as the brand. */
    private static int accentText(int acc) {
        int r = (acc >> 16) & 0xFF, g = (acc >> 8) & 0xFF, b = acc & 0xFF;
        // Each channel moves a fifth of the way to 255 with integer division; for example, a
        // channel of 64 becomes 64 + 191 / 5 = 102. The result is always fully opaque.
        return 0xFF000000 | (r + (255 - r) / 5) << 16 | (g + (255 - g) / 5) << 8 | (b + (255 - b) / 5);
    }

    private String fit(String s, int maxW) {
        if (textRenderer.method_1727(s) <= maxW) return s;
        while (s.length() > 1 && textRenderer.method_1727(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    private List<String> wrap(String s, int maxW) {
        List<String> lines = new ArrayList<>(3);
        StringBuilder line = new StringBuilder();
        // Splitting on single spaces means a word wider than maxW still gets a line of its own,
        // unbroken. An empty string yields no lines at all.
        for (String word : s.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            // A word that would overflow starts a new line, unless the line is still empty; that
            // condition keeps the first line from ever being empty.
            if (line.length() > 0 && textRenderer.method_1727(next) > maxW) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    // — binding helpers ——————————————————————————————————————————————

    private boolean conflicts(class_304 binding) {
        // A missing or unbound binding never conflicts.
        if (client == null || binding == null || binding.method_1415()) return false;
        for (class_304 m : client.field_1690.field_1839)
            if (m != binding && binding.method_1435(m)) return true;
        return false;
    }

    // — input ————————————————————————————————————————————————————————

    private double lx(double mx) { return (mx / uiScale) - panelX; }

    private double ly(double my) { return (my / uiScale) - panelY - slide(); }

    public boolean mouseClicked(double mx, double my, int button) {
        double lx = lx(mx), ly = ly(my);
        if (capturing != NONE) {
            // During capture, middle and extra mouse buttons become the new binding; for example,
            // button 3 is bound by the name "key.mouse.4".
            if (button >= 2) { // mouse buttons bind directly; clicking elsewhere cancels
                bind(capturing, class_3675.method_15981(mouseKeyName(button)));
                return true;
            }
            // A left click ends capture without binding and then goes on to act as a normal click
            // on whatever it hit.
            capturing = NONE;
            if (button == 1) return true; // right-click cancels a capture
        }
        // Outside capture, only the left button is handled; other buttons are left unconsumed.
        if (button != 0) return false;

        AnchorConfig c = cfg();
        int id = hit(lx, ly);
        switch (id) {
            case LANG_AUTO -> setLang(c, "auto");
            case LANG_RU -> setLang(c, "ru");
            case LANG_EN -> setLang(c, "en");
            case CARD_ID -> AngelAnchorClient.get().setEnabled(!c.enabled, false);
            // Ids are laid out so that subtracting the first id gives the option index, 0 or 1.
            case STYLE_0, STYLE_1 -> { c.style = id - STYLE_0; c.saveLater(); }
            case PREC_0, PREC_1 -> { c.precision = id - PREC_0; c.saveLater(); }
            // Starting the drag also applies the click position at once, so a plain click sets the
            // value; the save waits until mouseReleased.
            case SCALE, RADIUS -> { dragging = id; slide(id, lx); }
            case COLOR -> {
                // Same index math as the hover code, so the swatch that is clicked is the one that
                // was highlighted.
                int col = (int) ((lx - (LX + LW - swatchesW())) / (SWATCH + SWATCH_GAP));
                if (col >= 0 && col < AnchorConfig.PALETTE.length) {
                    c.accent = AnchorConfig.PALETTE[col];
                    c.saveLater();
                }
            }
            // 294 is the left edge of the binding box, so clicks on the row label only change the
            // hint.
            case KEY_TOGGLE, KEY_MENU -> { if (lx >= RX + 82) capturing = id; } // only the box arms
            case RESET -> { c.resetDisplayAndSearch(); c.saveLater(); }
            case DONE -> onClose.run();
            default -> { return false; }
        }
        return true;
    }

    private void setLang(AnchorConfig c, String lang) {
        c.lang = lang;
        c.saveLater();
    }

    public boolean mouseDragged(double mx) {
        if (dragging == NONE) return false;
        slide(dragging, lx(mx));
        return true;
    }

    public boolean mouseReleased() {
        if (dragging == NONE) return false;
        dragging = NONE;
        // A drag changes the config on every move but saves only once, here at release.
        cfg().saveLater();
        return true;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (delta == 0.0) return false;
        int id = hit(lx(mx), ly(my));
        AnchorConfig c = cfg();
        int dir = delta > 0 ? 1 : -1;
        // Scrolling works only over the two sliders, one step per notch in either direction,
        // clamped to the config's limits.
        if (id == RADIUS) c.radius = clamp(c.radius + dir * AnchorConfig.RADIUS_STEP, AnchorConfig.RADIUS_MIN, AnchorConfig.RADIUS_MAX);
        else if (id == SCALE) c.scale = clamp(c.scale + dir * 5, AnchorConfig.SCALE_MIN, AnchorConfig.SCALE_MAX);
        else return false;
        c.saveLater();
        return true;
    }

    private void slide(int id, double lx) {
        AnchorConfig c = cfg();
        int zoneX = id == RADIUS ? RX : LX;
        int zoneW = id == RADIUS ? RW : LW;
        // The inverse of the slider fill mapping: the track is usable from zone x + 2 to x + width
        // - 2.
        float t = (float) ((lx - zoneX - 2) / (zoneW - 4));
        t = Math.max(0f, Math.min(1f, t));
        // Values snap to steps of 5. At t = 0.5, radius becomes 10 + round(4) × 5 = 30 and scale
        // becomes 60 + round(14) × 5 = 130, and the result is then clamped to the config limits.
        if (id == RADIUS) c.radius = clamp(10 + Math.round(t * 40 / 5) * 5, AnchorConfig.RADIUS_MIN, AnchorConfig.RADIUS_MAX);
        else c.scale = clamp(60 + Math.round(t * 140 / 5) * 5, AnchorConfig.SCALE_MIN, AnchorConfig.SCALE_MAX);
    }

    public boolean keyPressed(class_11908 event) {
        // Key presses are consumed only during capture, so the caller can treat unhandled keys
        // normally.
        if (capturing == NONE) return false;
        int key = event.method_74228();
        // Escape leaves capture with the binding unchanged, while Backspace and Delete bind the
        // fixed key constant instead of the pressed key.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            capturing = NONE;
        } else if (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE) {
            bind(capturing, class_3675.field_16237);
        } else {
            bind(capturing, class_3675.method_15985(event));
        }
        return true;
    }

    private void bind(int id, class_3675.class_306 key) {
        // Only KEY_TOGGLE selects the toggle binding; every other id rebinds the menu key.
        class_304 binding = id == KEY_TOGGLE
                ? AngelAnchorClient.get().toggleKey : AngelAnchorClient.get().menuKey;
        binding.method_1422(key);
        class_304.method_1426();
        if (client != null) client.field_1690.method_1640();
        // Capture ends only after the binding is set and the static binding call and the options
        // save have run.
        capturing = NONE;
    }

    private static String mouseKeyName(int button) {
        return switch (button) {
            case 0 -> "key.mouse.left";
            case 1 -> "key.mouse.right";
            case 2 -> "key.mouse.middle";
            // Buttons past the middle one are named with a one-based number, so button 3 becomes
            // "key.mouse.4".
            default -> "key.mouse." + (button + 1);
        };
    }

    private static int clamp(int v, int min, int max) {
        // Values below min return min; anything else is capped at max.
        return v < min ? min : Math.min(v, max);
    }
}
