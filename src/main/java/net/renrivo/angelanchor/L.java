/*
 * Looks up interface strings by key in two dictionaries that are read lazily from the bundled
 * en_us and ru_ru JSON resources. Each call picks the Russian dictionary or the English one from
 * the mod setting or the game's language code. Both maps are loaded together on the first t, f or
 * dictionary call and kept in static fields. A missing or unreadable file yields an empty map, so
 * lookups fall through to English and then to the key itself. parse and its skip, expect and str
 * helpers share a one-element int array as the read cursor.
 */
package net.renrivo.angelanchor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_310;

/**
 * Tiny translation layer: English as fallback, Russian if the game language is Russian.
 */
public final class L {
    public static final String AUTO = "auto";
    public static final String RU = "ru";
    public static final String EN = "en";

    private static Map<String, String> ru;
    private static Map<String, String> en;

    private L() {
    }

    /**
     * Runs under the class lock, and en serves as the loaded flag; because load never returns
     * null, the files are read at most once.
     */
    private static synchronized void ensureLoaded() {
        if (en != null) {
            return;
        }
        en = load("en_us");
        ru = load("ru_ru");
    }

    private static Map<String, String> load(String locale) {
        String path = "/assets/angelanchor/lang/" + locale + ".json";
        try (InputStream in = L.class.getResourceAsStream(path)) {
            if (in == null) {
                return Map.of();
            }
            // A parse failure, including reading past the end of truncated text or bad hex digits,
            // surfaces as a RuntimeException and is caught below.
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // A broken translation file falls back to an empty dictionary.
            AngelAnchorClient.LOG.warn("[AngelAnchor] language file {} is broken: {}", locale, e.toString());
            return Map.of();
        }
    }

    /**
     * Whether the interface should be Russian. The explicit AngelAnchor setting beats
     * the game language; only "auto" follows the game.
     */
    public static boolean isRussian() {
        AngelAnchorClient mod = AngelAnchorClient.get();
        // Without a client instance or config the setting counts as auto, and any value other than
        // ru or en also falls through to the game language.
        String setting = mod != null && mod.config() != null ? mod.config().lang : AUTO;
        if (RU.equals(setting)) {
            return true;
        }
        if (EN.equals(setting)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1526() == null) {
            return false;
        }
        // Russian locales, plus Belarusian and Kazakh, get the Russian interface.
        String code = client.method_1526().method_4669();
        return code != null && (code.startsWith("ru_") || code.equals("be_by") || code.equals("kk_kz"));
    }

    public static String t(String key) {
        ensureLoaded();
        // Lookup goes to the chosen language, then English, then the key itself: a key found only
        // in en_us gives English text even in Russian mode, and a key found in neither comes back
        // unchanged.
        Map<String, String> table = isRussian() ? ru : en;
        String value = table.get(key);
        if (value == null) {
            value = en.get(key);
        }
        return value != null ? value : key;
    }

    public static String f(String key, Object... args) {
        // Locale.ROOT keeps number formatting independent of the system locale, so a pattern like
        // %.1f always uses a dot.
        return String.format(Locale.ROOT, t(key), args);
    }

    /** The raw dictionary of one language, without the English fallback. */
    public static Map<String, String> dictionary(boolean russian) {
        ensureLoaded();
        // Returns the loaded map itself, which is empty when the file was missing or broken.
        return russian ? ru : en;
    }

    /** Minimal dependency-free reader for the flat string-to-string language files. */
    static Map<String, String> parse(String json) {
        Map<String, String> result = new HashMap<>();
        // A one-element array acts as a mutable cursor that skip, expect and str all advance.
        int[] pos = {0};
        skip(json, pos);
        expect(json, pos, '{');
        skip(json, pos);
        // Handles {}; an empty or whitespace-only input has already failed inside expect.
        if (json.charAt(pos[0]) == '}') {
            return result;
        }
        while (true) {
            skip(json, pos);
            String key = str(json, pos);
            skip(json, pos);
            expect(json, pos, ':');
            skip(json, pos);
            // A repeated key overwrites its earlier value.
            result.put(key, str(json, pos));
            skip(json, pos);
            // Reads the separator and moves past it. Text after the closing brace is ignored, and
            // a trailing comma fails because str then expects a quote.
            char c = json.charAt(pos[0]++);
            if (c == '}') {
                return result;
            }
            if (c != ',') {
                throw new IllegalArgumentException("',' expected at " + (pos[0] - 1));
            }
        }
    }

    private static void skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    private static void expect(String s, int[] pos, char wanted) {
        if (s.charAt(pos[0]) != wanted) {
            throw new IllegalArgumentException("'" + wanted + "' expected at " + pos[0]);
        }
        pos[0]++;
    }

    private static String str(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder out = new StringBuilder();
        while (true) {
            // An unterminated string runs past the end, and charAt throws.
            char c = s.charAt(pos[0]++);
            if (c == '"') {
                return out.toString();
            }
            if (c == '\\') {
                char e = s.charAt(pos[0]++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    // Takes exactly four hex digits, so u0041 gives code 65, the letter A.
                    case 'u' -> {
                        out.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                        pos[0] += 4;
                    }
                    // Any other escaped character is kept as is, so an escaped quote or backslash
                    // yields that character.
                    default -> out.append(e);
                }
            } else {
                out.append(c);
            }
        }
    }
}
