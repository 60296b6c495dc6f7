// Stand-in for Mojang's RenderPipeline: only a type here, no renderer.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
    protected RenderPipeline() {
    }
}
