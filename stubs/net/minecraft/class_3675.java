// Stand-in for Minecraft's InputUtil (class_3675): keys by GLFW code or by translation key.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_3675 {
    private static final Map<Integer, String> NAMES = new HashMap<>();
    private static final Map<String, Integer> CODES = new HashMap<>();
    private static final String[] MOUSE = {"left", "right", "middle"};

    static {
        for (char c = 'a'; c <= 'z'; c++) name(Character.toUpperCase(c), String.valueOf(c));
        for (char c = '0'; c <= '9'; c++) name(c, String.valueOf(c));
        for (int i = 1; i <= 12; i++) name(289 + i, "f" + i);
        String[] named = {"space", "escape", "enter", "tab", "backspace", "delete", "right", "left", "down", "up",
                "left.shift", "left.control", "left.alt"};
        int[] codes = {32, 256, 257, 258, 259, 261, 262, 263, 264, 265, 340, 341, 342};
        for (int i = 0; i < named.length; i++) name(codes[i], named[i]);
    }

    private static void name(int code, String name) {
        NAMES.put(code, name);
        CODES.put(name, code);
    }

    public static final class_306 field_16237 = new class_306("key.keyboard.unknown", -1, false);

    /** A key or mouse button, named by its translation key. */
    public record class_306(String name, int code, boolean mouse) {
        public int method_1444() {
            return code;
        }

        public String displayName() {
            String n = name.substring(mouse ? "key.mouse.".length() : "key.keyboard.".length());
            String word = Character.toUpperCase(n.charAt(0)) + n.substring(1);
            if (mouse) return code < 3 ? word + " Button" : "Button " + n;
            return word;
        }
    }

    public static class_306 keyboard(int code) {
        if (code < 0) return field_16237;
        // Only the keys named in the static block get names; any other code is named by its
        // number, unlike the game, which names every GLFW key.
        return new class_306("key.keyboard." + NAMES.getOrDefault(code, String.valueOf(code)), code, false);
    }

    public static class_306 mouse(int button) {
        return new class_306("key.mouse." + (button < 3 ? MOUSE[button] : String.valueOf(button + 1)), button, true);
    }

    /** GLFW code of a key name such as "j", "escape" or "left_shift", or of a plain number. */
    public static int keyCode(String name) {
        return name.matches("-?\\d+") && name.length() > 1 ? Integer.parseInt(name)
                : CODES.getOrDefault(name.replace('_', '.'), -1);
    }

    public static class_306 method_15981(String translationKey) {
        if (translationKey.startsWith("key.mouse.")) {
            String n = translationKey.substring(10);
            for (int i = 0; i < MOUSE.length; i++) if (MOUSE[i].equals(n)) return mouse(i);
            return mouse(Integer.parseInt(n) - 1);
        }
        return keyboard(keyCode(translationKey.substring("key.keyboard.".length())));
    }

    public static class_306 method_15985(class_11908 key) {
        return keyboard(key.method_74228());
    }
}
