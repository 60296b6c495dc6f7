// Stand-in for Minecraft's ClientWorld (class_638): blocks in chunks, nothing else of a world.
package net.minecraft;

public class class_638 {
    private final class_2802 chunkManager = new class_2802(this);

    public class_2802 method_8398() {
        return chunkManager;
    }

    public class_2680 method_8320(class_2338 pos) {
        class_2818 chunk = chunkManager.method_21730(pos.x >> 4, pos.z >> 4);
        return chunk == null ? class_2826.AIR : chunk.state(pos.x, pos.y, pos.z);
    }

    /** Sets a block; a chunk that is not loaded keeps it until it loads. */
    public void setBlock(int x, int y, int z, class_2248 block) {
        chunkManager.stored(x >> 4, z >> 4).set(x, y, z, block.defaultState);
    }

    public void loadAround(class_746 player) {
        chunkManager.loadAround(player.method_31477() >> 4, player.method_31479() >> 4);
    }
}
