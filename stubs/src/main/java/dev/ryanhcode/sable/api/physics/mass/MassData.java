// Stand-in for Sable's mass data of a body: mass, centre of mass and inertia of its blocks, in local coordinates.
package dev.ryanhcode.sable.api.physics.mass;

import java.util.Collection;

import net.minecraft.core.BlockPos;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassData {
    private final double mass;
    private final Vector3d centerOfMass = new Vector3d();
    private final Matrix3d inverseInertia = new Matrix3d();

    /** Each block is a solid unit cube of {@code blockMass}. */
    public MassData(Collection<BlockPos> blocks, double blockMass) {
        mass = blocks.size() * blockMass;
        for (BlockPos pos : blocks)
            centerOfMass.add(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        centerOfMass.div(Math.max(1, blocks.size()));
        // A unit cube has the inertia m/6 about its centre; the parallel axis theorem moves it to the centre of mass.
        Matrix3d inertia = new Matrix3d().zero();
        for (BlockPos pos : blocks) {
            Vector3d r = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5).sub(centerOfMass);
            double rr = r.lengthSquared();
            inertia.add(new Matrix3d(
                    rr - r.x * r.x + 1 / 6.0, -r.x * r.y, -r.x * r.z,
                    -r.y * r.x, rr - r.y * r.y + 1 / 6.0, -r.y * r.z,
                    -r.z * r.x, -r.z * r.y, rr - r.z * r.z + 1 / 6.0).scale(blockMass));
        }
        inertia.invert(inverseInertia);
    }

    public boolean isInvalid() {
        return !(mass > 0.0);
    }

    public double getMass() {
        return mass;
    }

    public double getInverseMass() {
        return 1.0 / mass;
    }

    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    public Matrix3dc getInverseInertiaTensor() {
        return inverseInertia;
    }
}
