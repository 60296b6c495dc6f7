/*
 * Holds the mod's user settings as public mutable fields, reads them from angelanchor.properties
 * in the Fabric config directory and writes them back. load starts from a default instance and
 * overwrites each field from the file, clamping numbers to their ranges and keeping the default
 * for missing or unparsable values. saveLater sets a deadline in static fields guarded by
 * SAVE_LOCK, and one daemon thread at a time runs saveLoop, sleeping until that deadline and then
 * calling saveNow. flush cancels the deadline and writes at once if a save was pending or in
 * progress. saveNow writes a temp file and moves it over the target, falling back to a direct
 * write.
 */
package net.renrivo.angelanchor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Настройки AngelAnchor. Файл <code>config/angelanchor.properties</code>, запись через
 * временный файл.
 *
 * Сохранение отложенное, на отдельном потоке-демоне; {@link #flush()} дописывает
 * отложенное немедленно.
 */
public final class AnchorConfig {

    /**
     * Style and precision are stored as ints; load clamps each to its pair, so an out-of-range
     * number in the file becomes the nearer end.
     */
    public static final int STYLE_CROSSHAIR = 0;
    public static final int STYLE_PANEL = 1;

    public static final int PRECISION_EXACT = 0;
    public static final int PRECISION_ROUGH = 1;

    /**
     * Bounds load uses to clamp radius; the field defaults to RADIUS_MAX.
     */
    public static final int RADIUS_MIN = 10;
    public static final int RADIUS_MAX = 50;
    public static final int RADIUS_STEP = 5;

    /**
     * Scale is a percentage: AnchorHud divides it by 100, so 60..200 gives factors 0.6 to 2.0.
     */
    public static final int SCALE_MIN = 60;
    public static final int SCALE_MAX = 200;

    /** Акцент по умолчанию. */
    public static final int DEFAULT_ACCENT = 0xFFA45CFF;

    /** Палитра акцентов HUD. */
    public static final int[] PALETTE = {
            DEFAULT_ACCENT, 0xFF7C6BFF, 0xFFFF5CC8, 0xFFFF5C5C,
            0xFFFFA23D, 0xFFFFE14D, 0xFF5CFF8A, 0xFF4DD8FF, 0xFFF0F0F0,
    };

    public boolean enabled = true;
    public int style = STYLE_CROSSHAIR;
    public int precision = PRECISION_EXACT;
    public int radius = 50;
    public int scale = 100;
    public int accent = DEFAULT_ACCENT;

    /** "auto" | "ru" | "en". */
    public String lang = "auto";

    /** Последняя версия, чей changelog игрок уже видел (чтобы показать один раз). */
    public String seenVersion = "";

    /** Сбросить только внешний вид и поиск — язык и changelog не трогаем. */
    public void resetDisplayAndSearch() {
        // Defaults come from a fresh instance's field initializers, so changing one there also
        // changes what isDefaultDisplayAndSearch compares against; enabled, accent, lang and
        // seenVersion are kept.
        AnchorConfig d = new AnchorConfig();
        this.style = d.style;
        this.precision = d.precision;
        this.radius = d.radius;
        this.scale = d.scale;
    }

    /** Совпадают ли вид и поиск с умолчаниями. */
    public boolean isDefaultDisplayAndSearch() {
        AnchorConfig d = new AnchorConfig();
        return style == d.style && precision == d.precision && radius == d.radius && scale == d.scale;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("angelanchor.properties");
    }

    // ---------- Загрузка ----------

    public static AnchorConfig load() {
        AnchorConfig c = new AnchorConfig();
        Path p = file();
        // A missing file is not an error: defaults are returned and nothing is written.
        if (!Files.isRegularFile(p)) return c;
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            props.load(r);
        } catch (IOException | IllegalArgumentException e) {
            AngelAnchorClient.LOG.warn("[AngelAnchor] could not read settings: {}", e.toString());
            return c;
        }
        c.enabled = bool(props, "enabled", c.enabled);
        // A non-numeric value keeps the default; a number is clamped, e.g. style=7 loads as
        // STYLE_PANEL and radius=3 as 10.
        c.style = clamp(integer(props, "style", c.style), STYLE_CROSSHAIR, STYLE_PANEL);
        c.precision = clamp(integer(props, "precision", c.precision), PRECISION_EXACT, PRECISION_ROUGH);
        c.radius = clamp(integer(props, "radius", c.radius), RADIUS_MIN, RADIUS_MAX);
        c.scale = clamp(integer(props, "scale", c.scale), SCALE_MIN, SCALE_MAX);
        // Альфа в файле не хранится — акцент всегда непрозрачный.
        c.accent = 0xFF000000 | hex(props, "accent", c.accent);
        // After trimming and lowercasing, only ru and en survive, e.g. " EN " loads as en and
        // anything else as auto.
        String lang = props.getProperty("lang", "auto").trim().toLowerCase(Locale.ROOT);
        c.lang = lang.equals("ru") || lang.equals("en") ? lang : "auto";
        c.seenVersion = props.getProperty("seenVersion", "");
        return c;
    }

    // ---------- Сохранение ----------

    private static final Object SAVE_LOCK = new Object();
    /**
     * 0 means no save was ever requested, Long.MAX_VALUE means none pending (the loop exits on
     * it), any other value is the wall-clock deadline in milliseconds.
     */
    private static long saveAt = 0;
    /**
     * The running saver thread or null; saveLoop sets it back to null under SAVE_LOCK before
     * exiting normally, so the next saveLater starts a new one.
     */
    private static Thread saver;
    /** Файл сейчас пишется потоком-демоном. */
    private static boolean writing;

    /** Записать не сразу, а спустя 400 мс; повторный вызов сдвигает срок. */
    public void saveLater() {
        synchronized (SAVE_LOCK) {
            // Each call pushes the deadline forward, so a burst of changes gives one write 400 ms
            // after the last.
            saveAt = System.currentTimeMillis() + 400;
            if (saver == null) {
                // The thread is bound to this instance through this::saveLoop and writes its
                // fields; being a daemon, it does not keep the JVM alive.
                saver = new Thread(this::saveLoop, "AngelAnchor-config");
                saver.setDaemon(true);
                saver.start();
            }
        }
    }

    private void saveLoop() {
        while (true) {
            long delay;
            synchronized (SAVE_LOCK) {
                delay = saveAt - System.currentTimeMillis();
                // Checked before delay is used because flush sets Long.MAX_VALUE to stop the loop;
                // the subtraction would otherwise read as a huge delay.
                if (saveAt == Long.MAX_VALUE) {
                    saver = null;
                    return;
                }
                if (delay <= 0) {
                    // Clearing the deadline and setting writing in one locked block means flush
                    // always sees either a pending deadline or a write in progress.
                    saveAt = Long.MAX_VALUE;
                    writing = true;
                }
            }
            if (delay > 0) {
                try {
                    // At most 400 ms per sleep, so a deadline moved by saveLater or cancelled by
                    // flush is noticed within that time.
                    Thread.sleep(Math.min(delay, 400));
                } catch (InterruptedException e) {
                    // Поток прерван — дописываем отложенное сразу.
                    flush();
                    return;
                }
                continue;
            }
            try {
                // After the write the loop goes round again and exits unless saveLater set a new
                // deadline meanwhile.
                saveNow();
            } finally {
                // In finally so writing is cleared even when saveNow throws.
                synchronized (SAVE_LOCK) { writing = false; }
            }
        }
    }

    /** Дописать отложенное сейчас. */
    public void flush() {
        boolean pending;
        synchronized (SAVE_LOCK) {
            // writing: демон ещё пишет — пишем ещё раз после него (saveNow синхронизирован).
            pending = (saveAt != 0 && saveAt != Long.MAX_VALUE) || writing;
            saveAt = Long.MAX_VALUE; // погасить демон
        }
        // saveNow is synchronized on this instance, so it waits out a write the daemon has in
        // progress, then writes the current fields again.
        if (pending) saveNow();
    }

    /** Атомарно: пишем во временный файл, потом поверх — без полупустого props при вылете. */
    public synchronized void saveNow() {
        Properties props = new Properties();
        props.setProperty("enabled", Boolean.toString(enabled));
        props.setProperty("style", Integer.toString(style));
        props.setProperty("precision", Integer.toString(precision));
        props.setProperty("radius", Integer.toString(radius));
        props.setProperty("scale", Integer.toString(scale));
        // Only the RGB bits are stored as six hex digits, e.g. 0xFF123456 becomes 123456; load
        // restores the alpha.
        props.setProperty("accent", String.format("%06X", accent & 0xFFFFFF));
        props.setProperty("lang", lang);
        props.setProperty("seenVersion", seenVersion);

        Path target = file();
        // Placing the temp file beside the target keeps the move on one file system, which
        // ATOMIC_MOVE needs.
        Path tmp = target.resolveSibling("angelanchor.properties.tmp");
        try {
            Files.createDirectories(target.getParent());
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                props.store(w, "AngelAnchor (RenriVo)");
            }
            // Where the file system cannot move atomically this throws
            // AtomicMoveNotSupportedException, an IOException, and the fallback below runs.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Fallback: drop any partial temp file and write the target directly, without the
            // atomic replace.
            try { Files.deleteIfExists(tmp); } catch (IOException ignore) {}
            try (Writer w = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
                props.store(w, "AngelAnchor (RenriVo)");
            } catch (IOException e2) {
                AngelAnchorClient.LOG.warn("[AngelAnchor] could not save settings: {}", e2.toString());
            }
        }
    }

    /**
     * Returns lo when v is below it, otherwise v capped at hi; e.g. clamp(60, 10, 50) is 50.
     */
    static int clamp(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }

    private static boolean bool(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        if (v == null) return def;
        // Any present value other than true in any case reads as false, so enabled=yes disables.
        return v.trim().equalsIgnoreCase("true");
    }

    private static int integer(Properties p, String key, int def) {
        // A missing key is looked up as an empty string, which fails to parse and yields def.
        try { return Integer.parseInt(p.getProperty(key, "").trim()); } catch (NumberFormatException e) { return def; }
    }

    private static int hex(Properties p, String key, int def) {
        try {
            String s = p.getProperty(key, "").trim().replace("#", "");
            // Parsed as a long so eight-digit values above 7FFFFFFF don't overflow, then cut to
            // the low 32 bits; every # is stripped first, e.g. #A45CFF gives 0xA45CFF.
            return (int) Long.parseLong(s, 16);
        } catch (NumberFormatException e) { return def; }
    }
}
