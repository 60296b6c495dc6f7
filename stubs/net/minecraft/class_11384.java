// Stand-in for Minecraft's GuiElementRenderState (class_11384): an element's screen bounds.
package net.minecraft;

public interface class_11384 {
    class_8030 comp_4274();
}
