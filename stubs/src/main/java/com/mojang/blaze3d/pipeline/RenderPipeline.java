// Stand-in for Minecraft 26.2's RenderPipeline: a named way of drawing, passed along with each blit.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
