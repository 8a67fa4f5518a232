// Stand-in for Sable's sub-level helper: which sub-level holds a block, projection out of a plot, connected chains.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class SubLevelHelper {
    private final Map<Level, List<SubLevel>> subLevels = new WeakHashMap<>();

    public void add(SubLevel subLevel) {
        subLevels.computeIfAbsent(subLevel.getLevel(), level -> new ArrayList<>()).add(subLevel);
    }

    public List<SubLevel> getAll(Level level) {
        return subLevels.getOrDefault(level, List.of());
    }

    public SubLevel getContaining(BlockEntity blockEntity) {
        return blockEntity.getLevel() == null ? null : getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    private SubLevel getContaining(Level level, BlockPos pos) {
        for (SubLevel subLevel : getAll(level))
            if (subLevel.blocks().contains(pos))
                return subLevel;
        return null;
    }

    /** A position inside a sub-level's plot, moved to where the sub-level shows it in the world. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
        SubLevel subLevel = getContaining(level,
                new BlockPos((int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z)));
        if (subLevel == null)
            return pos;
        Vector3d world = subLevel.logicalPose().transformPosition(new Vector3d(pos.x, pos.y, pos.z), new Vector3d());
        return new Vec3(world.x, world.y, world.z);
    }

    /** The sub-level and every sub-level joined to it through constraints. */
    public static Collection<SubLevel> getConnectedChain(SubLevel subLevel) {
        subLevel.chainsCollected++;
        Set<SubLevel> chain = new LinkedHashSet<>();
        List<SubLevel> open = new ArrayList<>(List.of(subLevel));
        while (!open.isEmpty()) {
            SubLevel next = open.remove(open.size() - 1);
            if (chain.add(next))
                open.addAll(next.constraints());
        }
        return chain;
    }
}
