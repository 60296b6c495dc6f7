// Stand-in for Minecraft's ChunkManager (class_2802): the chunks within 8 chunks of the player are loaded.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;

public class class_2802 {
    private static final int VIEW_DISTANCE = 8;

    private final class_638 world;
    private final Map<Long, class_2818> stored = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();

    class_2802(class_638 world) {
        this.world = world;
    }

    public class_2818 method_21730(int cx, int cz) {
        return loaded.contains(class_1923.method_8331(cx, cz)) ? stored(cx, cz) : null;
    }

    class_2818 stored(int cx, int cz) {
        return stored.computeIfAbsent(class_1923.method_8331(cx, cz), k -> new class_2818(new class_1923(cx, cz)));
    }

    /** Unloads the chunks out of range and loads those that came into range, firing the chunk events. */
    void loadAround(int pcx, int pcz) {
        for (Iterator<Long> it = loaded.iterator(); it.hasNext(); ) {
            // A chunk stays in stored after unloading, so it comes back with its blocks, unlike
            // the game, where the server sends it anew.
            class_2818 chunk = stored.get(it.next());
            class_1923 pos = chunk.method_12004();
            if (Math.abs(pos.x - pcx) > VIEW_DISTANCE || Math.abs(pos.z - pcz) > VIEW_DISTANCE) {
                it.remove();
                ClientChunkEvents.CHUNK_UNLOAD.listeners().forEach(l -> l.onChunkUnload(world, chunk));
            }
        }
        for (int cx = pcx - VIEW_DISTANCE; cx <= pcx + VIEW_DISTANCE; cx++) {
            for (int cz = pcz - VIEW_DISTANCE; cz <= pcz + VIEW_DISTANCE; cz++) {
                if (loaded.add(class_1923.method_8331(cx, cz))) {
                    class_2818 chunk = stored(cx, cz);
                    ClientChunkEvents.CHUNK_LOAD.listeners().forEach(l -> l.onChunkLoad(world, chunk));
                }
            }
        }
    }
}
