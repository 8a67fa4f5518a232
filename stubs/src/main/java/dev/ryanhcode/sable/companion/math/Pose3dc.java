// Stand-in for Sable's read-only pose of a sub-level: local (plot) coordinates to world coordinates.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    /** The world position of the rotation point. */
    Vector3dc position();

    Quaterniondc orientation();

    /** The local point the sub-level turns about. */
    Vector3dc rotationPoint();

    double scale();

    /** world = position + orientation * ((local - rotationPoint) * scale) */
    default Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        return orientation().transform(dest.set(local).sub(rotationPoint()).mul(scale())).add(position());
    }

    default Vector3d transformNormal(Vector3dc normal, Vector3d dest) {
        return orientation().transform(normal, dest);
    }

    default Vector3d transformNormalInverse(Vector3dc normal, Vector3d dest) {
        return orientation().transformInverse(normal, dest);
    }
}
