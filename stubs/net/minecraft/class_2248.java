// Stand-in for Minecraft's Block (class_2248): a block type and its one state.
package net.minecraft;

public class class_2248 {
    public final class_2680 defaultState = new class_2680(this);
}
