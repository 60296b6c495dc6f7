// Stand-in for Minecraft's SimpleGuiElementRenderState (class_11244): an element that emits its own quads.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public interface class_11244 extends class_11384 {
    void method_70917(class_4588 vertices);

    RenderPipeline comp_4055();

    class_11231 comp_4056();

    class_8030 comp_4069();
}
