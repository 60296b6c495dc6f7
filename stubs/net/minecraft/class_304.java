// Stand-in for Minecraft's KeyBinding (class_304): a bound key, its pressed state and queued presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_304 {
    private static final Map<class_3675.class_306, List<class_304>> BY_KEY = new HashMap<>();

    public final String id;
    public final class_11900 category;
    private class_3675.class_306 bound;
    private boolean pressed;
    private int timesPressed;

    public class_304(String id, int code, class_11900 category) {
        this.id = id;
        this.bound = class_3675.keyboard(code);
        this.category = category;
    }

    /** A controls-screen category. */
    public record class_11900(class_2960 comp_4879) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }

    public class_3675.class_306 boundKey() {
        return bound;
    }

    /** The game routes a key or mouse button going down or up to the bindings on it. */
    public static void onKey(class_3675.class_306 key, boolean down) {
        for (class_304 binding : BY_KEY.getOrDefault(key, List.of())) {
            binding.pressed = down;
            if (down) binding.timesPressed++;
        }
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1434() {
        return pressed;
    }

    public boolean method_1415() {
        return bound.equals(class_3675.field_16237);
    }

    /**
     * Builds an English name from the key's translation key instead of translating it as the game
     * does.
     */
    public class_2561 method_16007() {
        return class_2561.method_43470(bound.displayName());
    }

    public boolean method_1435(class_304 other) {
        return bound.equals(other.bound);
    }

    public void method_1422(class_3675.class_306 key) {
        bound = key;
    }

    /** Rebuilds the key to bindings map from the options' bindings. */
    public static void method_1426() {
        BY_KEY.clear();
        for (class_304 binding : class_310.method_1551().field_1690.field_1839) {
            if (!binding.method_1415()) BY_KEY.computeIfAbsent(binding.bound, k -> new ArrayList<>()).add(binding);
        }
    }

    public boolean method_1417(class_11908 key) {
        return !bound.mouse() && bound.code() == key.method_74228();
    }

    public boolean method_1433(class_11909 click) {
        return bound.mouse() && bound.code() == click.method_74245();
    }
}
