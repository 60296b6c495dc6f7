// Stand-in for Minecraft's Registries (class_7923): only blocks, and only air, stone and the respawn anchor.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_7923 {
    public static final class_7922<class_2248> field_41175 = new Defaulted<>(class_2960.method_60656("air"));

    static {
        // Registers only these three blocks, unlike Minecraft's registry, which holds every block;
        // any other id gives air through the default.
        for (String id : new String[] {"air", "stone", "respawn_anchor"}) {
            ((Defaulted<class_2248>) field_41175).entries.put(class_2960.method_60656(id), new class_2248());
        }
    }

    private static final class Defaulted<T> implements class_7922<T> {
        private final Map<class_2960, T> entries = new HashMap<>();
        private final class_2960 defaultId;

        Defaulted(class_2960 defaultId) {
            this.defaultId = defaultId;
        }

        @Override
        public T method_63535(class_2960 id) {
            T entry = entries.get(id);
            return entry != null ? entry : entries.get(defaultId);
        }

        @Override
        public class_2960 method_10137() {
            return defaultId;
        }
    }
}
