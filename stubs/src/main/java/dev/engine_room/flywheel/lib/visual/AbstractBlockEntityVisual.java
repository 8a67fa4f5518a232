// Stand-in for Flywheel's AbstractBlockEntityVisual: the visual of one block entity, with its instancers, light
// and deletion.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visual.SectionTrackedVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AbstractBlockEntityVisual<T extends BlockEntity> implements SectionTrackedVisual {
    protected final VisualizationContext visualizationContext;
    protected final T blockEntity;
    protected final Level level;
    protected final BlockPos pos;
    /** The position relative to the render origin, which is the world origin here. */
    protected final BlockPos visualPos;
    protected SectionTrackedVisual.SectionCollector lightSections;
    private boolean deleted;

    public AbstractBlockEntityVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        this.visualizationContext = ctx;
        this.blockEntity = blockEntity;
        this.level = blockEntity.getLevel();
        this.pos = blockEntity.getBlockPos();
        this.visualPos = pos;
    }

    public abstract void update(float partialTick);

    public abstract void updateLight(float partialTick);

    public abstract void collectCrumblingInstances(Consumer<Instance> consumer);

    protected abstract void _delete();

    @Override
    public void setSectionCollector(SectionTrackedVisual.SectionCollector sectionCollector) {
        lightSections = sectionCollector;
        lightSections.sections(LongSet.of(SectionPos.asLong(pos)));
    }

    protected InstancerProvider instancerProvider() {
        return visualizationContext.instancerProvider();
    }

    public BlockPos getVisualPosition() {
        return visualPos;
    }

    /** Packs the sky light at {@code lightPos} as the game's light texture does, and hands it to the instances. */
    protected void relight(BlockPos lightPos, FlatLit... instances) {
        // One raw brightness value goes into the sky-light bits only, while Flywheel's relight
        // uses LevelRenderer.getLightColor, which packs block and sky light separately.
        int light = level.getRawBrightness(lightPos, 0) << 20;
        for (FlatLit instance : instances)
            if (instance != null)
                instance.light(light).setChanged();
    }

    public final void delete() {
        if (!deleted)
            _delete();
        deleted = true;
    }
}
