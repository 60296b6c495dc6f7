// Stand-in for Minecraft's ChunkSection (class_2826): 16x16x16 states with a palette of the non-air ones.
package net.minecraft;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public class class_2826 {
    static final class_2680 AIR =
            class_7923.field_41175.method_63535(class_7923.field_41175.method_10137()).defaultState;

    /** Null while the section is all air. */
    private class_2680[] states;
    /** How many blocks of each non-air state the section holds. */
    private final Map<class_2680, Integer> palette = new HashMap<>();

    public boolean method_38292() {
        return palette.isEmpty();
    }

    public boolean method_19523(Predicate<class_2680> test) {
        return palette.keySet().stream().anyMatch(test);
    }

    public class_2680 method_12254(int x, int y, int z) {
        return states == null ? AIR : states[y << 8 | z << 4 | x];
    }

    void set(int x, int y, int z, class_2680 state) {
        if (states == null) {
            states = new class_2680[4096];
            Arrays.fill(states, AIR);
        }
        int i = y << 8 | z << 4 | x;
        palette.computeIfPresent(states[i], (s, n) -> n == 1 ? null : n - 1);
        states[i] = state;
        if (state != AIR) palette.merge(state, 1, Integer::sum);
    }
}
