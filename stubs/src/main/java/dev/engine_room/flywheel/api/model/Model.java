// Stand-in for Flywheel's Model: a baked model with its material.
package dev.engine_room.flywheel.api.model;

import dev.engine_room.flywheel.api.material.Material;

import net.minecraft.client.resources.model.BakedModel;

public record Model(BakedModel source, Material material) {
}
