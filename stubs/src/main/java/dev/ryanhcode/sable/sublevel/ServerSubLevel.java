// Stand-in for Sable's server sub-level: a rigid body whose mass comes from its blocks.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {
    private final double blockMass;
    private final RigidBodyHandle handle = new RigidBodyHandle(this);
    private MassData mass;

    public ServerSubLevel(ServerLevel level, double blockMass) {
        super(level);
        this.blockMass = blockMass;
    }

    @Override
    public void addBlock(BlockPos pos) {
        super.addBlock(pos);
        mass = null;
    }

    public MassData getMassTracker() {
        if (mass == null)
            mass = new MassData(blocks(), blockMass);
        return mass;
    }

    public RigidBodyHandle handle() {
        return handle;
    }
}
