// Stand-in for the world the game loads here: flat ground with its top at y = 64, and one Sable sub-level holding a
// tracked vehicle. Its track line runs along z, facing east: a drive block, three suspension wheels and a mount,
// with a hull block on each. The pose lifts the plot half a block, so the tracks hang half a block above the ground.
package net.minecraft.world.level;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlock;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Vector3d;

public final class TrackedVehicle {
    public static final double GROUND_TOP = 64.0;
    public static final double BLOCK_MASS = 400.0;
    /** The gear multiplier set on every track block. */
    public static final double DRIVE_MULTIPLIER = 2.0;
    public static final SableTrackPart[] LINE = {
            SableTrackPart.DRIVE, SableTrackPart.WHEEL, SableTrackPart.WHEEL, SableTrackPart.WHEEL, SableTrackPart.MOUNT};

    public final SubLevel subLevel;
    public final List<SableTrackBlockEntity> tracks = new ArrayList<>();

    public TrackedVehicle(Level level, SubLevel subLevel) {
        this.subLevel = subLevel;
        Vector3d center = new Vector3d();
        for (int i = 0; i < LINE.length; i++) {
            BlockPos pos = new BlockPos(0, 64, i);
            SableTrackBlockEntity track = new SableTrackBlockEntity(pos, SableTrackBlock.state(Direction.EAST, false),
                    LINE[i], DRIVE_MULTIPLIER);
            subLevel.addBlock(pos);
            subLevel.addBlock(pos.above());
            level.setBlockEntity(track);
            tracks.add(track);
            center.add(0.5, 65.0, i + 0.5);
        }
        center.div(LINE.length);
        subLevel.pose().rotationPoint.set(center);
        subLevel.pose().position.set(center).add(0.0, 0.5, 0.0);
    }

    public SableTrackBlockEntity drive() {
        return tracks.get(0);
    }
}
