// Stand-in for Flywheel's Material: how a model's quads are drawn.
package dev.engine_room.flywheel.api.material;

import net.minecraft.client.renderer.RenderType;

public record Material(RenderType renderType, boolean shaded, boolean ambientOcclusion) {
}
