// Stand-in for a Sable sub-level: blocks kept in a plot of the level, shown in the world at its pose, joined to
// other sub-levels by constraints.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SubLevel {
    private final Level level;
    private final Pose3d pose = new Pose3d();
    private final Set<BlockPos> blocks = new LinkedHashSet<>();
    private final List<SubLevel> constraints = new ArrayList<>();
    /** How often the connected chain of this sub-level was collected. */
    public int chainsCollected;

    public SubLevel(Level level) {
        this.level = level;
        Sable.HELPER.add(this);
    }

    public Level getLevel() {
        return level;
    }

    public Pose3dc logicalPose() {
        return pose;
    }

    public Pose3d pose() {
        return pose;
    }

    public Set<BlockPos> blocks() {
        return blocks;
    }

    public void addBlock(BlockPos pos) {
        blocks.add(pos);
    }

    public List<SubLevel> constraints() {
        return constraints;
    }

    public void connect(SubLevel other) {
        constraints.add(other);
        other.constraints.add(this);
    }

    /** How far below {@code world} the top of one of this sub-level's blocks lies; infinite when none is below. */
    public double distanceBelow(Vector3dc world) {
        double best = Double.POSITIVE_INFINITY;
        Vector3d center = new Vector3d();
        for (BlockPos pos : blocks) {
            pose.transformPosition(center.set(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), center);
            double below = world.y() - (center.y + 0.5);
            if (Math.abs(world.x() - center.x) <= 0.5 && Math.abs(world.z() - center.z) <= 0.5 && below >= 0.0)
                best = Math.min(best, below);
        }
        return best;
    }
}
