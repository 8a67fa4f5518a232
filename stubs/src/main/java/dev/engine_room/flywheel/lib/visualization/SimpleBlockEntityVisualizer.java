// Stand-in for Flywheel's SimpleBlockEntityVisualizer and its builder: the visual factory registered for a block
// entity type.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class SimpleBlockEntityVisualizer<T extends BlockEntity> {
    public interface Factory<T extends BlockEntity> {
        AbstractBlockEntityVisual<? super T> create(VisualizationContext ctx, T blockEntity, float partialTick);
    }

    private static final Map<BlockEntityType<?>, SimpleBlockEntityVisualizer<?>> REGISTERED = new ConcurrentHashMap<>();

    private final BlockEntityType<T> type;
    private Factory<T> factory;
    /**
     * Never read here; Flywheel uses it to decide whether vanilla rendering is skipped.
     */
    private Predicate<T> skipVanillaRender = blockEntity -> false;

    private SimpleBlockEntityVisualizer(BlockEntityType<T> type) {
        this.type = type;
    }

    public static <T extends BlockEntity> SimpleBlockEntityVisualizer<T> builder(BlockEntityType<T> type) {
        return new SimpleBlockEntityVisualizer<>(type);
    }

    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> SimpleBlockEntityVisualizer<T> getVisualizer(BlockEntityType<T> type) {
        return (SimpleBlockEntityVisualizer<T>) REGISTERED.get(type);
    }

    public SimpleBlockEntityVisualizer<T> factory(Factory<T> factory) {
        this.factory = factory;
        return this;
    }

    public SimpleBlockEntityVisualizer<T> skipVanillaRender(Predicate<T> skipVanillaRender) {
        this.skipVanillaRender = skipVanillaRender;
        return this;
    }

    public void apply() {
        // No null-factory check here, unlike Flywheel's builder; a missing factory fails at
        // createVisual.
        REGISTERED.put(type, this);
    }

    public AbstractBlockEntityVisual<? super T> createVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        return factory.create(ctx, blockEntity, partialTick);
    }
}
