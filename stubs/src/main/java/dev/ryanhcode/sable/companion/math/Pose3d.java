// Stand-in for Sable's mutable sub-level pose.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d implements Pose3dc {
    public final Vector3d position = new Vector3d();
    public final Quaterniond orientation = new Quaterniond();
    public final Vector3d rotationPoint = new Vector3d();
    public double scale = 1.0;

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public double scale() {
        return scale;
    }
}
